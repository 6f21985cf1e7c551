/*
 * Writes debug logs only while loggingEnabled is true, which Core sets at startup; plain messages
 * and exception stack traces both go to Log.d under a prefixed tag.
 */
package com.solmefen.core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

final public class Logger {
    public static boolean loggingEnabled = false;

    public static void logMessage(String stringToLog, String logTag) {
        if (loggingEnabled)
            printStackTrace(stringToLog, logTag);
    }

    public static void logException(Exception e, String logTag) {
        if (loggingEnabled) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            printStackTrace(exceptionAsString, logTag);
        }
    }

    private static void printStackTrace(String errorMsg, String logTag) {
        String TAG = "RRL." + logTag;
        // A 25-character logTag gives a 29-character tag, which is cut to its first 24.
        if (TAG.length() > 24)
            TAG = TAG.substring(0, 24);

        Log.d(TAG, errorMsg);
    }
}
