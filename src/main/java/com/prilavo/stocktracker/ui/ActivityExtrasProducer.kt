package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/** Resolves the Activity's default [CreationExtras] unless an explicit extras producer is given. */
class ActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    /**
     * A non-null result from the given producer wins; a missing producer or a null result uses the
     * activity defaults.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
