/*
 * Stand-in for Bugly's crash reporter (the real client reports to Bugly's servers, which no run
 * may reach): it logs the app id it is given and reports nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    /**
     * debug is ignored here; in Bugly it turns on the client's debug logging.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "initCrashReport: " + appId);
    }
}
