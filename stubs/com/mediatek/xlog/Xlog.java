/*
 * Stand-in for the platform's com.mediatek.xlog.Xlog, which no registry serves: the five calls the app
 * makes, each handed on to android.util.Log.
 */
package com.mediatek.xlog;

import android.util.Log;

public final class Xlog {
    public static int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
