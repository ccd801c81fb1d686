/*
 * Checks that WXPayEntryActivity passes a WeChat payment result to WXPayEntryActivity.onPayResult
 * only once. resultIntent builds the intent with the SDK's own MMessageActV2.send, which under
 * Robolectric records a started activity, then takes that intent and adds the token extra. The
 * test delivers a cancel result and then an OK result. Only the first reaches the callback, and
 * both activities finish.
 */
package com.prilavo.stocktracker

import android.content.Intent
import android.os.Bundle
import com.prilavo.stocktracker.data.AppConfig
import com.prilavo.stocktracker.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WeChat's payment result, delivered to WXPayEntryActivity, reaches the waiting callback once. */
@RunWith(RobolectricTestRunner::class)
class WXPayEntryTest : BackendTest() {

    /** The intent WeChat sends back with a payment result, built by the SDK's own message channel. */
    private fun resultIntent(errCode: Int): Intent {
        val app = RuntimeEnvironment.getApplication()
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp?appid=${AppConfig.wechatAppId}"
            // The PayResp writes its fields into the bundle the SDK sends.
            bundle = Bundle().also { PayResp().apply { this.errCode = errCode; prepayId = "wx1" }.toBundle(it) }
        })
        // nextStartedActivity takes the intent the SDK started; the wx_token_key extra is added by
        // hand before the activity receives it.
        return shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    @Test
    fun payResultReachesWaitingCallbackOnce() {
        // The content URI carries the WeChat app id, so the test waits for the config fetch before
        // building intents.
        TestBackend.waitUntil { AppConfig.wechatAppId.isNotEmpty() }
        val results = mutableListOf<Int>()
        WXPayEntryActivity.onPayResult = { results += it }
        val first = Robolectric.buildActivity(WXPayEntryActivity::class.java,
            resultIntent(BaseResp.ErrCode.ERR_USER_CANCEL)).setup().get()
        val second = Robolectric.buildActivity(WXPayEntryActivity::class.java,
            resultIntent(BaseResp.ErrCode.ERR_OK)).setup().get()
        // Only the cancel code is recorded: the second result, OK, never reaches the callback.
        assertEquals(listOf(BaseResp.ErrCode.ERR_USER_CANCEL), results)
        assertTrue(first.isFinishing && second.isFinishing)
    }
}
