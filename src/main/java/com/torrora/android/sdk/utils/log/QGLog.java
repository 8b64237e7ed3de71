/*
 * Passes tag and message to android.util.Log at debug, info or error level.
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

/**
 * The SDK's log, written to the Android log under the caller's tag.
 */
public class QGLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
