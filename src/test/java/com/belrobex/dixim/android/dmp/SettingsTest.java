/*
 * Drives the app's screens with Robolectric and the run, open, browse and next members inherited
 * from AppTestBase, and checks both what the views show and what DmpProviderHelper reads back from
 * the settings provider. The private helpers build on each other: settings() launches the
 * preference screen, tap() clicks one preference's row and lets the host settle, pick() then
 * chooses a value in the list dialog that tap opened, and typePin() and tapList() act on the
 * dialog shown last. Because alert() reads Robolectric's most recent dialog, a step must open its
 * dialog before the next helper reads it. The rating level lives in a static field, so it is
 * zeroed after every test.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2-6: the drawer and options menu, settings, the PIN and rating, developer mode, the shortcut. */
public class SettingsTest extends AppTestBase {
	@After
	public void forgetRating() {
		// Zeroing it means the next test starts with no rating level, and with no level the rating
		// test expects no playlist headers.
		ReflectionHelpers.setStaticField(PinCodeRatingPreferences.class, "ratingLevel", 0); // a static outlives the test
	}

	private static AlertDialog alert() {
		// Robolectric's most recent AlertDialog, which can be one already dismissed, so callers
		// read it straight after the step that opens a dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Activity content() throws Exception {
		// Granting both permissions first means the app's runtime checks for them pass before the
		// content screen opens.
		shadowOf(run.host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES);
		// Opens the content list on the top container, browse(null), with 3 as the rows argument
		// to open.
		return open(DmpModeDidlObjectListActivity.class, browse(null), 3);
	}

	private PreferenceFragment settings() throws Exception {
		Activity activity = run.host.launch(new Intent(run.host.app, SettingsActivity.class));
		// SettingsActivity hosts its PreferenceFragment as the android.R.id.content fragment, and
		// the cast relies on that.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** A tap on the row of a preference. */
	private void tap(PreferenceFragment screen, String key) throws Exception {
		// Clicks the row that holds the preference in the fragment's list view, the same way a
		// user opens or toggles it.
		HostRun.tapRow(screen.getView().findViewById(android.R.id.list), screen.findPreference(key));
		// With a condition that is already true, this is a short settle step between the click and
		// whatever the caller checks next.
		run.until(() -> true, 100);
	}

	private void pick(PreferenceFragment screen, String key, String value) throws Exception {
		tap(screen, key);
		// findIndexOfValue maps the value to its entry's position, so the value must be one of the
		// preference's entry values; a missing one gives -1 and no item to click.
		shadowOf(alert()).clickOnItem(((ListPreference) screen.findPreference(key)).findIndexOfValue(value));
		run.until(() -> true, 100);
	}

	private Intent started(Activity from) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
		// next start and never the same one twice.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("started", intent);
		return intent;
	}

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		Activity content = content();
		ListView drawer = content.findViewById(AppResources.id.drawer_list);
		// items and screens are parallel arrays: the drawer item at index i must start the
		// activity at index i, so both need the same length and order.
		int[] items = { AppResources.id.L2, AppResources.id.D2, AppResources.id.H2,
				AppResources.id.I2, AppResources.id.menu_settings, AppResources.id.menu_remote_devices,
				AppResources.id.menu_remote_help };
		Class<?>[] screens = { DmsListActivity.class, BookmarkListActivity.class, PlaybackHistoryTabHostActivity.class,
				MoveContentsListActivity.class, SettingsActivity.class, RemoteDeviceListActivity.class, RemoteHelpActivity.class };
		for (int i = 0; i < items.length; i++) {
			HostRun.tapRow(drawer, items[i]);
			// next(content) gives the activity the tap just started, and comparing classes
			// confirms which screen the item opened.
			assertEquals(screens[i], next(content).getClass());
		}
		HostRun.tapRow(drawer, AppResources.id.menu_about);
		// The about item leaves the app, so only the started intent's data string is checked, and
		// no screen is launched.
		assertEquals("https://www.vendor.example/catv/", started(content).getDataString());

		HostRun.tapRow(drawer, AppResources.id.menu_data_usage); // the warning, then its quality choice
		run.until(() -> true, 100);
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.until(() -> true, 100);
		// The second dialog is the quality list, and choosing index 1 must leave isAutoSelectRes
		// false.
		shadowOf(alert()).clickOnItem(1);
		assertFalse(SettingsActivity.isAutoSelectRes(content));
	}

	@Test
	public void optionsMenuAndAboutPages() throws Exception {
		Activity content = content();
		shadowOf(content).clickMenuItem(PAppResources.id.S2);
		// Only the message's prefix is checked: the x3 string, then a newline and a tab. The rest
		// of the message can vary.
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith(content.getString(PAppResources.string.x3) + "\n\t"));
		shadowOf(content).clickMenuItem(PAppResources.id.y1);
		assertEquals(DigaDialogActivity.class.getName(), started(content).getComponent().getClassName());
		Activity servers = run.host.launch(new Intent(run.host.app, DmsListActivity.class));
		HostRun.tapRow(servers.findViewById(AppResources.id.drawer_list), PAppResources.id.O2); // the server list's drawer offers it
		assertEquals(WiFiDirectActivity.class.getName(), started(servers).getComponent().getClassName());

		shadowOf(content).clickMenuItem(PAppResources.id.T);
		// The screen started from the content screen is held as about, and only the start of its
		// version label is matched.
		Activity about = next(content);
		assertTrue(((TextView) about.findViewById(AppResources.id.version_text)).getText().toString().startsWith("5.6.3DL(203102) "));
		about.findViewById(AppResources.id.license_link).performClick();
		Activity licence = next(about);
		// The licence screen's WebView is the first child of its content frame, and the assertion
		// reads the data last passed to loadDataWithBaseURL.
		WebView page = (WebView) ((ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("c", shadowOf(page).getLastLoadDataWithBaseURL().data); // raw/c, as it stands

		Activity help = run.host.launch(new Intent(run.host.app, RemoteHelpActivity.class));
		help.findViewById(R.id.remote_help_link).performClick();
		// Only the path at the end of the help address is checked.
		assertTrue(started(help).getDataString().endsWith("/service/howto.htm"));
	}

	@Test
	public void serverStatusAndItsStartStopsAtActivation() throws Exception {
		Activity content = content();
		// The status label sits in the action bar's custom view, not in the activity's own layout.
		TextView status = content.getActionBar().getCustomView().findViewById(AppResources.id.dms_status_text);
		assertEquals(content.getString(AppResources.string.dms_status_stopped), status.getText().toString());
		content.getActionBar().getCustomView().findViewById(AppResources.id.dms_status_button).performClick();
		assertTrue(run.until(() -> HostRun.dialog() != null, 5000));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // start, asked once
		assertTrue(run.until(() -> HostRun.dialog() != null
				&& content.getString(PAppResources.string.I).equals(String.valueOf(shadowOf(alert()).getMessage())), 10000));
	}

	@Test
	public void settingsShowAndStoreEachKind() throws Exception {
		PreferenceFragment screen = settings();
		Activity activity = screen.getActivity();
		// Choosing "remote" must turn local playback off and set the row's summary to that entry's
		// label.
		pick(screen, "prefrence_target_player", "remote");
		assertFalse(SettingsActivity.isLocalPlayer(activity));
		assertEquals("A renderer on the network", screen.findPreference("prefrence_target_player").getSummary().toString());
		// This row flips its value on a tap, so reading false afterwards means it started out
		// true.
		tap(screen, "preference_other_get_thumbnails");
		assertFalse(SettingsActivity.isGetThumbnails(activity));
		tap(screen, "preference_set_high_priority_to_low_definition");
		// The provider keeps booleans as the text "true" or "false" and reads them back by key.
		assertEquals("true", DmpProviderHelper.getSettingValue(activity.getContentResolver(), "preference_set_high_priority_to_low_definition"));
		assertNull(screen.findPreference("preference_download")); // one storage: no download folder to choose
		// In a fresh app state, the activation row's summary is the not_activated string.
		assertEquals(activity.getString(AppResources.string.not_activated), screen.findPreference("preference_activation_check").getSummary());

		pick(screen, "prefrence_target_select", "preselect");
		assertEquals("preselect", SettingsActivity.getTargetSelect(activity));
		// With "preselect" chosen, the renderer row starts the renderer list with save_dmr set to
		// true.
		tap(screen, "prefrence_target_dmr");
		Intent dmr = started(activity);
		assertEquals(DmrListActivity.class.getName(), dmr.getComponent().getClassName());
		assertTrue(dmr.getBooleanExtra("save_dmr", false));

		pick(screen, "prefrence_upload_select", "preselect");
		tap(screen, "prefrence_upload_target_dms");
		Intent upload = started(activity);
		assertEquals(UploadDmsListActivity.class.getName(), upload.getComponent().getClassName());
		// receiveResult hands the settings activity RESULT_OK as if the server picker had
		// returned, and the chosen UDN is then stored under UPLOAD_DMS.
		shadowOf(activity).receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("uploadDms", run.server.udn));
		assertEquals(run.server.udn, DmpProviderHelper.getUdnByName(activity.getContentResolver(), "UPLOAD_DMS"));

		tap(screen, "prefrence_diga_target");
		Intent diga = started(activity);
		assertEquals(DigaTargetListActivity.class.getName(), diga.getComponent().getClassName());
		// The DIGA target goes through the same round trip and is stored under DIGA_TARGET.
		shadowOf(activity).receiveResult(diga, Activity.RESULT_OK, new Intent().putExtra("digatarget", run.server.udn));
		assertEquals(run.server.udn, DmpProviderHelper.getUdnByName(activity.getContentResolver(), "DIGA_TARGET"));

		// A fresh launch builds its summaries from stored values, so these checks test what was
		// saved, not the first screen's in-memory state.
		PreferenceFragment again = settings(); // shows what was stored
		assertEquals("A renderer on the network", again.findPreference("prefrence_target_player").getSummary().toString());
		// Both server rows show the friendly name that DmpHelper resolves from the stored UDN.
		assertEquals(DmpHelper.getFriendlyName(run.server.udn), again.findPreference("prefrence_upload_target_dms").getSummary());
		assertEquals(DmpHelper.getFriendlyName(run.server.udn), again.findPreference("prefrence_diga_target").getSummary());
		tap(again, "prefrence_diga_term");
		// The term dialog's third option takes effect on the click alone, with no confirm button
		// pressed.
		alert().findViewById(AppResources.id.diga_term_option_3).performClick();
		assertEquals("aweek", DigaTermPreferenceDialog.getDigaTermSetting(activity));
		assertEquals("1 week", again.findPreference("prefrence_diga_term").getSummary());

		// Notification permission is granted before the server settings row is tapped, the same
		// grant DmsServerTest makes before this step.
		shadowOf(run.host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		tap(screen, "prefrence_dms_setting");
		Intent dms = started(activity);
		assertEquals("com.belrobex.dixim.android.dms.DmsActivity", dms.getComponent().getClassName());
		assertTrue(dms.getBooleanExtra("isAutostartEnabled", false));

		// The welcome suppression is stored as "true" first, so the reset has something to turn
		// back to "false".
		DmpProviderHelper.saveSettingValue(activity.getContentResolver(), BootupSplashActivity.DO_NOT_SHOW_WELCOME_MESSAGE, "true");
		tap(screen, "preference_reset_message");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.until(() -> true, 100);
		assertEquals("false", DmpProviderHelper.getSettingValue(activity.getContentResolver(), BootupSplashActivity.DO_NOT_SHOW_WELCOME_MESSAGE));
	}

	private void typePin(String... pins) throws Exception {
		// pins must hold at least one value. The first fills e3, and a second, passed when a new
		// PIN is created, fills f3.
		AlertDialog dialog = alert();
		((EditText) dialog.findViewById(PAppResources.id.e3)).setText(pins[0]);
		if (pins.length > 1) {
			((EditText) dialog.findViewById(PAppResources.id.f3)).setText(pins[1]);
		}
		// The fields are set directly with setText, with no key events, and the positive button
		// then submits them.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.until(() -> true, 100);
	}

	@Test
	public void pinGuardsTheRatingAndBrowsesCarryItsHeader() throws Exception {
		PreferenceFragment screen = settings();
		Activity activity = screen.getActivity();
		tap(screen, "preference_rating_entry");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.until(() -> true, 100); // no PIN yet: make one
		typePin("1234", "1234");
		// The PIN is not stored as typed: it is XORed with the fixed mask 0x2ed5 and written as
		// decimal text, and this line recomputes that form.
		assertEquals(String.valueOf(1234 ^ 0x2ed5), DmpProviderHelper.getSettingValue(activity.getContentResolver(), "PinCode"));
		alert().findViewById(PAppResources.id.G1).performClick();
		// Picking index 3 in the list stores "3" under RatingSetting.
		shadowOf(alert()).clickOnItem(3);
		assertEquals("3", DmpProviderHelper.getSettingValue(activity.getContentResolver(), "RatingSetting"));

		// Clearing the recorded headers leaves only the requests made by the content load that
		// follows.
		run.server.requestHeaders.clear();
		content();
		// With a rating level now set, the Browse request carries the X_JLABS_PLR header.
		assertNotNull(run.server.requestHeaders.get("Browse").get("X_JLABS_PLR"));
	}

	@Test
	public void aWrongOrShortPinIsRefusedAndTheStoredLevelDecidesTheHeader() throws Exception {
		// Storing the masked PIN directly puts the screen in its has-a-PIN state, so each entry
		// asks for one PIN in a single field.
		DmpProviderHelper.saveSettingValue(run.host.app.getContentResolver(), "PinCode", String.valueOf(1234 ^ 0x2ed5));
		PreferenceFragment screen = settings();
		tap(screen, "preference_rating_entry");
		// A four-digit PIN that does not match the stored one is refused with the a3 toast.
		typePin("4321");
		assertEquals(run.host.app.getString(PAppResources.string.a3), ShadowToast.getTextOfLatestToast());
		tap(screen, "preference_rating_entry");
		// A PIN of three digits is refused as well, with the X2 toast.
		typePin("123");
		assertEquals(run.host.app.getString(PAppResources.string.X2), ShadowToast.getTextOfLatestToast());
		tap(screen, "preference_rating_entry");
		typePin("1234");
		assertNotNull(alert().findViewById(PAppResources.id.G1)); // the options

		// Loaded with no RatingSetting stored, the level is zero and no playlist header is
		// produced.
		PinCodeRatingPreferences.loadRatingLevel(run.host.app);
		assertTrue(com.belrobex.dixim.android.dmp.customize.DmpHelper2.getPlayListHeaders(null).isEmpty());
		// With "17" stored and reloaded, the list holds one entry: the header name X_JLABS_PLR
		// with nothing after its colon.
		DmpProviderHelper.saveSettingValue(run.host.app.getContentResolver(), "RatingSetting", "17");
		PinCodeRatingPreferences.loadRatingLevel(run.host.app);
		assertEquals(java.util.List.of("X_JLABS_PLR:"), com.belrobex.dixim.android.dmp.customize.DmpHelper2.getPlayListHeaders(null));
	}

	private void tapList(PreferenceFragment screen, String key, int times) throws Exception {
		// Each tap opens the preference's dialog, and dismissing it frees the screen for the next
		// tap without picking an entry.
		for (int i = 0; i < times; i++) {
			tap(screen, key);
			alert().dismiss();
		}
	}

	@Test
	public void developerModeUnlocksByItsTaps() throws Exception {
		PreferenceFragment screen = settings();
		tapList(screen, "prefrence_target_player", 4); // one tap too many
		tapList(screen, "prefrence_target_select", 6);
		// After the failed sequence there is still no developer key row.
		assertNull(screen.findPreference("preference_developer_key"));

		// Clearing the challenge makes the correct sequence below count from its start rather than
		// after the failed taps.
		DeveloperModeUtil.resetChallenge();
		tapList(screen, "prefrence_target_player", 3);
		tapList(screen, "prefrence_target_select", 6);
		// Three taps on the player row, then six on the select row, reach level 1 and add the
		// developer key row.
		assertEquals(1, DeveloperModeUtil.getDeveloperLevel(screen.getActivity()));
		assertNotNull(screen.findPreference("preference_developer_key"));

		// Level 2 builds on level 1 with its own sequence: four taps on the auto-select row, then
		// sixteen taps in the loop, player and select in turn.
		tapList(screen, "prefrence_auto_select_res", 4); // then eight alternating taps
		for (int i = 0; i < 8; i++) {
			tapList(screen, "prefrence_target_player", 1);
			tapList(screen, "prefrence_target_select", 1);
		}
		assertEquals(2, DeveloperModeUtil.getDeveloperLevel(screen.getActivity()));
	}

	@Test
	@Config(sdk = 25) // the app offers the shortcut up to API 25
	public void aShortcutToTheContainerIsBroadcast() throws Exception {
		Activity content = content();
		shadowOf(content).clickMenuItem(AppResources.id.menu_shortcut);
		run.until(() -> HostRun.dialog() != null, 2000);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.until(() -> true, 100);
		Intent shortcut = null;
		// The loop keeps the last matching broadcast, so a later install-shortcut intent replaces
		// an earlier one.
		for (Intent i : shadowOf(run.host.app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				shortcut = i;
			}
		}
		assertNotNull(shortcut);
		// EXTRA_SHORTCUT_INTENT carries the intent the launcher icon will fire.
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut opens through the splash screen, with the server's UDN and model code "0"
		// as extras naming the container.
		assertEquals(BootupSplashActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(run.server.udn, target.getStringExtra(DidlObjectListActivity.EXTRA_UDN));
		assertEquals("0", target.getStringExtra(DidlObjectListActivity.EXTRA_MODEL_CODE));
	}
}
