/*
 * Stand-in for the Unity engine's activity (an engine is not rebuilt here): a plain Activity, so
 * that the game's activities run on an Android host without the player view.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * There is no mUnityPlayer field and no player view, unlike Unity's class, which creates both in
 * onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
