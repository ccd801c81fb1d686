/*
 * Builds the signed-in user's profile screen entirely in code and keeps it in step with the
 * server. buildUI assembles a scrolling column of cards and stores the value TextViews it creates
 * in lateinit fields. Every onResume calls refreshFromServer, which updates AuthManager off the
 * main thread and then hands this fragment to refreshProfileUi on the main thread to rewrite
 * those fields. The edit rows open input dialogs made by buildStyledDialog, check the input
 * locally, then pass this fragment to top-level change functions on an IO coroutine. The theme,
 * membership history and logout rows use their own dialogs.
 */
package com.prilavo.stocktracker.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.theme.AppTheme
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.ui.theme.ThemeSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All views are created with requireContext(), so every builder and dialog method must run only
 * while the fragment is attached.
 */
class ProfileFragment : Fragment() {

    // ── Editable row value TextViews ──────────────────────────────────────────
    internal lateinit var usernameRowVal: TextView
    /**
     * These fields are assigned only inside buildUI, so reading them before onCreateView throws.
     * Their internal visibility lets module code that is handed this fragment update them after a
     * refresh.
     */
    internal lateinit var emailRowVal:    TextView
    internal lateinit var createdAtVal:   TextView

    // ── Membership views ──────────────────────────────────────────────────────
    internal lateinit var tierBadge:    TextView
    /**
     * tierRowVal and expiryRowVal hold the text from tierLabel() and expiryLabel(), so refresh
     * code can write those same helpers into them again.
     */
    internal lateinit var tierRowVal:   TextView
    internal lateinit var expiryRowVal: TextView

    // ── Header avatar name ────────────────────────────────────────────────────
    internal lateinit var headerUsername: TextView
    /**
     * Private because only showThemePicker changes this row's text after it is built.
     */
    private lateinit var themeRowValue: TextView

    /**
     * Each colour getter resolves its resource through ThemeColors every time it is called, and
     * requireContext() makes it throw when the fragment is detached.
     */
    private fun getColBg()    = ThemeColors.get(requireContext(), R.color.tiger_bg)
    private fun getColSurf2() = ThemeColors.get(requireContext(), R.color.tiger_surface2)
    internal fun getColDiv()   = ThemeColors.get(requireContext(), R.color.tiger_divider)
    internal fun getColPrim()  = ThemeColors.get(requireContext(), R.color.tiger_text_primary)
    internal fun getColSec()   = ThemeColors.get(requireContext(), R.color.tiger_text_secondary)
    internal fun getColTert()  = ThemeColors.get(requireContext(), R.color.tiger_text_tertiary)
    internal fun getColOrange()= ThemeColors.get(requireContext(), R.color.tiger_orange)
    internal fun getColGold()  = ThemeColors.get(requireContext(), R.color.tiger_gold)
    private fun getColRed()   = ThemeColors.get(requireContext(), R.color.tiger_red)

    /**
     * The inflater and container are ignored. The whole tree comes from buildUI and is returned
     * unattached, so the framework adds it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = buildUI()

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so values changed in other screens or on the
        // server appear when the user returns here.
        refreshFromServer()
    }

    // ── UI build ──────────────────────────────────────────────────────────────

    internal fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()

    /**
     * Sections are added top to bottom in display order, separated by fixed spacers. dp()
     * truncates, so at density 2.75 a 20f spacer is 55 px and a 1.5f stroke is 4 px.
     */
    private fun buildUI(): View {
        val scroll = ScrollView(requireContext()).apply {
            setBackgroundColor(getColBg())
            // The scroll view fills its container.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(24f), dp(20f), dp(32f))
        }
        scroll.addView(root)

        // ── Header ────────────────────────────────────────────────────────────
        root.addView(buildHeaderCard())
        root.addView(spacer(dp(20f)))

        // ── 账户信息 ───────────────────────────────────────────────────────────
        root.addView(sectionLabel("账户信息"))
        root.addView(buildInfoCard())
        root.addView(spacer(dp(20f)))

        // ── 会员状态 ───────────────────────────────────────────────────────────
        root.addView(sectionLabel("会员状态"))
        root.addView(buildMemberCard())
        root.addView(spacer(dp(20f)))

        root.addView(sectionLabel(getString(R.string.appearance_settings)))
        root.addView(card().apply {
            // Inside apply, `this` is the new card, so the theme row is added to it. The returned
            // value view is kept so the picker can relabel it.
            themeRowValue = editableRow(
                this,
                getString(R.string.theme_settings),
                getString(ThemeSettings.selected(requireContext()).label)
            ) { showThemePicker() }
            (themeRowValue.parent as View).id = R.id.row_theme_settings
        })
        root.addView(spacer(dp(20f)))

        // ── 安全设置 ───────────────────────────────────────────────────────────
        root.addView(sectionLabel("安全设置"))
        root.addView(buildSecurityCard())
        root.addView(spacer(dp(36f)))

        // ── Logout ────────────────────────────────────────────────────────────
        root.addView(actionBtn("退出登录", getColRed()) { showLogoutConfirm() })

        return scroll
    }

    private fun buildHeaderCard(): View {
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(getColSurf2())
                cornerRadius = dp(16f).toFloat()
            }
            setPadding(dp(20f), dp(28f), dp(20f), dp(24f))
            layoutParams = lp(0)
        }

        // The avatar is a 64dp bitmap: a filled circle whose radius is half the side, with the
        // first letter of the username centred on it.
        val size = dp(64f)
        val bmp  = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv   = Canvas(bmp)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = getColOrange() }
        cv.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = dp(26f).toFloat()
            isFakeBoldText = true; textAlign = Paint.Align.CENTER
        }
        // take(1) on an empty username gives an empty string, so the circle is drawn with no
        // letter.
        val initials = AuthManager.username.take(1).uppercase()
        // ascent is negative, so subtracting half of descent+ascent moves the baseline down until
        // the glyph is vertically centred. For example, ascent -24 and descent 6 on a 64 px bitmap
        // put the baseline at 32 + 9 = 41.
        cv.drawText(initials, size / 2f, size / 2f - (tp.descent() + tp.ascent()) / 2f, tp)
        card.addView(ImageView(requireContext()).apply {
            setImageBitmap(bmp)
            layoutParams = LinearLayout.LayoutParams(size, size).apply { bottomMargin = dp(12f) }
        })

        // Kept in a field so the refreshed username can replace the text read here from
        // AuthManager.
        headerUsername = TextView(requireContext()).apply {
            text      = AuthManager.username
            textSize  = 20f
            paint.isFakeBoldText = true
            setTextColor(getColPrim())
            gravity   = Gravity.CENTER
            layoutParams = lp(dp(8f))
        }
        card.addView(headerUsername)

        // The badge's text and colours are fixed from AuthManager.isPro when it is created. It is
        // stored so refresh code can reach it later.
        tierBadge = makeTierBadge()
        card.addView(tierBadge)

        return card
    }

    private fun buildInfoCard(): LinearLayout {
        val card = card()

        // ifEmpty shows an ellipsis placeholder while AuthManager has no cached value, until
        // refreshFromServer fills it in.
        usernameRowVal = editableRow(card, "用户名", AuthManager.username.ifEmpty { "…" }) {
            showChangeUsernameDialog()
        }
        divider(card)

        emailRowVal = editableRow(card, "邮箱", AuthManager.email.ifEmpty { "…" }) {
            showChangeEmailDialog()
        }
        divider(card)

        // The registration time is read-only, so it uses infoRowVal and has no arrow and no click
        // handler.
        createdAtVal = infoRowVal(card, "注册时间", AuthManager.createdAt.ifEmpty { "…" })

        return card
    }

    private fun buildMemberCard(): LinearLayout {
        val card = card()

        tierRowVal   = infoRowVal(card, "当前套餐", tierLabel())
        divider(card)

        // The expiry row is built with editableRow only so it gets the arrow and the tap. Tapping
        // opens the membership history rather than an editor.
        expiryRowVal = editableRow(card, "到期时间", expiryLabel()) {
            showMembershipHistory()
        }
        divider(card)

        card.addView(LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            setPadding(0, dp(14f), 0, dp(14f))
            // Opens the membership purchase dialog, using "membership" as its fragment tag.
            setOnClickListener { MembershipDialog().show(parentFragmentManager, "membership") }

            addView(TextView(requireContext()).apply {
                // The label is chosen from isPro once, when this card is built.
                text      = if (AuthManager.isPro) "续费会员" else "升级 Pro 会员"
                textSize  = 14f
                setTextColor(getColOrange())
                paint.isFakeBoldText = true
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(arrowText())
        })

        return card
    }
    private fun showThemePicker() {
        // The dialog lists the themes in AppTheme.entries order, and that order is what maps the
        // tapped index back to a theme. If the saved theme is not in the list, indexOf returns -1
        // and no item starts checked.
        val themes = AppTheme.entries
        val labels = themes.map { getString(it.label) }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.theme_settings)
            .setSingleChoiceItems(labels, themes.indexOf(ThemeSettings.selected(requireContext()))) { dialog, which ->
                dialog.dismiss()
                // The row label changes first and the choice is then saved through
                // ThemeSettings.select, after the dialog has been dismissed.
                themeRowValue.text = getString(themes[which].label)
                ThemeSettings.select(requireContext(), themes[which])
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * This card holds a single row that opens the change-password dialog.
     */
    private fun buildSecurityCard(): LinearLayout {
        val card = card()

        card.addView(LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            setPadding(0, dp(14f), 0, dp(14f))
            setOnClickListener { showChangePasswordDialog() }

            addView(TextView(requireContext()).apply {
                text     = "修改密码"
                textSize = 14f
                setTextColor(getColPrim())
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(arrowText())
        })

        return card
    }

    // ── Widget helpers ────────────────────────────────────────────────────────

    private fun makeTierBadge(): TextView {
        // isPro is read once, so the text, text colour and background all agree even if the value
        // changes later.
        val isPro = AuthManager.isPro
        return TextView(requireContext()).apply {
            text     = if (isPro) "✦ Pro 会员" else "免费版"
            textSize = 12f
            setTextColor(if (isPro) getColGold() else getColSec())
            background = GradientDrawable().apply {
                // Alpha 40 out of 255 gives a faint tint behind the gold text for Pro users. Free
                // users get the divider colour instead.
                setColor(if (isPro) Color.argb(40, 255, 215, 0) else getColDiv())
                cornerRadius = dp(12f).toFloat()
            }
            setPadding(dp(12f), dp(4f), dp(12f), dp(4f))
        }
    }

    /**
     * Every section card shares this rounded surface background and padding, and stretches to full
     * width through lp().
     */
    private fun card(): LinearLayout = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        background  = GradientDrawable().apply {
            setColor(getColSurf2())
            cornerRadius = dp(12f).toFloat()
        }
        setPadding(dp(16f), dp(4f), dp(16f), dp(4f))
        layoutParams = lp()
    }

    /** Read-only info row. Returns the value TextView for later updates. */
    private fun infoRowVal(parent: LinearLayout, label: String, value: String): TextView {
        // The label takes weight 1, which pushes the value to the right edge of the row.
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            setPadding(0, dp(14f), 0, dp(14f))
        }
        row.addView(TextView(requireContext()).apply {
            text     = label
            textSize = 14f
            setTextColor(getColSec())
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        val valTv = TextView(requireContext()).apply {
            text     = value
            textSize = 14f
            setTextColor(getColPrim())
        }
        row.addView(valTv)
        parent.addView(row)
        return valTv
    }

    /** Editable info row (has arrow). Returns the value TextView for later updates. */
    private fun editableRow(
        parent: LinearLayout, label: String, value: String,
        onClick: () -> Unit
    ): TextView {
        // The click listener is on the whole row, so tapping the label, value or arrow all call
        // onClick.
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            setPadding(0, dp(14f), 0, dp(14f))
            setOnClickListener { onClick() }
        }
        row.addView(TextView(requireContext()).apply {
            text     = label
            textSize = 14f
            setTextColor(getColSec())
            // Unlike infoRowVal, the label here wraps its content and the value takes the spare
            // width. Long values stay on one line, align right and are cut with an ellipsis before
            // the arrow.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(12f) }
        })
        val valTv = TextView(requireContext()).apply {
            text      = value
            textSize  = 14f
            setTextColor(getColPrim())
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            maxLines  = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity   = Gravity.END
        }
        row.addView(valTv)
        row.addView(arrowText())
        parent.addView(row)
        return valTv
    }

    /**
     * The divider is one physical pixel high, not 1dp, so it stays a hairline at every density.
     */
    private fun divider(parent: LinearLayout) {
        parent.addView(View(requireContext()).apply {
            setBackgroundColor(getColDiv())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        })
    }

    /**
     * The arrow is a plain text chevron in the secondary colour, used at the end of every tappable
     * row.
     */
    private fun arrowText() = TextView(requireContext()).apply {
        text = "›"; textSize = 22f; setTextColor(getColSec())
    }

    private fun sectionLabel(text: String): TextView =
        TextView(requireContext()).apply {
            this.text = text
            textSize  = 12f
            setTextColor(getColSec())
            setPadding(dp(4f), 0, 0, dp(6f))
            layoutParams = lp()
        }

    /**
     * h is already in pixels, so callers pass it through dp().
     */
    private fun spacer(h: Int) = View(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)
    }

    /**
     * Draws an outlined button: a transparent fill with a stroke and text in the same colour.
     */
    private fun actionBtn(label: String, color: Int, onClick: () -> Unit): TextView =
        TextView(requireContext()).apply {
            text     = label
            textSize = 15f
            setTextColor(color)
            gravity  = Gravity.CENTER
            paint.isFakeBoldText = true
            setPadding(0, dp(14f), 0, dp(14f))
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(dp(1.5f), color)
                cornerRadius = dp(10f).toFloat()
            }
            layoutParams = lp()
            setOnClickListener { onClick() }
        }

    /**
     * Full width and wrap-content height. bottomMargin is in raw pixels, so callers convert it
     * with dp().
     */
    private fun lp(bottomMargin: Int = 0) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { this.bottomMargin = bottomMargin }

    // ── Data helpers ──────────────────────────────────────────────────────────

    internal fun tierLabel() = if (AuthManager.isPro) "Pro 会员" else "免费版"

    /**
     * A free user gets "-". For a Pro user, an expiry of 0 shows the permanent label. Any other
     * value is treated as epoch milliseconds and formatted as a date in the device's default time
     * zone, with Locale.US keeping the digits ASCII.
     */
    internal fun expiryLabel() = when {
        !AuthManager.isPro     -> "-"
        AuthManager.proExpiresAt == 0L -> "永久"
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(AuthManager.proExpiresAt))
    }

    // ── Server refresh ────────────────────────────────────────────────────────

    private fun refreshFromServer() {
        // Both requests run on the IO dispatcher, and runCatching turns any failure into null, so
        // one failed call does not stop the other. Empty email or createdAt values from the server
        // are skipped so they do not erase cached ones. View updates then switch to Main, and
        // lifecycleScope cancels the whole block if the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val me   = runCatching { BackendApi.fetchMe() }.getOrNull()
            val mem  = runCatching { BackendApi.getMembershipInfo() }.getOrNull()
            mem?.let { AuthManager.saveMembership(it.tier, it.expiresAt) }
            me?.let {
                if (it.email.isNotEmpty())     AuthManager.email     = it.email
                if (it.createdAt.isNotEmpty()) AuthManager.createdAt = it.createdAt
            }
            withContext(Dispatchers.Main) { refreshProfileUi(this@ProfileFragment) }
        }
    }

    // ── Styled dialog ─────────────────────────────────────────────────────────

    private data class FieldSpec(
        val label:        String,
        val hint:         String,
        val inputType:    Int    = InputType.TYPE_CLASS_TEXT,
        val defaultText:  String = "",
        val isPassword:   Boolean = false
    )

    /**
     * 品牌样式弹窗。
     *
     * @param onConfirm 用户点「确认」后触发；通过 [showError] 在弹窗内显示错误。
     */
    private fun buildStyledDialog(
        title:     String,
        fields:    List<FieldSpec>,
        onConfirm: (values: List<String>, showError: (String) -> Unit) -> Unit
    ) {
        /**
         * Each call creates a new Dialog. The confirm handler decides what happens to it, because
         * only the cancel button dismisses it here.
         */
        val ctx    = requireContext()
        val dialog = Dialog(ctx)
        /**
         * requestWindowFeature must be called before setContentView, so this has to stay ahead of
         * the content setup further down.
         */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        /**
         * A transparent window background lets the rounded corners of the root drawable show
         * instead of a square frame.
         */
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background  = GradientDrawable().apply {
                setColor(ThemeColors.get(requireContext(), R.color.tiger_surface2))
                cornerRadius = dp(16f).toFloat()
            }
            setPadding(dp(24f), dp(24f), dp(24f), dp(20f))
        }

        root.addView(TextView(ctx).apply {
            text = title; textSize = 17f; paint.isFakeBoldText = true
            setTextColor(getColPrim())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(20f) }
        })

        /**
         * The EditTexts are collected in the same order as fields, and onConfirm gets their texts
         * in that order. The callers' destructuring depends on this.
         */
        val editTexts = mutableListOf<EditText>()

        fields.forEach { spec ->
            root.addView(TextView(ctx).apply {
                text = spec.label; textSize = 11f; setTextColor(getColSec())
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6f) }
            })

            val fieldRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                background  = GradientDrawable().apply {
                    setColor(getColDiv()); cornerRadius = dp(10f).toFloat()
                }
                // Each input sits in a rounded row of fixed 48dp height. The EditText fills it,
                // and an eye toggle may sit beside it.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48f)).apply { bottomMargin = dp(14f) }
            }

            val et = EditText(ctx).apply {
                hint      = spec.hint
                inputType = spec.inputType
                if (spec.isPassword) transformationMethod = PasswordTransformationMethod.getInstance()
                // The default text is fully selected, so typing replaces it at once.
                if (spec.defaultText.isNotEmpty()) { setText(spec.defaultText); selectAll() }
                setTextColor(getColPrim())
                setHintTextColor(getColTert())
                // Setting the background to null removes the EditText's own underline. The rounded
                // field row provides the visible background.
                background = null; maxLines = 1; textSize = 14f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                setPadding(dp(14f), 0, dp(8f), 0)
            }
            fieldRow.addView(et)
            editTexts += et

            if (spec.isPassword) {
                // Each password field gets its own captured flag, so the toggles work
                // independently.
                var visible = false
                fieldRow.addView(TextView(ctx).apply {
                    text = "👁"; textSize = 15f
                    gravity = Gravity.CENTER; setTextColor(getColSec())
                    layoutParams = LinearLayout.LayoutParams(dp(40f), ViewGroup.LayoutParams.MATCH_PARENT)
                    setOnClickListener {
                        visible = !visible
                        et.transformationMethod = if (visible)
                            SingleLineTransformationMethod.getInstance()
                        else
                            PasswordTransformationMethod.getInstance()
                        // Changing the transformation method moves the cursor, so it is put back
                        // at the end of the text.
                        et.setSelection(et.text.length)
                        text = if (visible) "🙈" else "👁"
                    }
                })
            }
            root.addView(fieldRow)
        }

        // ── 错误提示栏 ────────────────────────────────────────────────────────
        val tvError = TextView(ctx).apply {
            textSize = 12f; setTextColor(getColRed()); visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10f) }
        }
        root.addView(tvError)

        // ── 按钮行 ────────────────────────────────────────────────────────────
        root.addView(LinearLayout(ctx).apply {
            orientation  = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4f) }
            addView(dialogBtn(ctx, "取消", false) { dialog.dismiss() })
            addView(dialogBtn(ctx, "确认", true) {
                // Values are read when Confirm is tapped, not when the dialog is built, so they
                // reflect what the user typed.
                val values = editTexts.map { it.text.toString() }
                var failed = false
                onConfirm(values) { err ->
                    failed = true
                    tvError.text       = err
                    tvError.visibility = View.VISIBLE
                }
                // Input that passed the checks has been handed on, so the dialog closes.
                if (!failed) dialog.dismiss()
            })
        })

        dialog.setContentView(root)
        /**
         * The dialog is 88% of the screen width, truncated to whole pixels. For example, 1080 px
         * gives 950 px.
         */
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    /**
     * A filled button is orange with white text, and an unfilled one is outlined. Both have weight
     * 1 so they share the row equally. Only the unfilled one gets an end margin, which makes the
     * gap after Cancel because Cancel is added first.
     */
    private fun dialogBtn(ctx: Context, label: String, filled: Boolean, onClick: () -> Unit) =
        TextView(ctx).apply {
            text = label; textSize = 14f; paint.isFakeBoldText = true; gravity = Gravity.CENTER
            setTextColor(if (filled) Color.WHITE else getColSec())
            background = GradientDrawable().apply {
                if (filled) setColor(getColOrange())
                else { setColor(Color.TRANSPARENT); setStroke(dp(1f), getColTert()) }
                cornerRadius = dp(10f).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(0, dp(44f), 1f).apply {
                if (!filled) marginEnd = dp(10f)
            }
            setOnClickListener { onClick() }
        }

    // ── Change password ───────────────────────────────────────────────────────

    private fun showChangePasswordDialog() {
        // The checks run in order and stop at the first failure: any empty field, then a new
        // password shorter than 6 characters, then a confirmation that does not match. For
        // example, "abc12" fails the length check even if it matches its confirmation.
        buildStyledDialog("修改密码", listOf(
            FieldSpec("当前密码", "请输入当前密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, isPassword = true),
            FieldSpec("新密码",   "至少6位",      InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, isPassword = true),
            FieldSpec("确认新密码","再次输入新密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, isPassword = true)
        )) lambda@{ values, showError ->
            val (old, new, confirm) = values
            if (old.isEmpty() || new.isEmpty() || confirm.isEmpty()) { showError("请填写所有字段"); return@lambda }
            if (new.length < 6) { showError("新密码至少6位");    return@lambda }
            if (new != confirm) { showError("两次密码不一致");  return@lambda }
            submitPasswordChange(old, new)
        }
    }

    /**
     * The fragment is passed along, so changePassword runs on the IO dispatcher with access to
     * this fragment's members.
     */
    private fun submitPasswordChange(oldPw: String, newPw: String) {
        lifecycleScope.launch(Dispatchers.IO) { changePassword(oldPw, newPw) }
    }
    // ── Change username ───────────────────────────────────────────────────────

    private fun showChangeUsernameDialog() {
        // The username field is pre-filled with the current name, all selected. The password field
        // is masked and has the eye toggle.
        buildStyledDialog("修改用户名", listOf(
            FieldSpec("新用户名",  "2-32 个字符",   InputType.TYPE_CLASS_TEXT,     defaultText = AuthManager.username),
            FieldSpec("当前密码", "请输入当前密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, isPassword = true)
        )) lambda@{ values, showError ->
            val (username, pw) = values
            // The length is checked after trimming, so "  a " counts as 1 character and is
            // rejected. The trimmed name is also the value submitted, while the password is passed
            // exactly as typed.
            if (username.trim().length < 2) { showError("用户名至少2个字符");   return@lambda }
            if (pw.isEmpty())               { showError("请输入当前密码");      return@lambda }
            submitUsernameChange(username.trim(), pw)
        }
    }

    private fun submitUsernameChange(newUsername: String, password: String) {
        // Runs changeUsername on the IO dispatcher inside lifecycleScope, so it is cancelled if
        // the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { changeUsername(newUsername, password) }
    }

    // ── Change email ──────────────────────────────────────────────────────────

    private fun showChangeEmailDialog() {
        buildStyledDialog("修改邮箱", listOf(
            FieldSpec("新邮箱地址", "your@email.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, defaultText = AuthManager.email),
            FieldSpec("当前密码",   "请输入当前密码",  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, isPassword = true)
        )) lambda@{ values, showError ->
            val (email, pw) = values
            // The trimmed address must fully match Patterns.EMAIL_ADDRESS. It is checked before
            // the password so the address error is shown first.
            if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) { showError("请输入有效的邮箱地址"); return@lambda }
            if (pw.isEmpty())                                             { showError("请输入当前密码");     return@lambda }
            submitEmailChange(email.trim(), pw)
        }
    }

    private fun submitEmailChange(newEmail: String, password: String) {
        // Runs changeEmail on the IO dispatcher inside lifecycleScope, passing this fragment
        // along.
        lifecycleScope.launch(Dispatchers.IO) { changeEmail(newEmail, password) }
    }

    // ── Membership history ────────────────────────────────────────────────────

    private fun showMembershipHistory() {
        // This dialog uses the same frameless, rounded, transparent-window setup as
        // buildStyledDialog, but it has a close button instead of form buttons.
        val ctx    = requireContext()
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background  = GradientDrawable().apply {
                setColor(ThemeColors.get(requireContext(), R.color.tiger_surface2))
                cornerRadius = dp(16f).toFloat()
            }
            setPadding(dp(20f), dp(20f), dp(20f), dp(20f))
        }

        val titleRow = LinearLayout(ctx).apply {
            orientation  = LinearLayout.HORIZONTAL
            gravity      = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(16f) }
        }
        titleRow.addView(TextView(ctx).apply {
            text = "会员记录"; textSize = 17f; paint.isFakeBoldText = true
            setTextColor(getColPrim())
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        titleRow.addView(TextView(ctx).apply {
            text = "×"; textSize = 20f; setTextColor(getColSec()); gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(dp(32f), dp(32f))
            setOnClickListener { dialog.dismiss() }
        })
        root.addView(titleRow)

        val maxH     = dp(360f)
        // Measuring with AT_MOST maxH makes the list wrap its content when short and scroll once
        // it reaches 360dp. A plain wrap-content ScrollView would grow with the list.
        val scroll   = MembershipScrollView(ctx, maxH).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
        val listContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(listContainer)
        root.addView(scroll)

        // The loading text is the container's first child, and the container is handed to
        // showMembershipRecords when results arrive.
        val tvLoading = TextView(ctx).apply {
            text = "加载中…"; textSize = 13f; setTextColor(getColSec()); gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60f))
        }
        listContainer.addView(tvLoading)

        dialog.setContentView(root)
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The dialog is shown before the request starts, so the loading text appears right away.
        dialog.show()

        // Both formatters are built here and passed to showMembershipRecords with the records.
        val sdf     = SimpleDateFormat("yyyy-MM-dd",       Locale.US)
        val sdfFull = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        lifecycleScope.launch(Dispatchers.IO) {
            // A failed request becomes null, and showMembershipRecords still receives it on the main
            // thread.
            val records = runCatching { BackendApi.getMembershipHistory() }.getOrNull()
            withContext(Dispatchers.Main) {
                showMembershipRecords(this@ProfileFragment, dialog, listContainer, records, ctx, sdfFull, sdf)
            }
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    private fun showLogoutConfirm() {
        // A framework AlertDialog asks for confirmation, and only the positive button calls
        // logout().
        android.app.AlertDialog.Builder(requireContext())
            .setTitle("退出登录")
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("退出") { _, _ -> logout() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun logout() {
        // Stored credentials are cleared before LoginActivity starts. NEW_TASK together with
        // CLEAR_TASK removes the activities already in the task, and finish() also closes the host
        // activity.
        AuthManager.clear()
        startActivity(Intent(requireContext(), LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        requireActivity().finish()
    }
}
