/*
 * Application subclass that builds one LoggerFactory in onCreate from manifest meta-data and lets
 * any Context get loggers from it. Logcat output, file output and the log level each come from a
 * meta-data key, with defaults when the key or the meta-data is absent. Log files go under the
 * app's external files directory with the application prefix. getLogger relies on onCreate having
 * already run on the application instance.
 */
package com.belrobex.dixim.android.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belrobex.dixim.android.definitions.LogSettings;

import java.io.File;
import java.util.logging.Logger;

/**
 * Application クラス
 *
 */
public class DmpApplication extends Application {
	// メタデータキー：ログ出力 --- Logcat出力可否
	private static final String METADATA_KEY_LOGGING_LOGCAT_ENABLED = "LOGGING_LOGCAT_ENABLED";
	// メタデータキー：ログ出力 --- ファイル出力可否
	private static final String METADATA_KEY_LOGGING_FILE_ENABLED = "LOGGING_FILE_ENABLED";
	// メタデータキー：ログ出力 --- ログレベル
	private static final String METADATA_KEY_LOGGING_LEVEL = "LOGGING_LEVEL";

	private static final String APPLICATION_LOG_PREFIX = "application";

	/**
	 * Null until onCreate runs; getLogger dereferences it.
	 */
	private LoggerFactory loggerFactory;


	@Override
	protected void finalize() throws Throwable {
		Log.d("DmpApplication", "DmpApplication finalize");
		super.finalize();
	}

	@Override
	public void onCreate() {
		Log.d("DmpApplication", "DmpApplication onCreate");
		super.onCreate();

		// If the package lookup fails, appInfo stays null and every default applies.
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		// isDebug always returns false, so Logcat output is off unless meta-data enables it; file
		// output is off by default too.
		boolean logcatEnabled = isDebug();
		boolean loggingToFile = false;
		java.util.logging.Level loggingLevel = LogSettings.logLevel;
		// Each key falls back to the current default when missing. The level text must be
		// something java.util.logging.Level.parse accepts, such as INFO, FINE or an integer.
		if ((appInfo != null) && (appInfo.metaData != null)) {
			logcatEnabled = appInfo.metaData.getBoolean(
					METADATA_KEY_LOGGING_LOGCAT_ENABLED, logcatEnabled);
			loggingToFile = appInfo.metaData.getBoolean(
					METADATA_KEY_LOGGING_FILE_ENABLED, loggingToFile);

			// ログレベルを読み込む
			loggingLevel = java.util.logging.Level.parse(appInfo.metaData
					.getString(METADATA_KEY_LOGGING_LEVEL, loggingLevel.getName()));
		}

		// getExternalFilesDir(null) returns null when external storage is unavailable, and that
		// null is passed on to LoggerFactory as it is.
		File logFileParentPath = getExternalFilesDir(null);

		// ロガーファクトリを取得
		loggerFactory = new LoggerFactory(loggingLevel, logcatEnabled, loggingToFile, logFileParentPath,
				APPLICATION_LOG_PREFIX);
	}

	/**
	 * デバッグモードかどうか
	 *
	 * @return 常にfalse
	 */
	private static boolean isDebug() {
		return false;
	}

	/**
	 * アプリケーションロガーを取得します。
	 *
	 * @param context {@link android.content.Context}
	 * @param name ロガー名
	 * @return アプリケーションロガー
	 */
	public static Logger getLogger(final Context context, final String name) {
		// コンテキストからアプリケーションインスタンスを取り出す
		DmpApplication app = (DmpApplication)context.getApplicationContext();

		// ロガーファクトリからロガーを取得する
		return app.loggerFactory.getLogger(name);
	}
}
