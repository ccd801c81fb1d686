/*
 * Builds a rounded card-style dialog entirely in code, where the user types an activation code and
 * redeems it. Tapping confirm normalizes the input, rejects blanks, disables the button and calls
 * BackendApi.activateCode on the IO dispatcher. The outcome is handled back on the main thread. On
 * success the membership is saved through AuthManager, onActivated runs and the dialog closes. On
 * failure the button is restored and the error text is mapped to a short toast.
 */
package com.prilavo.stocktracker.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.theme.ThemeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 激活码兑换对话框
 */
class ActivationCodeDialog(
    private val onActivated: () -> Unit = {}
) : DialogFragment() {

    // The dialog window exists by onStart, so it is sized here. Full width plus a transparent
    // background lets the root's rounded GradientDrawable appear as the dialog's shape instead of
    // the default frame.
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        // Screen density is the multiplier every dp call uses; at density 3.0, a 16dp corner
        // radius becomes 48 pixels.
        val dm = resources.displayMetrics.density

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(ThemeColors.get(ctx, R.color.tiger_surface2))
                cornerRadius = dp(dm, 16f).toFloat()
            }
            setPadding(dp(dm, 20f), dp(dm, 20f), dp(dm, 20f), dp(dm, 20f))
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(dm, 16f)
                marginEnd = dp(dm, 16f)
            }
        }

        // 标题
        root.addView(TextView(ctx).apply {
            text = "激活码兑换"
            textSize = 16f
            setTextColor(ThemeColors.get(ctx, R.color.tiger_text_primary))
            paint.isFakeBoldText = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(dm, 16f) }
        })

        // 输入框
        val etCode = EditText(ctx).apply {
            hint = "请输入激活码（不区分大小写）"
            textSize = 14f
            setTextColor(ThemeColors.get(ctx, R.color.tiger_text_primary))
            setHintTextColor(ThemeColors.get(ctx, R.color.tiger_text_tertiary))
            background = GradientDrawable().apply {
                setColor(ThemeColors.get(ctx, R.color.tiger_divider))
                cornerRadius = dp(dm, 8f).toFloat()
            }
            setPadding(dp(dm, 14f), dp(dm, 12f), dp(dm, 14f), dp(dm, 12f))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(dm, 20f) }
        }
        root.addView(etCode)

        // 按钮行
        val btnRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        btnRow.addView(TextView(ctx).apply {
            text = "取消"
            textSize = 14f
            setTextColor(ThemeColors.get(ctx, R.color.tiger_text_secondary))
            gravity = Gravity.CENTER
            // A width of 0 with weight 1 on both buttons makes them split the row equally,
            // whatever their text length.
            layoutParams = LinearLayout.LayoutParams(0, dp(dm, 44f), 1f).apply {
                marginEnd = dp(dm, 8f)
            }
            background = GradientDrawable().apply {
                setColor(ThemeColors.get(ctx, R.color.tiger_divider))
                cornerRadius = dp(dm, 8f).toFloat()
            }
            setOnClickListener { dismiss() }
        })
        val btnConfirm = TextView(ctx).apply {
            text = "兑换"
            textSize = 14f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            paint.isFakeBoldText = true
            layoutParams = LinearLayout.LayoutParams(0, dp(dm, 44f), 1f).apply {
                marginStart = dp(dm, 8f)
            }
            background = GradientDrawable().apply {
                setColor(ThemeColors.get(ctx, R.color.tiger_orange))
                cornerRadius = dp(dm, 8f).toFloat()
            }
        }
        btnRow.addView(btnConfirm)
        root.addView(btnRow)

        // 确认兑换
        btnConfirm.setOnClickListener {
            // Trimming and uppercasing make the code case-insensitive, as the hint promises; for
            // example " ab12 " is sent as "AB12".
            val code = etCode.text.toString().trim().uppercase()
            if (code.isEmpty()) {
                Toast.makeText(ctx, "请输入激活码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button stops repeated taps from sending duplicate redeem requests
            // while one is still pending.
            btnConfirm.isEnabled = false
            btnConfirm.text = "兑换中…"

            // runCatching turns any thrown exception into a failed Result, so network and server
            // errors all reach the onFailure branch instead of crashing the coroutine.
            lifecycleScope.launch(Dispatchers.IO) {
                val result = runCatching {
                    BackendApi.activateCode(code)
                }
                withContext(Dispatchers.Main) {
                    // The dialog can be closed while the request is in flight. This check skips
                    // toasts, view updates and the callback once the fragment is no longer
                    // attached.
                    if (!isAdded) return@withContext
                    result.onSuccess { membership ->
                        AuthManager.saveMembership(membership.tier, membership.expiresAt)
                        Toast.makeText(ctx, "🎉 激活成功！已开通 Pro 会员", Toast.LENGTH_LONG).show()
                        onActivated()
                        dismiss()
                    }.onFailure { e ->
                        btnConfirm.isEnabled = true
                        btnConfirm.text = "兑换"
                        val raw = e.message ?: "兑换失败"
                        // The English checks ignore case and the Chinese check is exact. For
                        // example, "Code NOT FOUND" maps to the invalid-or-used message. A null
                        // exception message falls back to a generic failure text, which then lands
                        // in the else branch.
                        val msg = when {
                            raw.contains("not found", true) ||
                            raw.contains("无效") ->
                                "激活码无效或已使用"
                            raw.contains("expired", true) ->
                                "激活码已过期"
                            else -> "兑换失败：$raw"
                        }
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        return root
    }

    // The product is truncated toward zero, not rounded; at density 2.625, 14dp gives 36.75 and
    // becomes 36 pixels.
    private fun dp(density: Float, value: Float): Int = (value * density).toInt()
}
