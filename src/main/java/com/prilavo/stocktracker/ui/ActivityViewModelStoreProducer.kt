package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/** Returns the hosting [Activity]'s own [ViewModelStore], mirroring `Fragment.activityViewModels()`'s store source. */
private class ActivityViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so only call
     * this while attached.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
