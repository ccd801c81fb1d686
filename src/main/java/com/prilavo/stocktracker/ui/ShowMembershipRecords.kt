/*
 * Rebuilds a dialog's membership-record list from scratch. Each record becomes a two-line row:
 * plan and amount on the first line, then payment-method badge, purchase time and expiry on the
 * second. One-pixel dividers separate the rows, and a centered placeholder appears when the list
 * is null or empty. Known method and plan codes map to display labels, and unknown codes are shown
 * as given. sdfFull formats purchase times, sdf formats expiry dates, and colors and dp sizes come
 * from the fragment.
 */
package com.prilavo.stocktracker.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavo.stocktracker.data.BackendApi
import java.text.SimpleDateFormat
import java.util.Date

/** 填充会员开通记录列表到对话框 */
internal fun showMembershipRecords(fragment: ProfileFragment, dialog: Dialog, listContainer: LinearLayout,
    records: List<BackendApi.MembershipRecord>?, ctx: Context, sdfFull: SimpleDateFormat, sdf: SimpleDateFormat) {
    // Skips the rebuild when the fragment is detached or the dialog was already dismissed, for
    // example when records arrive after the user closed it.
    if (!fragment.isAdded || !dialog.isShowing) return
    // Clearing first makes repeated calls replace the rows instead of appending duplicates.
    listContainer.removeAllViews()
    if (records.isNullOrEmpty()) {
        val emptyTv = TextView(ctx).apply {
            text = "暂无记录"
            textSize = 13f
            setTextColor(fragment.getColSec())
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, fragment.dp(60f))
        }
        listContainer.addView(emptyTv)
    } else {
        records.forEachIndexed { idx, r ->
            val methodLabel = when (r.method) {
                "alipay" -> "支付宝"
                "wechat" -> "微信支付"
                "admin"  -> "后台赠送"
                "code"   -> "激活码"
                else     -> r.method
            }
            val planLabel = when (r.plan) {
                "yearly"  -> "年度会员"
                "monthly" -> "月度会员"
                else      -> r.plan
            }
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, fragment.dp(12f), 0, fragment.dp(12f))
            }
            // 第一行：方案名 + 金额
            val r1 = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = fragment.dp(4f) }
            }
            val colName = TextView(ctx).apply {
                text = planLabel
                textSize = 14f
                setTextColor(fragment.getColPrim())
                paint.isFakeBoldText = true
                // Zero width with weight 1 gives the plan name all leftover width, which pushes
                // the amount to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            r1.addView(colName)
            val colAmt = TextView(ctx).apply {
                // A null amount shows "-". Otherwise it is rounded to two decimals, so 128.5
                // becomes ¥128.50, using the default locale's number format.
                text = if (r.amount != null) "¥${String.format("%.2f", r.amount)}" else "-"
                textSize = 14f
                setTextColor(fragment.getColOrange())
                paint.isFakeBoldText = true
            }
            r1.addView(colAmt)
            row.addView(r1)
            // 第二行：支付方式 + 时间
            val r2 = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val badge = TextView(ctx).apply {
                text = methodLabel
                textSize = 11f
                setTextColor(fragment.getColSec())
                background = GradientDrawable().also { gd ->
                    gd.setColor(fragment.getColDiv())
                    gd.cornerRadius = fragment.dp(4f).toFloat()
                }
                setPadding(fragment.dp(6f), fragment.dp(2f), fragment.dp(6f), fragment.dp(2f))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.marginEnd = fragment.dp(8f) }
            }
            r2.addView(badge)
            val time = TextView(ctx).apply {
                // Timestamps are epoch milliseconds for Date, and a createdAt of zero or less is
                // treated as unknown.
                text = if (r.createdAt > 0) sdfFull.format(Date(r.createdAt)) else "-"
                textSize = 11f
                setTextColor(fragment.getColSec())
                // The weighted time column fills the middle, so the expiry stays at the right.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            r2.addView(time)
            val exp = TextView(ctx).apply {
                // The whole if is the right operand of the concatenation, so a non-positive
                // expiresAt reads "至 永久".
                text = "至 " + if (r.expiresAt > 0) sdf.format(Date(r.expiresAt)) else "永久"
                textSize = 11f
                setTextColor(fragment.getColTert())
            }
            r2.addView(exp)
            row.addView(r2)
            listContainer.addView(row)
            // 分隔线
            if (idx < records.size - 1) {
                val divider = View(ctx).apply {
                    setBackgroundColor(fragment.getColDiv())
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1
                    )
                }
                listContainer.addView(divider)
            }
        }
    }
}
