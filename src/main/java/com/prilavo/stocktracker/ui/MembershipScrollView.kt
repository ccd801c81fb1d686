/*
 * Limits the scroll view's height to maxHeight, so longer content scrolls inside it.
 */
package com.prilavo.stocktracker.ui

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** 会员记录列表的 ScrollView：强制测量高度 ≤ maxHeight，内容超出部分走 ScrollView 滚动。 */
internal class MembershipScrollView(
    ctx: Context,
    private val maxHeight: Int,
) : ScrollView(ctx) {
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // The parent's height spec is replaced with AT_MOST maxHeight, so shorter content still
        // wraps its height.
        super.onMeasure(wSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST))
    }
}
