/*
 * Calls the backend password change, catching any failure, then switches to the main thread to
 * report the outcome in a short toast.
 */
package com.prilavo.stocktracker.ui

import android.widget.Toast
import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileFragment.changePassword(oldPw: String, newPw: String) {
    val result = runCatching { BackendApi.changePassword(oldPw, newPw) }
    withContext(Dispatchers.Main) {
        // Skips the toast once the fragment is detached, since requireContext would throw then.
        if (!isAdded) return@withContext
        val msg = if (result.isSuccess) "密码修改成功" else {
            val raw = result.exceptionOrNull()?.message?.removePrefix("HTTP 400: ")
            if (raw != null) "修改失败：$raw" else "修改失败"
        }
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
