/*
 * Writes info-level log lines under one fixed tag.
 */
package com.torreza.sifiblue.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "SifiBlue";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
