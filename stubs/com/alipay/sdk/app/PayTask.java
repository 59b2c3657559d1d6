/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt here): it logs the order and pays
 * nothing, so payV2 answers unpaid (resultStatus 6001) unless a test's own call sets an answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer payV2 gives; null gives unpaid again. */
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }

    /**
     * showLoading is ignored here, and no cashier screen opens; Alipay's payV2 shows a loading
     * view when showLoading is true.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.i("PayTask", "payV2: " + orderInfo);
        return answerOr(answer);
    }

    /** A copy of the answer a test set, else the user's cancel: nothing paid or authorised. */
    static Map<String, String> answerOr(Map<String, String> set) {
        Map<String, String> result = new HashMap<String, String>();
        if (set != null) {
            result.putAll(set);
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
        }
        return result;
    }
}
