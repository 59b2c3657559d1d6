/*
 * Stand-in for the Ipaynow payment plug-in (a billing service, not served): it logs the order it
 * is handed and pays nothing.
 */
package com.ipaynow.plugin.api;

import android.content.Context;
import android.util.Log;

public class IpaynowPlugin {
    private static final IpaynowPlugin instance = new IpaynowPlugin();

    public static IpaynowPlugin getInstance() {
        return instance;
    }

    public IpaynowPlugin init(Context context) {
        Log.i("IpaynowPlugin", "init");
        return this;
    }

    /**
     * Only logs: no payment screen opens and no result ever comes back to the app.
     */
    public void pay(String orderInfo) {
        Log.i("IpaynowPlugin", "pay: " + orderInfo);
    }
}
