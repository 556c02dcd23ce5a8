package com.belrobex.dixim.android.host;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a recorder on 127.0.0.1: a media server (see {@link MediaServerStandIn}) whose description carries
 * the IP-PLTV information (vli:X_IPPLTV_LIST with version, record modes and capability), whose ContentDirectory
 * root holds an AV_EXPORT container (two DTCP recordings with their broadcast type and channel, one from BS marked
 * for easy transfer, one terrestrial) and a tuner container TB0 with one channel, and which has a ScheduledRecording:1
 * service: CreateRecordSchedule on a channel makes a schedule and its recorded object (REC1, REC2 ...),
 * BrowseRecordTasks names that object and its quality, and DeleteRecordSchedule removes both (error 704 for an
 * unknown schedule). The recorded object plays from /media/live.ts, the tuner's live MPEG-TS: 188-byte packets
 * (PAT, PMT of one MPEG-2 video program, null packets) sent without a length for as long as the client reads, as a
 * tuner streams the channel it is watching.
 */
public class RecorderStandIn extends MediaServerStandIn {
	public static final String SRS = "urn:schemas-upnp-org:service:ScheduledRecording:1";
	public static final String CHANNEL = "TB0-011";

	private final Map<String, String[]> schedules = new LinkedHashMap<>(); // schedule id -> channel, quality, mode, recorded id
	private int nextSchedule = 1;

	public RecorderStandIn(File dir) throws IOException {
		super(dir);
	}

	/** The schedules now on the recorder: id -> channel object id, quality, IP-PLTV mode, recorded object id. */
	public synchronized Map<String, String[]> schedules() {
		return new LinkedHashMap<>(schedules);
	}

	@Override
	protected String deviceElements() {
		return super.deviceElements().replace("Stand-in Media Server", "Stand-in Recorder")
				+ "<vli:X_IPPLTV_LIST xmlns:vli=\"urn:stand-in:vli\"><vli:X_IPPLTV_VERSION>IPPLTV-2.00</vli:X_IPPLTV_VERSION>"
				+ "<vli:X_IPPLTV_RECMODE>MHD,MVGA,MS</vli:X_IPPLTV_RECMODE><vli:X_IPPLTV_CAP>REC_PAUSE</vli:X_IPPLTV_CAP></vli:X_IPPLTV_LIST>";
	}

	@Override
	protected Map<String, String> services() {
		Map<String, String> m = super.services();
		m.put("ScheduledRecording", SRS);
		return m;
	}

	@Override
	protected synchronized String[] eventState(String service) {
		return service.equals("ScheduledRecording") ? new String[] { "LastChange", "" } : super.eventState(service);
	}

	private List<String> children(String id) {
		List<String> l = new ArrayList<>();
		if (id.equals("0")) {
			l.add("AV_EXPORT");
			l.add("TB0");
		} else if (id.equals("AV_EXPORT")) {
			l.add("EX1");
			l.add("EX2");
		} else if (id.equals("TB0")) {
			l.add(CHANNEL);
		}
		return l;
	}

	private boolean recorded(String id) {
		for (String[] s : schedules.values()) {
			if (s[3].equals(id)) {
				return true;
			}
		}
		return false;
	}

	private String container(String id, String parent, String title) {
		return "<container id=\"" + id + "\" parentID=\"" + parent + "\" restricted=\"1\" childCount=\"" + children(id).size()
				+ "\"><dc:title>" + title + "</dc:title><upnp:class>object.container</upnp:class></container>";
	}

	private String didl(String id) {
		switch (id) {
		case "0":
			return container("0", "-1", "Root");
		case "AV_EXPORT":
			return container(id, "0", "Export");
		case "TB0":
			return container(id, "0", "Terrestrial");
		case CHANNEL:
			return "<item id=\"" + id + "\" parentID=\"TB0\" restricted=\"1\"><dc:title>Channel 011</dc:title>"
					+ "<upnp:class>object.item.videoItem.videoBroadcast</upnp:class><upnp:channelNr>11</upnp:channelNr>"
					+ "<pxnIppltvEnable>1</pxnIppltvEnable></item>";
		case "EX1":
		case "EX2":
			String date = LocalDateTime.now().minusHours(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19);
			return "<item id=\"" + id + "\" parentID=\"AV_EXPORT\" restricted=\"1\"><dc:title>Export " + id + "</dc:title>"
					+ "<upnp:class>object.item.videoItem</upnp:class><dc:date>" + date + "</dc:date>"
					+ "<arib:objectType xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\">" + (id.equals("EX1") ? "ARIB_BS" : "ARIB_TB")
					+ "</arib:objectType><upnp:channelName>" + (id.equals("EX1") ? "BS 101" : "Channel 011") + "</upnp:channelName><pxnEasyTransfer>"
					+ (id.equals("EX1") ? "1" : "0") + "</pxnEasyTransfer><res protocolInfo=\"http-get:*:application/x-dtcp1;DTCP1HOST=127.0.0.1;"
					+ "DTCP1PORT=8999;CONTENTFORMAT=video/mpeg:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000\" size=\"3008\""
					+ " dlna:cleartextSize=\"3008\">" + base() + "/media/" + id + ".ts</res></item>";
		default:
			return "<item id=\"" + id + "\" parentID=\"TB0\" restricted=\"1\"><dc:title>Channel 011 (live)</dc:title>"
					+ "<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_OP=01;"
					+ "DLNA.ORG_FLAGS=01700000000000000000000000000000\" size=\"3008\">" + base() + "/media/live.ts</res></item>";
		}
	}

	@Override
	protected synchronized String[] action(String service, String action, Element args) throws Exception {
		if (service.equals("ScheduledRecording")) {
			return srs(action, args);
		}
		String id = Upnp.text(args, "ObjectID");
		if (!action.equals("Browse") || !(id.equals("0") || !children(id).isEmpty() || id.startsWith("EX") || id.equals(CHANNEL) || recorded(id))) {
			return super.action(service, action, args);
		}
		List<String> ids = "BrowseMetadata".equals(Upnp.text(args, "BrowseFlag")) ? List.of(id) : children(id);
		int start = Integer.parseInt(Upnp.text(args, "StartingIndex"));
		int count = Integer.parseInt(Upnp.text(args, "RequestedCount"));
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = start; i < ids.size() && (count == 0 || n < count); i++, n++) {
			sb.append(didl(ids.get(i)));
		}
		return new String[] { "Result", wrap(sb), "NumberReturned", String.valueOf(n), "TotalMatches", String.valueOf(ids.size()), "UpdateID",
				String.valueOf(systemUpdateId()) };
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception {
		if (!ex.getRequestURI().getPath().equals("/media/live.ts")) {
			super.handle(ex);
			return;
		}
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().add("Content-Type", "video/mpeg");
		ex.sendResponseHeaders(200, head ? -1 : 0); // 0: chunked, no length
		byte[] pat = section(0, 1, 0, 1, 0xe1, 0); // program 1, its PMT on PID 0x100
		byte[] pmt = section(2, 1, 0xe1, 1, 0xf0, 0, 2, 0xe1, 1, 0xf0, 0); // PCR and MPEG-2 video on PID 0x101
		try (OutputStream out = ex.getResponseBody()) {
			for (int cc = 0; !head; cc++) { // about 1 Mbit/s, the tables each 10 ms
				out.write(packet(0, cc, pat));
				out.write(packet(0x100, cc, pmt));
				for (int i = 0; i < 5; i++) {
					out.write(packet(0x1fff, 0, new byte[0]));
				}
				out.flush();
				Thread.sleep(10);
			}
		} catch (IOException | InterruptedException e) {
			// the client stopped reading, or the recorder stopped
		}
	}

	/** A PSI section: table id, table id extension, the body, its length and its CRC-32 (MPEG-2). */
	private static byte[] section(int table, int id, int... body) {
		byte[] s = new byte[12 + body.length];
		int[] head = { table, 0xb0, 9 + body.length, id >> 8, id, 0xc1, 0, 0 }; // version 0, current, section 0 of 0
		for (int i = 0; i < s.length - 4; i++) {
			s[i] = (byte) (i < 8 ? head[i] : body[i - 8]);
		}
		int crc = -1;
		for (int i = 0; i < s.length - 4; i++) {
			crc ^= (s[i] & 0xff) << 24;
			for (int k = 0; k < 8; k++) {
				crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
			}
		}
		for (int i = 0; i < 4; i++) {
			s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
		}
		return s;
	}

	/** A TS packet: sync byte 0x47, PID, continuity counter, then the section (after its pointer field) or stuffing. */
	private static byte[] packet(int pid, int cc, byte[] section) {
		byte[] p = new byte[188];
		Arrays.fill(p, (byte) 0xff);
		p[0] = 0x47;
		p[1] = (byte) ((section.length > 0 ? 0x40 : 0) | pid >> 8); // a section starts here
		p[2] = (byte) pid;
		p[3] = (byte) (0x10 | cc & 15); // payload only
		if (section.length > 0) {
			p[4] = 0;
			System.arraycopy(section, 0, p, 5, section.length);
		}
		return p;
	}

	private String[] srs(String action, Element args) throws Exception {
		String id = Upnp.text(args, "RecordScheduleID");
		switch (action) {
		case "CreateRecordSchedule":
			Element item = Upnp.first(Upnp.parse(Upnp.text(args, "Elements")).getDocumentElement(), "item");
			String channel = Upnp.text(item, "scheduledCDSObjectID");
			if (!CHANNEL.equals(channel)) {
				throw new Upnp.SoapException(500, 720); // cannot process the request
			}
			int n = nextSchedule++;
			schedules.put("RS" + n, new String[] { channel, Upnp.text(item, "desiredRecordQuality"), Upnp.text(item, "recordMode"), "REC" + n });
			return new String[] { "RecordScheduleID", "RS" + n, "Result", "", "UpdateID", String.valueOf(n) };
		case "BrowseRecordTasks":
			String[] s = schedules.get(id);
			if (s == null) {
				throw new Upnp.SoapException(500, 704); // no such record schedule
			}
			String task = "<srs xmlns=\"urn:schemas-upnp-org:av:srs\"><item id=\"T" + id + "\"><class>OBJECT.RECORDTASK</class><recordScheduleID>"
					+ id + "</recordScheduleID><recordedCDSObjectID>" + s[3] + "</recordedCDSObjectID><recordQuality>" + s[1]
					+ "</recordQuality></item></srs>";
			return new String[] { "Result", task, "NumberReturned", "1", "TotalMatches", "1", "UpdateID", "1" };
		case "DeleteRecordSchedule":
			if (schedules.remove(id) == null) {
				throw new Upnp.SoapException(500, 704);
			}
			return new String[0];
		default:
			throw new Upnp.SoapException(500, 401);
		}
	}
}
