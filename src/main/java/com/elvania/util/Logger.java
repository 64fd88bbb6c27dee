package com.elvania.util;

/**
 * Logging hook; does nothing in this build.
 */
public class Logger {
    /**
     * Ignores both arguments, so callers may pass a null message.
     */
    public static void log(String tag, String message) {
    }
}
