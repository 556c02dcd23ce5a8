/*
 * Models one DIDL-Lite res element: the four protocolInfo fields, selected res attributes parsed
 * into numbers, and seek and transfer flags derived from DLNA.ORG_OP and DLNA.ORG_FLAGS. Instances
 * come from parseResInfoList or from a Parcel. parseResInfoList parses the XML, picks the item or
 * container at a document-order index and wraps each direct res child. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them. addDigaResInfosToXml uses the same
 * parse and lookup to append res elements built from pxn attributes, then serialises the DOM back
 * to text. The remaining methods derive display values from the parsed fields.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * One res element of a DIDL-Lite object: its URL, the four protocolInfo fields and the res
 * attributes, with the DLNA seek and transfer flags read from the additional info.
 * The bitrate is res@bitrate in bytes per second.
 */
public class ResInfo implements Serializable, Parcelable {

	private static final long serialVersionUID = 4046262374411953312L;

	/**
	 * Android rebuilds instances through this; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ResInfo> CREATOR = new Parcelable.Creator<ResInfo>() {
		@Override
		public ResInfo createFromParcel(Parcel in) {
			return new ResInfo(in);
		}

		@Override
		public ResInfo[] newArray(int size) {
			return new ResInfo[size];
		}
	};

	/**
	 * Declared on the root element as xmlns:dlna when a dlna:cleartextSize attribute is added, so
	 * that prefix is bound in the output.
	 */
	private static final String DLNA_NAMESPACE = "urn:schemas-dlna-org:metadata-1-0/";
	/**
	 * Only content formats containing this marker are rewritten by changeLoopBackIP.
	 */
	private static final String DL_DATA_MIMETYPE = "application/x-dixim-encrypted-dl-data";

	/**
	 * Upper bitrates (Mbps) of quality levels 1 to 5; above the last is level 6. Levels 1 to 3
	 * suit playback outside (mobile networks), 4 to 6 inside the home network.
	 */
	private static final float[] QUALITY_LEVEL_LIMITS_MBPS = {0.7f, 1.2f, 2.0f, 4.0f, 8.0f};

	/**
	 * Pairs of a Diga alternative resource: attribute of its URL and of its protocolInfo,
	 * bitrate, duration and cleartext size (null where the recorder gives none).
	 */
	private static final String[][] DIGA_RES_ATTRIBUTES = {
		{"pxn:VgaContentUri", "pxn:VgaContentProtocolInfo", "pxn:VgaContentVideoBitrate",
			"pxn:VgaContentDuration", "pxn:VgaContentCleartextSize"},
		{"pxn:HDContentUri", "pxn:HDContentProtocolInfo", "pxn:HDContentVideoBitrate", null, null},
	};

	private String resourceUrl;
	private String protocol;
	private String network;
	private String contentFormat;
	private String additionalInfo;
	/**
	 * Derived from contentFormat as its part before the first ';', not read from an attribute.
	 */
	private String resourceMimetype;
	private String duration;
	private String resolution;
	private String upnpClass;
	private String pxnChapterList;
	private String diximScanMethod;
	/**
	 * Bytes per second as written in res@bitrate; getBitrateMbps converts it.
	 */
	private Integer bitrate;
	private Integer colorDepth;
	private Integer nrAudioChannels;
	private Integer sampleFrequency;
	private Long size;
	private Long cleartextSize;
	/**
	 * From the XML constructor these six flags are always non-null; from a Parcel they are
	 * whatever was written.
	 */
	private Boolean isAvailableConnectionStalling;
	private Boolean isSupportedByteSeek;
	private Boolean isSupportedTimeSeek;
	private Boolean isSupportedTransferModeStreaming;
	private Boolean isSupportedTransferModeInteractive;
	private Boolean isSupportedTransferModeBackground;

	/**
	 * The upnpClass is not in the res element itself; the caller supplies it from the enclosing
	 * object.
	 */
	private ResInfo(Element res, String upnpClass) {
		this.upnpClass = upnpClass;
		resourceUrl = res.getTextContent() == null ? null : res.getTextContent().trim();
		// The limit of 4 keeps any further colons inside the additional info. A missing
		// protocolInfo reads as "", which splits into one empty field, so protocol becomes null
		// and the other three fields stay null.
		String[] fields = res.getAttribute("protocolInfo").split(":", 4);
		protocol = fields.length > 0 ? emptyToNull(fields[0]) : null;
		network = fields.length > 1 ? emptyToNull(fields[1]) : null;
		contentFormat = fields.length > 2 ? emptyToNull(fields[2]) : null;
		additionalInfo = fields.length > 3 ? emptyToNull(fields[3]) : null;
		resourceMimetype = DidlParseUtil.getMimeType(contentFormat);
		duration = attribute(res, "duration");
		resolution = attribute(res, "resolution");
		pxnChapterList = attribute(res, "pxn:ChapterList");
		diximScanMethod = attribute(res, "dixim:scanMethod");
		bitrate = parseInt(attribute(res, "bitrate"));
		colorDepth = parseInt(attribute(res, "colorDepth"));
		nrAudioChannels = parseInt(attribute(res, "nrAudioChannels"));
		sampleFrequency = parseInt(attribute(res, "sampleFrequency"));
		size = parseLong(attribute(res, "size"));
		cleartextSize = parseLong(attribute(res, "dlna:cleartextSize"));

		// DLNA.ORG_OP "ab": a = time seek, b = byte seek.
		String op = DidlParseUtil.getValue(additionalInfo, "DLNA.ORG_OP");
		// For example, DLNA.ORG_OP=01 gives time seek false and byte seek true. Any value not
		// exactly two characters long leaves both false.
		isSupportedTimeSeek = op != null && op.length() == 2 && op.charAt(0) == '1';
		isSupportedByteSeek = op != null && op.length() == 2 && op.charAt(1) == '1';
		// hasDlnaFlag tests bits in the first eight hex digits of DLNA.ORG_FLAGS; without that key
		// every flag is false.
		isAvailableConnectionStalling = DidlParseUtil.hasDlnaFlag(additionalInfo, DidlParseUtil.DLNA_FLAG_HTTP_STALLING);
		isSupportedTransferModeStreaming = DidlParseUtil.hasDlnaFlag(additionalInfo, DidlParseUtil.DLNA_FLAG_TM_S);
		isSupportedTransferModeInteractive = DidlParseUtil.hasDlnaFlag(additionalInfo, DidlParseUtil.DLNA_FLAG_TM_I);
		isSupportedTransferModeBackground = DidlParseUtil.hasDlnaFlag(additionalInfo, DidlParseUtil.DLNA_FLAG_TM_B);
	}

	/**
	 * Must read fields in the same order and with the same types as writeToParcel, or every later
	 * field is shifted.
	 */
	protected ResInfo(Parcel in) {
		resourceUrl = in.readString();
		protocol = in.readString();
		network = in.readString();
		contentFormat = in.readString();
		additionalInfo = in.readString();
		resourceMimetype = in.readString();
		duration = in.readString();
		resolution = in.readString();
		upnpClass = in.readString();
		pxnChapterList = in.readString();
		diximScanMethod = in.readString();
		// readValue gives back null when null was written, so unknown numbers stay unknown across
		// the parcel.
		bitrate = (Integer) in.readValue(Integer.class.getClassLoader());
		colorDepth = (Integer) in.readValue(Integer.class.getClassLoader());
		nrAudioChannels = (Integer) in.readValue(Integer.class.getClassLoader());
		sampleFrequency = (Integer) in.readValue(Integer.class.getClassLoader());
		size = (Long) in.readValue(Long.class.getClassLoader());
		cleartextSize = (Long) in.readValue(Long.class.getClassLoader());
		isAvailableConnectionStalling = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isSupportedByteSeek = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isSupportedTimeSeek = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isSupportedTransferModeStreaming = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isSupportedTransferModeInteractive = (Boolean) in.readValue(Boolean.class.getClassLoader());
		isSupportedTransferModeBackground = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	/**
	 * Strings use writeString and boxed values use writeValue, matching the reads in the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(resourceUrl);
		out.writeString(protocol);
		out.writeString(network);
		out.writeString(contentFormat);
		out.writeString(additionalInfo);
		out.writeString(resourceMimetype);
		out.writeString(duration);
		out.writeString(resolution);
		out.writeString(upnpClass);
		out.writeString(pxnChapterList);
		out.writeString(diximScanMethod);
		out.writeValue(bitrate);
		out.writeValue(colorDepth);
		out.writeValue(nrAudioChannels);
		out.writeValue(sampleFrequency);
		out.writeValue(size);
		out.writeValue(cleartextSize);
		out.writeValue(isAvailableConnectionStalling);
		out.writeValue(isSupportedByteSeek);
		out.writeValue(isSupportedTimeSeek);
		out.writeValue(isSupportedTransferModeStreaming);
		out.writeValue(isSupportedTransferModeInteractive);
		out.writeValue(isSupportedTransferModeBackground);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The res elements of the object (item or container, counted in document order from 0) at
	 * indexInXml. An unreadable XML or a missing object gives an empty list.
	 */
	public static List<ResInfo> parseResInfoList(String didlXml, int indexInXml, String upnpClass) {
		List<ResInfo> list = new ArrayList<ResInfo>();
		// A null or unparsable XML, or an index with no matching object, makes findObject return
		// null and the list stays empty.
		Element object = findObject(parse(didlXml), indexInXml);
		if (object == null) {
			return list;
		}
		for (Element res : getResElements(object)) {
			list.add(new ResInfo(res, upnpClass));
		}
		return list;
	}

	/**
	 * Adds to the object at indexInXml a res for each alternative resource a Diga recorder
	 * announces in res@pxn:VgaContent* and res@pxn:HDContent*, unless a res with that URL is
	 * there already, and adds them to resInfos too. Returns the XML unchanged when nothing is
	 * added or it cannot be read.
	 */
	public static String addDigaResInfosToXml(String didlXml, int indexInXml, List<ResInfo> resInfos) {
		Document doc = parse(didlXml);
		Element object = findObject(doc, indexInXml);
		if (object == null) {
			return didlXml;
		}
		List<Element> resElements = getResElements(object);
		// Holds every URL already present and grows with each added one. A URL announced twice, on
		// two res elements or as both VGA and HD, is therefore added only once.
		List<String> urls = new ArrayList<String>();
		for (Element res : resElements) {
			urls.add(res.getTextContent().trim());
		}
		List<Element> added = new ArrayList<Element>();
		for (Element res : resElements) {
			for (String[] names : DIGA_RES_ATTRIBUTES) {
				// names[0] and names[1] are required; without both the alternative is skipped.
				String url = attribute(res, names[0]);
				String protocolInfo = attribute(res, names[1]);
				if (url == null || protocolInfo == null || urls.contains(url)) {
					continue;
				}
				// Reusing the source tag name keeps the same namespace prefix as the existing res
				// elements.
				Element digaRes = doc.createElement(res.getTagName());
				digaRes.setAttribute("protocolInfo", protocolInfo);
				// The alternative's video bitrate attribute becomes the new res@bitrate.
				copyAttribute(res, names[2], digaRes, "bitrate");
				if (names[3] != null) {
					copyAttribute(res, names[3], digaRes, "duration");
				} else {
					// The HD pair has no duration attribute of its own, so it reuses the duration
					// of the res it came from.
					copyAttribute(res, "duration", digaRes, "duration");
				}
				// The short-circuit means the dlna namespace is declared only when a cleartext
				// size was actually copied, and only once on the root.
				if (names[4] != null && copyAttribute(res, names[4], digaRes, "dlna:cleartextSize")
						&& !doc.getDocumentElement().hasAttribute("xmlns:dlna")) {
					doc.getDocumentElement().setAttribute("xmlns:dlna", DLNA_NAMESPACE);
				}
				digaRes.setTextContent(url);
				urls.add(url);
				added.add(digaRes);
			}
		}
		if (added.isEmpty()) {
			return didlXml;
		}
		// The new elements go right after the last existing res. If that is the object's last
		// child, next is null and insertBefore appends at the end.
		Node next = resElements.get(resElements.size() - 1).getNextSibling();
		for (Element digaRes : added) {
			object.insertBefore(digaRes, next);
			// New entries take the upnp class of the first entry already in resInfos, or null when
			// the list is empty.
			resInfos.add(new ResInfo(digaRes, resInfos.isEmpty() ? null : resInfos.get(0).getUpnpClass()));
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Output has no XML declaration. If serialisation fails the original XML is returned,
			// although resInfos has already gained the new entries.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return didlXml;
		}
	}

	private static Document parse(String didlXml) {
		if (didlXml == null) {
			return null;
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// External entities are resolved to empty content.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// The text is encoded as UTF-8 bytes for the parser; any parse or configuration error
			// yields null.
			return builder.parse(new ByteArrayInputStream(didlXml.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts item and container elements below the root in document order, nested ones included.
	 * For example, in a DIDL with one container followed by one item, index 1 is the item. A
	 * negative index gives null.
	 */
	private static Element findObject(Document doc, int indexInXml) {
		if (doc == null || indexInXml < 0) {
			return null;
		}
		NodeList all = doc.getDocumentElement().getElementsByTagName("*");
		int index = 0;
		for (int i = 0; i < all.getLength(); i++) {
			String name = localName((Element) all.item(i));
			if (name.equals("item") || name.equals("container")) {
				if (index == indexInXml) {
					return (Element) all.item(i);
				}
				index++;
			}
		}
		return null;
	}

	/**
	 * Only direct children count, so res elements of nested objects are not mixed in.
	 */
	private static List<Element> getResElements(Element object) {
		List<Element> list = new ArrayList<Element>();
		for (Node child = object.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && localName((Element) child).equals("res")) {
				list.add((Element) child);
			}
		}
		return list;
	}

	/**
	 * Drops any prefix: "didl:res" gives "res". Without a colon, indexOf is -1, so the whole name
	 * is kept.
	 */
	private static String localName(Element element) {
		String name = element.getTagName();
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * A missing attribute, or one that is empty after trimming, reads as null.
	 */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? emptyToNull(element.getAttribute(name).trim()) : null;
	}

	/**
	 * Returns whether a value was copied, which addDigaResInfosToXml uses to decide on the
	 * namespace declaration.
	 */
	private static boolean copyAttribute(Element from, String fromName, Element to, String toName) {
		String value = attribute(from, fromName);
		if (value == null) {
			return false;
		}
		to.setAttribute(toName, value);
		return true;
	}

	private static String emptyToNull(String value) {
		return (value == null || value.length() == 0) ? null : value;
	}

	/**
	 * Non-numeric text such as "1.5" becomes null instead of throwing.
	 */
	private static Integer parseInt(String num) {
		try {
			return num == null ? null : Integer.valueOf(num);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Long parseLong(String num) {
		try {
			return num == null ? null : Long.valueOf(num);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Points the URL, and the DTCP host of the content format, at this device: only for
	 * downloaded encrypted content, which the local server serves.
	 */
	public void changeLoopBackIP() {
		// Other resources keep their URL and content format untouched.
		if (contentFormat == null || !contentFormat.contains(DL_DATA_MIMETYPE)) {
			return;
		}
		resourceUrl = DidlParseUtil.changeURLToLoopBackIP(resourceUrl);
		contentFormat = DidlParseUtil.changeContentFormatToLoopBackIP(contentFormat);
	}

	/**
	 * Bitrate in Mbps (2^20 bits per second), or -1 when unknown.
	 */
	public float getBitrateMbps() {
		if (bitrate == null || bitrate.intValue() < 0) {
			return -1.0f;
		}
		// For example, 524288 bytes per second times 8 over 1048576 gives 4.0 Mbps.
		return bitrate.intValue() * 8.0f / (1024 * 1024);
	}

	/**
	 * For example "4.0Mbps"; null when the bitrate is unknown.
	 */
	public String getBitrateMbpsWithUnit() {
		float mbps = getBitrateMbps();
		// Locale.US fixes '.' as the decimal separator whatever the device locale is.
		return mbps < 0 ? null : String.format(Locale.US, "%.1fMbps", mbps);
	}

	/**
	 * Size of the content: res@size, else res@dlna:cleartextSize, else bitrate times duration.
	 * For example "1.2GB" or "350.0MB"; null when none is known.
	 */
	public String getTotalSizeWithUnit() {
		long bytes = -1;
		if (size != null) {
			bytes = size.longValue();
		} else if (cleartextSize != null) {
			bytes = cleartextSize.longValue();
		} else if (bitrate != null && TimeUtil.getDurationMsec(duration) >= 0) {
			// The cast makes the product a long. For example, 524288 bytes per second over 60000
			// ms gives 31457280 bytes, shown as "30.0MB".
			bytes = (long) bitrate.intValue() * TimeUtil.getDurationMsec(duration) / 1000;
		}
		if (bytes < 0) {
			return null;
		}
		// Units are binary: 1073741824 bytes is "1.0GB", and anything under 1048576 bytes is shown
		// in KB.
		if (bytes >= 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024 * 1024));
		}
		if (bytes >= 1024L * 1024) {
			return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
	}

	/**
	 * 1 to 6 by bitrate (QUALITY_LEVEL_LIMITS_MBPS); 0 when the bitrate is unknown.
	 */
	public int getQualityLevel() {
		float mbps = getBitrateMbps();
		if (mbps < 0) {
			return 0;
		}
		int level = 1;
		// A bitrate equal to a limit stays at that level. For example, 4.0 Mbps exceeds 0.7, 1.2
		// and 2.0 but not 4.0, so the result is 4. The length bound stops the loop at 6.
		while (level <= QUALITY_LEVEL_LIMITS_MBPS.length && mbps > QUALITY_LEVEL_LIMITS_MBPS[level - 1]) {
			level++;
		}
		return level;
	}

	public boolean isSuitableInside() {
		// Levels 4 to 6; an unknown bitrate (level 0) counts as neither inside nor outside.
		return getQualityLevel() >= 4;
	}

	public boolean isSuitableOutside() {
		int level = getQualityLevel();
		return level >= 1 && level <= 3;
	}

	/**
	 * Without remote access every resource of known bitrate is played inside.
	 */
	public boolean isSuitableInsideNoRemote() {
		return getQualityLevel() >= 1;
	}

	/**
	 * Broadcast recorded as is (DR): DTCP_MPEG_TS_JP_T.
	 */
	public boolean isDRContents() {
		return "DTCP_MPEG_TS_JP_T".equals(getProfileName());
	}

	public boolean isAVCContents() {
		String pn = getProfileName();
		return pn != null && (pn.startsWith("DTCP_AVC_") || pn.startsWith("AVC_"));
	}

	public boolean isDiximRaAacContents() {
		return "DTCP_AVC_TS_RA_AAC_T".equals(getProfileName());
	}

	public boolean isDiximMpRaAacContents() {
		return "DTCP_AVC_TS_MP_RA_AAC_T".equals(getProfileName());
	}

	public boolean isDiximScanMethodInterlace() {
		// Matched case-insensitively as a prefix, so "Interlaced" also counts.
		return diximScanMethod != null && diximScanMethod.toLowerCase(Locale.US).startsWith("interlace");
	}

	/**
	 * Content on this device: the DLNA "internal" protocol.
	 */
	public boolean isLocalContentsRes() {
		return "internal".equals(protocol);
	}

	/**
	 * DLNA.ORG_PN, else DIXIM.NET_PN.
	 */
	private String getProfileName() {
		// DLNA.ORG_PN takes precedence; DIXIM.NET_PN is read only when it is absent.
		String pn = DidlParseUtil.getValue(additionalInfo, "DLNA.ORG_PN");
		return pn != null ? pn : DidlParseUtil.getValue(additionalInfo, "DIXIM.NET_PN");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResInfo)) {
			return false;
		}
		ResInfo other = (ResInfo) o;
		// Equality covers only the URL and the four protocolInfo fields; the parsed res attributes
		// are ignored.
		return equals(resourceUrl, other.resourceUrl) && equals(protocol, other.protocol)
				&& equals(network, other.network) && equals(contentFormat, other.contentFormat)
				&& equals(additionalInfo, other.additionalInfo);
	}

	private static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Uses the URL alone, which stays consistent with equals because equal objects share that
		// URL.
		return resourceUrl == null ? 0 : resourceUrl.hashCode();
	}

	public String getResourceUrl() {
		return resourceUrl;
	}
	public String getProtocol() {
		return protocol;
	}
	public String getNetwork() {
		return network;
	}
	public String getContentFormat() {
		return contentFormat;
	}
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	public String getResourceMimetype() {
		return resourceMimetype;
	}
	public String getDuration() {
		return duration;
	}
	public String getResolution() {
		return resolution;
	}
	public String getUpnpClass() {
		return upnpClass;
	}
	public String getPxnChapterList() {
		return pxnChapterList;
	}
	public Integer getBitrate() {
		return bitrate;
	}
	public Integer getColorDepth() {
		return colorDepth;
	}
	public Integer getNrAudioChannels() {
		return nrAudioChannels;
	}
	public Integer getSampleFrequency() {
		return sampleFrequency;
	}
	public Long getSize() {
		return size;
	}
	public Long getCleartextSize() {
		return cleartextSize;
	}
	public Boolean getIsAvailableConnectionStalling() {
		return isAvailableConnectionStalling;
	}
	public Boolean getIsSupportedByteSeek() {
		return isSupportedByteSeek;
	}
	public Boolean getIsSupportedTimeSeek() {
		return isSupportedTimeSeek;
	}
	public Boolean getIsSupportedTransferModeStreaming() {
		return isSupportedTransferModeStreaming;
	}
	public Boolean getIsSupportedTransferModeInteractive() {
		return isSupportedTransferModeInteractive;
	}
	public Boolean getIsSupportedTransferModeBackground() {
		return isSupportedTransferModeBackground;
	}
}
