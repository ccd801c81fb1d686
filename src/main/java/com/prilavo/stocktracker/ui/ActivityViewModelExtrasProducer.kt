package com.prilavo.stocktracker.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Mirrors `Fragment.activityViewModels()`'s `extrasProducer`/default fallback: use [extrasProducer]'s result
 * if provided, otherwise the hosting [Activity]'s default creation extras.
 */
private class ActivityViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    /**
     * A null producer falls back to the activity defaults, but a non-null producer's result is
     * used alone, never merged with them.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke()
        ?: fragment.requireActivity().defaultViewModelCreationExtras
}
