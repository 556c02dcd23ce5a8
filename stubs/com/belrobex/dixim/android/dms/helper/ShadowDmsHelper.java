package com.belrobex.dixim.android.dms.helper;

import android.content.Context;

import com.belrobex.dixim.android.dms.XmlUtil;
import com.belrobex.dixim.android.host.Upnp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.xpath.XPathFactory;

/**
 * Stand-in for the phone's media server library (the JNI library DmsHelper loads), as a Robolectric shadow.
 * It keeps the library's return codes (init, start, setFriendlyName, select*UploadDir: 0 = failure; share/unshare:
 * non-zero = success; acSetDefaultPermission: 0 = success; acRemoveEntry: 1 = success; isDeviceKeyNotFound: 1 =
 * missing) and stores what it is given under the conf folder that init names: the friendly name and UDN in the
 * description dms/root/dms/doc/desc/dms.xml, the shared folders in dms/sync/share_list, the access control in
 * dms/database/access_control.db. Starting the server sits behind activation: start reads the device key's folder
 * from device_conf.xml (private_data_home), asks DmsHelper's getMacAddress handler for the MAC the key is bound
 * to, and always refuses, as no key can be verified here; isDeviceKeyNotFound then tells whether the key file
 * is there at all. DmsHelper's static initializer (which only loads the libraries) is skipped.
 */
@Implements(DmsHelper.class)
public class ShadowDmsHelper {
	private static final String DEVICE_KEY_FILE = "db_post";

	@RealObject
	private DmsHelper realHelper;

	private static File confDir;
	private static List<String> nonSecureUploadDirs = new ArrayList<>();
	private static List<String> secureUploadDirs = new ArrayList<>();
	private static int secureUploadDir = -1;
	private static int nonSecureUploadDir = -1;
	private static boolean wepCheckInvalidated;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int init(String confDirPath, String sdConfDirPath, Context context, ArrayList<String> nonSecureDirs,
			ArrayList<String> secureDirs, int dmsMode) {
		synchronized (ShadowDmsHelper.class) {
			File dir = new File(confDirPath);
			if (!new File(dir, "dms/device_conf.xml").isFile() || !description(dir).isFile()) {
				return 0;
			}
			try {
				Document doc = XmlUtil.openXmlDocument(description(dir));
				Node udn = node(doc, "/root/device/UDN");
				if (udn.getTextContent().trim().isEmpty()) {
					udn.setTextContent("uuid:" + UUID.randomUUID());
					XmlUtil.outputXmlFile(doc, description(dir));
				}
			} catch (Exception e) {
				return 0;
			}
			confDir = dir;
			nonSecureUploadDirs = new ArrayList<>(nonSecureDirs);
			secureUploadDirs = new ArrayList<>(secureDirs);
			return 1;
		}
	}

	@Implementation
	protected int start(Context context) {
		synchronized (ShadowDmsHelper.class) {
			if (confDir == null) {
				return 0;
			}
			// The device key is bound to this MAC; no key can be verified by a stand-in, so the start is refused.
			callHandler(realHelper, "getMacAddress");
			return 0;
		}
	}

	@Implementation
	protected void stop() {
	}

	@Implementation
	protected void free() {
		synchronized (ShadowDmsHelper.class) {
			confDir = null;
			secureUploadDir = -1;
			nonSecureUploadDir = -1;
		}
	}

	@Implementation
	protected static synchronized int isDeviceKeyNotFound() {
		String home = privateDataHome();
		return home != null && new File(home, DEVICE_KEY_FILE).isFile() ? 0 : 1;
	}

	@Implementation
	protected static synchronized String getPrivateDataHome() {
		return privateDataHome();
	}

	@Implementation
	protected static synchronized String getFriendlyName() {
		if (confDir == null) {
			return null;
		}
		try {
			return node(XmlUtil.openXmlDocument(description(confDir)), "/root/device/friendlyName").getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static synchronized int setFriendlyName(String friendlyName) {
		if (confDir == null || friendlyName == null || friendlyName.isEmpty()) {
			return 0;
		}
		try {
			Document doc = XmlUtil.openXmlDocument(description(confDir));
			node(doc, "/root/device/friendlyName").setTextContent(friendlyName);
			XmlUtil.outputXmlFile(doc, description(confDir));
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected static synchronized ArrayList<String> getSyncDirList() {
		if (confDir == null) {
			return null;
		}
		return readLines(shareList());
	}

	@Implementation
	protected static synchronized int share(String path) {
		if (confDir == null || !new File(path).isDirectory()) {
			return 0;
		}
		ArrayList<String> list = readLines(shareList());
		if (!list.contains(path)) {
			list.add(path);
		}
		return writeLines(shareList(), list) ? 1 : 0;
	}

	@Implementation
	protected static synchronized int unshare(String path) {
		if (confDir == null) {
			return 0;
		}
		ArrayList<String> list = readLines(shareList());
		list.remove(path);
		return writeLines(shareList(), list) ? 1 : 0;
	}

	@Implementation
	protected static synchronized int selectSecureUploadDir(int index) {
		if (confDir == null || index < 0 || index >= secureUploadDirs.size()
				|| !mounted(secureUploadDirs.get(index))) {
			return 0;
		}
		secureUploadDir = index;
		return 1;
	}

	@Implementation
	protected static synchronized int selectNonSecureUploadDir(int index) {
		if (confDir == null || index < 0 || index >= nonSecureUploadDirs.size()
				|| !mounted(nonSecureUploadDirs.get(index))) {
			return 0;
		}
		nonSecureUploadDir = index;
		return 1;
	}

	@Implementation
	protected static synchronized String acGetDefaultPermission() {
		return confDir == null ? null : accessControl().getProperty("default", "allow");
	}

	@Implementation
	protected static synchronized int acSetDefaultPermission(String level) {
		if (confDir == null || !("allow".equals(level) || "deny".equals(level))) {
			return -1;
		}
		Properties ac = accessControl();
		ac.setProperty("default", level);
		return storeAccessControl(ac) ? 0 : -1;
	}

	@Implementation
	protected static synchronized ArrayList<String> acGetAllowList() {
		return confDir == null ? null : entries("allow");
	}

	@Implementation
	protected static synchronized ArrayList<String> acGetDenyList() {
		return confDir == null ? null : entries("deny");
	}

	@Implementation
	protected static synchronized int acRemoveEntry(String commaList) {
		if (confDir == null) {
			return 0;
		}
		List<String> gone = Arrays.asList(commaList.split(","));
		Properties ac = accessControl();
		for (String key : new String[] {"allow", "deny"}) {
			ArrayList<String> kept = entries(key);
			kept.removeAll(gone);
			ac.setProperty(key, String.join(",", kept));
		}
		return storeAccessControl(ac) ? 1 : 0;
	}

	@Implementation
	protected static synchronized void invalidateWepCheck(boolean v) {
		wepCheckInvalidated = v;
	}

	@Implementation
	protected static void setLogLevel(int level) {
	}

	@Implementation
	protected static boolean setAndroidLogHandler() {
		return true;
	}

	/** The server's Wi-Fi Direct state as last handed in by invalidateWepCheck. */
	public static synchronized boolean isWepCheckInvalidated() {
		return wepCheckInvalidated;
	}

	private static boolean mounted(String dir) {
		Boolean mounted = callHandler(null, "isMountedDirForNative", dir);
		return mounted != null && mounted;
	}

	@SuppressWarnings("unchecked")
	private static <T> T callHandler(Object target, String name, Object... args) {
		try {
			return (T) Upnp.callHandler(DmsHelper.class, target, name, args);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static File description(File dir) {
		return new File(dir, "dms/root/dms/doc/desc/dms.xml");
	}

	private static File shareList() {
		return new File(confDir, "dms/sync/share_list");
	}

	private static Node node(Document doc, String path) throws Exception {
		return (Node) XPathFactory.newInstance().newXPath().evaluate(path, doc, javax.xml.xpath.XPathConstants.NODE);
	}

	private static String privateDataHome() {
		if (confDir == null) {
			return null;
		}
		try {
			String home = XPathFactory.newInstance().newXPath().evaluate("/root/private_data_home",
					XmlUtil.openXmlDocument(new File(confDir, "dms/device_conf.xml")));
			return home.isEmpty() ? null : home;
		} catch (Exception e) {
			return null;
		}
	}

	private static ArrayList<String> readLines(File file) {
		ArrayList<String> lines = new ArrayList<>();
		try {
			if (file.isFile()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (!line.isEmpty()) {
						lines.add(line);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	private static boolean writeLines(File file, List<String> lines) {
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static File accessControlFile() {
		return new File(confDir, "dms/database/access_control.db");
	}

	private static Properties accessControl() {
		Properties ac = new Properties();
		if (accessControlFile().isFile()) {
			try (InputStream in = new FileInputStream(accessControlFile())) {
				ac.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ac;
	}

	private static boolean storeAccessControl(Properties ac) {
		try (OutputStream out = new FileOutputStream(accessControlFile())) {
			ac.store(out, "access control");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static ArrayList<String> entries(String key) {
		ArrayList<String> list = new ArrayList<>();
		for (String entry : accessControl().getProperty(key, "").split(",")) {
			if (!entry.isEmpty()) {
				list.add(entry);
			}
		}
		return list;
	}
}
