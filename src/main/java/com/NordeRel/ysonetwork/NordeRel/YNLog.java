/*
 * Sends SDK messages to the Android log under one shared tag, at info or error level.
 */
package com.norderel.ysonetwork.NordeRel;

import android.util.Log;

// SDK 日志：写入 android.util.Log，统一标签
public class YNLog {
    public static final String TAG = "YSONetwork";

    public static void Info(String message) {
        Log.i(TAG, message);
    }

    public static void Error(String message) {
        Log.e(TAG, message);
    }
}
