package com.torvibex.tcplugins_ntfs_ro;

import android.text.TextUtils;
import android.util.Log;

/**
 * Simple logger with configurable parameters.
 */
public final class Logger {
    private static boolean enabled = false;

    /**
     * Get a tag for a specified class.
     *
     * @param clazz class. May be null, then an empty tag is returned
     * @return the tag
     */
    private static String getClassTag(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            } else {
                return getClassTag(clazz.getEnclosingClass());
            }
        }
        return "";
    }

    /**
     * Log a given message to the log cat if logging is enabled.
     *
     * @param message message to log
     */
    public static void debug(String message) {
        debug(message, null);
    }

    /**
     * Log a given message and throwable to the log cat if logging is enabled.
     *
     * @param message   message to log
     * @param throwable throwable to log
     */
    public static void debug(String message, Throwable throwable) {
        if (isEnabled()) {
            log(message, throwable);
        }
    }

    /**
     * Set enabled status.
     *
     * @param enabled status to set
     */
    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Return logging status.
     *
     * @return true if logging is enabled, otherwise false.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the tag of the actual caller of the logger.
     * <p>It looks at the stack trace for the first element outside of the Logger class
     * that follows a call into it, and returns the caller's class name, method name and
     * line number.</p>
     *
     * @return the caller tag, or "[]: " if the caller could not be found
     */
    private static String getCallerTag() {
        String classStr = Logger.class.getName();
        String callerTag = "[]: ";

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        boolean isClassFound = false;

        for (StackTraceElement s : stackTrace) {
            try {
                if (!isClassFound) {
                    //  Searching for the call to the Logger class.
                    if (s.getClassName().startsWith(classStr)) {
                        isClassFound = true;
                    }
                } else if (!s.getClassName().startsWith(classStr)) {
                    callerTag = "[" + getClassTag(Class.forName(s.getClassName())) + ":" + s.getMethodName() + ":" + s.getLineNumber() + "]: ";
                    break;
                }
            } catch (ClassNotFoundException e) {
                // Classes that cannot be loaded are skipped.
            }
        }

        return callerTag;
    }

    /**
     * Log a given message and throwable to the log cat, prefixed with
     * the class, method and line of the caller.
     *
     * @param message   message to log
     * @param throwable throwable to log, may be null
     */
    public static void log(String message, Throwable throwable) {
        String tag = "VendorTCPlugin";

        if (throwable == null)
            Log.d(tag, getCallerTag() + message);
        else
            Log.d(tag, getCallerTag() + message, throwable);
    }
}
