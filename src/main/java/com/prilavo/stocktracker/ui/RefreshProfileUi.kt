/*
 * Copies the current AuthManager account fields into the profile fragment's rows and header, then
 * restyles the tier badge's text, color and background for Pro or free accounts.
 */
package com.prilavo.stocktracker.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.prilavo.stocktracker.data.AuthManager

/** 刷新整个个人页UI */
internal fun refreshProfileUi(fragment: ProfileFragment) {
    // Stops when the fragment is detached, so no views are touched after it leaves its activity.
    if (!fragment.isAdded) return
    fragment.usernameRowVal.text  = AuthManager.username.ifEmpty { "-" }
    // Unlike the rows, the header shows the raw username, so an empty name stays blank instead of
    // "-".
    fragment.headerUsername.text  = AuthManager.username
    fragment.emailRowVal.text     = AuthManager.email.ifEmpty { "-" }
    fragment.createdAtVal.text    = AuthManager.createdAt.ifEmpty { "-" }
    fragment.tierRowVal.text      = fragment.tierLabel()
    fragment.expiryRowVal.text    = fragment.expiryLabel()

    // Read once so that the badge text, color and background all follow the same value.
    val isPro = AuthManager.isPro
    fragment.tierBadge.text = if (isPro) "✦ Pro 会员" else "免费版"
    fragment.tierBadge.setTextColor(if (isPro) fragment.getColGold() else fragment.getColSec())
    (fragment.tierBadge.background as? GradientDrawable)?.apply {
        // Pro用金底，非会员用divider
        setColor(if (isPro) Color.argb(40, 255, 215, 0) else fragment.getColDiv())
    }
}
