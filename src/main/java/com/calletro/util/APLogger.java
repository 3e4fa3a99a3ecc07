/*
 * Static wrappers over android.util.Log, one per level. Also holds an IAPLogger whose three
 * methods fold their data map into the message and call those wrappers.
 */
package com.calletro.util;

import android.util.Log;

import com.calletro.util.logging.IAPLogger;

import java.util.Map;

/**
 * The app's log: every entry goes to android.util.Log under its tag.
 */
public final class APLogger {
    private static final IAPLogger logger = new IAPLogger() {
        @Override
        public void debug(String tag, String message, Map<String, ?> data) {
            // The map is appended after a space by string concatenation, so a null map prints as
            // null.
            APLogger.debug(tag, message + " " + data);
        }

        @Override
        public void info(String tag, String message, Map<String, ?> data) {
            APLogger.info(tag, message + " " + data);
        }

        @Override
        public void error(String tag, String message, Throwable throwable, Map<String, ?> data) {
            // The throwable is passed on, so its stack trace reaches the log with the message.
            APLogger.error(tag, message + " " + data, throwable);
        }
    };

    private APLogger() {
    }

    /**
     * One shared instance for every caller.
     */
    public static IAPLogger getLogger() {
        return logger;
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Log.e prints the throwable's stack trace after the message.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
