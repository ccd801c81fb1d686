package com.prilavo.stocktracker.ui

import androidx.lifecycle.Observer

/** Adapts a `(T) -> Unit` lambda to the [Observer] interface. */
private class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    // Two adapters are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean =
        other is ObserverAdapter<*> && function == other.function

    /**
     * Hashes the wrapped function, so adapters that are equal under equals also share a hash.
     */
    override fun hashCode(): Int = function.hashCode()
}
