package com.belrobex.dixim.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.belrobex.dixim.android.dmp.DmsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a phone would, with the stand-in devices on 127.0.0.1. It launches
 * the launcher activity, follows the screens the app opens (splash, welcome dialog, server list, the server's
 * content), answers as a user would (OK on the welcome dialog, a tap on the stand-in server) and writes a PNG of
 * each screen under target/screens/. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MediaRendererStandIn renderer = new MediaRendererStandIn();
		renderer.start();
		HostRun run = new HostRun();
		try {
			Activity splash = run.launchApp();
			shot(run, splash, "1-splash");
			run.until(() -> HostRun.dialog() != null || shadowOf(splash).peekNextStartedActivity() != null, 40000);
			Dialog welcome = HostRun.dialog();
			if (welcome != null) {
				System.out.println("screen: " + HostRun.picture(welcome.getWindow().getDecorView(), "2-welcome"));
				((AlertDialog) welcome).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Activity screen = run.next(splash, 10000);
			for (int n = 3; screen != null && n < 6; n++) {
				Activity shown = screen;
				run.until(() -> HostRun.rows(shown) > 0, 30000);
				shot(run, shown, n + "-" + shown.getClass().getSimpleName());
				if (!(shown instanceof DmsListActivity) || HostRun.rows(shown) == 0) {
					break;
				}
				HostRun.tap(shown, 0); // the stand-in server
				screen = run.next(shown, 10000);
			}
		} finally {
			run.stop();
			renderer.stop();
		}
	}

	private static void shot(HostRun run, Activity activity, String name) throws Exception {
		System.out.println("screen: " + run.picture(activity, name));
	}
}
