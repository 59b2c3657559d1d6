/*
 * Stand-in for Umeng's analytics agent (the real client reports to Umeng's servers, which no run
 * may reach): it logs what it receives and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /**
     * Only AUTO is defined; Umeng's PageMode also has MANUAL.
     */
    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i(TAG, "setPageCollectionMode: " + mode);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "onEvent: " + eventId + " " + map);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    /**
     * Only logs; Umeng's version saves pending statistics before the process is killed.
     */
    public static void onKillProcess(Context context) {
        Log.i(TAG, "onKillProcess");
    }
}
