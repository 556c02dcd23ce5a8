/*
 * Runs a background service that queues protected-content downloads requested over its binder
 * interface and hands each one to a SecureDownloadTask built by crateTask. A request without a udn
 * is parked in pendingItems while the service binds, and if needed starts, the separate media
 * server service; once that service reports its udn, or a TimeoutTask expires, parked items are
 * released one at a time by addNextDelayedItem. The udn, controlUrl and download directory are
 * shared fields overwritten by each request and read when later tasks are created. dmsState,
 * refreshed on each request and on server state broadcasts, decides what the helper's running
 * check returns.
 */
package com.belrobex.dixim.android.securedownloader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.DmsConstants;
import com.belrobex.dixim.android.dmp.DownloadItem;
import com.belrobex.dixim.android.dmp.DownloadedContentsManager;
import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.dmp.NotificationHelper;
import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.securedownloader.helper.Helper;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.EnvironmentUtil;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListService;
import com.belrobex.dixim.android.util.ProgressListTask;
import com.belrobex.dixim.android.util.SecureDownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecureDownloadService extends ProgressListService {
    private static final String ACTION_DMS_UPDATE = DmsConstants.ACTION_DMS_STATE_CHANGED;
    
    /**
     * State codes compared with the server's getState(); in bindDmsService and the connection
     * callback, every value other than STATE_INIT and STATE_BUSY leads to startDms.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_BUSY = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_FAILED = 5;
    public static final int MAX_STATE = 6;
    /**
     * Milliseconds TimeoutTask waits for the server's udn before parked items are released anyway;
     * it is polled in 500 ms steps, so 20000 means 40 sleeps.
     */
    private static int timeoutMs = 20000;
    private Helper helper;
    /**
     * udn and controlUrl are replaced on every enqueueItem call and again in onDmsStarted, and
     * crateTask passes the values current at that moment into each new task.
     */
    private String udn = "";
    private String controlUrl = "";
	private String secureContentDir;
    
    /**
     * Items waiting for the server's udn; every access is inside a synchronized block on the list
     * itself, since binder calls and handler callbacks both touch it.
     */
    private volatile ArrayList<DidlObjectInfo> pendingItems;
    
    /**
     * Created during construction, so its callbacks run on the thread that created the service;
     * binding, timeout handling and releasing parked items all go through it.
     */
    private final Handler  handler = new Handler();
    
    private DmsServiceConnection dmsConnection = new DmsServiceConnection();
    private IDmsService dmsService = null;
    
    
    private IDeviceManagerService mDeviceManager = null;
    private boolean mIsDeviceManagerBind = false;
    
    private boolean mIsDmsBind = false;
    
    private TimeoutTask timeoutTask = null;    
    
    /**
     * True while items are being parked; any request arriving meanwhile joins pendingItems instead
     * of starting directly, so it cannot overtake earlier parked items.
     */
    private volatile boolean isQueueing = false;
    
    /**
     * Null until the first request; set by each enqueueItem call and read by createItem.
     */
    private String downloadDir = null;
    
    /**
     * Last value read by refreshDmsState; resolveControlUrl switches on it.
     */
    private int dmsState = 0;
    
    /**
     * Lets allFinishTask stop the server only when this service was the one that started it.
     */
    private boolean dmsStartedByService = false;
    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new stub, and every stub acts on this same service instance.
        return new ISecureDownloadServiceImpl();
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Protected files go under a fixed hidden subfolder of the app-specific external files
		// directory; the string ends with a separator as handed to the helper.
		secureContentDir = getExternalFilesDir(null) + File.separator
				+ "DiXiM Server DL" + File.separator
				+ ".SecureContents" + File.separator;
    	// デバッグモード設定を読み込み
        DeveloperOption.initialize(this);
        
        pendingItems = new ArrayList<DidlObjectInfo>();
        
        // Initialised with the player data home and the protected-content folder and then started;
        // onDestroy calls stop and then free after the base class has shut down.
        helper = new Helper(this);

        // The helper's running check is answered by resolveControlUrl, so it reports true only
        // while dmsState is BUSY and may refresh controlUrl or schedule a rebind as a side effect.
        helper.initWithListener(getDmpDataHome(), secureContentDir, true, false, new Helper.RunningChecker() {
            @Override
            public boolean isRunning() {
                return resolveControlUrl();
            }
        });
        helper.start();

        // mDeviceManager stays null until the connection callback arrives, and every caller checks
        // it before looking up a control URL.
        mIsDeviceManagerBind = bindService(new Intent(this, DeviceManagerService.class),mDeviceManagerConnection , Context.BIND_AUTO_CREATE);
        
        IntentFilter filter = new IntentFilter();
	    filter.addAction(ACTION_DMS_UPDATE);
	    // Server state broadcasts only refresh dmsState; they do not release parked items.
	    BroadcastIntentUtil.registerReceiverNotExported(this, updateReceiver, filter);
	    
	    // On device shutdown this receiver drops foreground state and removes all items.
	    registerShutdownReceiver();
	    
    }
    
    @Override
    public String getAppName() {
        return getResources().getString(AppResources.string.app_name);
    }

    @Override
    public String getClassPackageName() {
        return DmpConstants.PACKAGE_NAME;
    }
    
    @Override
    protected String getUpdateAction() {
        return DmpConstants.ACTION_SECURE_DOWNLOAD_UPDATE;
    }
    
    @Override
    public String getListActivityClassName() {
        return "com.belrobex.dixim.android.dmp.SecureDownloadProgressActivity";
    }
    
    @Override
    protected Intent getStartServiceIntent() {
        // Explicit intent whose action is the stub's class name and whose component is pinned to
        // this service.
        return new Intent(ISecureDownloadServiceImpl.class.getName()).setClass(this, SecureDownloadService.class);
    }
    
    @Override
    public int getNotificationIdBaseNumber() {
        return 5000;
    }
    
    @Override
    public int getErrorNotificationId() {
        return 6000;
    }
 
    private void createDownloadDir() {
        // Uses the directory from the latest request; mkdirs also creates missing parents, and an
        // existing directory is left as it is.
        File file = new File(getDownloadDir());

        if (file.exists()) {
            return;
        }
        else {
            file.mkdirs();
        }
    }
    
    @Override
    protected ProgressItem createItem(DidlObjectInfo item) {
        // The item receives downloadDir as it is now, so a later request naming another directory
        // does not affect it.
        SecureDownloadItem downloadItem = new SecureDownloadItem(item, getDownloadDir());
        createDownloadDir();
        return downloadItem;
    }

    @Override
    protected ProgressItem createItem(String parentId, String name, String path) {
        return null;
    }
    
    @Override
    protected void allFinishTask() {
    	// Runs when the whole list has finished; if stop throws, dmsStartedByService stays set so
    	// a later finish can try again.
    	if (dmsStartedByService) {
			if (mIsDmsBind) {
		        if (dmsService != null) {
		        	try {
						dmsService.stop();
						dmsStartedByService = false;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
		        }	
			}
    	}
    }
    
    @Override
    public void onDestroy() {
    	// Receivers are unregistered and both bindings released before the base class tears down,
    	// and the helper is stopped and freed last.
    	unregisterShutdownReceiver();
        unregisterReceiver(updateReceiver);
        
        if (mIsDmsBind) {
        	unbindService(dmsConnection);
            mIsDmsBind = false;
        }
        Log.i("SecureDownloadService", "onDestroy");
        if (mIsDeviceManagerBind) {
            unbindService(mDeviceManagerConnection);
            mIsDeviceManagerBind = false;
        }
        super.onDestroy();
        helper.stop();
        helper.free();
    }

    private void refreshDmsState() {
        // With no bound server, or on a RemoteException, the previous dmsState is kept.
        if (dmsService == null) {return;}
        try {
        	dmsState = dmsService.getState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    private void startDms() {
        // The server is started only after the device key is copied into its data home; if copying
        // fails, start is not called.
        if (copyDeviceKey(   EnvironmentUtil.ACTIVATE_DATA_HOME.DMS)) {
			   Log.i("ActionbarHost", "BroadcastReceiver, Copied Start");
			   try {
				dmsService.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

    private String getDmpDataHome() {
        return EnvironmentUtil.getPrivateDataHome(this, EnvironmentUtil.ACTIVATE_DATA_HOME.DMP);
    }
    
    private String getDownloadDir() {
        return downloadDir;
    }
    
    private boolean copyDeviceKey(EnvironmentUtil.ACTIVATE_DATA_HOME toHome) {
    	// A null target falls back to the player data home.
    	if (toHome == null) { toHome = EnvironmentUtil.ACTIVATE_DATA_HOME.DMP; }
        int copyResult = EnvironmentUtil.copyDeviceKeyFromOtherCMWork(this, toHome);
        // 結果コード3または1の場合は成功とみなす
        if (copyResult == 3 || copyResult == 1) {
            return true;
        }else return false;
    }

    private boolean resolveControlUrl() {
        // BUSY looks up controlUrl for the current udn when the device manager is connected and
        // returns true even if that lookup fails; any state other than BUSY or INIT, STATE_NONE
        // included, posts a rebind and returns false.
        switch(dmsState) {
        case STATE_BUSY :
            IDeviceManagerService deviceManager = mDeviceManager;
            if (deviceManager != null) try {
                controlUrl = deviceManager.getDeviceConrtolUrl(udn);
            } catch (RemoteException e) {
                    e.printStackTrace();
            }
            return true;
        case STATE_INIT:
            // 起動中
            return false;
        default:            
            // DMSが停止しているので再度バインドする
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    bindDmsService();                                                           
                }
            });
        }
        return false;
    }
    
    private void handleTimeout() {
        Log.i("ISecureDownloadServiceI","onTimeOut=");
        // Runs on the handler when no udn arrived in time; parked items are released with whatever
        // udn and controlUrl were last stored, which may still be null.
        addNextDelayedItem();
        isQueueing = false; 
    }
    
    private ServiceConnection mDeviceManagerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDeviceManager = IDeviceManagerService.Stub.asInterface(service);
            // Confirms the flag that onCreate already set from bindService's result.
            mIsDeviceManagerBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the interface is dropped; the bound flag stays set, so onDestroy still unbinds.
            mDeviceManager = null;
        }
    };
    
   class ISecureDownloadServiceImpl extends ISecureDownloadService.Stub {             
        
            @Override
            public void addItem(DidlObjectInfo item, String downloadDir, String udn, String controlUrl) {
                // Refreshing first lets the helper's running check see the server's current state;
                // this path always passes callback id 0.
                SecureDownloadService.this.refreshDmsState();
                enqueueItem(item,downloadDir,udn,controlUrl, 0);
            }

            @Override
            public SecureDownloadItem getDownloadItem(int position) throws RemoteException {
                // A position at or past the end gives null instead of an exception.
                if (getProgressItemListSize() <= position) { return null; }
                return (SecureDownloadItem)getProgressItem(position);
            }

            @Override
            public List<SecureDownloadItem> getDownloadItemList() throws RemoteException {
                ArrayList<SecureDownloadItem> list = new ArrayList<SecureDownloadItem>();
                // Builds a new list each call, casting every entry to SecureDownloadItem as
                // createItem(DidlObjectInfo) produces.
                for (int i = 0; i < getProgressItemListSize(); i++) {
                    list.add((SecureDownloadItem)getProgressItem(i));
                }
                return list;
            }

            @Override
            public int getDownloadItemListSize() throws RemoteException {
                return getProgressItemListSize();
            }

            @Override
            public boolean removeDownloadItem(SecureDownloadItem item) throws RemoteException {
                // Matches by object id, so the caller's parceled copy need not be the same
                // instance; an unknown id returns false.
                SecureDownloadItem existItem = (SecureDownloadItem)getProgressItem(item.getObjectId());
                if (existItem == null) {return false;}
                return removeProgressItem(existItem);
            }
            
            
            //アクティベーション済みか
            @Override
            public boolean isActivated() throws RemoteException {
                if (helper == null) {return false;}
                return helper.isActivated(getDmpDataHome());
            }

            // 指定されたディレクトリがアクティベーション済みか
            @Override
            public boolean isActivatedDir(String elementId) throws RemoteException {
                // Null or empty ids return false without asking the helper.
                if (helper == null || elementId == null || elementId.equals("") ) {
                    return false;
                }
                return helper.isActivated(elementId);
            }            

            // DMPのdataHome path
            @Override
            public String getPrivateDataHomePath() throws RemoteException {
                return getDmpDataHome();
            }

			@Override
			public void removeAll() {
				// Qualified call to the base class; an unqualified removeAll() here would resolve
				// to this stub method and call itself.
				SecureDownloadService.super.removeAll();
			}

			@Override
			public void endDownloadErrorNotification() throws RemoteException {
				SecureDownloadService.this.endErrorNotification();
			}
            
    }

    // ダウンロード項目を追加
    private void enqueueItem(DidlObjectInfo item,String dlDir,String udn,String controlUrl, int callBackId) {
    	// The shared fields are written before the duplicate check, so even a rejected duplicate
    	// changes the directory, udn and controlUrl later tasks receive.
    	downloadDir = dlDir;
        this.udn = udn;
        this.controlUrl = controlUrl;
        // A duplicate only shows a notification and is not queued.
        if(checkDuplicate(item)){
            showDuplicateNotification();
            return;
        }
        synchronized (pendingItems) {
            if(isQueueing){
                pendingItems.add(item);
                return;
            }
        }
        // Without a udn the item is parked and, 500 ms later, the timeout starts and the server is
        // bound; whichever comes first, onDmsStarted with a udn or handleTimeout, releases the
        // list.
        if(udn == null){
            synchronized (pendingItems) {
                pendingItems.add(item);
                isQueueing = true;
            }
            getHandler().postDelayed(new Runnable() {
                public void run() {
                    startTimeoutTask();
                    bindDmsService();                                                           
                }
            }, 500);        
          
        }
        else{
            // With a known udn the item goes straight into the base class list.
            add(createItem(item));
        }
    }   
    
    protected void startTimeoutTask(){
        // Only the latest task is held here, and cancelTimeoutTask stops that one.
        timeoutTask = new TimeoutTask();
        timeoutTask.execute();
    }
    
    //タイムアウト
    public class TimeoutTask extends AsyncTask<Void, Void, Boolean>{
        public void stopTask() {
            // cancel(true) interrupts the sleep; the interruption is ignored and the isCancelled
            // check then ends the loop with false.
            cancel(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	int time = 0;
            // With timeoutMs at 20000 the loop sleeps 40 times 500 ms before posting
            // handleTimeout, unless cancelled first.
            while(time < timeoutMs){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                if(isCancelled()) return false;   
                time += 500;
            } 
            // Posted to the service handler so the timeout work runs on the same thread as
            // onDmsStarted's delayed work, not on the AsyncTask worker.
            getHandler().post(new Runnable() {
                public void run() {
                    handleTimeout(); 
                }
            });
            
            return true;
        }
    }
    
    
    // 重複時の通知
    protected void showDuplicateNotification(){  
        StringBuffer tickerText = new StringBuffer( getResources().getString(AppResources.string.duplicate_download) );
        // Shown through the foreground notification path with the same body text as
        // startNotification.
        NotificationHelper.showForegroundNotification(this, AppResources.drawable.ic_stat_download, tickerText.toString(), getResources().getString(AppResources.string.notification_download_text));      
    }
    
    //次の要素を追加
     private void addNextDelayedItem(){
         
         // Takes one item per call from the head, so parked items start in arrival order.
         synchronized (pendingItems) {
             if(pendingItems.size() != 0){
                 DidlObjectInfo item = pendingItems.get(0);
                 Log.i("addDelayItems","add ");
                 add(createItem(item));
                 pendingItems.remove(0);
             }
         }
         
         synchronized (pendingItems) {
         if(pendingItems.size() != 0){       
             // While items remain, the next one follows 200 ms later; three parked items start at
             // about 0, 200 and 400 ms, and parking ends when the list is empty.
             getHandler().postDelayed(new Runnable() {
                 public void run() {
                     addNextDelayedItem();                                                              
                 }
             }, 200);                     
         }
         else{
            isQueueing = false; 
         }
         }
     }  
     
     protected void cancelTimeoutTask(){
         // Does nothing when no timeout task is held.
         if(timeoutTask != null){
             timeoutTask.stopTask();
             timeoutTask = null;
         }
     }
     
     protected Handler getHandler() {
         return handler;
     }    
    
     protected void bindDmsService() {
         // When already bound with a live interface, the server is started unless INIT or BUSY and
         // its udn goes to onDmsStarted at once; otherwise the server is started and bound by
         // explicit class name and the connection callback runs the same checks.
         if (mIsDmsBind) {
        	 if (dmsService != null) {
        		 try {
					if (dmsService.getState() != STATE_INIT && dmsService.getState() != STATE_BUSY) {
						startDms();
						dmsStartedByService = true;
					}
					onDmsStarted(dmsService.getUdn());
					return;
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
        	 }
         }
         Intent intent = new Intent().setClassName(DmsConstants.PACKAGE_NAME, "com.belrobex.dixim.android.dms.DmsService");
         startService(intent);
         bindService(intent, dmsConnection, BIND_AUTO_CREATE);
         mIsDmsBind = true;
         return;
     }
     
     protected void onDmsStarted(final String udn) {
        // A null udn leaves the timeout running, so parked items wait for handleTimeout instead.
        if (udn == null ) {return;}
        
    	// 前回のタイムアウトタスクをキャンセル
        cancelTimeoutTask();
        
        // After 1 s on the handler the udn is stored and controlUrl looked up, so tasks created
        // for the released items use this server.
        getHandler().postDelayed(new Runnable() {
            public void run() {
                
                Log.i("onDmsStarted",""+udn);
                SecureDownloadService.this.udn = udn;
                if(mDeviceManager != null){
                    try {
                        controlUrl = mDeviceManager.getDeviceConrtolUrl(udn);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("ISecureDownloadServiceI","udn="+udn+"url="+controlUrl);
                addNextDelayedItem();
            }
        }, 1000);
        
    }
     
    private class DmsServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Mirrors the already-bound branch of bindDmsService: start unless INIT or BUSY, then
            // pass the server's udn to onDmsStarted.
            dmsService = IDmsService.Stub.asInterface(service);
            try {
				if (dmsService.getState() != STATE_INIT && dmsService.getState() != STATE_BUSY) {
					startDms();
					dmsStartedByService = true;
				}
				onDmsStarted(dmsService.getUdn());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            dmsService = null;
            // Clearing the flag makes the next bindDmsService bind afresh.
            mIsDmsBind = false;
        }
    };

    @Override
    protected void completeNotification() {
        StringBuffer tickerText = new StringBuffer(getResources().getString(AppResources.string.download_complete));
        NotificationHelper.showProgressNotification(this, AppResources.drawable.ic_stat_download, tickerText.toString(), getResources().getString(AppResources.string.download_complete));       
    }

    @Override
    protected void errorNotification() {
        NotificationHelper.showErrorNotification(this, AppResources.drawable.ic_stat_error, getResources().getString(AppResources.string.download_error), getResources().getString(AppResources.string.download_error_text));
    }
    
    @Override
    protected void diskFullNotification() {
        NotificationHelper.showErrorNotification(this, AppResources.drawable.ic_stat_error, getResources().getString(AppResources.string.disk_full), getResources().getString(AppResources.string.disk_full_text));
    }
    
    @Override
    protected void startNotification() {
        StringBuffer tickerText = new StringBuffer(getResources().getString(AppResources.string.download_start));
        NotificationHelper.showForegroundNotification(this, AppResources.drawable.ic_stat_download, tickerText.toString(), getResources().getString(AppResources.string.notification_download_text));            
    }

    @Override
    protected ProgressListTask crateTask(ProgressItem item) {
        // Each task gets the udn and controlUrl current when it is created, not when it runs.
        SecureDownloadTask task = new SecureDownloadTask( new ProgressListTask.TaskListener() {
            @Override
            public void onPostExcute(ProgressItem item, boolean result) {
                // Only a successful download is recorded with DownloadedContentsManager, using the
                // item's udn, object id, container id and saved directory; finishTask runs either
                // way.
                if(result){
                    SecureDownloadItem sItem = (SecureDownloadItem) item;              
                    DownloadedContentsManager.getInstance(SecureDownloadService.this).addContent(new DownloadItem(sItem.getUdn(),sItem.getObjectId(),sItem.getContainerId(),false,sItem.getSavedItemDir()));
                }
                finishTask(item, result);                
            }

            @Override
            public void onProgressUpdate() {
                SecureDownloadService.this.sendUpdate();
            }
        }, item, udn,controlUrl, this);           
        return task;
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any action other than the server state change.
            if(!intent.getAction().equals(ACTION_DMS_UPDATE)) return;
            SecureDownloadService.this.refreshDmsState();
        }
    };
    
    private void registerShutdownReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        BroadcastIntentUtil.registerReceiverSystem(this, shutdownService, filter);
    }
    
    private void unregisterShutdownReceiver(){
        unregisterReceiver(shutdownService);
    }
    
    private BroadcastReceiver shutdownService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {           
           Log.d("SecureDownloadService", "receiverShutdown: Action name: " +
                     intent.getAction());  
            // Drops foreground state and removes every item so no download is left running through
            // shutdown.
            stopForeground(true);
            removeAll();
        }
    };

    public class DownloadBinder extends ProgressListService.ProgressListBinder {
        public DownloadBinder() {
            super();
        }

        @Override
        public SecureDownloadService getService() {
            return SecureDownloadService.this;
        }
    }

}
