/*
 * Stand-in for the Alipay SDK's PayTask. The Alipay SDK is not served by any registry, so this
 * plain stand-in takes its place: it makes no network call, opens no payment screen and never
 * pays. Every payV2 call answers as if the user cancelled (resultStatus "6001").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** The activity would host Alipay's payment screen; the stand-in opens none. */
    public PayTask(Activity activity) {
    }

    /** Answers with Alipay's result map: resultStatus "6001" (user cancelled), result, memo. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
