package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

/** Supplies the Activity's default [androidx.lifecycle.ViewModelProvider.Factory]. */
class ActivityFactoryProducer(
    private val fragment: Fragment
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    /**
     * Throws when invoked while the fragment has no activity, so call it only once attached.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
