/*
 * Robolectric tests of how ResInfo turns the res elements of one DIDL-Lite object into a list and
 * derives transfer flags, quality levels and display strings from them. They also check how
 * addDigaResInfosToXml adds a res built from the pxn:Vga attributes, and how DidlObjectInfo picks
 * its resource, moves it to the loopback address and survives a trip through an Intent's Parcel.
 * All three tests share one DIDL document: object index 0 is a container without res, and index 1
 * is a video item with a DTCP res and a local dl-data res.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DidlResTest {
	private static final String DTCP = "application/x-dtcp1;DTCP1HOST=192.168.0.5;DTCP1PORT=8000;CONTENTFORMAT=video/mpeg";
	private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"
			+ "<container id=\"c1\" parentID=\"0\"><dc:title>Folder</dc:title></container>"
			+ "<item id=\"i1\" parentID=\"c1\"><upnp:class>object.item.videoItem</upnp:class>"
			+ "<res protocolInfo=\"http-get:*:" + DTCP + ":DLNA.ORG_PN=DTCP_MPEG_TS_JP_T;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01300000000000000000000000000000\""
			+ " bitrate=\"3000000\" duration=\"0:10:00.000\" resolution=\"1920x1080\" size=\"1800000000\""
			+ " pxn:VgaContentUri=\"http://192.168.0.5/vga?a=1&amp;b=2\" pxn:VgaContentVideoBitrate=\"100000\""
			+ " pxn:VgaContentProtocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3_SD_AAC\">http://192.168.0.5/dr</res>"
			+ "<res protocolInfo=\"internal:192.168.0.9:application/x-dixim-encrypted-dl-data;DTCP1HOST=192.168.0.9:*\""
			+ " bitrate=\"150000\">http://192.168.0.9:8080/dl</res></item></DIDL-Lite>";

	@Test
	public void parsesTheResOfTheObjectAtTheIndex() {
		// Index 0 is the container, which has no res, so the list is empty.
		assertEquals(0, ResInfo.parseResInfoList(DIDL, 0, "object.container").size());
		List<ResInfo> list = ResInfo.parseResInfoList(DIDL, 1, "object.item.videoItem");
		assertEquals(2, list.size());
		ResInfo dr = list.get(0);
		assertEquals("http://192.168.0.5/dr", dr.getResourceUrl());
		assertEquals("http-get", dr.getProtocol());
		// The content format is the whole third protocolInfo field, DTCP parameters included; the
		// MIME type below is only its part before the first semicolon.
		assertEquals(DTCP, dr.getContentFormat());
		assertEquals("application/x-dtcp1", dr.getResourceMimetype());
		assertEquals(Long.valueOf(1800000000L), dr.getSize());
		// DLNA.ORG_OP=01: the first digit (time seek) is 0 and the second (byte seek) is 1.
		assertFalse(dr.getIsSupportedTimeSeek());
		assertTrue(dr.getIsSupportedByteSeek());
		// The first eight hex digits of DLNA.ORG_FLAGS, 0x01300000, set bit 24 (streaming) and bit
		// 21 (connection stalling) but not bit 22 (background).
		assertTrue(dr.getIsSupportedTransferModeStreaming() && dr.getIsAvailableConnectionStalling());
		assertFalse(dr.getIsSupportedTransferModeBackground());
		assertTrue(dr.isDRContents() && !dr.isAVCContents());
		// 3000000 bytes/s = 22.9 Mbps: the top level, for playing at home.
		assertEquals("22.9Mbps", dr.getBitrateMbpsWithUnit());
		assertEquals(6, dr.getQualityLevel());
		assertTrue(dr.isSuitableInside() && !dr.isSuitableOutside());
		// 1800000000 bytes divided by 1024^3 is about 1.68, which shows as 1.7GB.
		assertEquals("1.7GB", dr.getTotalSizeWithUnit());
		ResInfo local = list.get(1);
		assertTrue(local.isLocalContentsRes());
		assertEquals(2, local.getQualityLevel());
		assertTrue(local.isSuitableOutside() && local.isSuitableInsideNoRemote());
		// The dl-data res has no size attribute, so there is no size text.
		assertNull(local.getTotalSizeWithUnit());
		// Markup that is cut short gives an empty list.
		assertTrue(ResInfo.parseResInfoList("<DIDL-Lite><item>", 0, null).isEmpty());
	}

	@Test
	public void addsTheDigaAlternativeOnce() {
		List<ResInfo> list = ResInfo.parseResInfoList(DIDL, 1, "object.item.videoItem");
		// The call appends to the list passed in, as well as returning the XML with the new res.
		String xml = ResInfo.addDigaResInfosToXml(DIDL, 1, list);
		assertEquals(3, list.size());
		// The &amp; in the VGA URI comes back as a plain &.
		assertEquals("http://192.168.0.5/vga?a=1&b=2", list.get(2).getResourceUrl());
		assertTrue(list.get(2).isAVCContents());
		// Parsing the returned XML yields an equal list of three, so the new res is written into
		// the document itself.
		assertEquals(list, ResInfo.parseResInfoList(xml, 1, "object.item.videoItem"));
		// When the VGA res is already in the XML, the same String instance comes back, so the res
		// is added only once.
		assertSame(xml, ResInfo.addDigaResInfosToXml(xml, 1, list));
	}

	@Test
	public void intentCarriesTheObjectThroughABinder() {
		Map<String, String> summary = new HashMap<String, String>();
		summary.put("id", "i1");
		summary.put("parentID", "c1");
		summary.put("dc:title", "Movie");
		summary.put("upnp:class", "object.item.videoItem");
		summary.put("res", "http://192.168.0.5/dr");
		summary.put("content_format", DTCP);
		DidlObjectInfo info = new DidlObjectInfo("uuid:s1", DIDL, 1, 7, summary, false, false);
		// A local dl-data res sorts first; only dl-data is pointed at this device.
		assertEquals("http://192.168.0.9:8080/dl", info.getResourceUrl());
		// Only the host in the URL and the DTCP1HOST value change; the trailing protocolInfo field
		// of the dl-data res is not part of the content format.
		info.changeLoopBackIP();
		assertEquals("http://127.0.0.1:8080/dl", info.getResourceUrl());
		assertEquals("application/x-dixim-encrypted-dl-data;DTCP1HOST=127.0.0.1", info.getContentFormat());
		// The DR res, now second in the list, keeps its own address.
		assertEquals("http://192.168.0.5/dr", info.getResInfoList().get(1).getResourceUrl());

		Intent sent = new DidlObjectInfoIntent("browse", "uuid:s1", "c1", 12, "+dc:title", info);
		Parcel parcel = Parcel.obtain();
		// Writing to a Parcel and reading back marshals the extras as a binder call does, so only
		// what the Intent puts in its extras survives.
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent got = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(12, got.getIntExtra("total", -1));
		assertEquals("+dc:title", got.getStringExtra("sortCriteria"));
		DidlObjectInfo back = new DidlObjectInfo(got.getExtras());
		assertEquals("uuid:s1", back.getUdn());
		assertEquals("c1", back.getContainerId());
		assertEquals("i1", back.getObjectId());
		assertEquals("Movie", back.getTitle());
		assertEquals(Integer.valueOf(7), back.getIndexObjectInContainer());
		assertEquals(info.getResInfoList().size(), back.getResInfoList().size());
		// 150000 is the bitrate of the dl-data res, which is first in the list.
		assertEquals(Integer.valueOf(150000), back.getBitrate());
	}
}
