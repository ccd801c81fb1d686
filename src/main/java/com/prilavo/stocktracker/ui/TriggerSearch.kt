package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches up to three ticker suggestions for the query (none if the lookup fails) and
// shows them on the main thread while the fragment is still attached.
internal suspend fun triggerSearch(q: String, fragment: QuoteFragment) {
    // A failed lookup becomes an empty list, so an empty suggestion list is shown instead of an
    // exception.
    val results = runCatching { BackendApi.searchTickers(q) }.getOrDefault(emptyList()).take(3)
    withContext(Dispatchers.Main) {
        // The fragment may detach while the lookup runs, so the update is skipped then.
        if (fragment.isAdded) {
            fragment.showSuggestions(results)
        }
    }
}
