/*
 * Runs a bound Android service that serves media-player clients over a binder interface. It keeps
 * a list of discovered network media devices, answers device queries from that list, and turns
 * browse requests into asynchronous UPnP browse calls whose results come back through listener
 * callbacks. Device join and leave broadcasts feed addDevice and markDeviceOffline, which update
 * the shared synchronized device list and persist qualifying devices through the content provider
 * helper. Each browse that starts is registered in a static map of pending requests keyed by
 * request id and paired with a timeout task; a response that finds no entry is dropped, and a
 * timeout that finds none sends nothing. onCreate binds to a remote-access gateway and a local
 * media-server service, whose interfaces stay null until their connections report in.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.definitions.ActivationErrorCode;
import com.belrobex.dixim.android.definitions.DmsConstants;
import com.belrobex.dixim.android.definitions.RemoteAccessComponents;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessGatewayService;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.ErrorType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmpService extends Service{
	/**
	 * Intent extra holding the device UDN in join and leave broadcasts.
	 */
	public static final String EXTRA_UDN = "udn";
	public static final String CAPABILITY_FILE_NAME = "capability.xml";
	public static final int ICON_WIDTH = 88;
	public static final int ICON_HEIGHT = 88;
	/**
	 * Three minutes. TimeoutTask waits this long in 200 ms steps, which is 900 sleeps, before it
	 * reports a timeout.
	 */
	public static final int TIMEOUT_MS = 180000; //millisec
	
	public static final String ATTR_UDN = "UDN";
	public static final String CAP_SPTV = "X_SPTVCAP";
	public static final String CAP_JLABS_DOC = "X_JLABSDOC";
	public static final String CAP_JLABS = "X_JLABSCAP";

    /**
     * These names alias the device manager's broadcast actions; only ACTION_JOIN and ACTION_LEAVE
     * are registered in onCreate.
     */
    public static final String ACTION_DEVICE_UPDATED = DeviceManagerService.ACTION_ALLOW_JOIN;
    public static final String ACTION_DEVICE_ADDED = DeviceManagerService.ACTION_JOIN;
    public static final String ACTION_DEVICE_REMOVED = DeviceManagerService.ACTION_LEAVE;
    public static final String DEVICE_ADDED = ACTION_DEVICE_ADDED, DEVICE_REMOVED = ACTION_DEVICE_REMOVED;

    /**
     * Static map from request id to its listener and timeout task, shared by binder threads,
     * browse callbacks and timeout tasks. Entries are added in executeTimeOutTask and removed by
     * deliverPlayList or by the timeout. Iteration must hold the map's own lock, as TimeoutTask
     * does.
     */
    @SuppressLint("UseSparseArrays")
	private static Map<Integer, PendingRequest> pendingRequests = Collections.synchronizedMap(new HashMap<Integer, PendingRequest>());
	
	private IRemoteAccessGatewayService remoteAccessGateway;
	private IDeviceManagerService deviceManager;
	private DmsConnection dmsConnection = new DmsConnection();
	private IDmsService dmsService = null;
	private boolean dmsBound = false;
	/**
	 * Every iteration, and the find-then-replace in addDevice, holds this list's own lock, because
	 * the synchronized wrapper only protects single calls.
	 */
	private List<DeviceInfo> upnpDevices = Collections.synchronizedList(new ArrayList<DeviceInfo>());
	private DownloadedContentsManager database = null;
	
	private void clearPendingRequests() {
		pendingRequests.clear();
	}
	
	private ServiceConnection remoteAccessConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			remoteAccessGateway = IRemoteAccessGatewayService.Stub.asInterface(service);
		}
		
		public void onServiceDisconnected(ComponentName name) {
			remoteAccessGateway = null;
		}
	};
	
	private ServiceConnection deviceManagerConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			deviceManager = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			deviceManager = IDeviceManagerService.Stub.asInterface(arg1);
		}
	};
	
	/**
	 * Registered as not exported. A join adds or refreshes the device, while a leave only marks it
	 * undiscovered, so the entry stays listed.
	 */
	BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DeviceManagerService.ACTION_JOIN)) {
                addDevice(intent.getStringExtra(EXTRA_UDN), intent.getStringExtra("deviceType"), intent.getStringExtra("location"));
            } else if (intent.getAction().equals(DeviceManagerService.ACTION_LEAVE)) {
                markDeviceOffline(intent.getStringExtra(EXTRA_UDN));
            }
		}
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.v(getClass().getCanonicalName(),"On Bind");
		// Each bind gets a fresh binder, but all of them share this service's state.
		return new IDmpServiceImpl();
	}
	
	/**
	 * Reloads the downloaded-contents database off the main thread, and yields false when no
	 * instance was obtained.
	 */
	private class InitTask extends AsyncTask<Void,Void,Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			if(database != null) {
				database.reload();
				return true;
			} else {
				return false;
			}
			
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database is fetched synchronously, then reloaded in the background while the rest of
		// setup continues.
		database = DownloadedContentsManager.getInstance(this);
		new InitTask().execute();
		
		registerMediaReceiver();
		
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(DeviceManagerService.ACTION_JOIN);
        deviceFilter.addAction(DeviceManagerService.ACTION_LEAVE);
        BroadcastIntentUtil.registerReceiverNotExported(DmpService.this, deviceReceiver, deviceFilter);

        // Saved devices are loaded before any binding, so device queries answered before the first
        // join broadcast still return them.
        DmpProviderHelper.loadDevices(getContentResolver(), upnpDevices);
        // Binding is asynchronous: deviceManager, remoteAccessGateway and dmsService remain null
        // until each onServiceConnected runs, and the code that reads the last two guards against
        // null.
        bindService(new Intent(DmpService.this, DeviceManagerService.class), deviceManagerConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent().setClassName(RemoteAccessComponents.appPackage, "com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService"), remoteAccessConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent().setClassName(DmsConstants.dmsPackage, "com.belrobex.dixim.android.dms.DmsService"), dmsConnection, Context.BIND_AUTO_CREATE);
        // dmsBound stays set until onDestroy unbinds, even after onServiceDisconnected.
        dmsBound = true;
	}

	@Override
	public void onDestroy() {
		// Outstanding requests are dropped first, so responses that arrive during teardown find no
		// entry and are ignored.
		clearPendingRequests();
		super.onDestroy();
		unregisterMediaReceiver();
		mediaReceiver = null;
		if (database != null)
			database.flush();
		unbindService(remoteAccessConnection);
		remoteAccessGateway = null;
		unbindService(deviceManagerConnection);
		deviceManagerConnection = null;
        if (dmsBound) {
            unbindService(dmsConnection);
            dmsBound = false;
        }
        unregisterReceiver(deviceReceiver);
	}
	
	private void unregisterMediaReceiver() {
		unregisterReceiver(mediaReceiver);
	}
	
	/**
	 * Any storage removal, eject, unmount or share event re-initialises the downloaded-contents
	 * manager.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() { 
	     @Override 
	     public void onReceive(Context context, Intent intent) {
	    	 DownloadedContentsManager.init(DmpService.this);
	     }
	};
	
	private void registerMediaReceiver() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		ifilter.addAction(Intent.ACTION_MEDIA_EJECT);
		ifilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		ifilter.addAction(Intent.ACTION_MEDIA_SHARED);
		ifilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		ifilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		BroadcastIntentUtil.registerReceiverSystem(this,mediaReceiver, ifilter);
	}
	
	class IDmpServiceImpl extends IDmpService.Stub {
	
		
		@Override
		public void browseRequest(final Intent browseIntent, final IDmpServiceListener listener) {
			// Without a listener there is nowhere to reply, so the request is dropped silently.
			if (listener==null) return;
			
			// The index extra is required. A value of -1 marks it as missing, and that is reported
			// as a server error.
			final int index = browseIntent.getIntExtra("index", -1);
			if (index==-1) {
				deliverError(browseIntent, ActivationErrorCode.SERVER_ERROR.getCode(), listener);
				return;
			}
			
			// Only four actions are handled. Any other action returns with no callback and no
			// pending entry.
			if (browseIntent.getAction().equals(DmpIntentActions.ACTION_BROWSE)) {
				String strUdn = browseIntent.getStringExtra("deviceUdn");
				String strObjectId = browseIntent.getStringExtra("parentId");
				String sortCriteria = browseIntent.getStringExtra("sortCriteria");
				
				int rating = browseIntent.getIntExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", 0);

				// Browses exactly one child, the one at index under parentId, so a request for
				// index 5 asks the server for a single entry starting at 5. DefaultBrowseListener
				// later takes the start index and total from the response.
				final int requestId = DmpHelper.browse(new BrowseRequestInfo(strUdn, strObjectId, BrowseItem.REQUESTED_PROPERTIES, 
						index, 1, sortCriteria), new DefaultBrowseListener(), DmpHelper2.getPlayListHeadersForIndex(strUdn, rating));
				// A zero id means the browse was not started, and the request is then reported as
				// a missing device.
				if (requestId == 0) {
					DmpHelper.cancelRequest(0);
					deliverError(browseIntent, ActivationErrorCode.NOT_EXIST_DEVICE.getCode(), listener);
					return;
				}
				executeTimeOutTask(browseIntent, listener, requestId);
			} else if (browseIntent.getAction().equals(DmpIntentActions.ACTION_GET_VIDEO_PLAYBACK_HISTORY)) {
				// History actions resolve the index against a locally stored list and fetch that
				// entry's metadata from its server.
				List<DmpListItem> list = DmpProviderHelper.loadRecordedItems(DmpService.this);
				requestHistoryList(browseIntent,listener,index,list);
			} else if (browseIntent.getAction().equals(DmpIntentActions.ACTION_GET_MUSIC_PLAYBACK_HISTORY)) {
				List<DmpListItem> list = DmpProviderHelper.loadAudioItems(getContentResolver());
				requestHistoryList(browseIntent,listener,index,list);
			} else if (browseIntent.getAction().equals(DmpIntentActions.ACTION_GET_PHOTO_PLAYBACK_HISTORY)) {
				List<DmpListItem> list = DmpProviderHelper.loadPhotoItems(getContentResolver());
				requestHistoryList(browseIntent,listener,index,list);
			}
		}
		
		private void requestHistoryList(final Intent intent, final IDmpServiceListener listener,
				int index, List<DmpListItem> list) {
			// An index past the end of the list, such as 3 for a three-item list, returns without
			// any callback or timeout.
			if (list.size()<=index) {
				return;
			}
			DmpListItem item = list.get(index);
			BrowseRequestInfo requestInfo = new BrowseRequestInfo(item.getServerUdn(),item.getObjectId(),"*");
			// A server with no known friendly name is reported as missing before any network call
			// is made.
			if (!DmpHelper.hasFriendlyName(requestInfo.getUdn())) {
				deliverError(intent,ActivationErrorCode.NOT_EXIST_DEVICE.getCode(), listener);
				return;
			}
			
			int rating = intent.getIntExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", 0);
			
			// The listener carries the list position and the list size, because a metadata browse
			// returns one object and no useful total.
			int requestId = DmpHelper.browseMetadata(requestInfo, 
					new IndexedBrowseListener(index,list.size()), DmpHelper2.getPlayListHeadersForIndex(item.getServerUdn(),rating));
			if (requestId == 0) {
				DmpHelper.cancelRequest(0);
				deliverError(intent, ActivationErrorCode.NOT_EXIST_DEVICE.getCode(), listener);
				return;
			}
			executeTimeOutTask(intent, listener, requestId);
		}

		private void executeTimeOutTask(final Intent intent, final IDmpServiceListener listener,
				final int requestId) {
			// The pending entry is registered at once. AsyncTask.execute must be called on the
			// main thread, so the timeout is started from a posted runnable.
			final TimeoutTask task = new TimeoutTask();
			// The entry is added before the task starts, so a fast response can already find the
			// listener and cancel the task.
			pendingRequests.put(requestId, new PendingRequest(task,listener));
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
				}
			});
		}

		@Override
		public String getCapabilityFilePath() throws RemoteException {
			// Resolves to the service's private files directory; the file itself is not checked
			// for existence.
			return DmpService.this.getFileStreamPath(CAPABILITY_FILE_NAME).getAbsolutePath();
		}

		@Override
		public List<String> getContentSummary(String xml, int encoding)
				throws RemoteException {
			// The string is always turned into UTF-8 bytes, and encoding is only passed on to the
			// helper.
			return DmpHelper._getContentSummary(xml.getBytes(StandardCharsets.UTF_8), encoding);
		}

		public String getDeviceInfo(String udn, String key)
				throws RemoteException {
			String result = null;
			
			// Returns the key's value from the first device whose UDN matches ignoring case, or
			// null when no device matches. udn must not be null.
			synchronized (upnpDevices) {
				for (DeviceInfo item : upnpDevices) {
					if (udn.equalsIgnoreCase(item.getUdn())) {
						result = item.getProperty(key);
						break;
					}
				}
			}
			return result;
		}

		/**
		 * Lists the UDN of every device in the list, including those marked offline by a leave
		 * broadcast.
		 */
		@Override
		public List<String> getDeviceList() throws RemoteException {
			ArrayList<String> result = new ArrayList<String>();
			
			synchronized (upnpDevices) {
				for (DeviceInfo item : upnpDevices) {
					result.add(item.getUdn());
				}
			}
			return result;
		}

		@Override
		public DeviceInfo getUpnpDeviceInfo(String udn) {
			DeviceInfo result = null;

			synchronized (upnpDevices) {
				for (DeviceInfo item : upnpDevices) {
					if (udn.equalsIgnoreCase(item.getUdn())) {
						// Returns item.clone() rather than the stored entry.
						result = item.clone();
						break;
					}
				}
			}
			return result;
		}

		@Override
		public List<DeviceInfo> getUpnpDeviceInfoList() {
			List<DeviceInfo> result = new ArrayList<DeviceInfo>();
			
			synchronized (upnpDevices) {
				for (DeviceInfo item : upnpDevices) {
					result.add(item.clone());
				}
			}
			return result;
		}


		@Override
		public void refreshDeviceList(boolean clear) throws RemoteException {
			// With clear set, both the in-memory and the persisted devices are emptied under the
			// list lock, so a concurrent addDevice cannot interleave. After that the list refills
			// only through addDevice.
			if (clear) {
				synchronized (upnpDevices) {
					upnpDevices.clear();
					DmpProviderHelper.clearDevices(getContentResolver());
				}
			}
			DmpHelper.refreshDevices();
		}

		@Override
		public List<String> selectRes(String udn, String xml,
				int encoding) throws RemoteException {
			// A missing or non-numeric index entry makes parseInt throw, which leaves index at 0.
			Map<String,String> map = DmpHelper.getContentSummary(xml,encoding);
			int index = 0;
			try {
				index = Integer.parseInt(map.get("index"));
			} catch (Exception e) {
				
			}
			boolean isVendorDevice = DmpHelper.hasVendorCapability(udn);
			boolean isModelC01AS = DmpHelper.hasModelPrefixC01AS(udn);
			DidlObjectInfo didl = new DidlObjectInfo(udn,xml,encoding,index, map, isVendorDevice, isModelC01AS);
			
			// Protected video resources are reordered by a comparator that depends on whether the
			// remote-access gateway reports the device as connected.
			if (isProtectedVideo(didl)) {
				boolean connected = isDeviceConnected(udn);
				didl.sortRes(DmpHelper2.createResInfoComparator(DmpService.this, connected));
				
				return didl.getListStringSummary(isVendorDevice);
			}
			
			// Other items return the summary flattened into key, value pairs in the map's
			// iteration order; for example, {index=2} becomes [index, 2].
			List<String> list = new ArrayList<String>();
			for (Map.Entry<String,String> entry : map.entrySet()) {
				list.add(entry.getKey());
				list.add(entry.getValue());
			}
			
			return list;
		}
		
		
	}

	/**
	 * Used for history lookups, where the position and total come from the local list, not from
	 * the server's response.
	 */
	private class IndexedBrowseListener implements BrowseResponseListener {
		
		private int startIndex;
		private int totalCount;

		public IndexedBrowseListener(int startIndex, int totalCount) {
			this.startIndex = startIndex;
			this.totalCount = totalCount;
		}

		@Override
		public void onBrowseResponse(BrowseResponseEvent event) {
			if (event==null) return;
			handleBrowseResponse(event, startIndex, totalCount);
		}
		
	}
	
	/**
	 * Resolves a browse response to its pending request. A missing entry means the timeout or
	 * teardown already removed it, and the response is dropped.
	 */
	private void handleBrowseResponse(BrowseResponseEvent event, int index, int totalCount) {
		int requestId = event.getRequestedId();
		
		PendingRequest pendingRequest = pendingRequests.get(requestId);
		if (pendingRequest==null) return;
		
		final IDmpServiceListener listener = pendingRequest.getListener();
		if (listener==null) return;
		
		// Locking on the listener serialises replies to one client. The timeout task is cancelled
		// first so that it stops polling.
		synchronized (listener) {
			if (pendingRequest.getTask()!=null) {
				pendingRequest.getTask().cancelTask();
			}
			Intent intent;
			// Cancelled and failed browses both report resultCode 0, and success reports -1. These
			// are the same values as Activity.RESULT_CANCELED and RESULT_OK.
			if (event.getErrorType()==ErrorType.CANCELED) {
				intent = new Intent();
				intent.putExtra("resultCode", 0);
			} else if (event.getErrorType()!=ErrorType.NONE) {
				intent = new Intent();
				intent.putExtra("resultCode", 0);
			} else {
				// On success the DIDL XML is summarised and wrapped together with the device's
				// vendor and model flags. Protected video also gets its resources sorted and
				// changeLoopBackIP applied.
				Map<String,String> map = DmpHelper.getContentSummary(event.getXml(), 0);
				String udn = event.getRequestedInfo().getUdn();
				boolean isVendorDevice = DmpHelper.hasVendorCapability(udn);
				boolean isModelC01AS = DmpHelper.hasModelPrefixC01AS(udn);
				DidlObjectInfo info = new DidlObjectInfo(udn, event.getXml(), 0, index, map, isVendorDevice, isModelC01AS);
				
				if (isProtectedVideo(info)) {
					boolean isConnected = isDeviceConnected(udn);
					info.sortRes(DmpHelper2.createResInfoComparator(DmpService.this, isConnected));
					info.changeLoopBackIP();
				}
				
				intent = new DidlObjectInfoIntent(DmpIntentActions.ACTION_BROWSE, 
						udn, event.getRequestedInfo().getObjectId(), totalCount, 
						event.getRequestedInfo().getSortCriteria(), info);
				intent.putExtra("resultCode", -1);
			}
			// The requested index is echoed back so the client can match the reply to its request.
			intent.putExtra("requestedIndex", index);
			deliverPlayList(intent,requestId,listener);
		}
		
	}

	/**
	 * Returns false when the gateway is not bound yet, because the null dereference is caught, or
	 * when the remote call fails.
	 */
	private boolean isDeviceConnected(String udn) {
		boolean isConnected = false;
        try {
            isConnected = remoteAccessGateway.isConnected(udn);
        } catch (Exception ignored) { }
		return isConnected;
	}


	/**
	 * True only for video items whose MIME type contains one of the two protected-content types. A
	 * null MIME type counts as unprotected.
	 */
	private boolean isProtectedVideo(DidlObjectInfo info) {
		if (info.isVideoItem()) {
			if (info.getMimeType() == null) {
				return false;
			}

			return info.getMimeType().contains("application/x-dtcp1")
					|| info.getMimeType().contains("application/x-dixim-encrypted");
		}
		return false;
	}

	
	/**
	 * Removes the pending entry before calling back, so a timeout that runs later finds nothing
	 * and sends no second reply. A RemoteException from a dead client is only logged.
	 */
	private void deliverPlayList(Intent intent, int requestId, IDmpServiceListener listener) {
		try {
			if (requestId >= 0 && (pendingRequests != null) && pendingRequests.containsKey(requestId)) {
				pendingRequests.remove(requestId);
			}
			
			if (listener == null) {
				return;
			}
			
			listener.onBrowseResponsePlayList(intent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes resultCode into the caller's own intent and copies its index extra into
	 * requestedIndex. For example, index 4 gives requestedIndex 4, and an absent index gives -1.
	 */
	private void deliverError(Intent intent, int errorCode, IDmpServiceListener listener) {
		
		try {
			if (listener == null)
				return;
			
			intent.putExtra("resultCode", errorCode);
			intent.putExtra("requestedIndex", intent.getIntExtra("index", -1));
			listener.onErrorBrowse(intent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for ordinary browses, where the position and total come from the response's request
	 * info and totalMatches.
	 */
	private class DefaultBrowseListener implements BrowseResponseListener {

		public DefaultBrowseListener() {
			
		}
		
		@Override
		public void onBrowseResponse(BrowseResponseEvent event) {
			if (event==null) return;
			handleBrowseResponse(event, event.getRequestedInfo().getStartIndex(), event.getTotalMatches());
			
		}
		
	}
	
    // true for renderers, the listed set-top boxes and the local DMS; only such devices are kept in the list
    private boolean isIgnoredDevice(DeviceInfo device) {
    	// Renderers match first. Otherwise a manufacturer name match is needed before any of these
    	// count: the model-number list, the model-name and model-number pair, or any DMS
    	// capability property. Case is normalised before each contains test.
    	if (device.isMediaRenderer()) return true;
    	
        String strMan = device.getProperty("manufacturer");
        String modelNumber = device.getProperty("modelNumber");
        String modelName = device.getProperty("modelName");
        String dmsCapability = device.getProperty("pcatvstb:X_DMSCAP");
        if (strMan != null && strMan.toLowerCase().contains("panasonic")) {
            if (modelNumber != null && (modelNumber.toUpperCase().contains("HDW610") || 
                                        modelNumber.toUpperCase().contains("HDW611") || 
                                        modelNumber.toUpperCase().contains("HDT620") ||
                                        modelNumber.toUpperCase().contains("HDT621") || 
                                        modelNumber.toUpperCase().contains("LT400") ||
                                        modelNumber.toUpperCase().contains("TZ-BDT910") ||
                                        modelNumber.toUpperCase().contains("TZ-BDT920"))) {
                return true;
            } else if (modelName != null && modelName.toLowerCase().contains("wlan cable modem") && 
                	   modelNumber != null && modelNumber.toUpperCase().contains("CMP01M")){
            	return true;
            } else if (dmsCapability != null ) {
            	return true;
            }
        }
        
        // The local media server's UDN is compared only while its binding is live. A null binding
        // or a failing call simply skips this check.
        IDmsService dms = dmsService;
        if (dms != null) {
        	try {
        		String processUdn = dms.getUdn();
        		if (device.getUdn().equals(processUdn)) {
        			return true;
        		}
        	} catch (Exception ignored) { }
        }
        return false;
    }
    
	public void addDevice(String udn, String deviceType, String url) {

		// A null info map means the helper has no details for this UDN, so nothing is added.
		Map<String, String> map = DmpHelper.getDeviceInfo(udn);
		if (map == null) {
			return;
		}

		DeviceInfo deviceInfo = null;
		
		synchronized (upnpDevices) {
			deviceInfo = DeviceFactory.createDevice(udn, deviceType, url, map);
			if (deviceInfo == null)
				return;

			// Only devices that isIgnoredDevice accepts are stored.
			if(!isIgnoredDevice(deviceInfo)) return;

			boolean found = false;
			// An existing entry with the same UDN, ignoring case, is replaced in place so that its
			// position is kept; otherwise the device is appended.
			for (DeviceInfo device : upnpDevices) {
				if (udn.equalsIgnoreCase(device.getUdn())) {
					int index = upnpDevices.indexOf(device);
					upnpDevices.set(index, deviceInfo);
					found = true;
					break;
				}
			}
			if (!found) {
				upnpDevices.add(deviceInfo);
			}

			// The device is persisted only when UDN, type, host key and friendly name are all
			// present. Incomplete devices live in memory only.
			if (deviceInfo.getUdn() != null && deviceInfo.getDeviceType() != null
					&& deviceInfo.getHostKey() != null && deviceInfo.getFriendlyName() != null) {

				DmpProviderHelper.saveDevice(getContentResolver(), deviceInfo.getUdn(), 
						deviceInfo.getDeviceType(),
						deviceInfo.getHostKey(), deviceInfo.getFriendlyName());
			}
		}
	}
	
	/**
	 * Only the discovered flag of the first case-insensitive match is cleared. udn must not be
	 * null.
	 */
	public void markDeviceOffline(String udn) {
		synchronized (upnpDevices) {
			for (DeviceInfo device : upnpDevices) {
				if (udn.equalsIgnoreCase(device.getUdn())) {
					device.setDiscovered(false);
					break;
				}
			}
		}
	}
	
	private class DmsConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			dmsService = IDmsService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dmsService = null;
		}
	}
	
	/**
	 * Pairs a request's client listener with its timeout task, so the response path can cancel the
	 * task and the timeout can reach the listener.
	 */
	private class PendingRequest {
		public PendingRequest(TimeoutTask task, IDmpServiceListener listener) {
			this.task = task;
			this.listener = listener;
		}
		private IDmpServiceListener listener;
		private TimeoutTask task;
		
		public IDmpServiceListener getListener() {
			return listener;
		}
		
		public TimeoutTask getTask() {
			return task;
		}
	}

    /**
     * Waits out TIMEOUT_MS unless a response cancels it. cancel(true) interrupts the sleep, and
     * the cancelled check right after it returns false within one step.
     */
    private class TimeoutTask extends AsyncTask<Intent,Void,Boolean> {
        public TimeoutTask() {   }
    		
        public void cancelTask() {
            cancel(true);
        }

		@Override
		protected Boolean doInBackground(Intent... intent) {
			
			Intent i = intent[0];
			
			// poll until the timeout elapses or the task is cancelled by a response
			for (int n = 0; n < DmpService.TIMEOUT_MS; n += 200) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					
				}
				
				if (this.isCancelled()) {
					return false;
				}
			}
			
			// After the full wait, the task finds its own entry by identity under the map lock,
			// removes it and cancels the underlying browse, so a late response finds no entry.
			PendingRequest r = null;
			
			synchronized (pendingRequests) {
				for (Integer key : pendingRequests.keySet()) {
					PendingRequest p = pendingRequests.get(key);
					if (this.equals(p.getTask())) {
						r = pendingRequests.remove(key);
						DmpHelper.cancelRequest(key);
						break;
					}
				}
			}
			
			// The timeout error goes out only if the entry was still present. It reuses the
			// original browse intent, so that intent's index is reported back.
			if (r!=null) {
				deliverError(i, ActivationErrorCode.TIMEOUT.getCode(), r.getListener());
			}
			
			return true;
		}
    }
}
