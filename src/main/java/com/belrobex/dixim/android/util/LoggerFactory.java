/*
 * Builds java.util.logging loggers set up for Logcat output, file output or both, according to
 * settings fixed at construction. getLogger reuses any logger already registered under the name;
 * otherwise it attaches the enabled handlers and sets the level. File handlers come from
 * getLogFileHandler, which keeps them in a static map, so loggers from every factory with the same
 * directory and prefix write to one file.
 */
package com.belrobex.dixim.android.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * ロガーを生成するクラスです。
 */
public class LoggerFactory {

    /**
     * ログレベル
     */
    private final Level logLevel;

    /**
     * Logcat出力有効
     */
    private final boolean isLoggingLogcatEnabled;

    /**
     * ログファイル出力有効
     */
    private final boolean isLoggingFileEnabled;

    /**
     * ログ出力ディレクトリ
     */
    private final File logDir;

    /**
     * ログファイル名の接頭文字
     */
    private final String logFileNamePrefix;

    /**
     * ログファイルハンドラのマップ
     */
    private static Map<String, Handler> logFileHandlers = new HashMap<String, Handler>();

    /**
     * ロガーを初期化します。
     *
     * @param logLevel
     * @param isLoggingLogcatEnabled
     * @param isLoggingFileEnabled
     * @param logDir
     * @param logFileNamePrefix
     */
    public LoggerFactory(Level logLevel,
            boolean isLoggingLogcatEnabled,
            boolean isLoggingFileEnabled,
            File logDir,
            String logFileNamePrefix) {
        this.isLoggingLogcatEnabled = isLoggingLogcatEnabled;
        this.isLoggingFileEnabled = isLoggingFileEnabled;
        this.logLevel = logLevel;
        this.logDir = logDir;
        this.logFileNamePrefix = logFileNamePrefix;
    }

    /**
     * ログファイルハンドラを取得します。
     *
     * @param logDir log
     * @param name log
     * @return log
     * @throws IOException IOException
     */
    private static synchronized Handler getLogFileHandler(File logDir, String name) throws IOException {

        String canonicalPath = logDir.getCanonicalPath();
        // The canonical directory plus the prefix forms the key, so different spellings of the
        // same directory share a handler.
        String key = canonicalPath + File.pathSeparator + name;

        Handler handler = logFileHandlers.get(key);
        if (handler != null) {

            return handler;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // The name is the prefix, an underscore and the creation time in yyyyMMdd_HHmmss. A new
        // timestamped file starts only when no handler exists yet for the key.
        File file = new File(logDir, name + "_" + dateFormat.format(new Date()) + ".log");
        // true opens the file in append mode.
        handler = new FileHandler(file.getAbsolutePath(), true);
        handler.setEncoding("UTF-8");
        Formatter formatter = new SimpleFormatter();
        handler.setFormatter(formatter);
        logFileHandlers.put(key, handler);

        return handler;
    }

    /**
     * ログを取得します。
     *
     * @param name log
     * @return log
     */
    public synchronized Logger getLogger(String name) {
        Logger logger = LogManager.getLogManager().getLogger(name);
        // A logger already registered under this name is returned as is, so this factory's level
        // and handlers apply only to names not yet created.
        if (logger != null) {
            return logger;
        }
        logger = Logger.getLogger(name);
        // Records go only to the handlers added below, not to the parent's.
        logger.setUseParentHandlers(false);

        // ハンドラのいずれかが追加されていればロガーを有効にする
        boolean isHandlerAdded = false;
        if (isLoggingLogcatEnabled) {

            logger.addHandler(LogcatHandler.getInstance());
            isHandlerAdded = true;

        }
        if (isLoggingFileEnabled) {

            try {
                logger.addHandler(getLogFileHandler(logDir, logFileNamePrefix));
                isHandlerAdded = true;
            } catch (IOException e) {

                // A file that cannot be opened is only reported to Logcat. The Logcat handler, if
                // enabled, still works.
                Log.e(this.getClass().getSimpleName(), "Logfile open failed. logDir = " + logDir);
            }
        }

        // With no handler attached, the logger is turned off rather than left with nowhere to
        // write.
        logger.setLevel(isHandlerAdded ? logLevel : Level.OFF);

        return logger;
    }
}
