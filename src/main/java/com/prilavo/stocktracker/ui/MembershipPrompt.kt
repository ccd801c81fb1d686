package com.prilavo.stocktracker.ui

/** Opens the membership/upgrade dialog. */
internal fun HoldingsFragment.showMembershipIfBound() {
    // The dialog opens only while _binding is non-null.
    if (_binding == null) return
    MembershipDialog().show(parentFragmentManager, "membership")
}
