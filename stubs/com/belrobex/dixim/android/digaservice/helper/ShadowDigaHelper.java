package com.belrobex.dixim.android.digaservice.helper;

import com.belrobex.dixim.android.host.Upnp;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ShadowDmpHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the recorder's native control point behind digaservice.helper.Helper (library
 * dixim_digaservice_helper_jni), as a Robolectric shadow: ContentDirectory Browse, ScheduledRecording (create,
 * browse tasks, delete) and DIDL summaries, done over HTTP/SOAP against the recorder on 127.0.0.1 with the SOAP and
 * DIDL code of the DmpHelper stand-in ({@link ShadowDmpHelper}), whose device registry resolves the UDN. Browse
 * answers and SOAP errors reach Helper's own handlers later, on another thread, as the native code does.
 * Helper's static initializer runs as written (System.loadLibrary is a no-op under Robolectric).
 */
@Implements(Helper.class)
public class ShadowDigaHelper {
	private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String SRS = "urn:schemas-upnp-org:service:ScheduledRecording:1";
	private static final AtomicInteger ids = new AtomicInteger(1);
	private static final Map<Integer, Boolean> cancelled = new ConcurrentHashMap<>();
	private static volatile boolean running; // between start and stop, when the native stack calls handlers

	@Implementation
	protected static boolean setAndroidLogHandler() {
		return true;
	}

	@Implementation
	protected static void setLogLevel(int level) {
	}

	@Implementation
	protected int _init(short port, String capabilityFile, int webClientTimeout, int maxRetryCount, int packetSize, int threads, int workers,
			String description) {
		try {
			Upnp.parse(Files.readAllBytes(new File(capabilityFile).toPath())); // the capability file must be XML
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected int start() {
		running = true;
		return 1;
	}

	@Implementation
	protected void stop() {
		running = false;
	}

	@Implementation
	protected void free() {
	}

	/** Calls one of Helper's static handlers on another thread, after the Java side has registered its listener. */
	private static void later(String name, Object... args) {
		new Thread(() -> {
			try {
				Thread.sleep(50);
				if (running) {
					Upnp.callHandler(Helper.class, null, name, args);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	private static String code(Exception e) {
		return e instanceof Upnp.SoapException ? String.valueOf(((Upnp.SoapException) e).upnpError) : "0";
	}

	@Implementation
	protected static int browseDirectChildren(String udn, String objectId, String filter, int start, int count, String sort,
			ArrayList<String> protocolInfos) {
		int id = ids.getAndIncrement();
		new Thread(() -> {
			Object[] answer;
			try {
				Map<String, String> r = ShadowDmpHelper.soap(udn, CDS, "Browse", "ObjectID", objectId, "BrowseFlag", "BrowseDirectChildren",
						"Filter", filter, "StartingIndex", String.valueOf(start), "RequestedCount", String.valueOf(count), "SortCriteria", sort);
				answer = new Object[] { id, 0, r.get("Result"), Integer.parseInt(r.get("NumberReturned")), Integer.parseInt(r.get("TotalMatches")),
						Integer.parseInt(r.get("UpdateID")) };
			} catch (Exception e) {
				answer = new Object[] { id, e instanceof Upnp.SoapException ? 2 : 1, null, 0, 0, 0 };
			}
			if (cancelled.remove(id) != null) {
				answer[1] = 4;
			}
			later("browseDirectChildrenResponseHandler", answer);
		}).start();
		return id;
	}

	@Implementation
	protected static void cancel(int requestId) {
		cancelled.put(requestId, true);
	}

	@Implementation
	protected static String _createRecordSchedule(String udn, String objectId, String quality, int mode) {
		String elements = "<srs xmlns=\"urn:schemas-upnp-org:av:srs\"><item id=\"\"><class>OBJECT.RECORDSCHEDULE.DIRECT.CDSNONEPG</class>"
				+ "<scheduledCDSObjectID>" + Upnp.esc(objectId) + "</scheduledCDSObjectID><desiredRecordQuality type=\"DEFAULT\">" + Upnp.esc(quality)
				+ "</desiredRecordQuality><recordMode>" + mode + "</recordMode></item></srs>";
		try {
			return ShadowDmpHelper.soap(udn, SRS, "CreateRecordSchedule", "Elements", elements).get("RecordScheduleID");
		} catch (Exception e) {
			later("soapUpnpErrorHandler", udn, null, "CreateRecordSchedule", code(e));
			return null;
		}
	}

	@Implementation
	protected static ArrayList<String> _browseRecordTasks(String udn, String scheduleId) {
		try {
			Map<String, String> r = ShadowDmpHelper.soap(udn, SRS, "BrowseRecordTasks", "RecordScheduleID", scheduleId, "Filter", "*",
					"StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "");
			Element task = Upnp.first(Upnp.parse(r.get("Result")).getDocumentElement(), "item");
			if (task == null) {
				return null;
			}
			ArrayList<String> list = new ArrayList<>(List.of("recorded_cds_object_id", Upnp.text(task, "recordedCDSObjectID")));
			if (Upnp.text(task, "recordQuality") != null) {
				list.addAll(List.of("record_quality", Upnp.text(task, "recordQuality")));
			}
			return list;
		} catch (Exception e) {
			later("soapUpnpErrorHandler", udn, scheduleId, "BrowseRecordTasks", code(e));
			return null;
		}
	}

	@Implementation
	protected static int deleteRecordSchedule(String udn, String scheduleId) {
		try {
			ShadowDmpHelper.soap(udn, SRS, "DeleteRecordSchedule", "RecordScheduleID", scheduleId);
			return 1;
		} catch (Exception e) {
			later("soapUpnpErrorHandler", udn, scheduleId, "DeleteRecordSchedule", code(e));
			return 0;
		}
	}

	/**
	 * The DmpHelper summary, and for the recorder's items the original resource (the first res) and the secure
	 * download resources (the DTCP ones, primary then secondary).
	 */
	@Implementation
	protected static ArrayList<String> _getContentSummary(byte[] xml, int index) {
		ArrayList<String> list = ShadowDmpHelper._getContentSummary(xml, index);
		if (list == null) {
			return null;
		}
		try {
			List<Element> objects = new ArrayList<>();
			for (Element e : Upnp.children(Upnp.parse(xml).getDocumentElement())) {
				if (Upnp.local(e).equals("item") || Upnp.local(e).equals("container")) {
					objects.add(e);
				}
			}
			int secure = 0;
			boolean first = true;
			for (Element r : Upnp.children(objects.get(index))) {
				String[] p = r.getAttribute("protocolInfo").split(":", 4);
				if (!Upnp.local(r).equals("res") || p.length < 4) {
					continue;
				}
				if (first) {
					add(list, "original_resource", r, p);
					first = false;
				}
				if ((p[2].startsWith("application/x-dtcp1") || p[2].startsWith("application/x-dixim-encrypted-dl-data")) && secure < 2) {
					add(list, secure++ == 0 ? "secure_download_primary_resource" : "secure_download_secondary_resource", r, p);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	private static void add(ArrayList<String> list, String key, Element r, String[] p) {
		list.addAll(List.of(key + "_url", r.getTextContent().trim(), key + "_content_format", p[2], key + "_additional_info", p[3]));
		if (r.hasAttribute("size")) {
			list.addAll(List.of(key + "_size", r.getAttribute("size")));
		}
		if (r.hasAttribute("dlna:cleartextSize")) {
			list.addAll(List.of(key + "_cleartext_size", r.getAttribute("dlna:cleartextSize")));
		}
		String flags = p[3].replaceAll("^.*DLNA\\.ORG_FLAGS=([0-9A-Fa-f]{8}).*$", "$1");
		long f = flags.length() == 8 ? Long.parseLong(flags, 16) : 0;
		String on = key.equals("original_resource") ? "OnOriginalResource"
				: key.contains("primary") ? "OnSecureDownloadPrimaryResource" : "OnSecureDownloadSecondaryResource";
		list.addAll(List.of("isSupportedTransferModeStreaming" + on, String.valueOf((f & (1 << 24)) != 0), "isSupportedTransferModeInteractive" + on,
				String.valueOf((f & (1 << 23)) != 0), "isSupportedTransferModeBackground" + on, String.valueOf((f & (1 << 22)) != 0)));
	}

	/** dc:date (a date, or a date and time with or without a zone; local time without one) in seconds since 1970. */
	@Implementation
	protected static long getDcDateSec(String date) {
		if (date == null || date.isEmpty()) {
			return 0;
		}
		try {
			return OffsetDateTime.parse(date).toEpochSecond();
		} catch (Exception e) {
			// no zone: local time
		}
		try {
			return date.length() > 10 ? LocalDateTime.parse(date).atZone(ZoneId.systemDefault()).toEpochSecond()
					: LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		} catch (Exception e) {
			return 0;
		}
	}
}
