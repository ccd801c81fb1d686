/*
 * Supplies a fragment with its host Activity's default view model factory.
 */
package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** Supplies the Activity's default [androidx.lifecycle.ViewModelProvider.Factory]. */
class ActivityFactoryProducer(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    /**
     * Read on each call; throws if the fragment is not attached to an Activity.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
