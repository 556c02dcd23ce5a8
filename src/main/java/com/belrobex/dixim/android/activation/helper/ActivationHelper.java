package com.belrobex.dixim.android.activation.helper;

import android.content.Context;
import android.util.Log;

import com.belrobex.dixim.android.definitions.ServiceUrls;
import com.belrobex.dixim.android.util.EnvironmentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the activation library, which can't be had here (the app calls it; it is not in this tree).
 * Activates a device key with the licence server and tells whether a data home holds one. The
 * "deviceKey" the callers pass is the data home folder (cm_work_*); its key file is db_post.
 */
public class ActivationHelper {
	private static final String TAG = "ActivationHelper";

	public static final int SUCCESS = 0;
	public static final int ERROR_INVALID_PARAMS = 0x11001;
	public static final int ERROR_HWID = 0x11003;
	public static final int ERROR_NETWORK = 0x11004;
	public static final int ERROR_INVALID_SERVER_RESPONSE = 0x11006;

	/** The licence server; the system property of this name points it at another address. */
	public static final String SERVER_URL_PROPERTY = "activation.server.url";

	private static final int TIMEOUT_MILLIS = 30000;

	private Context context;

	public ActivationHelper(Context ctx, String deviceKey) {
		context = ctx.getApplicationContext();
	}

	private static String getServerUrl() {
		return System.getProperty(SERVER_URL_PROPERTY, ServiceUrls.getBaseUrl() + "activation/");
	}

	/**
	 * Sends the HWID to the licence server and returns its answer: 0 when it accepts, otherwise
	 * the code it refuses with (for example 139266 when the activation count is used up), or a
	 * 0x1100x code when the request could not be made. Blocks; call it off the main thread.
	 */
	public int activation(String deviceKey) {
		if ((context == null) || (deviceKey == null) || !new File(deviceKey).isDirectory()) {
			return ERROR_INVALID_PARAMS;
		}
		String hwid = EnvironmentUtil.getAndroidId(context);
		if (hwid == null) {
			return ERROR_HWID;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(("hwid=" + URLEncoder.encode(hwid, "UTF-8")).getBytes("UTF-8"));
			out.close();

			// The first line of the answer is the result code, whatever the HTTP status.
			InputStream in = (connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				return ERROR_INVALID_SERVER_RESPONSE;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line = reader.readLine();
			reader.close();
			int code = Integer.parseInt(line == null ? "" : line.trim());
			// An acceptance would carry the device key. This build stores no key, so it is not
			// taken as an activation.
			return (code == SUCCESS) ? ERROR_INVALID_SERVER_RESPONSE : code;
		} catch (NumberFormatException e) {
			return ERROR_INVALID_SERVER_RESPONSE;
		} catch (IOException e) {
			Log.e(TAG, "activation: " + e);
			return ERROR_NETWORK;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * True when the data home holds the device key: the same test as
	 * EnvironmentUtil.copyDeviceKeyFromOtherCMWork.
	 */
	public boolean activationState(String deviceKey) {
		return new File(deviceKey, EnvironmentUtil.DEVICE_KEY_FILE_NAME).exists();
	}

	public void term() {
		context = null;
	}
}
