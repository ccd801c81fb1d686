package com.prilavo.stocktracker.ui

/**
 * Load state of UI-visible data: still loading, loaded with data, or failed
 * with a user-presentable message.
 */
sealed class UiState<out T> {
    /**
     * Typed as Nothing so one shared object fits every UiState<T> through covariance.
     */
    object Loading : UiState<Nothing>()
    data class Success<T>(val data: T) : UiState<T>()
    data class Error(val msg: String) : UiState<Nothing>()
}
