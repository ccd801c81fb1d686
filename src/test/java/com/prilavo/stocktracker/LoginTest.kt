/*
 * Drives LoginActivity under Robolectric against the test backend: sign-up with a taken name,
 * login that asks for a captcha after repeated refusals, the forgot-password flow with its resend
 * countdown, and the checks that refuse input before any request. Each test opens its own activity
 * and works it through the small view helpers. submit() is the common path: it clicks, waits until
 * the submit button is enabled again and reads the error line. Accounts are registered directly on
 * the backend by newUser(), so each test owns a fresh user whose password is "secret1".
 */
package com.prilavo.stocktracker

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.LoginActivity
import com.prilavo.stocktracker.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The login screen: sign up, log in with captcha, forgot password, and its form checks. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : BackendTest() {
    /**
     * Set by open() and reassigned by closedWhileWaiting; every view helper below reads from
     * whichever activity was assigned last, so one of these must run before any helper.
     */
    private lateinit var a: LoginActivity

    /**
     * setup() brings the activity to the resumed state, so its views are ready for clicks at once.
     */
    private fun open() { a = Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    /**
     * The !! makes a missing view fail the test on the spot instead of later with a confusing
     * null.
     */
    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
    private fun click(id: Int) = v<View>(id).performClick()
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Peeking leaves the intent queued, so repeated calls give the same class name; null means
     * nothing was started.
     */
    private fun started() = shadowOf(a).peekNextStartedActivity()?.component?.className

    /** Clicks submit, waits for the answer and returns the error shown. */
    private fun submit(): String {
        click(R.id.btn_submit)
        // When a local form check refuses the input the button never leaves the enabled state and
        // this returns at once; otherwise the wait spans the request.
        TestBackend.waitUntil { v<View>(R.id.btn_submit).isEnabled }
        return text(R.id.tv_error)
    }

    /**
     * The email and password are fixed, so tests log in or reset with "secret1" and the generated
     * name.
     */
    private fun newUser() = TestBackend.newName().also { BackendApi.register(it, "$it@example.com", "secret1") }

    @Test
    fun signUpShowsTakenNameThenLandsInMain() {
        // taken is registered on the server, while name is only generated and so still free.
        val taken = newUser()
        val name = TestBackend.newName()
        open()
        click(R.id.tab_register)
        type(R.id.et_username, taken); type(R.id.et_email, "$name@example.com"); type(R.id.et_password, "secret1")
        assertEquals("该用户名已被注册", submit())
        // A refused sign-up must not leave the login screen.
        assertNull(started())
        // Only the username changes; the email and password typed for the first try are reused.
        type(R.id.et_username, name)
        assertEquals("", submit())
        assertEquals(MainActivity::class.java.name, started())
        assertEquals(name, AuthManager.username)
    }

    @Test
    fun loginAsksCaptchaAfterRefusalsAndSendsIt() {
        val name = newUser()
        open()
        type(R.id.et_username, name); type(R.id.et_password, "wrong12")
        // Three wrong passwords each get the plain refusal. The fourth try, with the right
        // password, is still refused and asks for the captcha, so the correct password alone no
        // longer suffices.
        repeat(3) { assertEquals("用户名或密码错误", submit()) }
        type(R.id.et_password, "secret1")
        assertEquals("登录失败次数过多，请完成安全验证", submit())
        // The captcha question arrives asynchronously; its "=" marks that it is filled.
        TestBackend.waitUntil { text(R.id.tv_captcha_question).contains("=") }
        assertEquals("请输入安全验证码", submit())
        // Takes the two numbers of the sum, e.g. "3 + 4 = ?" gives 3 and 4, so the answer typed is
        // "7".
        val (x, y) = Regex("(\\d+) \\+ (\\d+)").find(text(R.id.tv_captcha_question))!!.destructured
        type(R.id.et_captcha, "${x.toInt() + y.toInt()}")
        assertEquals("", submit())
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(AuthManager.isLoggedIn)
    }

    @Test
    fun forgotPasswordResendsAfterCountdownAndResets() {
        val name = newUser()
        // Counts "reset code" entries in the backend log, which is how the test sees that a resend
        // reached the server.
        fun mails() = Regex("reset code").findAll(TestBackend.log.readText()).count()
        open()
        click(R.id.btn_forgot_password)
        type(R.id.et_username, name)
        assertEquals("", submit())
        // A successful code request switches the form to its reset step, seen in the button's
        // label.
        assertEquals("重置密码", text(R.id.btn_submit))
        val resend = v<TextView>(R.id.btn_resend_code)
        assertFalse(resend.isEnabled)
        // Advancing the main looper's clock by 61 seconds lets the resend countdown run out
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(resend.isEnabled)
        val sent = mails()
        resend.performClick()
        // A resend both restarts the countdown, disabling the button again, and sends exactly one
        // more mail.
        TestBackend.waitUntil { !resend.isEnabled && mails() == sent + 1 }
        // The latest code is the one from the resend, so the reset also proves the resent code
        // works.
        type(R.id.et_reset_code, TestBackend.lastResetCode()); type(R.id.et_password, "newpass1")
        assertEquals("", submit())
        assertEquals("登录", text(R.id.btn_submit))
        // The server now accepts the new password for the same user.
        assertEquals(name, BackendApi.login(name, "newpass1").username)
    }

    @Test
    fun forgotPasswordAnswersDoNotReachAClosedScreen() {
        val name = newUser()
        /**
         * Runs [steps] on a new forgot-password screen, taps [button], and closes the screen once the
         * stand-in has answered but before the main thread could take the answer.
         */
        fun closedWhileWaiting(button: Int, sent: String, steps: () -> Unit = {}) {
            // The controller is kept so the screen can be closed later through its full pause,
            // stop, destroy sequence.
            val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
            a = c.get()
            click(R.id.btn_forgot_password)
            type(R.id.et_username, name)
            steps()
            // Requests already logged for this endpoint; a higher count below means the server has
            // received the tap's request.
            val asked = ProfileScreen.requests(sent)
            val toasts = ShadowToast.shownToastCount()
            click(button)
            val end = System.currentTimeMillis() + 10_000
            // Polls every 20 ms for up to 10 seconds; check() fails the test if the server never
            // logs the request.
            while (ProfileScreen.requests(sent) == asked) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
            c.pause().stop().destroy()
            // Gives the answer time to come back and post its work to the main looper of the
            // closed screen.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            // The message is the endpoint, so a failure names the step whose answer still showed a
            // toast.
            assertEquals(sent, toasts, ShadowToast.shownToastCount())
        }
        val step1 = "POST /auth/forgot-password"
        closedWhileWaiting(R.id.btn_submit, step1)
        // The steps request a first code and run out the countdown, so the tap on resend sends the
        // same forgot-password request again.
        closedWhileWaiting(R.id.btn_resend_code, step1) {
            assertEquals("", submit())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        }
        // The steps reach the reset step and fill a valid code and password, so the tap sends the
        // reset request.
        closedWhileWaiting(R.id.btn_submit, "POST /auth/reset-password") {
            assertEquals("", submit())
            type(R.id.et_reset_code, TestBackend.lastResetCode()); type(R.id.et_password, "newpass1")
        }
    }

    @Test
    fun formChecksShowErrorAndSendNothing() {
        open()
        // Clicks without waiting, because these checks answer synchronously; progress staying GONE
        // shows no request was started.
        fun refused(expected: String) {
            click(R.id.btn_submit)
            assertEquals(expected, text(R.id.tv_error))
            assertEquals(View.GONE, v<View>(R.id.progress).visibility)
        }
        refused("请输入用户名")
        // A five-character password is one short of the six-character minimum, while the username
        // passes.
        type(R.id.et_username, "someone"); type(R.id.et_password, "12345")
        refused("密码至少6位")
        click(R.id.tab_register)
        // Six characters pass the length check, so the register form stops at the missing email
        // next.
        type(R.id.et_username, "someone"); type(R.id.et_password, "123456")
        refused("请输入邮箱")
        // "someone@" has no domain part and is refused as malformed.
        type(R.id.et_email, "someone@")
        refused("邮箱格式不正确")
        click(R.id.tab_login); click(R.id.btn_forgot_password)
        refused("请输入用户名或邮箱")
        type(R.id.et_username, "someone")
        // A real request; with no error the form moves to the reset step checked below.
        assertEquals("", submit())
        type(R.id.et_reset_code, "12345"); type(R.id.et_password, "newpass1")
        refused("请输入6位验证码")
        // The six-digit code now passes, leaving only the five-character new password to be
        // refused.
        type(R.id.et_reset_code, "123456"); type(R.id.et_password, "12345")
        refused("新密码至少6位")
        assertNull(started())
    }
}
