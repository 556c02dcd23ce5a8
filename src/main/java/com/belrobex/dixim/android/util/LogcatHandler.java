/*
 * Bridges java.util.logging to Android logcat. A single shared handler maps each record's level to
 * a logcat priority, uses the logger name as the tag and appends the stack trace of any attached
 * throwable.
 */
package com.belrobex.dixim.android.util;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * java.util.logging handler that writes each record to logcat under its logger name.
 */
public class LogcatHandler extends Handler {
    /**
     * One shared instance, returned by getInstance; flush and close do nothing, so it stays usable
     * after being closed.
     */
    private static final LogcatHandler instance = new LogcatHandler();
    private static final SimpleFormatter messageFormatter = new SimpleFormatter();

    public static Handler getInstance() {
        return instance;
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        int level = record.getLevel().intValue();
        // SEVERE maps to ERROR, WARNING to WARN and INFO to INFO. Anything lower, such as CONFIG
        // or FINE, maps to DEBUG.
        int priority = (level >= Level.SEVERE.intValue()) ? Log.ERROR
                : (level >= Level.WARNING.intValue()) ? Log.WARN
                : (level >= Level.INFO.intValue()) ? Log.INFO : Log.DEBUG;
        // A record without a logger name is logged under an empty tag.
        String tag = (record.getLoggerName() == null) ? "" : record.getLoggerName();
        String message = (record.getThrown() == null) ? messageFormatter.formatMessage(record)
                : messageFormatter.formatMessage(record) + '\n' + Log.getStackTraceString(record.getThrown());
        Log.println(priority, tag, String.valueOf(message));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
