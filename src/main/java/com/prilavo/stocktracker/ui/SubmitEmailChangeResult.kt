/*
 * Applies an email-change Result to the profile. On success it stores and shows the new address.
 * On failure it shows a toast with the cleaned server message.
 */
package com.prilavo.stocktracker.ui

import android.widget.Toast
import com.prilavo.stocktracker.data.AuthManager

/** 把 submitEmailChange 的结果应用到 UI（成功刷新邮箱显示 + toast，失败提示具体原因） */
internal fun applySubmitEmailChangeResult(fragment: ProfileFragment, result: Result<String>) {
    // A detached fragment has no context for requireContext, so it returns first.
    if (!fragment.isAdded) return
    if (result.isSuccess) {
        AuthManager.email = result.getOrThrow()
        fragment.emailRowVal.text = AuthManager.email
        Toast.makeText(fragment.requireContext(), "邮箱修改成功", Toast.LENGTH_SHORT).show()
    } else {
        // Strips a leading "HTTP 400: " from the message, and a null message gives a plain "修改失败".
        val cleanMsg = result.exceptionOrNull()?.message?.removePrefix("HTTP 400: ")
        Toast.makeText(fragment.requireContext(),
            if (cleanMsg != null) "修改失败：$cleanMsg" else "修改失败", Toast.LENGTH_SHORT).show()
    }
}
