package com.prilavo.stocktracker.ui

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T>,
    FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Observer<*> || other !is FunctionAdapter) return false
        // Equality follows the wrapped function, so two adapters around one lambda match.
        return functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        // Kept consistent with equals by hashing the same delegate.
        return functionDelegate.hashCode()
    }

    override val functionDelegate: Function<*>
        get() = function
}
