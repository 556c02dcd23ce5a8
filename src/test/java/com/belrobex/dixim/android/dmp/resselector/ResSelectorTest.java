/*
 * Checks how resources are chosen for DIDL-Lite items built inside the test. song() wraps one res
 * element per protocolInfo string in a single music-track item and parses it with
 * ResInfo.parseResInfoList. That lets the HTTP-GET selector from ResSelectorFactory be checked for
 * which resources it keeps and in what order.
 */
package com.belrobex.dixim.android.dmp.resselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrobex.dixim.android.util.ResInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResSelectorTest {
	private static List<ResInfo> song(String... protocolInfos) {
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
				+ "<item id=\"11\" parentID=\"1\"><upnp:class>object.item.audioItem.musicTrack</upnp:class>");
		for (int i = 0; i < protocolInfos.length; i++) {
			// Each res gets a URL ending in r plus its index, so an assertion can tell which input
			// a selected resource came from.
			didl.append("<res protocolInfo=\"").append(protocolInfos[i]).append("\">http://127.0.0.1/r").append(i).append("</res>");
		}
		return ResInfo.parseResInfoList(didl.append("</item></DIDL-Lite>").toString(), 0, "object.item.audioItem.musicTrack");
	}

	@Test
	public void httpGetChoiceSkipsProtectedAndConvertedResourcesAndPutsAMatchingFormatFirst() {
		BaseResSelector selector = new ResSelectorFactory().createSelector(ResSelectorFactory.SELECTOR_HTTP_GET, song(
				"http-get:*:application/x-dtcp1;DTCP1HOST=127.0.0.1;DTCP1PORT=8999:*",
				"http-get:*:audio/L16:DLNA.ORG_PN=LPCM;DLNA.ORG_CI=1",
				"http-get:*:application/ogg:*",
				"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3"));

		// Of the four inputs, the DTCP one (r0) and the one with DLNA.ORG_CI=1 (r1) are dropped;
		// the ogg and mp3 ones remain, ogg first.
		assertEquals(2, selector.getCount());
		assertEquals("http://127.0.0.1/r2", selector.getResource(0).getResourceUrl());
		assertEquals("http://127.0.0.1/r3", selector.getResource(1).getResourceUrl());
	}

	@Test
	public void anItemWithAProtectedResourceIsNoHttpGetChoice() {
		assertTrue(HttpGetResSelector.isValidSelection(song("http-get:*:audio/mpeg:*")));
		// One protected resource next to a plain one is enough to make the whole item an invalid
		// choice.
		assertFalse(HttpGetResSelector.isValidSelection(song("http-get:*:audio/mpeg:*",
				"http-get:*:application/x-dtcp1:*")));
	}
}
