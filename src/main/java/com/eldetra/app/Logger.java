/*
 * Static logging helpers: init does nothing, and logException writes the exception text to the
 * error log.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.Log;

public class Logger {

    static final String TAG = "AuthApp/Logger";

    public static void init(Context context) {
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Error: "+e.toString());
    }
}
