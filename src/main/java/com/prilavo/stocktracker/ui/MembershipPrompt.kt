package com.prilavo.stocktracker.ui

/** Opens the membership/upgrade dialog. */
internal fun HoldingsFragment.showMembershipIfBound() {
    // The dialog opens only while _b is non-null.
    if (_b == null) return
    MembershipDialog().show(parentFragmentManager, "membership")
}
