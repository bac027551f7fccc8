/*
 * Thin wrappers over android.util.Log: the one-argument forms use the fixed tag and the
 * two-argument forms use the caller's tag.
 */
package com.dh.logsdk.log;

/**
 * The SDK's log, written to android.util.Log under the tag "DHSDK" unless a tag is given.
 */
public class Log {
    private static final String TAG = "DHSDK";

    public static void d(String msg) {
        // String.valueOf passes a null message on as the text "null", so callers may log null
        // values.
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * The w and i levels exist only in the tagged form.
     */
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }
}
