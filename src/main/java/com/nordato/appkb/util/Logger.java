/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.nordato.appkb.util;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.d("b__log", msg);
    }
}
