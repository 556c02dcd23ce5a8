/*
 * Manages per-home private data directories and the device identity files kept in them. Each
 * ACTIVATE_DATA_HOME value except NONE maps to a directory name that Context.getDir resolves. The
 * other helpers build on that mapping: they list the DMP, DMS and PLAYER directories, copy the
 * db_post device key from another home, delete the old home and check that a home directory
 * exists. getMacAddress builds an identifier, from the Android ID on API 23 and later or from the
 * Wi-Fi MAC before that. It stores the value as hwid in a home directory and returns what the file
 * then holds.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * 環境用ユーティリティクラス
 *
 */
public class EnvironmentUtil {
	// MAC文字列有効キャラクタ
	public static final String VALID_MAC_CHAR = "0123456789abcdefABCDEF";

	// device_keyファイル名
	public static final String DEVICE_KEY_FILE_NAME = "db_post";

	// Mac Addressファイル名
	public static final String MAC_ADDR_FILE_NAME = "hwid";

	// アクティブ化データ保存ディレクトリ名
	public static final String DTCP_KEY_DIR = "dtcp_key";

	private static final String DTCP_KEY_DIR_FOR_SECUREPLAYER = "dtcp_key_secureplayer";

	// apk内データ保存ディレクトリ名
	public static final String DATA_APK_CM_WORK_NAME = "cm_work";

	// copyDeviceKeyFromOtherCMWorkの戻り値
	public static final int NOT_COPY_KEY_ERROR = 0;
	/**
	 * Together with NOT_COPY_KEY_ERROR these equal the literal values 0 to 3 that
	 * copyDeviceKeyFromOtherCMWork returns.
	 */
	public static final int NOT_COPY_CURRENT_KEY_EXIST = 1;
	public static final int NOT_COPY_NO_OTHER_KEY = 2;
	public static final int COPIED_KEY = 3;

	// アクティベーションデータ有効ホーム Enum値
	public static enum ACTIVATE_DATA_HOME {
		DMP,
		DMS,
		PLAYER,
		OLD,
		NONE
	}

	// diga_jlsを引用する配置のハードコードファイルパス名、
	// ACTIVATE_DATA_HOME値の一貫性が必要なので使用時は引数に入れる時点に定数を変換してから使ってください。
	public static final String DATA_APK_CM_WORK_NAME_DMP = "cm_work_dmp";
	public static final String DATA_APK_CM_WORK_NAME_DMS = "cm_work_dms";
	public static final String DATA_APK_CM_WORK_NAME_PLAYER = "cm_work_player";

	// ACTIVATE_DATA_HOMEからアプリケーションデータフォルダ名を取得
	private static String getDataApkCmWorkName(ACTIVATE_DATA_HOME home) {
		// NONE has no directory, so it reaches default and throws IllegalArgumentException;
		// getPrivateDataHome turns that into null and isRWCMWorkDir into false.
		switch(home){
			case DMP:
				return DATA_APK_CM_WORK_NAME_DMP;
			case DMS:
				return DATA_APK_CM_WORK_NAME_DMS;
			case PLAYER:
				return DATA_APK_CM_WORK_NAME_PLAYER;
			case OLD:
				return DATA_APK_CM_WORK_NAME;
			default:
				throw new IllegalArgumentException("invalid ACTIVATE_DATA_HOME.");
		}
	}

	/**
	 * 指定された拠点のアプリケーションデータフォルダの絶対パスを取得するヘルパメソッド
	 *
	 * @param context {@link Context}
	 * @param home {@link EnvironmentUtil.ACTIVATE_DATA_HOME}
	 * @return データフォルダの絶対パス、取得できなかった場合はnullを返す
	 */
	public static String getPrivateDataHome(Context context,
	                                        EnvironmentUtil.ACTIVATE_DATA_HOME home) {
		try {
			// getDir creates the directory when absent. Any exception, including the one for NONE,
			// is printed and gives null.
			return context.getDir(getDataApkCmWorkName(home), Context.MODE_PRIVATE)
					.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * DMP、DMS、PLAYERの各拠点のアプリケーションデータフォルダ名を取得するヘルパメソッド
	 *
	 * @param context {@link Context}
	 * @return 取得できた拠点フォルダの絶対パスの列挙
	 */
	public static List<String> getPrivateDataHomeAllDir(Context context) {
		List<String> result = new ArrayList<String>();
		// This order sets which other home's key copyDeviceKeyFromOtherCMWork copies first. Homes
		// whose path can't be obtained are logged and left out, so the list can hold fewer than
		// three.
		for (ACTIVATE_DATA_HOME home : new ACTIVATE_DATA_HOME[]{
				ACTIVATE_DATA_HOME.DMP, ACTIVATE_DATA_HOME.DMS, ACTIVATE_DATA_HOME.PLAYER}) {
			String dmpPrivateDataHome = EnvironmentUtil.getPrivateDataHome(
					context, home);
			if (dmpPrivateDataHome == null || dmpPrivateDataHome.equals("")) {
				Log.e("EnvironmentUtil",
						"getPrivateDataHomeAllDir:get PrivateDataHome error."
								+ home);
				continue;
			}

			result.add(dmpPrivateDataHome);
		}
		return result;
	}

	/**
	 * device_keyファイルをdevice_keyがない場合に他拠点からコピーを行うヘルパ
	 *
	 * @param context {@link Context}
	 * @param currentHome コピーを行う拠点のIDを指定する
	 * @return 戻り値 0:処理エラーやメソッドの異常、1:すでに目的の拠点のデバイスキーが存在、
	 * 						2:他拠点にもデバイスキーが存在ない、3:他拠点からコピー成功、
	 */
	public static int copyDeviceKeyFromOtherCMWork(Context context, ACTIVATE_DATA_HOME currentHome) {
		File currentHomeDir;
		File srcFile;
		try {
			// A null path from getPrivateDataHome, for example with NONE, makes the File
			// constructor throw, and the catch returns 0. A key already present in this home
			// returns 1 without copying.
			String currentHomeDirPath = getPrivateDataHome(context, currentHome);
			currentHomeDir = new File(currentHomeDirPath);
			srcFile = new File(currentHomeDir, DEVICE_KEY_FILE_NAME);
			if (srcFile.exists()) {
				return 1;
			}
		} catch (Exception e) {
			return 0;
		}
		for (String localDataDirPath : getPrivateDataHomeAllDir(context)) {
			File currentDataHome = new File(localDataDirPath);
			// The current home appears in the list too, unless it is OLD, so it is skipped by
			// comparing absolute paths.
			if (currentDataHome.getAbsolutePath().equals(currentHomeDir.getAbsolutePath())) {
				continue;
			}

			if (!currentDataHome.exists()) {
				currentDataHome.mkdirs();
				if (!currentDataHome.exists()) {
					continue;
				}
			}

			// This literal is the same name as DEVICE_KEY_FILE_NAME.
			File otherHomeDeviceKey = new File(currentDataHome, "db_post");
			if (otherHomeDeviceKey.exists()) {
				// The first home holding a key is the source. Success is judged only by whether
				// the target file exists afterwards, giving 3, else 0. If no home has a key, the
				// loop ends and 2 is returned.
				FileSystemUtil.copyFile(otherHomeDeviceKey, srcFile);
				if (srcFile.exists()) {
					return 3;
				} else {
					return 0;
				}
			}
		}
		return 2;
	}

	/**
	 * 旧拠点のデバイスキーを削除
	 *
	 * @param context {@link Context}
	 */
	public static void deleteDeviceKeyFromOldCMWork(Context context) {
		// The OLD home directory itself, cm_work, is passed to FileSystemUtil.deleteFile, not a
		// file inside it.
		File activateDataFile = new File(getPrivateDataHome(context,
				ACTIVATE_DATA_HOME.OLD));
		FileSystemUtil.deleteFile(activateDataFile);
	}

	/**
	 * 指定されたパスがない場合に全て作成する
	 *
	 * @param path 作成希望のパス
	 * @return 作成できた場合はtrue,できなかった場合はfalse
	 */
	public static boolean makeNoDir(String path) {
		if (path == null) {
			return false;
		}
		// Returns true when the path already exists, even as a plain file, or when mkdirs created
		// it.
		File logDir = new File(path);
		if (!logDir.exists()) {
			logDir.mkdirs();
			if (!logDir.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定されたコンテクスト、指定された拠点のアプリケーション固有のデータ領域が
	 * 読み書き可能かチェックするヘルパメソッド
	 *
	 * contextがnullの場合はExceptionを起こさずにfalseを返す
	 *
	 * @param context {@link Context} 呼び出し元のコンテキスト
	 * @param home 対象の拠点
	 * @return 読み書きできるフォルダの場合はtrue,できないフォルダの場合はfalse
	 */
	public static boolean isRWCMWorkDir(Context context,
	                                    ACTIVATE_DATA_HOME home) {
		// The result shows only whether the directory exists or could be created; a null context
		// or NONE gives false.
		if (context == null) {
			return false;
		}

		File dir;
		try {
			dir = context.getDir(getDataApkCmWorkName(home),
					Context.MODE_PRIVATE);
		} catch (IllegalArgumentException e) {
			// 拠点が不正な場合はfalseで返す
			return false;
		}
		if (dir == null) {
			return false;
		}

		if (!dir.exists()) {
			dir.mkdirs();
			if (!dir.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * mac文字列から有効キャラクタ以外の文字を削除
	 *
	 * @param androidMac 変換前
	 * @return 変換後の有効キャラクタのみの文字列
	 */
	private static String getMacAddressRemovedSymbol(final String androidMac) {
		if (androidMac == null) {
			return null;
		}
		// Each character outside VALID_MAC_CHAR is removed wherever it occurs, so aa:bb-cc becomes
		// aabbcc. Later repeats of the same symbol find nothing left to remove.
		String macString = androidMac.toString();
		for (char elm : androidMac.toCharArray()) {
			if (VALID_MAC_CHAR.indexOf(elm) < 0) {
				macString = removeSymbol(macString, elm);
			}
		}
		return macString;
	}

	/**
	 * 16進数文字列を数値に変換し、上位32bitと下位32bitをそれぞれ6bitずつ文字に変換する
	 *
	 * @param numValue 16進数の文字列
	 * @return 12文字の変換後文字列、変換できない場合はnull
	 */
	public static String convert12bytes(final String numValue) {
		if (numValue == null) {
			return null;
		}
		long value;
		try {
			// BigInteger reads the whole hex string and longValue keeps only its low 64 bits, so
			// digits beyond sixteen are dropped; non-hex text returns null.
			value = new BigInteger(numValue, 16).longValue();
		} catch (NumberFormatException e) {
			Log.e("EnvironmentUtil", "android id: parse radix error");
			return null;
		}
		// 上位32bitと下位32bitに分ける
		long lower = value & 0xFFFFFFFFL;
		value = value >>> 32;
		long work = 0L;
		StringBuilder result = new StringBuilder();
		// Each 32-bit half becomes six characters: five 6-bit groups, lowest bits first, then its
		// top 2 bits. For input 1, the upper half gives six spaces, and the lower half gives an
		// exclamation mark (code 33) followed by five spaces.
		for (int loop = 0; loop < 5; loop++) {
			work = value & 0x3F;
			result.append(convertChar(work));
			value = value >>> 6;
		}
		work = value & 0x03;
		result.append(convertChar(work));
		for (int loop = 0; loop < 5; loop++) {
			work = lower & 0x3F;
			result.append(convertChar(work));
			lower = lower >>> 6;
		}
		// 下位の残り2bitを変換
		work = lower & 0x03;
		result.append(convertChar(work));

		return result.toString();
	}

	/**
	 * 文字列から指定文字をすべて削除する
	 *
	 * @param text 文字列文字
	 * @param sc   削除文字
	 * @return 変換後文字列
	 */
	private static String removeSymbol(String text, char sc) {
		int index = text.indexOf(sc);
		while (index != -1) {
			String work = text.substring(0, index); // index前～
			work = work + text.substring(index + 1); // index+1から最後まで取得
			text = work;
			index = text.indexOf(sc); // 次の削除対象を検索
		}
		return text;
	}

	/**
	 * 指定した数値に32を加えて文字に変換する
	 *
	 * @param value 変換値
	 * @return 変換後の文字
	 */
	private static char convertChar(long value) {
		// Values 0 to 63 map to codes 32 to 95, printable ASCII from space to underscore.
		return (char) (value + 32);
	}

	/**
	 * MacAddress取得
	 *
	 * @param context {@link Context}
	 * @param home 保存先の拠点
	 * @return String MacAddress 取得できない場合はnull
	 */
	public static String getMacAddress(Context context, EnvironmentUtil.ACTIVATE_DATA_HOME home) {
		if (context == null) {
			return null;
		}
		String androidMac;
		// From API 23 (M), the converted Android ID is used instead of the Wi-Fi MAC.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			androidMac=getAndroidId(context);
		} else {
			androidMac=getMacAddressRemovedSymbol(((WifiManager)context
					.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress());
		}
		File homeHwid;

		String dmpPrivateDataHome = EnvironmentUtil.getPrivateDataHome(
				context, home);
		if (dmpPrivateDataHome == null || dmpPrivateDataHome.equals("")) {
			return null;
		}
		homeHwid = new File(dmpPrivateDataHome);
		try {
			// getDir recreates the directory if it has disappeared since the path was read.
			if(!homeHwid.exists()) {
				homeHwid=context.getDir(getDataApkCmWorkName(home),
						Context.MODE_PRIVATE);
			}
			// Only a non-empty identifier overwrites hwid. When none is available, the value saved
			// by an earlier call is read back and returned instead.
			if(androidMac!=null && !androidMac.equals(""))
			{
				FileSystemUtil.writeStringToFile(homeHwid, MAC_ADDR_FILE_NAME, androidMac);
			}
			return FileSystemUtil.readStringFromFile(homeHwid, MAC_ADDR_FILE_NAME);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * AndroidIDを取得し、convert12bytesで変換する
	 *
	 * @param context {@link Context}
	 * @return String 変換後のAndroidID
	 */
	public static String getAndroidId(final Context context) {
		// A null ANDROID_ID makes convert12bytes return null, so the result is null too.
		String androidIdValue = convert12bytes(Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID));
		return androidIdValue;
	}
}
