package com.belrobex.dixim.android.remoteaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belrobex.dixim.android.definitions.RemoteAccessComponents;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.util.RemoteAccessHelper;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remote-access gateway (its DragCP daemon and the relay servers it registers with), the service
 * that the app binds by class name. It keeps one remote server in the list of {@link RemoteAccessProvider}: a
 * {@link MediaServerStandIn} called "Stand-in Remote Server" that is not on the network until connected. Started,
 * the daemon turns READY (or GAVEUP_RECONNECTION when {@link #startupError} is set) and broadcasts
 * DragCPDaemonDefinitions.ACTION_STATE_CHANGE; connect starts that server on 127.0.0.1, where discovery finds it
 * (its JOIN), and answers 1, or -2 on a startup or NAT error, or -3 with {@link #connectError} when that is set or
 * the UDN is not in the list (404); disconnect stops it (its LEAVE); deleteDms also drops it from the list.
 * {@link #register} is the test host's part: it declares the gateway, the registration service and the provider in
 * the package manager, as the app's package check and the host's service creation read them.
 */
public class RemoteAccessGatewayService extends Service {
	public volatile int startupError;
	public volatile int natTypeError;
	public volatile int authInfoStatus;
	public volatile int connectError;
	public RemoteServer remoteServer;

	private final Set<String> connected = new CopyOnWriteArraySet<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile int state = DragCPConnectionState.UNKNOWN;

	/** The home server that the gateway relays: a stand-in media server under its own name. */
	public static class RemoteServer extends MediaServerStandIn {
		RemoteServer() throws IOException {
			super(Files.createTempDirectory("stand-in-remote-dms").toFile());
		}

		@Override
		protected String deviceElements() {
			return super.deviceElements().replace("Stand-in Media Server", "Stand-in Remote Server");
		}

		String describe() {
			return description();
		}
	}

	public static void register(Application app) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		for (Class<?> type : new Class<?>[] { RemoteAccessGatewayService.class, LocalRegistrationService.class }) {
			ServiceInfo service = new ServiceInfo();
			service.packageName = RemoteAccessComponents.appPackage;
			service.name = type.getName();
			service.applicationInfo = app.getApplicationInfo();
			pm.addOrUpdateService(service);
		}
		ProviderInfo provider = new ProviderInfo();
		provider.packageName = RemoteAccessComponents.appPackage;
		provider.name = RemoteAccessProvider.class.getName();
		provider.authority = RemoteAccessComponents.remoteAccessProviderAuthority;
		provider.applicationInfo = app.getApplicationInfo();
		pm.addOrUpdateProvider(provider);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			remoteServer = new RemoteServer();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		RemoteAccessHelper.setRemoteDeviceInfo(getContentResolver(), remoteServer.udn, remoteServer.describe());
		main.post(() -> setState(startupError == 0 ? DragCPConnectionState.READY : DragCPConnectionState.GAVEUP_RECONNECTION));
	}

	@Override
	public void onDestroy() {
		for (String udn : connected) {
			stopServer(udn);
		}
		super.onDestroy();
	}

	private void setState(int newState) {
		state = newState;
		main.post(() -> sendBroadcast(new Intent(DragCPDaemonDefinitions.ACTION_STATE_CHANGE).setPackage(getPackageName())
				.putExtra(DragCPDaemonDefinitions.EXTRA_DRAG_CP_STATE, newState)));
	}

	private boolean listed(String udn) {
		android.database.Cursor c = getContentResolver().query(RemoteAccessHelper.RemoteDevice.CONTENT_URI, null,
				RemoteAccessHelper.RemoteDevice.UDN + " = ?", new String[] { udn }, null);
		try {
			return c != null && c.moveToFirst();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private int connectServer(String udn) {
		if (startupError != 0 || natTypeError != 0) {
			return -2;
		}
		if (connectError != 0 || !listed(udn) || !udn.equals(remoteServer.udn)) {
			return -3;
		}
		try {
			if (connected.add(udn)) {
				remoteServer.start();
			}
		} catch (IOException e) {
			connected.remove(udn);
			return 2;
		}
		setState(DragCPConnectionState.CONNECTED);
		return 1;
	}

	private void stopServer(String udn) {
		if (connected.remove(udn)) {
			remoteServer.stop();
			setState(DragCPConnectionState.READY);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IRemoteAccessGatewayService.Stub() {
			@Override
			public RemoteAccessConnection connect(final String udn) {
				final CountDownLatch done = new CountDownLatch(1);
				final int[] result = new int[1];
				final int error = connectError != 0 ? connectError : DragCPErrorCode.RATUN_SC_NOT_FOUND;
				Thread t = new Thread(() -> {
					result[0] = connectServer(udn);
					done.countDown();
				}, "stand-in-gateway-connect");
				t.start();
				return new RemoteAccessConnection.Stub() {
					@Override
					public int waitComplete(int timeoutMs) throws android.os.RemoteException {
						try {
							return done.await(timeoutMs, TimeUnit.MILLISECONDS) ? result[0] : 0;
						} catch (InterruptedException e) {
							return 0;
						}
					}

					@Override
					public int getDragCpErrorCode() {
						return done.getCount() == 0 && result[0] == -3 ? error : 0;
					}

					@Override
					public void cancel() {
					}
				};
			}

			@Override
			public void disconnect(String udn) {
				stopServer(udn);
			}

			@Override
			public void deleteDms(String udn) {
				stopServer(udn);
				RemoteAccessHelper.deleteDeviceInfo(getContentResolver(), udn);
			}

			@Override
			public int getAuthInfoStatus() {
				return authInfoStatus;
			}

			@Override
			public int getDragCPConnectionState() {
				return state;
			}

			@Override
			public int getDragCpNatTypeError() {
				return natTypeError;
			}

			@Override
			public int getDragCpStartupError() {
				return startupError;
			}

			@Override
			public int getLastError() {
				return startupError != 0 ? startupError : natTypeError;
			}

			@Override
			public boolean isConnected(String udn) {
				return connected.contains(udn);
			}
		};
	}
}
