/*
 * Supplies, on each call, the default view model factory of the activity hosting the given
 * fragment.
 */
package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** Returns the hosting [Activity]'s own default [ViewModelProvider.Factory]. */
private class ActivityViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    /**
     * Requires the fragment to be attached, since requireActivity throws otherwise.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
