package com.vallaria.yoyobase.log;

import android.util.Log;

/**
 * The SDK's log: messages go to android.util.Log under one tag; the optional type (a number the
 * callers pass, such as 2) is kept in the tag so each part's messages can be told apart.
 */
public final class SLogUtils {

    private static final String TAG = "yoyo";

    private SLogUtils() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, int type) {
        Log.e(TAG + type, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String msg, int type) {
        Log.i(TAG + type, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
