/*
 * Receives WeChat Pay results. WeChat launches this activity, which passes the Intent to the
 * WeChat SDK; the SDK then calls onReq or onResp, and both close the activity. A payment result
 * goes to the static onPayResult callback, so the caller must set it before starting a payment.
 */
package com.prilavo.stocktracker.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.prilavo.stocktracker.data.AppConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信支付回调入口：微信从这里把支付结果传回来 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, AppConfig.wechatAppId, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 微信回调到这里，处理 Intent
        handlePaymentIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the stored Intent so that getIntent returns this newest one.
        setIntent(intent)
        handlePaymentIntent(intent)
    }

    /**
     * The activity finishes at once if the app id is blank or if handleIntent returns false or
     * throws; otherwise it stays open until the SDK calls back.
     */
    private fun handlePaymentIntent(intent: Intent) {
        if (AppConfig.wechatAppId.isNotBlank()) {
            val ok = runCatching {
                wxApi.handleIntent(intent, this)
            }.getOrElse { false }
            if (ok) return
        }
        finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    /**
     * Responses that are not payments close the activity without notifying anyone.
     */
    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 通过回调通知调用方支付结果，回调只触发一次
            val cb = onPayResult
            onPayResult = null
            cb?.invoke(resp.errCode)
        }
        finish()
    }

    override fun onDestroy() {
        wxApi.detach()
        super.onDestroy()
    }

    /**
     * The callback lives in the companion object because every launch by WeChat creates a new
     * activity instance.
     */
    companion object {
        /** 支付结果回调：WXPayEntryActivity 收到结果后触发 */
        var onPayResult: ((errCode: Int) -> Unit)? = null
    }
}
