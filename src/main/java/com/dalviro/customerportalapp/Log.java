/*
 * Thin static wrappers that pass a tag, message and throwable straight to android.util.Log at
 * error or warning level; the private constructor keeps the class from being instantiated.
 */
package com.dalviro.customerportalapp;

/** The app's logging, on android.util.Log. */
public final class Log {
    private Log() {
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        android.util.Log.w(tag, tr);
    }
}
