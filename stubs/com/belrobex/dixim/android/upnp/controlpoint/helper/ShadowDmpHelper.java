/*
 * Keeps a registry of devices filled by a background discovery thread and answers DmpHelper's
 * calls from it. Each browse, search, renderer or upload call becomes a SOAP or HTTP exchange on a
 * pooled thread, and its result goes back through the DmpHelper handler of the matching name via
 * Upnp.callHandler. start opens the SSDP socket, a loopback HTTP server for event callbacks and
 * the thread pool; request answers 0 until start has succeeded. stop closes these and clears the
 * devices, subscriptions, renderer and media fields. One counter gives out both request ids and
 * the non-zero results of subscribeCds and _subscribeAvtEvent. The dmr field picks the renderer
 * every player call targets, media decides whose AVTransport events pass, and uploadDms and
 * uploadCancel steer _upload.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.host.Upnp;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the native UPnP control point behind DmpHelper (library dixim_dmp_helper_jni), as a Robolectric
 * shadow: plain UPnP over HTTP/SOAP/GENA against devices on this machine. Discovery sends SSDP M-SEARCH to the
 * address named by the system property {@link Upnp#SSDP_PROPERTY} (loopback has no multicast) every 2 s, fetches
 * each description, and calls DmpHelper's own handlers (allowJoinHandler, joinHandler, leaveHandler, the response
 * and event handlers) later, on other threads, as the native code does. Request ids are non-zero.
 * DmpHelper's static initializer runs as written: Robolectric makes System.loadLibrary a no-op in the code it
 * loads, and nativeClassInit answers here (a shadowed __staticInitializer__ would also skip its field initializers).
 */
@Implements(DmpHelper.class)
public class ShadowDmpHelper {
	private static final int NONE = 0, SOCKET = 1, SOAP = 2, HTTP = 3, CANCELED = 4, INVALID_ACTION = 5, OTHER = 6;

	private static class Device {
		String udn, type, location, description, sink;
		Element device;
		long seen;
	}

	private static final Map<String, Device> devices = new ConcurrentHashMap<>();
	private static final AtomicInteger ids = new AtomicInteger(1);
	private static final Map<Integer, Boolean> cancelled = new ConcurrentHashMap<>();
	private static final Map<String, String> sids = new ConcurrentHashMap<>(); // udn|service -> SID
	private static final Object rendererAnswers = new Object();
	private static ExecutorService pool;
	private static DatagramSocket ssdp;
	private static HttpServer callbacks;
	private static volatile boolean running;
	private static volatile String dmr;
	private static volatile String media; // the renderer the app set its media on: the one whose events it takes
	private static volatile String uploadDms;
	private static volatile boolean uploadCancel;

	@Implementation
	protected static int nativeClassInit() {
		return 1;
	}

	@Implementation
	protected static int init(short mode, String capabilityFile, int flags, int screenWidth, int screenHeight, int dpiX, int dpiY,
			String servicesIdentifier, boolean isEnabled) {
		try {
			Upnp.parse(Files.readAllBytes(new File(capabilityFile).toPath())); // the capability file must be XML
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	public static synchronized int start() {
		if (running) {
			return 1;
		}
		try {
			pool = Executors.newCachedThreadPool();
			ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			ssdp.setSoTimeout(2000);
			callbacks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			callbacks.createContext("/", ex -> {
				byte[] body = ex.getRequestBody().readAllBytes();
				ex.sendResponseHeaders(200, -1);
				ex.close();
				String[] target = ex.getRequestURI().getPath().split("/"); // /cb/udn/service
				event(target[2], target[3], body);
			});
			callbacks.start();
		} catch (IOException e) {
			return 0;
		}
		running = true;
		DatagramSocket socket = ssdp;
		Thread t = new Thread(() -> discover(socket), "ssdp-control-point");
		t.setDaemon(true);
		t.start();
		return 1;
	}

	@Implementation
	public static synchronized void stop() {
		running = false;
		if (ssdp != null) {
			ssdp.close();
		}
		if (callbacks != null) {
			callbacks.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
		ssdp = null;
		callbacks = null;
		devices.clear();
		sids.clear();
		dmr = null;
		media = null;
	}

	@Implementation
	public static void free() {
		stop();
	}

	@Implementation
	public static void refreshDevices() {
		for (Device d : devices.values()) { // the devices known so far are reported again, as the app's reset forgets them
			pool.execute(() -> handler("joinHandler", d.udn, d.type, d.location));
		}
		search();
	}

	// ---- discovery ----

	private static void search() {
		DatagramSocket s = ssdp;
		String[] a = Upnp.ssdpAddress();
		byte[] m = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8);
		try {
			s.send(new DatagramPacket(m, m.length, new InetSocketAddress(a[0], Integer.parseInt(a[1]))));
		} catch (Exception ignored) {
			// no responder here yet
		}
	}

	private static void discover(DatagramSocket socket) {
		long last = 0;
		byte[] buf = new byte[4096];
		while (running && !socket.isClosed()) {
			if (System.currentTimeMillis() - last >= 2000) {
				last = System.currentTimeMillis();
				search();
				for (Device d : devices.values()) {
					if (last - d.seen > 10000 && devices.remove(d.udn) != null) {
						handler("leaveHandler", d.udn);
					}
				}
			}
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (Exception e) {
				return;
			}
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			String usn = header(msg, "USN");
			if (usn == null) {
				continue;
			}
			String udn = usn.split("::")[0];
			if (msg.startsWith("NOTIFY") && "ssdp:byebye".equals(header(msg, "NTS"))) {
				if (devices.remove(udn) != null) {
					handler("leaveHandler", udn);
				}
			} else if (devices.containsKey(udn)) {
				devices.get(udn).seen = System.currentTimeMillis();
			} else if (header(msg, "LOCATION") != null) {
				String location = header(msg, "LOCATION");
				pool.execute(() -> join(udn, location));
			}
		}
	}

	private static String header(String msg, String name) {
		for (String line : msg.split("\r\n")) {
			int i = line.indexOf(':');
			if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
				return line.substring(i + 1).trim();
			}
		}
		return null;
	}

	private static synchronized void join(String udn, String location) {
		if (devices.containsKey(udn)) {
			return;
		}
		try {
			Device d = new Device();
			d.description = new String(Upnp.http("GET", location, null).body(), StandardCharsets.UTF_8);
			d.device = Upnp.first(Upnp.parse(d.description).getDocumentElement(), "device");
			d.udn = Upnp.text(d.device, "UDN");
			d.type = Upnp.text(d.device, "deviceType");
			d.location = location;
			d.seen = System.currentTimeMillis();
			if (!udn.equals(d.udn) || (Integer) handler("allowJoinHandler", udn, d.type, location) == 0) {
				return;
			}
			devices.put(udn, d);
			handler("joinHandler", udn, d.type, location);
		} catch (Exception e) {
			// not a device we can read: left out, as the native control point does
		}
	}

	/**
	 * Calls one of DmpHelper's private static handlers, as native code does. An exception thrown back from Java does
	 * not end the native thread that called (null is its answer): discovery goes on, as between two tests' hosts.
	 */
	private static Object handler(String name, Object... args) {
		try {
			return Upnp.callHandler(DmpHelper.class, null, name, args);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- device registry ----

	private static Device device(String udn) {
		return udn == null ? null : devices.get(udn);
	}

	@Implementation
	public static String getFriendlyName(String udn) {
		Device d = device(udn);
		return d == null ? null : Upnp.text(d.device, "friendlyName");
	}

	@Implementation
	public static String getDeviceDescription(String udn) {
		Device d = device(udn);
		return d == null ? null : d.description;
	}

	@Implementation
	public static String getLocation(String udn) {
		Device d = device(udn);
		return d == null ? null : d.location;
	}

	@Implementation
	public static String getDeviceIconUrl(String udn, String mime, int maxWidth, int maxHeight) {
		Device d = device(udn);
		if (d == null) {
			return null;
		}
		for (Element icon : Upnp.children(Upnp.first(d.device, "iconList"))) {
			if (mime.equals(Upnp.text(icon, "mimetype")) && Integer.parseInt(Upnp.text(icon, "width")) <= maxWidth
					&& Integer.parseInt(Upnp.text(icon, "height")) <= maxHeight) {
				return URI.create(d.location).resolve(Upnp.text(icon, "url")).toString();
			}
		}
		return null;
	}

	@Implementation
	protected static ArrayList<String> _getDeviceInfo(String udn) {
		Device d = device(udn);
		if (d == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<>();
		for (Element e : Upnp.children(d.device)) {
			if (Upnp.children(e).isEmpty()) {
				list.add(e.getNodeName());
				list.add(e.getTextContent().trim());
				if (!e.getNodeName().equals(Upnp.local(e))) {
					list.add(Upnp.local(e));
					list.add(e.getTextContent().trim());
				}
			}
		}
		return list;
	}

	@Implementation
	protected static long _getMacAddress(String ip) {
		return 0; // loopback has no hardware address
	}

	@Implementation
	protected static int _isDmr(String udn) {
		Device d = device(udn);
		return d != null && d.type.contains(":MediaRenderer:") ? 1 : 0;
	}

	@Implementation
	protected static int _isDms(String udn) {
		Device d = device(udn);
		return d != null && d.type.contains(":MediaServer:") ? 1 : 0;
	}

	@Implementation
	protected static boolean _hasDlnaCap(String udn, String cap) {
		Device d = device(udn);
		String caps = d == null ? null : Upnp.text(d.device, "X_DLNACAP");
		return caps != null && List.of(caps.split("\\s*,\\s*")).contains(cap);
	}

	@Implementation
	public static boolean isEqualINodeOfPath(String path1, String path2) {
		try {
			return Files.isSameFile(new File(path1).toPath(), new File(path2).toPath());
		} catch (IOException e) {
			return false;
		}
	}

	// ---- requests ----

	private interface Call {
		void run(int id) throws Exception;
	}

	/** Starts a request: answers its id now and runs it later on another thread. */
	private static int request(Call call) {
		if (!running) {
			return 0;
		}
		int id = ids.getAndIncrement();
		Thread caller = Thread.currentThread();
		pool.execute(() -> {
			try {
				// the Java side stores the id after the call returns: wait until the caller has moved on
				long end = System.currentTimeMillis() + 2000;
				do {
					Thread.sleep(50);
				} while ((caller.getState() == Thread.State.RUNNABLE || caller.getState() == Thread.State.BLOCKED)
						&& System.currentTimeMillis() < end);
				// (some from a post to the main thread, which a phone runs at once: let it run first)
				java.util.concurrent.CountDownLatch posted = new java.util.concurrent.CountDownLatch(1);
				new android.os.Handler(android.os.Looper.getMainLooper()).post(posted::countDown);
				posted.await(2, java.util.concurrent.TimeUnit.SECONDS);
				call.run(id);
			} catch (Exception e) {
				// the handler has been told, or the request was cancelled
			}
		});
		return id;
	}

	private static int error(Exception e) {
		if (e instanceof Upnp.SoapException) {
			Upnp.SoapException s = (Upnp.SoapException) e;
			return s.upnpError == 401 ? INVALID_ACTION : s.upnpError != 0 ? SOAP : HTTP;
		}
		return e instanceof IOException ? SOCKET : OTHER;
	}

	private static String control(String udn, String serviceType) {
		Device d = device(udn);
		if (d == null) {
			return null;
		}
		for (Element s : Upnp.children(Upnp.first(d.device, "serviceList"))) {
			if (serviceType.equals(Upnp.text(s, "serviceType"))) {
				return URI.create(d.location).resolve(Upnp.text(s, "controlURL")).toString();
			}
		}
		return null;
	}

	public static Map<String, String> soap(String udn, String service, String action, String... args) throws Exception {
		return soap(udn, service, action, List.of(), args);
	}

	/** The same with the extra header lines the app hands over ("X_JLABS_PLR:" for the rating). */
	public static Map<String, String> soap(String udn, String service, String action, List<String> headers, String... args) throws Exception {
		String url = control(udn, service);
		if (url == null) {
			throw new IOException("no " + service + " on " + udn);
		}
		return Upnp.soap(url, service, action, headers == null ? List.of() : headers, args);
	}

	private static int num(Map<String, String> m, String key) {
		return Integer.parseInt(m.get(key).trim());
	}

	private static int browse(String handler, String udn, List<String> headers, String... args) {
		return request(id -> {
			try {
				Map<String, String> r = soap(udn, Upnp.CDS, handler.startsWith("search") ? "Search" : "Browse", headers, args);
				if (cancelled.remove(id) == null) {
					handler(handler, id, NONE, r.get("Result"), num(r, "NumberReturned"), num(r, "TotalMatches"), num(r, "UpdateID"));
				}
			} catch (Exception e) {
				handler(handler, id, cancelled.remove(id) != null ? CANCELED : error(e), null, 0, 0, 0);
			}
		});
	}

	@Implementation
	protected static int browseDirectChildren(String udn, String objectId, String filter, int start, int count, String sort,
			ArrayList<String> headers) {
		return browse("browseDirectChildrenResponseHandler", udn, headers, "ObjectID", objectId, "BrowseFlag", "BrowseDirectChildren",
				"Filter", filter, "StartingIndex", String.valueOf(start), "RequestedCount", String.valueOf(count), "SortCriteria", sort);
	}

	@Implementation
	protected static int _browseMeatadata(String udn, String objectId, String filter, ArrayList<String> headers) {
		return browse("browseDirectChildrenResponseHandler", udn, headers, "ObjectID", objectId, "BrowseFlag", "BrowseMetadata", "Filter",
				filter, "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "");
	}

	@Implementation
	protected static int search(String udn, String containerId, String filter, String criteria, int start, int count, String sort,
			ArrayList<String> headers) {
		return browse("searchResponseHandler", udn, headers, "ContainerID", containerId, "SearchCriteria", criteria, "Filter", filter,
				"StartingIndex", String.valueOf(start), "RequestedCount", String.valueOf(count), "SortCriteria", sort);
	}

	@Implementation
	protected static void cancel(int id) {
		cancelled.put(id, true);
	}

	@Implementation
	protected static int _destroyObject(String udn, String objectId) {
		return request(id -> {
			try {
				soap(udn, Upnp.CDS, "DestroyObject", "ObjectID", objectId);
				handler("destroyObjectResponseHandler", id, NONE);
			} catch (Exception e) {
				handler("destroyObjectResponseHandler", id, error(e));
			}
		});
	}

	private static int capabilities(String udn, String action, String handler) {
		return request(id -> {
			try {
				String caps = soap(udn, Upnp.CDS, action).values().iterator().next();
				handler(handler, id, NONE, "", caps);
			} catch (Exception e) {
				handler(handler, id, error(e), "", "");
			}
		});
	}

	@Implementation
	protected static int getSortCapabilities(String udn) {
		return capabilities(udn, "GetSortCapabilities", "getSortCapabilitiesResponseHandler");
	}

	@Implementation
	protected static int getSearchCapabilities(String udn) {
		return capabilities(udn, "GetSearchCapabilities", "getSearchCapabilitiesResponseHandler");
	}

	// ---- events ----

	private static boolean subscribe(String udn, String service) {
		Device d = device(udn);
		if (d == null || !running) {
			return false;
		}
		String key = udn + "|" + service, held = sids.putIfAbsent(key, ""); // events may come before the SID does
		if ("".equals(held)) {
			return true; // one is on its way
		}
		pool.execute(() -> {
			for (Element s : Upnp.children(Upnp.first(d.device, "serviceList"))) {
				if (service.equals(Upnp.text(s, "serviceType"))) {
					try {
						// one subscription per device and service: the one held is renewed, a new one made when the device has dropped it
						String url = URI.create(d.location).resolve(Upnp.text(s, "eventSubURL")).toString();
						if (held != null && Upnp.http("SUBSCRIBE", url, null, "SID", held, "TIMEOUT", "Second-1800").statusCode() == 200) {
							return;
						}
						String cb = "http://127.0.0.1:" + callbacks.getAddress().getPort() + "/cb/" + udn + "/" + service.split(":")[3];
						HttpResponse<byte[]> r = Upnp.http("SUBSCRIBE", url, null, "CALLBACK", "<" + cb + ">", "NT", "upnp:event", "TIMEOUT", "Second-1800");
						r.headers().firstValue("SID").ifPresent(sid -> sids.put(key, sid));
					} catch (Exception ignored) {
						// no events from this device
					}
				}
			}
		});
		return true;
	}

	private static void unsubscribe(String udn, String service, boolean send) {
		String sid = sids.remove(udn + "|" + service);
		Device d = device(udn);
		if (sid == null || sid.isEmpty() || !send || d == null) {
			return;
		}
		for (Element s : Upnp.children(Upnp.first(d.device, "serviceList"))) {
			if (service.equals(Upnp.text(s, "serviceType"))) {
				pool.execute(() -> {
					try {
						Upnp.http("UNSUBSCRIBE", URI.create(d.location).resolve(Upnp.text(s, "eventSubURL")).toString(), null, "SID", sid);
					} catch (Exception ignored) {
						// the device has gone
					}
				});
			}
		}
	}

	private static void event(String udn, String service, byte[] body) {
		if (!sids.containsKey(udn + "|urn:schemas-upnp-org:service:" + service + ":1")) {
			return; // unsubscribed meanwhile
		}
		if (!service.equals("ContentDirectory") && !udn.equals(media)) {
			return; // the app's renderer event names no device: only the current renderer's reach it, none after unsetMedia
		}
		try {
			Element set = Upnp.parse(body).getDocumentElement();
			if (service.equals("AVTransport")) {
				String lastChange = Upnp.text(set, "LastChange");
				Element state = lastChange == null ? null : Upnp.first(Upnp.parse(lastChange).getDocumentElement(), "TransportState");
				if (state != null) {
					handler("avtEventHandler", state.getAttribute("val"));
				}
			} else if (service.equals("ContentDirectory")) {
				String ids = Upnp.text(set, "ContainerUpdateIDs");
				handler("cdsEventHandler", ids == null || ids.isEmpty() ? null : ids, udn, Upnp.text(set, "SystemUpdateID"));
			}
		} catch (Exception ignored) {
			// an event we cannot read is dropped
		}
	}

	@Implementation
	protected static int subscribeCds(String udn) {
		return subscribe(udn, Upnp.CDS) ? ids.getAndIncrement() : 0;
	}

	@Implementation
	protected static int unsubscribeCds(String udn) {
		unsubscribe(udn, Upnp.CDS, true);
		return 1;
	}

	@Implementation
	protected static int _subscribeAvtEvent() {
		return subscribe(dmr, Upnp.AVT) ? ids.getAndIncrement() : 0;
	}

	@Implementation
	public static void unsubscribeAvtEvent() {
		unsubscribe(dmr, Upnp.AVT, true);
	}

	@Implementation
	public static void removeAvtEventSubscribed() {
		unsubscribe(dmr, Upnp.AVT, false);
	}

	// ---- DIDL-Lite ----

	private static Element object(Document didl, int index) {
		List<Element> objects = new ArrayList<>();
		for (Element e : Upnp.children(didl.getDocumentElement())) {
			if (Upnp.local(e).equals("item") || Upnp.local(e).equals("container")) {
				objects.add(e);
			}
		}
		return index < 0 || index >= objects.size() ? null : objects.get(index);
	}

	/** The http-get res the sink list takes (any, for a null sink); null when none. */
	private static Element res(Element object, String sink) {
		for (Element r : Upnp.children(object)) {
			String[] p = r.getAttribute("protocolInfo").split(":", 4);
			if (Upnp.local(r).equals("res") && p.length == 4 && p[0].equals("http-get") && !r.getTextContent().trim().isEmpty()
					&& (sink == null || sink.contains(":" + p[2] + ":") || sink.contains(":*:*:"))) {
				return r;
			}
		}
		return null;
	}

	@Implementation
	public static ArrayList<String> _getContentSummary(byte[] xml, int index) {
		try {
			Element o = object(Upnp.parse(xml), index);
			if (o == null) {
				return null;
			}
			ArrayList<String> list = new ArrayList<>();
			for (String a : new String[] { "id", "parentID", "refID", "restricted", "childCount" }) {
				if (o.hasAttribute(a)) {
					list.add(a);
					list.add(o.getAttribute(a));
				}
			}
			String restricted = o.getAttribute("restricted");
			list.add("isSupportedDestroyObject");
			list.add(String.valueOf(restricted.equals("0") || restricted.equals("false")));
			for (Element e : Upnp.children(o)) {
				if (!Upnp.local(e).equals("res") && !list.contains(e.getNodeName())) {
					list.add(e.getNodeName());
					list.add(e.getTextContent().trim());
				}
				if (Upnp.local(e).equals("albumArtURI") || Upnp.local(e).equals("rating")) {
					list.add(Upnp.local(e).equals("rating") ? "rating" : "thumbnail_url");
					list.add(e.getTextContent().trim());
				}
			}
			Element r = res(o, null);
			if (r != null) {
				String[] p = r.getAttribute("protocolInfo").split(":", 4);
				String[] kv = { "res", r.getTextContent().trim(), "protocol", p[0], "network", p[1], "content_format", p[2], "additional_info", p[3] };
				list.addAll(List.of(kv));
				for (String a : new String[] { "duration", "bitrate", "size", "resolution", "colorDepth", "sampleFrequency", "nrAudioChannels",
						"dlna:cleartextSize" }) {
					if (r.hasAttribute(a)) {
						list.add(a);
						list.add(r.getAttribute(a));
					}
				}
				if (r.hasAttribute("dlna:cleartextSize")) {
					list.add("cleartextSize");
					list.add(r.getAttribute("dlna:cleartextSize"));
				}
				String op = p[3].replaceAll("^.*DLNA\\.ORG_OP=(\\d\\d).*$", "$1");
				String flags = p[3].replaceAll("^.*DLNA\\.ORG_FLAGS=([0-9A-Fa-f]{8}).*$", "$1");
				long f = flags.length() == 8 ? Long.parseLong(flags, 16) : 0;
				String[] flagKeys = { "isSupportedTimeSeek", String.valueOf(op.length() == 2 && op.charAt(0) == '1'), "isSupportedByteSeek",
						String.valueOf(op.length() == 2 && op.charAt(1) == '1'), "isSupportedTransferModeStreaming", String.valueOf((f & (1 << 24)) != 0),
						"isSupportedTransferModeInteractive", String.valueOf((f & (1 << 23)) != 0), "isSupportedTransferModeBackground",
						String.valueOf((f & (1 << 22)) != 0), "isAvailableConnectionStalling", String.valueOf((f & (1 << 21)) != 0) };
				list.addAll(List.of(flagKeys));
			}
			for (Element t : Upnp.children(o)) {
				if (Upnp.local(t).equals("res") && t.getAttribute("protocolInfo").matches(".*DLNA\\.ORG_PN=(JPEG|PNG)_TN.*")) {
					list.addAll(List.of("thumbnail_url", t.getTextContent().trim(), "thumbnail_mimetype", t.getAttribute("protocolInfo").split(":")[2]));
				}
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	private static String sink(String udn) {
		Device d = device(udn);
		if (d != null && d.sink == null) {
			try {
				d.sink = "," + soap(udn, Upnp.CMS, "GetProtocolInfo").get("Sink") + ",";
			} catch (Exception e) {
				return "";
			}
		}
		return d == null ? "" : d.sink;
	}

	@Implementation
	protected static int _isSupported(String dmrUdn, String didlXml, int index) {
		try {
			Element o = object(Upnp.parse(didlXml), index);
			return _isDmr(dmrUdn) != 0 && o != null && res(o, sink(dmrUdn)) != null ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- renderer ----

	@Implementation
	protected static int _setDmr(String udn) {
		if (_isDmr(udn) == 0) {
			return 0;
		}
		dmr = udn;
		return 1;
	}

	@Implementation
	public static String getDmr() {
		return dmr;
	}

	@Implementation
	public static int unsetDmr() {
		dmr = null;
		return 1;
	}

	private static int player(String handler, String service, String action, String... args) {
		String udn = dmr;
		if (udn == null) {
			return 0;
		}
		Call answer = id -> {
			try {
				Map<String, String> r = soap(udn, service, action, args);
				switch (action) {
				case "GetTransportInfo":
					handler(handler, id, NONE, r.get("CurrentTransportState"), r.get("CurrentTransportStatus"), r.get("CurrentSpeed"));
					break;
				case "GetPositionInfo":
					handler(handler, id, NONE, num(r, "Track"), r.get("TrackDuration"), r.get("TrackMetaData"), r.get("TrackURI"),
							r.get("RelTime"), r.get("AbsTime"), num(r, "RelCount"), num(r, "AbsCount"));
					break;
				case "GetCurrentTransportActions":
					int mask = 0;
					for (String a : r.get("Actions").split("\\s*,\\s*")) {
						mask |= a.equals("Play") ? 1 : a.equals("Pause") ? 2 : a.equals("Stop") ? 4 : a.equals("Seek") ? 8 : 0;
					}
					handler(handler, id, NONE, mask);
					break;
				case "GetVolume":
					handler(handler, id, NONE, num(r, "CurrentVolume"));
					break;
				case "GetMute":
					handler(handler, id, NONE, r.get("CurrentMute").equals("1") || r.get("CurrentMute").equalsIgnoreCase("true"));
					break;
				default:
					handler(handler, id, NONE);
				}
			} catch (Exception e) {
				Method m = null;
				for (Method x : DmpHelper.class.getDeclaredMethods()) {
					m = x.getName().equals(handler) ? x : m;
				}
				Object[] a = new Object[m.getParameterCount()];
				a[0] = id;
				a[1] = error(e);
				for (int i = 2; i < a.length; i++) {
					Class<?> t = m.getParameterTypes()[i];
					a[i] = t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null;
				}
				handler(handler, a);
			}
		};
		// a renderer's answers reach the app in the order the renderer gave them, a later state never before an earlier one
		return request(id -> {
			synchronized (rendererAnswers) {
				answer.run(id);
			}
		});
	}

	@Implementation
	protected static int _setMedia(String didlXml, int index) {
		try {
			Element o = object(Upnp.parse(didlXml), index);
			Element r = o == null ? null : res(o, sink(dmr));
			if (r == null) {
				return 0;
			}
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			Node copy = o.getOwnerDocument().getDocumentElement().cloneNode(false);
			copy.appendChild(o.cloneNode(true));
			t.transform(new DOMSource(copy), new StreamResult(w));
			media = dmr;
			return player("playerSetMediaResponseHandler", Upnp.AVT, "SetAVTransportURI", "InstanceID", "0", "CurrentURI",
					r.getTextContent().trim(), "CurrentURIMetaData", w.toString());
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected static int _unsetMedia() {
		media = null;
		return player("playerSetMediaResponseHandler", Upnp.AVT, "Stop", "InstanceID", "0");
	}

	@Implementation
	protected static int _play() {
		return player("playerPlaybackActionResponseHandler", Upnp.AVT, "Play", "InstanceID", "0", "Speed", "1");
	}

	@Implementation
	protected static int _pause() {
		return player("playerPlaybackActionResponseHandler", Upnp.AVT, "Pause", "InstanceID", "0");
	}

	@Implementation
	protected static int _stop() {
		return player("playerPlaybackActionResponseHandler", Upnp.AVT, "Stop", "InstanceID", "0");
	}

	@Implementation
	protected static int _seek(boolean relative, String target) {
		return player("playerPlaybackActionResponseHandler", Upnp.AVT, "Seek", "InstanceID", "0", "Unit", relative ? "REL_TIME" : "ABS_TIME",
				"Target", target);
	}

	@Implementation
	protected static int _seekTrackNR(boolean relative, String target) {
		return _seek(relative, target);
	}

	@Implementation
	protected static int _getPositionInfo() {
		return player("playerGetPositionInfoResponseHandler", Upnp.AVT, "GetPositionInfo", "InstanceID", "0");
	}

	@Implementation
	protected static int _getTransportInfo() {
		return player("playerGetTransportInfoResponseHandler", Upnp.AVT, "GetTransportInfo", "InstanceID", "0");
	}

	@Implementation
	protected static int _getCurrentTransportActions() {
		return player("playerGetCurrentTransportActionsResponseHandler", Upnp.AVT, "GetCurrentTransportActions", "InstanceID", "0");
	}

	@Implementation
	protected static int _getVolume() {
		return player("playerGetVolumeResponseHandler", Upnp.RCS, "GetVolume", "InstanceID", "0", "Channel", "Master");
	}

	@Implementation
	protected static int _setVolume(int volume) {
		return player("playerSetVolumeResponseHandler", Upnp.RCS, "SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume",
				String.valueOf(volume));
	}

	@Implementation
	protected static int _getMute() {
		return player("playerGetMuteResponseHandler", Upnp.RCS, "GetMute", "InstanceID", "0", "Channel", "Master");
	}

	@Implementation
	protected static int _setMute(boolean mute) {
		return player("playerSetMuteResponseHandler", Upnp.RCS, "SetMute", "InstanceID", "0", "Channel", "Master", "DesiredMute",
				mute ? "1" : "0");
	}

	// ---- upload ----

	/** The media type of a local file (a path or file:// URL) that the app plays or uploads; null for any other file. */
	@Implementation
	protected static String _getSupportedMimetype(String path) {
		String mime = java.net.URLConnection.guessContentTypeFromName(path);
		return mime != null && mime.matches("(image|audio|video)/.*") ? mime : null;
	}

	@Implementation
	public static int setDmsOnUploader(String udn) {
		if (_isDms(udn) == 0) {
			return 0;
		}
		uploadDms = udn;
		return 1;
	}

	@Implementation
	protected static int _upload(String filePath, String dlnaPn) {
		String udn = uploadDms;
		File file = new File(filePath);
		if (udn == null || !file.isFile()) {
			return 0;
		}
		uploadCancel = false;
		return request(id -> {
			int status = 4;
			try {
				String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
				mime = mime == null ? "application/octet-stream" : mime;
				String cls = mime.startsWith("image") ? "object.item.imageItem.photo"
						: mime.startsWith("audio") ? "object.item.audioItem.musicTrack" : "object.item.videoItem";
				String elements = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
						+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"\" parentID=\"DLNA.ORG_AnyContainer\" restricted=\"0\">"
						+ "<dc:title>" + Upnp.esc(file.getName()) + "</dc:title><upnp:class>" + cls + "</upnp:class><res protocolInfo=\"http-get:*:"
						+ mime + ":" + (dlnaPn == null || dlnaPn.isEmpty() ? "*" : "DLNA.ORG_PN=" + dlnaPn) + "\" size=\"" + file.length()
						+ "\"/></item></DIDL-Lite>";
				Map<String, String> r = soap(udn, Upnp.CDS, "CreateObject", "ContainerID", "DLNA.ORG_AnyContainer", "Elements", elements);
				String importUri = Upnp.first(Upnp.parse(r.get("Result")).getDocumentElement(), "res").getAttribute("importUri");
				long total = file.length();
				long[] sent = { 0 };
				InputStream in = new FilterInputStream(Files.newInputStream(file.toPath())) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						if (uploadCancel) {
							throw new IOException("cancelled");
						}
						int n = super.read(b, off, Math.min(len, 8192));
						if (n > 0) {
							handler("uploaderProgressHandler", sent[0] += n, total);
						}
						return n;
					}
				};
				try (in) {
					HttpResponse<byte[]> resp = Upnp.http("POST", importUri, in.readAllBytes(), "Content-Type", mime);
					status = resp.statusCode() / 100 == 2 ? 2 : 4;
				}
			} catch (Exception e) {
				status = uploadCancel ? 3 : 4;
			}
			handler("uploaderStatusChangeHandler", status);
		});
	}

	@Implementation
	protected static int _cancelUpload() {
		uploadCancel = true;
		return 1;
	}
}
