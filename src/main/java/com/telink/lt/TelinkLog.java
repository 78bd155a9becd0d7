/*
 * Thin static wrappers over android.util.Log that write each message at its level under the single
 * tag TelinkOta.
 */
package com.telink.lt;

import android.util.Log;

/**
 * app log, all under one tag
 */
public class TelinkLog {
    private static final String TAG = "TelinkOta";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
