/*
 * Lets a fragment reach its host Activity's view model store on demand.
 */
package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/** Supplies the Activity's [androidx.lifecycle.ViewModelStore]. */
class ActivityStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    /**
     * Throws if the fragment is not attached to an Activity.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
