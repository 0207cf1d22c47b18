package com.umeng.analytics;

import android.content.Context;

import android.util.Log;

/**
 * Plain stand-in for the analytics SDK (an outside service that is not rebuilt here): it only
 * logs the calls the app makes.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent " + eventId);
    }
}
