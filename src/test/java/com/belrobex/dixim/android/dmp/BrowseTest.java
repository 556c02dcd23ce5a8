/*
 * Screen tests of a container list on the server provided by AppTestBase. Items are added to the
 * server, and the list is either opened directly or reached from the launcher. Its titles, sort
 * order, thumbnails and masked rows are then polled until they match. Sorting goes through the
 * popup menu behind the sort button.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.Upnp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import java.util.Objects;

/** Job 8: a container's content comes page by page, sorted by the server; masking, thumbnails, reload on events. */
public class BrowseTest extends AppTestBase {
	@After
	public void forgetRating() {
		ReflectionHelpers.setStaticField(PinCodeRatingPreferences.class, "ratingLevel", 0); // a static outlives the test
	}

	/**
	 * True once the list holds exactly that many items, none of them null, with the first titled
	 * as given; gives up after 20 s.
	 */
	private boolean shows(DmpModeDidlObjectListActivity list, int rows, String first) throws InterruptedException {
		return run.until(() -> list.getItems().size() == rows && list.getItems().stream().allMatch(Objects::nonNull)
				&& first.equals(((BrowseItem) list.getItems().get(0)).getTitle()), 20000);
	}

	private static void sort(DmpModeDidlObjectListActivity list, int entry) {
		list.findViewById(AppResources.id.sort_button).performClick();
		// Takes the popup the click showed as the latest one and calls its listener with the
		// chosen entry, as a tap on that entry would.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
	}

	@Test
	public void pagesThroughAContainerAndSorts() throws Exception {
		// Ids run from "30" to "319" under container "3". The day of the month is (i × 7 + 3) % 20
		// + 1, and since 7 and 20 share no factor, the 20 items get 20 different days; i = 11
		// (Clip 21) gives (77 + 3) % 20 + 1 = 1.
		for (int i = 0; i < 20; i++) { // titles Clip 10..29, dates in another order (Clip 21 is the oldest)
			run.server.add("3" + i, new byte[16], "3", "Clip " + (10 + i), "object.item.imageItem.photo", "clip" + i + ".png", "image/png", null,
					String.format("2024-01-%02d", (i * 7 + 3) % 20 + 1));
		}
		DmpModeDidlObjectListActivity list = open(DmpModeDidlObjectListActivity.class, browse("3"), 20);
		// With no sort chosen, titles run Clip 10 to Clip 29.
		assertTrue(shows(list, 20, "Clip 10"));
		assertEquals("Clip 29", ((BrowseItem) list.getItems().get(19)).getTitle());

		View sort = list.findViewById(AppResources.id.sort_button);
		assertTrue(run.until(() -> sort.getVisibility() == View.VISIBLE, 10000)); // the server sorts by dc:title and dc:date
		sort(list, AppResources.id.sort_title_desc);
		// The descending-title entry becomes the UPnP sort criterion "-dc:title", where the minus
		// sign marks descending order.
		assertEquals("-dc:title", list.getSortOrder());
		assertTrue(shows(list, 20, "Clip 29"));
		sort(list, AppResources.id.sort_date_asc);
		// Ascending by date puts the day-1 item, Clip 21, first.
		assertTrue(shows(list, 20, "Clip 21"));
	}

	@Test
	public void aThumbnailOfMoreThanSixteenKilobytesShows() throws Exception {
		BufferedImage noise = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		// The fixed seed keeps the image and its PNG size the same on every run, and random pixels
		// barely compress.
		Random random = new Random(1);
		for (int i = 0; i < 96 * 96; i++) {
			noise.setRGB(i % 96, i / 96, random.nextInt());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png); // about 27 KB, more than the loader's 16 KB buffer
		// Added to Photos (container "2"), which then holds the sample photo and this one, hence 2
		// rows.
		run.server.add("24", png.toByteArray(), "2", "Noise", "object.item.imageItem.photo", "noise.png", "image/png", null, null, null, "noise.png");
		DmpModeDidlObjectListActivity photos = open(DmpModeDidlObjectListActivity.class, browse("2"), 2);
		assertTrue(shows(photos, 2, "Sample photo"));
		ImageView icon = HostRun.list(photos).getChildAt(1).findViewById(AppResources.id.m2);
		// A width of 96 means the whole 96 × 96 image was decoded.
		assertTrue(run.until(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96, 20000));
	}

	/** The app started from the launcher on the last server, to its Photos. */
	private DmpModeDidlObjectListActivity photos() throws Exception {
		// The launcher screen hands over to the root list of four rows, led by Music.
		DmpModeDidlObjectListActivity root = (DmpModeDidlObjectListActivity) next(run.launchApp());
		assertTrue(shows(root, 4, "Music"));
		HostRun.tap(root, 1); // Photos
		DmpModeDidlObjectListActivity photos = (DmpModeDidlObjectListActivity) next(root);
		assertTrue(shows(photos, 3, "Sample photo"));
		return photos;
	}

	@Test
	public void photosFromTheStartShowThumbnailMaskAboveTheStoredLevelAndReloadOnADelete() throws Exception {
		// Ratings 0x14 (20) and 0x05 (5) lie above and below the level 10 stored later.
		run.server.add("22", new byte[16], "2", "Rated 20", "object.item.imageItem.photo", "r20.png", "image/png", null, null, "0x14");
		run.server.add("23", new byte[16], "2", "Rated 5", "object.item.imageItem.photo", "r5.png", "image/png", null, null, "0x05");
		ContentResolver resolver = run.host.app.getContentResolver();
		// Saved as the last server, so starting from the launcher goes straight to it; the welcome
		// message is turned off so that no dialog stands in the way.
		DmpProviderHelper.saveUdnForName(resolver, "LAST_DMS", run.server.udn);
		DmpProviderHelper.saveSettingValue(resolver, BootupSplashActivity.DO_NOT_SHOW_WELCOME_MESSAGE, "true");
		assertEquals("Rated 20", ((BrowseItem) photos().getItems().get(1)).getTitle()); // level Off: nothing masked
		DmpProviderHelper.saveSettingValue(resolver, "RatingSetting", "10"); // as the PIN-guarded setting stores it
		DmpModeDidlObjectListActivity photos = photos(); // started again
		// Rated 20 is above level 10 and shows as five asterisks; Rated 5 is below it and keeps
		// its title.
		assertEquals("*****", ((BrowseItem) photos.getItems().get(1)).getTitle());
		assertEquals("Rated 5", ((BrowseItem) photos.getItems().get(2)).getTitle());

		ImageView icon = HostRun.list(photos).getChildAt(0).findViewById(AppResources.id.m2);
		assertTrue(run.until(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 16, 20000)); // the 16x12 thumbnail, not the photo

		Upnp.soap(cds(), Upnp.CDS, "DestroyObject", "ObjectID", "23"); // another client deletes in Photos
		// Photos held three rows; after object 23 is destroyed, the list reloads to two, still led
		// by Sample photo.
		assertTrue(shows(photos, 2, "Sample photo"));
	}
}
