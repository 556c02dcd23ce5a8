package com.belrobex.dixim.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.belrobex.dixim.android.dmp.AppResources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone and its user in a run of the app under Robolectric: the stand-in media server on
 * 127.0.0.1 (found through the SSDP address that the system property upnp.ssdp.address names, see {@link Upnp}),
 * the host's part ({@link AndroidHost}), time that goes on for the main thread while the app's own threads run,
 * taps on list rows and dialog buttons, and PNG pictures of the screens.
 */
public final class HostRun {
	public final MediaServerStandIn server;
	public final AndroidHost host;

	public HostRun() throws Exception {
		server = new MediaServerStandIn(Files.createTempDirectory("stand-in-dms").toFile());
		server.start();
		host = new AndroidHost();
	}

	/** Stops the server; the app hears it leave within this run, not on a later test's main thread. */
	public void stop() throws InterruptedException {
		server.stop();
		until(() -> !com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper.isDms(server.udn), 3000);
	}

	/** Lets the main thread's clock go on in small steps until the condition holds; false when the time ran out. */
	public boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			host.idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		// a loaded machine: the app's threads get as long again in real time, the main clock standing still
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			host.idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Starts the app as the launcher does. */
	public Activity launchApp() throws Exception {
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		return host.launch(intent);
	}

	/** From the launcher past the welcome dialog (its OK) to the screen the app opens next, the server list. */
	public Activity pastWelcome() throws Exception {
		Activity splash = launchApp();
		if (!until(() -> dialog() != null, 20000)) {
			throw new AssertionError("no welcome dialog");
		}
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(splash, 10000);
	}

	/** Waits for the activity to start another one, then launches that. */
	public Activity next(Activity from, long millis) throws Exception {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		return next[0] == null ? null : host.launch(next[0]);
	}

	/** The app's latest dialog while it shows; a late answer may still open one on a screen of an earlier test's app. */
	public static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.getContext().getApplicationContext() == RuntimeEnvironment.getApplication()) {
				return d.isShowing() ? d : null;
			}
		}
		return null;
	}

	/** The list or grid a list screen shows (id S3 holds both). */
	public static AbsListView list(Activity activity) {
		View s3 = activity.findViewById(AppResources.id.S3);
		return s3 instanceof ViewSwitcher ? (AbsListView) ((ViewSwitcher) s3).getCurrentView() : null;
	}

	public static int rows(Activity activity) {
		AbsListView list = list(activity);
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** A tap on a row of a list screen. */
	public static void tap(Activity activity, int position) {
		AbsListView list = list(activity);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** A tap on the row of a list that holds the item: a menu item (a drawer's, by its id) or a preference. */
	public static void tapRow(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row == item || row instanceof MenuItem && item instanceof Integer && ((MenuItem) row).getItemId() == (Integer) item) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + item);
	}

	/** A finger's tap on the centre of a view as the dialog draws it. */
	public void tap(Dialog dialog, View drawn) throws InterruptedException {
		if (!until(() -> drawn.getWidth() > 0, 5000)) {
			throw new AssertionError("not drawn");
		}
		int[] at = new int[2];
		drawn.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + drawn.getWidth() / 2f,
					at[1] + drawn.getHeight() / 2f, 0));
		}
	}

	/** Writes a picture of the window's decor view to target/screens/NAME.png (or the folder screens.dir names). */
	public static File picture(View decor, String name) throws IOException {
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		// lays the window out as the next frame would
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
		// the drawing time that animations read, as the window's own draw sets it (no surface draws here)
		Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A picture of the activity's window once its layout animations have run. */
	public File picture(Activity activity, String name) throws Exception {
		until(() -> false, 500);
		for (int frame = 0; frame < 2; frame++) {
			picture(activity.getWindow().getDecorView(), name); // the first frames start the layout animations
			until(() -> false, 1000);
		}
		return picture(activity.getWindow().getDecorView(), name);
	}
}
