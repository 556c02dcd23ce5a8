package com.belrobex.dixim.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for a UPnP device on the network, served on 127.0.0.1: its description (/desc.xml) and icon over HTTP,
 * SOAP control (/ctl/NAME), GENA eventing (/evt/NAME), and SSDP answers to M-SEARCH on the address that the
 * system property {@link Upnp#SSDP_PROPERTY} names (one responder shared by the stand-in devices of a sandbox).
 * Each subscription's events go out one at a time, in the order of the changes, numbered by SEQ from 0 (its first
 * event, the state when it subscribed). On stop it sends ssdp:byebye to every address that searched it, as loopback
 * has no multicast.
 */
public abstract class StandInDevice {
	private static final List<StandInDevice> DEVICES = new CopyOnWriteArrayList<>();
	private static final Set<SocketAddress> SEARCHERS = new CopyOnWriteArraySet<>();
	private static DatagramSocket ssdp;

	public final String udn = "uuid:" + UUID.randomUUID();
	protected HttpServer http;
	private final Map<String, List<Subscription>> subscribers = new LinkedHashMap<>(); // service -> its subscriptions
	/** The HTTP headers of the last control request of each action. */
	public final Map<String, com.sun.net.httpserver.Headers> requestHeaders = new java.util.concurrent.ConcurrentHashMap<>();

	/** A GENA subscription: one sender thread sends its events in order. */
	private static final class Subscription {
		final String sid, callback;
		final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "gena-notify");
			t.setDaemon(true);
			return t;
		});
		int seq; // the sender's own

		Subscription(String sid, String callback) {
			this.sid = sid;
			this.callback = callback;
		}
	}

	protected abstract String deviceType();

	/** Elements of the device element after deviceType and UDN (friendlyName, manufacturer, ...). */
	protected abstract String deviceElements();

	/** Service short name -> service type. */
	protected abstract Map<String, String> services();

	/** Handles one action; returns out arguments as name, value pairs, or throws {@link Upnp.SoapException}. */
	protected abstract String[] action(String service, String action, Element args) throws Exception;

	/** Initial event variables of a service (name, value pairs). */
	protected abstract String[] eventState(String service);

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String location() {
		return base() + "/desc.xml";
	}

	public synchronized void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
		DEVICES.add(this);
		startSsdp();
	}

	public synchronized void stop() {
		DEVICES.remove(this);
		synchronized (subscribers) {
			for (List<Subscription> l : subscribers.values()) {
				l.forEach(x -> x.sender.shutdownNow());
			}
		}
		for (SocketAddress to : SEARCHERS) {
			send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\nNTS: ssdp:byebye\r\nUSN: " + udn
					+ "::upnp:rootdevice\r\n\r\n", to);
		}
		if (http != null) {
			http.stop(0);
		}
	}

	private static synchronized void startSsdp() throws IOException {
		if (ssdp != null) {
			return;
		}
		// The set address is taken when free; else (or when none is set) a free port, which this sandbox's searches use.
		String[] a = Upnp.ssdpAddress();
		try {
			ssdp = new DatagramSocket(System.getProperty(Upnp.SSDP_PROPERTY) == null ? null
					: new InetSocketAddress(a[0], Integer.parseInt(a[1])));
		} catch (java.net.BindException e) {
			ssdp = null;
		}
		if (ssdp == null || !ssdp.isBound()) {
			ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			Upnp.ssdpHere = "127.0.0.1:" + ssdp.getLocalPort();
		}
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					ssdp.receive(p);
				} catch (IOException e) {
					return;
				}
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (!msg.startsWith("M-SEARCH")) {
					continue;
				}
				String st = msg.replaceAll("(?is).*\r\nST:\\s*([^\r\n]*).*", "$1").trim();
				SEARCHERS.add(p.getSocketAddress());
				for (StandInDevice d : DEVICES) {
					if (st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(d.deviceType()) || st.equals(d.udn)) {
						send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + d.location() + "\r\nSERVER: Linux/1 UPnP/1.0 StandIn/1.0\r\nST: "
								+ st + "\r\nUSN: " + d.udn + "::" + d.deviceType() + "\r\n\r\n", p.getSocketAddress());
					}
				}
			}
		}, "ssdp-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private static void send(String msg, SocketAddress to) {
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		try {
			ssdp.send(new DatagramPacket(b, b.length, to));
		} catch (IOException ignored) {
			// the searcher has gone
		}
	}

	protected String description() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + deviceType() + "</deviceType>"
				+ deviceElements() + "<UDN>" + udn + "</UDN><iconList><icon><mimetype>image/png</mimetype><width>88</width>"
				+ "<height>88</height><depth>24</depth><url>/icon.png</url></icon></iconList><serviceList>");
		for (Map.Entry<String, String> s : services().entrySet()) {
			sb.append("<service><serviceType>").append(s.getValue()).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
					.append(s.getKey()).append("</serviceId><SCPDURL>/scpd/").append(s.getKey()).append(".xml</SCPDURL><controlURL>/ctl/")
					.append(s.getKey()).append("</controlURL><eventSubURL>/evt/").append(s.getKey()).append("</eventSubURL></service>");
		}
		return sb.append("</serviceList></device></root>").toString();
	}

	protected void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (path.equals("/desc.xml")) {
			reply(ex, 200, "text/xml; charset=\"utf-8\"", description().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/icon.png")) {
			reply(ex, 200, "image/png", png(88, 88, 0x3366cc));
		} else if (path.startsWith("/scpd/")) {
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"/>".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/ctl/") && method.equals("POST")) {
			control(ex, path.substring(5));
		} else if (path.startsWith("/evt/") && method.equals("SUBSCRIBE")) {
			String service = path.substring(5);
			String sid = ex.getRequestHeaders().getFirst("SID");
			boolean renewal = sid != null;
			if (!renewal) {
				sid = "uuid:" + UUID.randomUUID();
			} else if (subscription(service, sid) == null) {
				reply(ex, 412, null, new byte[0]); // a renewal of a subscription this device does not hold
				return;
			}
			ex.getResponseHeaders().add("SID", sid);
			ex.getResponseHeaders().add("TIMEOUT", "Second-1800");
			reply(ex, 200, null, new byte[0]);
			if (!renewal) { // a new subscriber gets the state at once, the changes after it in order; a renewal gets no event
				Subscription s = new Subscription(sid, ex.getRequestHeaders().getFirst("CALLBACK").replaceAll("^\\s*<([^>]*)>.*", "$1"));
				synchronized (this) { // as a change and its event are (a subclass changes and sends under its lock)
					synchronized (subscribers) {
						subscribers.computeIfAbsent(service, k -> new ArrayList<>()).add(s);
					}
					send(service, s, eventState(service));
				}
			}
		} else if (path.startsWith("/evt/") && method.equals("UNSUBSCRIBE")) {
			Subscription s = subscription(path.substring(5), ex.getRequestHeaders().getFirst("SID"));
			if (s != null) {
				synchronized (subscribers) {
					subscribers.get(path.substring(5)).remove(s);
				}
				s.sender.shutdownNow();
			}
			reply(ex, 200, null, new byte[0]);
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	private void control(HttpExchange ex, String service) throws Exception {
		Element body = Upnp.first(Upnp.parse(read(ex.getRequestBody())).getDocumentElement(), "Body");
		Element call = Upnp.children(body).get(0);
		String action = Upnp.local(call);
		requestHeaders.put(action, ex.getRequestHeaders());
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		int status = 200;
		try {
			String[] out = action(service, action, call);
			sb.append("<u:").append(action).append("Response xmlns:u=\"").append(services().get(service)).append("\">");
			for (int i = 0; i < out.length; i += 2) {
				sb.append('<').append(out[i]).append('>').append(Upnp.esc(out[i + 1])).append("</").append(out[i]).append('>');
			}
			sb.append("</u:").append(action).append("Response>");
		} catch (Upnp.SoapException e) {
			status = 500;
			sb.append("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
					+ "<errorCode>").append(e.upnpError).append("</errorCode><errorDescription>error</errorDescription></UPnPError></detail></s:Fault>");
		}
		reply(ex, status, "text/xml; charset=\"utf-8\"", sb.append("</s:Body></s:Envelope>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Sends an event with these variables to every subscriber of the service. */
	protected void event(String service, String... vars) {
		synchronized (subscribers) {
			for (Subscription s : subscribers.getOrDefault(service, new ArrayList<>())) {
				send(service, s, vars);
			}
		}
	}

	private Subscription subscription(String service, String sid) {
		synchronized (subscribers) {
			for (Subscription s : subscribers.getOrDefault(service, new ArrayList<>())) {
				if (s.sid.equals(sid)) {
					return s;
				}
			}
		}
		return null;
	}

	/** Queues an event on the subscription's sender, after the ones queued before it. */
	private void send(String service, Subscription s, String... vars) {
		try {
			s.sender.execute(() -> notify(service, s, vars));
		} catch (java.util.concurrent.RejectedExecutionException e) {
			// unsubscribed, or the device stopped
		}
	}

	private void notify(String service, Subscription s, String... vars) {
		if (subscription(service, s.sid) != s) {
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
		for (int i = 0; i < vars.length; i += 2) {
			sb.append("<e:property><").append(vars[i]).append('>').append(Upnp.esc(vars[i + 1])).append("</").append(vars[i]).append("></e:property>");
		}
		sb.append("</e:propertyset>");
		try {
			Upnp.http("NOTIFY", s.callback, sb.toString().getBytes(StandardCharsets.UTF_8), "Content-Type", "text/xml; charset=\"utf-8\"",
					"NT", "upnp:event", "NTS", "upnp:propchange", "SID", s.sid, "SEQ", String.valueOf(s.seq++));
		} catch (Exception ignored) {
			// the subscriber has gone
		}
	}

	protected static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	protected static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().add("Content-Type", type);
		}
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** A valid PNG of one colour. */
	public static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] z = new byte[raw.length + 64];
		int zl = d.deflate(z);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 }, 13);
		chunk(out, "IDAT", z, zl);
		chunk(out, "IEND", new byte[0], 0);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int len) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data, 0, len);
		out.writeBytes(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
		out.writeBytes(t);
		out.write(data, 0, len);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
