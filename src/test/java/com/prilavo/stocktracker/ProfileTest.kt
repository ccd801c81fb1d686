/*
 * Tests the profile tab against the test backend: account and membership shown from the server,
 * changes of username, email and password, dialog checks that send nothing, theme choice and its
 * recreation of MainActivity, membership history and logout. submit() opens a row's dialog, fills
 * its EditText fields in view order and taps 确认, returning the dialog so messages inside it can be
 * read. The backend's store is edited directly with storeExec so shown values can only have come
 * from the server, and the request log confirms when nothing was sent.
 */
package com.prilavo.stocktracker

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.prilavo.stocktracker.ProfileScreen.latestDialog
import com.prilavo.stocktracker.ProfileScreen.openProfile
import com.prilavo.stocktracker.ProfileScreen.requests
import com.prilavo.stocktracker.ProfileScreen.storeExec
import com.prilavo.stocktracker.ProfileScreen.storeQuery
import com.prilavo.stocktracker.ProfileScreen.textViews
import com.prilavo.stocktracker.ProfileScreen.texts
import com.prilavo.stocktracker.ProfileScreen.withText
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.LoginActivity
import com.prilavo.stocktracker.ui.theme.AppTheme
import com.prilavo.stocktracker.ui.theme.ThemeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The profile tab (ProfileFragment) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : BackendTest() {
    /** Opens the dialog of the row labelled [label], fills its fields and taps 确认. */
    private fun submit(screen: View, label: String, vararg values: String): View {
        (screen.withText(label).parent as View).performClick()
        // The row's click opens a dialog synchronously, so the latest dialog is the one just
        // opened.
        val dialog = latestDialog()
        // zip pairs fields with values in view order and stops at the shorter list, so extra
        // fields keep their text.
        dialog.textViews().filterIsInstance<EditText>().zip(values).forEach { (field, v) -> field.setText(v) }
        dialog.withText("确认").performClick()
        return dialog
    }

    @Test
    fun showsAccountAndMembershipFromServer() {
        val user = TestBackend.signUp()
        val email = "${TestBackend.newName("m")}@example.net"
        // Changed only in the server's store, so the profile must fetch it to show it.
        storeExec("UPDATE users SET email = ? WHERE id = ?", email, user.userId)
        TestBackend.setPro(user.userId)
        val shown = openProfile().second.texts()
        assertTrue(shown.toString(), shown.containsAll(listOf(email, "Pro 会员", "✦ Pro 会员", "永久")))
    }

    @Test
    fun changesUsernameEmailAndPasswordOnServer() {
        val user = TestBackend.signUp()
        val screen = openProfile().second
        val name = TestBackend.newName("n")
        // The new name and the current password, in the dialog's field order.
        submit(screen, "用户名", name, "secret1")
        // A valid change closes the dialog before the answer arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        TestBackend.waitUntil { AuthManager.username == name }
        submit(screen, "邮箱", "$name@example.org", "secret1")
        TestBackend.waitUntil { AuthManager.email == "$name@example.org" }
        assertTrue(screen.texts().containsAll(listOf(name, "$name@example.org")))
        // Current password, new password and its repeat.
        submit(screen, "修改密码", "secret1", "secret2", "secret2")
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
        // Logging in with the new name and new password gives the same user id.
        assertEquals(user.userId, BackendApi.login(name, "secret2").userId)
        // The email change reached the server's users table.
        assertEquals(listOf("$name@example.org"), storeQuery("SELECT email FROM users WHERE id = ?", "${user.userId}"))
    }

    @Test
    fun dialogChecksShowTheirMessageAndSendNothing() {
        TestBackend.signUp()
        val screen = openProfile().second
        // The prefix matches every change endpoint, so one count covers all three dialogs.
        val sent = requests("PUT /auth/change-")
        // " a " has three characters but is refused as too short, so the username is trimmed
        // before its two-character check.
        val cases = listOf(
            Triple("用户名", arrayOf(" a ", "secret1"), "用户名至少2个字符"),
            Triple("用户名", arrayOf("newname", ""), "请输入当前密码"),
            Triple("邮箱", arrayOf("not-an-email", "secret1"), "请输入有效的邮箱地址"),
            Triple("邮箱", arrayOf("ok@example.com", ""), "请输入当前密码"),
            Triple("修改密码", arrayOf("secret1", "", "abcdef"), "请填写所有字段"),
            Triple("修改密码", arrayOf("secret1", "abc12", "abc12"), "新密码至少6位"),
            Triple("修改密码", arrayOf("secret1", "abcdef", "abcdeg"), "两次密码不一致"),
        )
        for ((row, values, message) in cases) {
            val dialog = submit(screen, row, *values)
            // The message is shown inside the dialog, not as a toast.
            assertTrue("$row $message", message in dialog.texts())
            // Dismissed so the next submit's latestDialog is the new dialog.
            ShadowDialog.getLatestDialog().dismiss()
        }
        // Gives any request from the checks time to reach the log before counting.
        Thread.sleep(300)
        assertEquals(sent, requests("PUT /auth/change-"))
    }

    @Test
    fun themeChoiceIsStoredAndApplied() {
        TestBackend.signUp()
        // The controller is kept because the activity is recreated after each choice; get() gives
        // the current one.
        val main = openProfile().first
        // Each choice recreates MainActivity, as Android does; DARK last restores the app's default.
        for (theme in listOf(AppTheme.LIGHT, AppTheme.SYSTEM, AppTheme.DARK)) {
            main.get().findViewById<View>(R.id.row_theme_settings)!!.performClick()
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            // The picker's list position is taken to be the theme's ordinal.
            picker.listView.performItemClick(null, theme.ordinal, 0L)
            // Runs the recreation posted by the choice before the new activity is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(theme, ThemeSettings.selected(main.get()))
            // The choice is applied app-wide through AppCompatDelegate's default night mode.
            assertEquals(theme.nightMode, AppCompatDelegate.getDefaultNightMode())
            val row = main.get().findViewById<View>(R.id.row_theme_settings)!!
            // The row of the recreated activity shows the chosen theme's label.
            assertTrue(main.get().getString(theme.label) in row.texts())
        }
    }

    @Test
    fun membershipHistoryListsServerRecords() {
        val user = TestBackend.signUp()
        val insert = "INSERT INTO membership_records(user_id, plan, method, amount, expires_at, created_at) VALUES(?,?,?,?,?,?)"
        // A paid yearly record by alipay with an expiry time.
        storeExec(insert, user.userId, "yearly", "alipay", 128.0, 1767268800L, 1735732800L)
        // A code record with a null amount and an expiry of 0, which the list shows as permanent.
        storeExec(insert, user.userId, "monthly", "code", null, 0L, 1735819200L)
        val screen = openProfile().second
        (screen.withText("到期时间").parent as View).performClick()
        val dialog = latestDialog()
        // The history is fetched after the dialog opens, so its first entry is awaited.
        TestBackend.waitUntil { "年度会员" in dialog.texts() }
        val shown = dialog.texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("¥128.00", "支付宝", "至 2026-01-01", "月度会员", "激活码", "至 永久")))
    }

    @Test
    fun logoutClearsSessionAndOpensLogin() {
        TestBackend.signUp()
        val (main, screen) = openProfile()
        val activity = main.get()
        screen.withText("退出登录").performClick()
        // Logout asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AuthManager.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The profile's activity finishes after starting the login screen.
        assertTrue(activity.isFinishing)
    }
}
