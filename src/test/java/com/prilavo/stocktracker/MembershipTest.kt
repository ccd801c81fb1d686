/*
 * Tests the membership dialog and the activation-code dialog reached from the profile's upgrade
 * row. openMembership() opens the profile, taps the upgrade row and waits for the "membership"
 * dialog to show, returning its decor view for text searches. payBy() chooses a payment method and
 * pays, then checks the stored order and that the user stays free; redeem() types a code and reads
 * the resulting toast. The backend never completes a payment or accepts the code used here, so
 * every path ends in a refusal message.
 */
package com.prilavo.stocktracker

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.prilavo.stocktracker.ProfileScreen.latestDialog
import com.prilavo.stocktracker.ProfileScreen.openProfile
import com.prilavo.stocktracker.ProfileScreen.requests
import com.prilavo.stocktracker.ProfileScreen.storeQuery
import com.prilavo.stocktracker.ProfileScreen.textViews
import com.prilavo.stocktracker.ProfileScreen.texts
import com.prilavo.stocktracker.ProfileScreen.waitWithClock
import com.prilavo.stocktracker.ProfileScreen.withText
import com.prilavo.stocktracker.data.AppConfig
import com.prilavo.stocktracker.data.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** MembershipDialog and ActivationCodeDialog, opened from the profile's upgrade row. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest : BackendTest() {
    private fun openMembership(): View {
        // The dialog is opened only after the app holds a non-empty wechatAppId.
        TestBackend.waitUntil { AppConfig.wechatAppId.isNotEmpty() }
        val (main, screen) = openProfile()
        (screen.withText("升级 Pro 会员").parent as View).performClick()
        var dialog: DialogFragment? = null
        TestBackend.waitUntil {
            // Kept in an outer var so the dialog found by the last poll can be returned.
            dialog = main.get().supportFragmentManager.findFragmentByTag("membership") as? DialogFragment
            dialog?.dialog?.isShowing == true
        }
        // The decor view covers the whole dialog window, so its texts can be searched by the
        // ProfileScreen helpers.
        return dialog!!.dialog!!.window!!.decorView
    }

    /** Pays by [method] and returns what the user is told; the billing stand-in never pays. */
    private fun payBy(method: String, plan: String): String {
        val user = TestBackend.signUp()
        val dialog = openMembership()
        dialog.withText(method).performClick()
        // The pay button is found by its text prefix, since its label also carries the price.
        dialog.textViews().first { it.text.startsWith("立即支付") }.performClick()
        // Cleared right before waiting so only toasts from this payment count.
        ShadowToast.reset()
        // waitWithClock advances the main looper, letting the app's delayed polling of the order
        // run.
        waitWithClock { ShadowToast.shownToastCount() > 0 }
        // Each order reads as "plan method", e.g. "yearly alipay"; exactly one row shows one order
        // was made.
        val orders = storeQuery("SELECT plan || ' ' || method FROM orders WHERE user_id = ?", "${user.userId}")
        assertEquals(listOf(plan), orders)
        assertFalse(AuthManager.isPro)
        // The dialog stays open with the yearly price on its pay button after the failed payment.
        assertTrue(dialog.texts().toString(), "立即支付 ¥128" in dialog.texts())
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun plansAndPricesComeFromPayConfig() {
        TestBackend.signUp()
        val shown = openMembership().texts()
        // All four prices come from the server's pay configuration.
        assertTrue(shown.toString(), shown.containsAll(listOf("¥18/月", "¥128/年", "原价 ¥216", "立即支付 ¥128")))
    }

    @Test
    fun alipayOrderIsPolledAndEndsUnpaid() {
        val before = requests("GET /pay/status/")
        assertEquals("支付已取消", payBy("支付宝", "yearly alipay"))
        // At least one status request shows the order was polled before ending unpaid.
        assertTrue(requests("GET /pay/status/") > before)
    }

    @Test
    fun wechatOrderEndsWithMessageWhenWechatCannotOpen() {
        assertEquals("无法打开微信，请确认已安装微信", payBy("微信支付", "yearly wechat"))
    }

    private fun openCodeDialog(): View {
        TestBackend.signUp()
        openMembership().withText("已有激活码？点此兑换").performClick()
        TestBackend.waitUntil { "激活码兑换" in latestDialog().texts() }
        return latestDialog()
    }

    /** Types [code] into ActivationCodeDialog, taps 兑换 and returns what the user is told. */
    private fun redeem(dialog: View, code: String): String {
        // The code field is the first EditText among the dialog's text views.
        dialog.textViews().first { it is EditText }.text = code
        ShadowToast.reset()
        dialog.withText("兑换").performClick()
        // Waits for the toast, because the refusal may come after a server round trip.
        TestBackend.waitUntil { ShadowToast.shownToastCount() > 0 }
        assertFalse(AuthManager.isPro)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun activationCodeIsSentAndRefusalShown() {
        val sent = requests("POST /membership/activate")
        // The code is padded with spaces and still reaches the server, which refuses it.
        assertEquals("激活码无效或已使用", redeem(openCodeDialog(), " abcd-1234 "))
        // Exactly one activate request is logged for the one tap.
        assertEquals(sent + 1, requests("POST /membership/activate"))
    }

    @Test
    fun emptyActivationCodeIsRefusedBeforeAnyCall() {
        val sent = requests("POST /membership/activate")
        val dialog = openCodeDialog()
        assertEquals("请输入激活码", redeem(dialog, ""))
        // A code of spaces only is refused like an empty one.
        assertEquals("请输入激活码", redeem(dialog, "   "))
        // Gives any stray request time to reach the log before counting.
        Thread.sleep(300)
        assertEquals(sent, requests("POST /membership/activate"))
    }
}
