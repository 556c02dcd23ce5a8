package com.belrobex.dixim.android.host;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a media server (UPnP MediaServer:1) on 127.0.0.1: ContentDirectory (Browse, Search, DestroyObject,
 * CreateObject, Get*Capabilities, events) and ConnectionManager over a folder of small sample media that it
 * writes (a PNG photo with a PNG thumbnail, a WAV tune, and an MP4 clip: its header alone, the movie length and no
 * frames); media is served at /media/NAME; Browse and Search sort by dc:title and dc:date; an upload is a
 * CreateObject and then an HTTP POST or PUT of the file to the importUri it answers, after which the file is listed
 * under "Uploads".
 * A video resource carries the bitrate (bytes/s) and resolution that its file's MPEG video sequence header gives, and
 * pxn:ChapterList when a chapter file NAME.chapters.xml lies beside it (the sample clip's: chapters at 0:00 and 0:40).
 * It describes itself with the manufacturer and X_DMSCAP values that the app keeps a server for, and as a JLabs
 * server (X_JLABSDOC), whose items' upnp:rating (hex, e.g. 0x14) the app reads for parental masking; like such a
 * server it reports ratings only to a Browse or Search that carries the X_JLABS_PLR header.
 * Use: {@code server = new MediaServerStandIn(dir); server.start(); ... server.stop();}
 */
public class MediaServerStandIn extends StandInDevice {
	public static final String TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
	private static final String[][] CONTAINERS = { { "1", "Music" }, { "2", "Photos" }, { "3", "Uploads" }, { "4", "Videos" } };

	private final File dir;
	// id -> parent, title, class, file, mime, duration, date, rating, thumbnail file (the last three may be null)
	private final Map<String, String[]> items = new LinkedHashMap<>();
	private int systemUpdateId = 1;
	private int nextId = 100;
	private final ThreadLocal<Boolean> ratingAsked = new ThreadLocal<>(); // the request being answered carries X_JLABS_PLR

	public MediaServerStandIn(File dir) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		Files.write(new File(dir, "photo.png").toPath(), png(32, 24, 0xcc6633));
		Files.write(new File(dir, "photo_tn.png").toPath(), png(16, 12, 0x3366cc));
		Files.write(new File(dir, "tune.wav").toPath(), wav(8000, 2));
		Files.write(new File(dir, "clip.mp4").toPath(), mp4(60));
		Files.write(new File(dir, "clip.mp4.chapters.xml").toPath(), ("<result><chapterList><item><timeCode>0:00:00</timeCode><index>1</index>"
				+ "</item><item><timeCode>0:00:40</timeCode><index>2</index></item></chapterList></result>").getBytes());
		put("11", "1", "Sample tune", "object.item.audioItem.musicTrack", "tune.wav", "audio/wav", "0:00:02", "2024-01-01");
		put("21", "2", "Sample photo", "object.item.imageItem.photo", "photo.png", "image/png", null, "2024-02-01", null, "photo_tn.png");
		put("41", "4", "Sample clip", "object.item.videoItem", "clip.mp4", "video/mp4", "0:01:00", "2024-03-01");
	}

	private void put(String id, String... item) {
		items.put(id, Arrays.copyOf(item, 9));
	}

	/**
	 * Adds an item to a container and writes its file (parent, title, upnp class, file name, MIME, duration or null,
	 * and optionally a date, a hex rating and the file name of a PNG thumbnail already added, each or null);
	 * file names separated by commas give the item one resource each.
	 */
	public synchronized void add(String id, byte[] data, String... item) throws IOException {
		byte[][] copies = new byte[item[3].split(",").length][];
		Arrays.fill(copies, data);
		add(id, copies, item);
	}

	/** The same with each resource's own file content. */
	public synchronized void add(String id, byte[][] copies, String... item) throws IOException {
		String[] files = item[3].split(",");
		for (int i = 0; i < files.length; i++) {
			Files.write(new File(dir, files[i]).toPath(), copies[i]);
		}
		put(id, item);
	}

	/** One MPEG transport stream packet whose video PES starts with a sequence header of that size and bitrate (bit/s). */
	public static byte[] mpegTs(int width, int height, int bitsPerSecond) {
		int rate = bitsPerSecond / 400;
		ByteBuffer b = ByteBuffer.allocate(188).put(new byte[] { 0x47, 0x41, 0x00, 0x10, 0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 1,
				(byte) 0xb3, (byte) (width >> 4), (byte) (width << 4 | height >> 8), (byte) height, 0x13, (byte) (rate >> 10), (byte) (rate >> 2),
				(byte) (rate << 6 | 0x20) });
		while (b.hasRemaining()) {
			b.put((byte) 0xff);
		}
		return b.array();
	}

	/** A video file's bitrate and resolution attributes from its MPEG sequence header; none without one. */
	private static String videoAttributes(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		for (int i = 0; i + 10 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1 && (b[i + 3] & 0xff) == 0xb3) {
				int rate = (b[i + 8] & 0xff) << 10 | (b[i + 9] & 0xff) << 2 | (b[i + 10] & 0xff) >> 6;
				return " bitrate=\"" + rate * 50 + "\" resolution=\"" + ((b[i + 4] & 0xff) << 4 | (b[i + 5] & 0xff) >> 4) + "x"
						+ ((b[i + 5] & 0x0f) << 8 | b[i + 6] & 0xff) + "\"";
			}
		}
		return "";
	}

	/** A valid WAV of silence, 8-bit mono. */
	public static byte[] wav(int rate, int seconds) {
		int n = rate * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) 128);
		}
		return b.array();
	}

	/** The header of an MP4 movie of that many seconds: its file type and movie header (mvhd, time scale 1000). */
	private static byte[] mp4(int seconds) {
		ByteBuffer b = ByteBuffer.allocate(136);
		b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes()).putInt(116).put("moov".getBytes())
				.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
				.putInt(0x10000).putShort((short) 0x100).put(new byte[10]).putInt(0x10000).put(new byte[12]).putInt(0x10000)
				.put(new byte[12]).putInt(0x40000000).put(new byte[24]).putInt(2);
		return b.array();
	}

	@Override
	protected String deviceType() {
		return TYPE;
	}

	@Override
	protected String deviceElements() {
		return "<friendlyName>Stand-in Media Server</friendlyName><manufacturer>Panasonic</manufacturer><modelName>Stand-in DMS</modelName>"
				+ "<modelNumber>SI-1</modelNumber><dlna:X_DLNADOC>DMS-1.50</dlna:X_DLNADOC>"
				+ "<dlna:X_DLNACAP>av-upload,image-upload,audio-upload</dlna:X_DLNACAP>"
				+ "<pcatvstb:X_DMSCAP xmlns:pcatvstb=\"urn:stand-in:pcatvstb\">1</pcatvstb:X_DMSCAP>"
				+ "<jlabs:X_JLABSDOC xmlns:jlabs=\"urn:stand-in:jlabs\">1.0</jlabs:X_JLABSDOC>";
	}

	@Override
	protected Map<String, String> services() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("ContentDirectory", Upnp.CDS);
		m.put("ConnectionManager", Upnp.CMS);
		return m;
	}

	@Override
	protected synchronized String[] eventState(String service) {
		return service.equals("ContentDirectory") ? new String[] { "SystemUpdateID", String.valueOf(systemUpdateId), "ContainerUpdateIDs", "" }
				: new String[] { "SourceProtocolInfo", source() };
	}

	private String source() {
		return "http-get:*:image/png:*,http-get:*:audio/wav:*,http-get:*:video/mp4:*";
	}

	public synchronized int systemUpdateId() {
		return systemUpdateId;
	}

	private String didl(String id) throws IOException {
		String[] c = container(id);
		if (c != null) {
			return "<container id=\"" + id + "\" parentID=\"" + (id.equals("0") ? "-1" : "0") + "\" restricted=\"1\" childCount=\""
					+ children(id).size() + "\" searchable=\"1\"><dc:title>" + Upnp.esc(c[1]) + "</dc:title><upnp:class>object.container"
					+ "</upnp:class>" + (id.equals("3") ? "<upnp:createClass includeDerived=\"1\">object.item</upnp:createClass>" : "") + "</container>";
		}
		String[] i = items.get(id);
		String op = i[4].startsWith("image") ? "00" : "01";
		String res = "";
		for (String file : i[3].split(",")) {
			File f = new File(dir, file);
			res += f.exists() ? "<res protocolInfo=\"http-get:*:" + i[4] + ":DLNA.ORG_OP=" + op + ";DLNA.ORG_FLAGS=" + (i[4].startsWith("image")
				? "00900000" : "01500000") + "000000000000000000000000\" size=\"" + f.length() + "\"" + (i[5] == null ? " resolution=\"32x24\""
						: " duration=\"" + i[5] + ".000\"") + (i[2].startsWith("object.item.videoItem") ? videoAttributes(f) : "")
						+ (new File(dir, file + ".chapters.xml").exists() ? " pxn:ChapterList=\"" + base() + "/media/" + file + ".chapters.xml\"" : "")
						+ ">" + base() + "/media/" + file + "</res>"
				: "<res protocolInfo=\"http-get:*:" + i[4] + ":*\" importUri=\"" + base() + "/upload/" + id + "\"/>";
		}
		return "<item id=\"" + id + "\" parentID=\"" + i[0] + "\" restricted=\"0\"><dc:title>" + Upnp.esc(i[1]) + "</dc:title><upnp:class>" + i[2]
				+ "</upnp:class><dc:date>" + date(i) + "</dc:date>" + (i[7] == null || !Boolean.TRUE.equals(ratingAsked.get()) ? ""
						: "<upnp:rating>" + i[7] + "</upnp:rating>")
				+ (i[8] == null ? "" : "<upnp:albumArtURI dlna:profileID=\"PNG_TN\">" + base() + "/media/" + i[8] + "</upnp:albumArtURI>") + res + "</item>";
	}

	private static String date(String[] item) {
		return item[6] == null ? "2024-01-01" : item[6];
	}

	/** The value of dc:title or dc:date that the sort criteria name ("" for others and a container's date). */
	private String sortKey(String id, String property) {
		String[] c = container(id);
		return property.equals("dc:title") ? (c != null ? c[1] : items.get(id)[1]) : property.equals("dc:date") && c == null ? date(items.get(id)) : "";
	}

	private static String[] container(String id) {
		if (id.equals("0")) {
			return new String[] { "-1", "Root" };
		}
		for (String[] c : CONTAINERS) {
			if (c[0].equals(id)) {
				return c;
			}
		}
		return null;
	}

	private List<String> children(String id) {
		List<String> l = new ArrayList<>();
		if (id.equals("0")) {
			for (String[] c : CONTAINERS) {
				l.add(c[0]);
			}
		}
		for (Map.Entry<String, String[]> e : items.entrySet()) {
			if (e.getValue()[0].equals(id)) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	protected static String wrap(StringBuilder objects) {
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
				+ " xmlns:pxn=\"urn:stand-in:pxn\">" + objects + "</DIDL-Lite>";
	}

	private String[] page(List<String> ids, Element args) throws IOException {
		String sort = Upnp.text(args, "SortCriteria");
		if (sort != null && !sort.isEmpty()) { // e.g. "-dc:date,+dc:title"
			Comparator<String> order = (a, b) -> 0;
			for (String c : sort.split(",")) {
				Comparator<String> by = Comparator.comparing(id -> sortKey(id, c.substring(1)));
				order = order.thenComparing(c.startsWith("-") ? by.reversed() : by);
			}
			(ids = new ArrayList<>(ids)).sort(order);
		}
		int start = Integer.parseInt(Upnp.text(args, "StartingIndex"));
		int count = Integer.parseInt(Upnp.text(args, "RequestedCount"));
		if (count == 0) {
			count = Integer.MAX_VALUE;
		}
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = start; i < ids.size() && n < count; i++, n++) {
			sb.append(didl(ids.get(i)));
		}
		return new String[] { "Result", wrap(sb), "NumberReturned", String.valueOf(n), "TotalMatches", String.valueOf(ids.size()),
				"UpdateID", String.valueOf(systemUpdateId) };
	}

	@Override
	protected synchronized String[] action(String service, String action, Element args) throws Exception {
		String id = Upnp.text(args, "ObjectID");
		switch (action) {
		case "GetProtocolInfo":
			return new String[] { "Source", source(), "Sink", "" };
		case "GetSortCapabilities":
			return new String[] { "SortCaps", "dc:title,dc:date" };
		case "GetSearchCapabilities":
			return new String[] { "SearchCaps", "dc:title,upnp:class,@refID" };
		case "GetSystemUpdateID":
			return new String[] { "Id", String.valueOf(systemUpdateId) };
		case "Browse":
			if (container(id) == null && !items.containsKey(id)) {
				throw new Upnp.SoapException(500, 701);
			}
			if ("BrowseMetadata".equals(Upnp.text(args, "BrowseFlag"))) {
				return new String[] { "Result", wrap(new StringBuilder(didl(id))), "NumberReturned", "1", "TotalMatches", "1", "UpdateID",
						String.valueOf(systemUpdateId) };
			}
			return page(children(id), args);
		case "Search":
			// title words in the criteria (e.g. dc:title contains "x" or @dixim:file contains "x") select items
			List<String> found = new ArrayList<>();
			String crit = Upnp.text(args, "SearchCriteria");
			String word = crit.replaceAll("(?s)^[^\"]*\"([^\"]*)\".*$", "$1");
			for (Map.Entry<String, String[]> e : items.entrySet()) {
				if (crit.equals("*") || e.getValue()[1].contains(word) || e.getValue()[3].contains(word)) {
					found.add(e.getKey());
				}
			}
			return page(found, args);
		case "DestroyObject":
			if (!items.containsKey(id)) {
				throw new Upnp.SoapException(500, 701);
			}
			String[] gone = items.remove(id);
			new File(dir, gone[3]).delete();
			changed(gone[0]);
			return new String[0];
		case "CreateObject":
			Element item = Upnp.first(Upnp.parse(Upnp.text(args, "Elements")).getDocumentElement(), "item");
			String newId = String.valueOf(nextId++);
			String cls = Upnp.text(item, "class");
			String mime = Upnp.first(item, "res").getAttribute("protocolInfo").split(":")[2];
			String ext = mime.substring(mime.indexOf('/') + 1).replaceAll("[^a-z0-9]", "");
			put(newId, "3", Upnp.text(item, "title"), cls, "upload" + newId + "." + ext, mime, null);
			changed("3");
			return new String[] { "ObjectID", newId, "Result", wrap(new StringBuilder(didl(newId))) };
		default:
			throw new Upnp.SoapException(500, 401);
		}
	}

	private void changed(String container) {
		systemUpdateId++;
		event("ContentDirectory", "SystemUpdateID", String.valueOf(systemUpdateId), "ContainerUpdateIDs", container + "," + systemUpdateId);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/media/")) {
			File f = new File(dir, new File(path.substring(7)).getName());
			String mime = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".wav") ? "audio/wav"
					: f.getName().endsWith(".mp4") ? "video/mp4" : f.getName().endsWith(".xml") ? "text/xml" : "application/octet-stream";
			if (f.exists()) {
				reply(ex, 200, mime, Files.readAllBytes(f.toPath()));
			} else {
				reply(ex, 404, "text/plain", new byte[0]);
			}
		} else if (path.startsWith("/upload/") && (ex.getRequestMethod().equals("POST") || ex.getRequestMethod().equals("PUT"))) {
			String id = path.substring(8);
			String[] i;
			synchronized (this) {
				i = items.get(id);
			}
			if (i == null) {
				reply(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Files.write(new File(dir, i[3]).toPath(), read(ex.getRequestBody()));
			synchronized (this) {
				changed("3");
			}
			reply(ex, 201, null, new byte[0]);
		} else {
			ratingAsked.set(ex.getRequestHeaders().containsKey("X_JLABS_PLR"));
			super.handle(ex);
		}
	}
}
