/*
 * Stand-in for the Unity engine's player (an engine is not rebuilt here): UnitySendMessage logs
 * what the game's GameObject would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * No C# method runs; in Unity this is a native call that hands the message to the named
     * GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
