/*
 * Calls the backend username change, catching any failure, then on the main thread either stores
 * and displays the returned name or toasts the error.
 */
package com.prilavo.stocktracker.ui

import android.widget.Toast
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileFragment.changeUsername(newUsername: String, password: String) {
    val result = runCatching { BackendApi.changeUsername(newUsername, password) }
    withContext(Dispatchers.Main) {
        // Stops if the fragment is detached, because its views and requireContext are unusable
        // then.
        if (!isAdded) return@withContext
        if (result.isSuccess) {
            // Stores the name the backend returned, not newUsername, and both labels read it back.
            AuthManager.username = result.getOrThrow()
            usernameRowVal.text = AuthManager.username
            headerUsername.text = AuthManager.username
            Toast.makeText(requireContext(), "用户名修改成功", Toast.LENGTH_SHORT).show()
        } else {
            // Strip the HTTP status prefix from the backend error; fall back when there is no message.
            val raw = result.exceptionOrNull()?.message?.removePrefix("HTTP 400: ")
            val msg = if (raw != null) "修改失败：$raw" else "修改失败"
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }
}
