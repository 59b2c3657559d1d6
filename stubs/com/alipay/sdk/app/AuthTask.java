/*
 * Stand-in for Alipay's AuthTask (a sign-in service, not rebuilt here): it logs the request and
 * authorises nothing, so authV2 answers not authorised unless a test's own call sets an answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class AuthTask {
    private static Map<String, String> answer;

    public AuthTask(Activity activity) {
    }

    /** For tests only: the answer authV2 gives; null gives not authorised again. */
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }

    /**
     * showLoading is ignored here; Alipay's authV2 shows a loading view when it is true.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Log.i("AuthTask", "authV2: " + authInfo);
        return PayTask.answerOr(answer);
    }
}
