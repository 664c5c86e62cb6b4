package com.velvalia.hcicloudsdk.common.utils;

import android.util.Log;

/** Stand-in for the cloud speech SDK's logger: writes to the Android log. */
public class CloudLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
