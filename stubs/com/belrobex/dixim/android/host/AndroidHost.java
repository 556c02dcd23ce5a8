package com.belrobex.dixim.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android device that hosts the app under Robolectric, doing the part Android does and
 * Robolectric leaves out: it installs the manifest's providers, creates each service of the manifest, hands its
 * binder to whoever binds it, and delivers startService calls to the created service. The activity it launches
 * comes to the front with its window focused, as a phone gives the front screen the focus.
 */
public final class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<ComponentName, Service> services = new LinkedHashMap<>();
	private int startId;
	private ActivityController<? extends Activity> front; // the activity whose window has the focus

	public AndroidHost() throws Exception {
		// a phone has an Android ID; Robolectric leaves it unset
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "4a1b2c3d4e5f6071");
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 4 << 20, 2 << 20, 2 << 20); // a 16 GB storage, 8 GB free; Robolectric says 0
		com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService.register(app); // the gateway outside the app
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
		if (info.providers != null) {
			for (ProviderInfo provider : info.providers) {
				Robolectric.setupContentProvider(load(provider.name, ContentProvider.class), provider.authority);
			}
		}
		List<ServiceController<? extends Service>> controllers = new ArrayList<>();
		if (info.services != null) {
			for (ServiceInfo service : info.services) {
				Class<? extends Service> type = load(service.name, Service.class);
				if (type == null) {
					continue; // a service of another app that the manifest names
				}
				ComponentName name = new ComponentName(service.packageName, service.name);
				// each binder is known before any service's onCreate binds it, as a phone delivers the bound service's own
				ServiceController<? extends Service> controller = Robolectric.buildService(type, new Intent().setComponent(name));
				controllers.add(controller);
				Service created = controller.get();
				services.put(name, created);
				IBinder binder = created.onBind(new Intent(type.getName()).setComponent(name));
				shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
				// the call above sets the binder for any bind Robolectric has no intent for; an explicit one gets its own
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
				for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name)) {
					for (int i = 0; i < filter.countActions(); i++) { // a bind with a manifest action gets that action's binder
						Intent bind = new Intent(filter.getAction(i)).setComponent(name);
						shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, created.onBind(bind));
					}
				}
			}
		}
		controllers.forEach(ServiceController::create);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> load(String name, Class<T> base) {
		try {
			return (Class<? extends T>) Class.forName(name).asSubclass(base);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public <T extends Service> T service(Class<T> type) {
		for (Service service : services.values()) {
			if (type.isInstance(service)) {
				return type.cast(service);
			}
		}
		return null;
	}

	/** Runs what is queued on the main thread and hands each startService call to its service. */
	public void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Service service = intent.getComponent() == null ? null : services.get(intent.getComponent());
			if (service != null) {
				service.onStartCommand(intent, 0, ++startId);
			}
		}
	}

	/** Idles until the condition holds or the time runs out; the app's worker threads go on meanwhile. */
	public boolean idleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + 3 * millis; // room for a loaded machine
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Launches the activity an intent names, as Android would for startActivity; its window takes the focus. */
	public Activity launch(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (front != null && !front.get().isDestroyed()) {
			front.windowFocusChanged(false);
		}
		front = controller.windowFocusChanged(true);
		idle();
		return controller.get();
	}

	/** Turns the phone: Android rebuilds the front activity, and its fragments, from its saved state. */
	public Activity rotate() {
		front.recreate();
		idle();
		return front.get();
	}

	/** The next activity the app started, launched; null when it started none. */
	public Activity launchNext(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : launch(next);
	}
}
