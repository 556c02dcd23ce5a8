package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.dmp.resselector.ResSelectorFactory;
import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.ResInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final byte[] CLIP = new byte[5000];
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer http;

	@Before
	public void start() throws Exception {
		// The storage lists are built once per process; each test has its own files folder.
		ReflectionHelpers.setStaticField(StoragePaths.class, "downloadStorages", null);
		ReflectionHelpers.setStaticField(StoragePaths.class, "secureContentsStorages", null);
		ReflectionHelpers.setStaticField(StorageUtil2.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadedContentsManager.class, "managers", new ArrayList<DownloadedContentsDb>());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/media/clip.mp3", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, CLIP.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(CLIP);
			}
		});
		http.start();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	@Test
	public void anItemDownloadsIntoTheFolderShowsInTheListAndIsRecorded() throws Exception {
		AndroidHost host = new AndroidHost();
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"11\" parentID=\"1\" restricted=\"1\">"
				+ "<dc:title>Clip</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3\">http://127.0.0.1:" + http.getAddress().getPort()
				+ "/media/clip.mp3</res></item></DIDL-Lite>";
		BrowseItem item = new BrowseItem(null, didl, 0, new BrowseRequestInfo("uuid:stand-in-dms", "1", "*"), false);
		ResInfo res = new ResSelectorFactory().createSelector(ResSelectorFactory.SELECTOR_HTTP_GET, item.getResInfos()).getResource(0);
		DownloadService service = host.service(DownloadService.class);
		IDownloadService.Stub.asInterface(service.onBind(new Intent(IDownloadService.class.getName())))
				.addItem(new ResourceDownloader().toDidlObjectInfo(item, res));

		DownloadProgressActivity list = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
		host.idle();
		assertEquals(1, list.items3.size());
		assertEquals("Clip", list.items3.get(0).getTitle());

		release.countDown();
		assertTrue(host.idleUntil(() -> service.getProgressItemListSize() == 0, 10000));
		File saved = new File(StoragePaths.getDownloadStorages(host.app).getLabels().get(0), "Clip.mp3");
		assertEquals(CLIP.length, saved.length());
		DownloadedContentsDb db = new DownloadedContentsDb(host.app); // what the app wrote under the storage
		assertTrue(db.open(new File(new File(StoragePaths.getDownloadStorages(host.app).getStorages().get(0).getStoragePath(),
				DownloadedContentsManager.APP_FOLDER_NAME),
				DownloadedContentsManager.DB_FILE_NAME).getPath()));
		assertEquals(saved.getAbsolutePath(), db.queryByRemoteIds("uuid:stand-in-dms", "11").getLocalPath());
	}
}
