package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.AbsListView;

import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.Upnp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 32: an item of the server's list downloads through the item wheel into the download folder, and is recorded. */
public class DownloadTest extends AppTestBase {
	/**
	 * Replaces the base setup so the static caches are cleared first, and only then starts the
	 * host.
	 */
	@Before
	@Override
	public void startHost() throws Exception {
		// The storage lists are built once per process; each test has its own files folder.
		ReflectionHelpers.setStaticField(StoragePaths.class, "downloadStorages", null);
		ReflectionHelpers.setStaticField(StoragePaths.class, "secureContentsStorages", null);
		ReflectionHelpers.setStaticField(StorageUtil2.class, "instance", null);
		// The managers list is reset to a new empty list, while the other fields are reset to
		// null.
		ReflectionHelpers.setStaticField(DownloadedContentsManager.class, "managers", new ArrayList<DownloadedContentsDb>());
		super.startHost();
	}

	@Test
	public void aTuneOfTheServerDownloadsFromTheWheelAndIsRecorded() throws Exception {
		shadowOf(run.host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		Activity servers = run.pastWelcome();
		assertTrue(run.until(() -> HostRun.rows(servers) == 1, 20000));
		HostRun.tap(servers, 0);
		Activity root = next(servers);
		// The server's root holds four containers, and the first of them is Music.
		assertTrue(run.until(() -> HostRun.rows(root) == 4, 20000));
		HostRun.tap(root, 0); // Music
		DmpModeDidlObjectListActivity music = (DmpModeDidlObjectListActivity) next(root);
		AbsListView list = HostRun.list(music);
		// Waits until the single row's item is loaded and the list has drawn its child view, since
		// the long press needs that child.
		assertTrue(run.until(() -> HostRun.rows(music) == 1 && music.getItems().get(0) != null && list.getChildCount() == 1, 20000));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0)); // a long press on the tune
		assertTrue(run.until(() -> HostRun.dialog() != null, 5000));
		Dialog wheel = HostRun.dialog();
		run.tap(wheel, wheel.findViewById(AppResources.drawable.ic_download_multi)); // the wheel's Download, where it is drawn

		// The expected file sits in the first download storage and is named after the item's title
		// plus the .wav extension.
		File saved = new File(StoragePaths.getDownloadStorages(run.host.app).getLabels().get(0), "Sample tune.wav");
		byte[] served = Upnp.http("GET", run.server.base() + "/media/tune.wav", null).body();
		// The length is polled first because the file grows while the download runs. The full
		// comparison is made only once the sizes match.
		assertTrue(run.until(() -> saved.length() == served.length, 20000));
		assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
		DownloadedContentsDb db = new DownloadedContentsDb(run.host.app); // what the app wrote under the storage
		// The database file is opened at its path under the storage: the app folder, then the
		// database file name.
		assertTrue(db.open(new File(new File(StoragePaths.getDownloadStorages(run.host.app).getStorages().get(0).getStoragePath(),
				DownloadedContentsManager.APP_FOLDER_NAME), DownloadedContentsManager.DB_FILE_NAME).getPath()));
		// The record may be written after the file is complete, so it is polled for up to 5 s.
		assertTrue(run.until(() -> db.queryByRemoteIds(run.server.udn, "11") != null, 5000));
		assertEquals(saved.getAbsolutePath(), db.queryByRemoteIds(run.server.udn, "11").getLocalPath());
		db.close();
	}
}
