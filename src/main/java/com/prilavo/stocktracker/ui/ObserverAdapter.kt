package com.prilavo.stocktracker.ui

import androidx.lifecycle.Observer

/** Adapts a `(T) -> Unit` lambda to the [Observer] interface. */
private class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    // Two adapters are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ObserverAdapter<*>) return false
        // Equality follows the wrapped function, so two adapters around one lambda match.
        return functionDelegate == other.functionDelegate
    }

    /**
     * Hashes the wrapped function, so adapters that are equal under equals also share a hash.
     */
    override fun hashCode(): Int {
        // Kept consistent with equals by hashing the same delegate.
        return functionDelegate.hashCode()
    }

    val functionDelegate: Function<*>
        get() = function
}
