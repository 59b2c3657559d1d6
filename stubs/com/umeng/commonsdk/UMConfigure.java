/*
 * Stand-in for Umeng's configuration entry (the real client reports to Umeng's servers, which no
 * run may reach): it logs the key and channel it is given and starts nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
        Log.i("UMConfigure", "preInit: " + appKey + " " + channel);
    }

    /**
     * pushSecret is neither logged nor used; Umeng passes it on to its push service.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init: " + appKey + " " + channel + " " + deviceType);
    }
}
