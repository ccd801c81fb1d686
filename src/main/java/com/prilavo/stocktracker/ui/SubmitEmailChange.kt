package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileFragment.changeEmail(newEmail: String, password: String) {
    val result = runCatching { BackendApi.changeEmail(newEmail, password) }
    withContext(Dispatchers.Main) {
        // On success the new address is stored and shown; the result step checks isAdded itself.
        applySubmitEmailChangeResult(this@changeEmail, result)
    }
}
