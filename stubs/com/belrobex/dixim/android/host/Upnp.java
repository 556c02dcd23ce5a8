package com.belrobex.dixim.android.host;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in support: the small part of UPnP (HTTP, SOAP 1.1, XML) that the stand-in control point (ShadowDmpHelper)
 * and the stand-in devices on 127.0.0.1 (MediaServerStandIn, MediaRendererStandIn) share.
 */
public final class Upnp {
	/** System property naming host:port where SSDP M-SEARCH goes (loopback has no multicast). */
	public static final String SSDP_PROPERTY = "upnp.ssdp.address";
	public static final String SSDP_DEFAULT = "127.0.0.1:1900";
	public static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";

	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(5)).build();

	private Upnp() {
	}

	/** The free port that this sandbox's stand-in devices took, when they took one (a sandbox per SDK in one JVM). */
	static volatile String ssdpHere;

	public static String[] ssdpAddress() {
		return (ssdpHere != null ? ssdpHere : System.getProperty(SSDP_PROPERTY, SSDP_DEFAULT)).split(":");
	}

	/** One HTTP exchange; headers are name, value pairs. */
	public static HttpResponse<byte[]> http(String method, String url, byte[] body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A SOAP fault (UPnPError) or a failed HTTP exchange. */
	public static class SoapException extends Exception {
		public final int httpStatus;
		public final int upnpError;

		public SoapException(int httpStatus, int upnpError) {
			super("HTTP " + httpStatus + " UPnP error " + upnpError);
			this.httpStatus = httpStatus;
			this.upnpError = upnpError;
		}
	}

	/** Invokes an action; args are name, value pairs; answers the out arguments. */
	public static Map<String, String> soap(String controlUrl, String serviceType, String action, String... args) throws Exception {
		return soap(controlUrl, serviceType, action, List.of(), args);
	}

	/** The same with extra HTTP header lines ("Name: value"). */
	public static Map<String, String> soap(String controlUrl, String serviceType, String action, List<String> headerLines, String... args) throws Exception {
		List<String> headers = new ArrayList<>(List.of("Content-Type", "text/xml; charset=\"utf-8\"", "SOAPACTION", "\"" + serviceType + "#" + action + "\""));
		for (String line : headerLines) {
			headers.add(line.substring(0, line.indexOf(':')).trim());
			headers.add(line.substring(line.indexOf(':') + 1).trim());
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">");
		for (int i = 0; i < args.length; i += 2) {
			sb.append('<').append(args[i]).append('>').append(esc(args[i + 1])).append("</").append(args[i]).append('>');
		}
		sb.append("</u:").append(action).append("></s:Body></s:Envelope>");
		HttpResponse<byte[]> r = http("POST", controlUrl, sb.toString().getBytes(StandardCharsets.UTF_8), headers.toArray(new String[0]));
		Document d = r.body().length == 0 ? null : parse(r.body());
		if (r.statusCode() != 200) {
			Element code = d == null ? null : first(d.getDocumentElement(), "errorCode");
			throw new SoapException(r.statusCode(), code == null ? 0 : Integer.parseInt(code.getTextContent().trim()));
		}
		Map<String, String> out = new LinkedHashMap<>();
		Element resp = first(d.getDocumentElement(), action + "Response");
		for (Element e : children(resp)) {
			out.put(local(e), e.getTextContent());
		}
		return out;
	}

	public static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		int n = xml.length;
		while (n > 0 && xml[n - 1] == 0) {
			n--;
		}
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml, 0, n));
	}

	public static Document parse(String xml) throws Exception {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	public static String local(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst(".*:", "");
	}

	public static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		if (parent == null) {
			return list;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The first element under root (depth first) with that local name, or null. */
	public static Element first(Element root, String localName) {
		NodeList list = root.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	public static String text(Element root, String localName) {
		Element e = root == null ? null : first(root, localName);
		return e == null ? null : e.getTextContent().trim();
	}

	public static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** "H:MM:SS" for seconds, as AVTransport writes times. */
	public static String time(long seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static long seconds(String time) {
		if (time == null || time.isEmpty() || time.startsWith("NOT")) {
			return 0;
		}
		String[] p = time.split("\\.")[0].split(":");
		long s = 0;
		for (String x : p) {
			s = s * 60 + Long.parseLong(x.trim());
		}
		return s;
	}

	/** Calls a library class's own handler (a private method named as its native code calls it back) by reflection. */
	public static Object callHandler(Class<?> type, Object target, String name, Object... args) {
		for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
