/*
 * Exposes a binder that starts a shared Helper stack and runs record schedule actions on remote
 * devices. start() initializes and starts the helper once, using the display size measured in
 * onCreate, and installs an error handler; stop() reverses this. Each record schedule created
 * through the binder is remembered with its device UDN. browseRecordTasks answers only for
 * remembered pairs, deleteRecordSchedule removes all IDs of one UDN, and a 704 error response
 * drops the pair named in it. The list is cleared on each onBind and held in a synchronized list,
 * which is also locked while it is walked.
 */
package com.belrobex.dixim.android.digaservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.belrobex.dixim.android.digaservice.helper.Helper;
import com.belrobex.dixim.android.digaservice.helper.SoapUpnpErrorHandler;
import com.belrobex.dixim.android.digaservice.helper.SoapUpnpErrorResponseEvent;
import com.belrobex.dixim.android.digaservice.helper.SoapUpnpErrorResponseListener;
import com.belrobex.dixim.android.util.BrowseRecordTasksResponse;
import com.belrobex.dixim.android.util.DeveloperOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tuner service for Diga.
 */
public class TunerService extends Service{
	/**
	 * The two agents are joined directly into the user agent string passed to helper.init.
	 */
	private static final String DEFAULT_USER_AGENT = "DLNADOC/1.50";
	private static final String JLABS_USER_AGENT = "UPnP/1.0 JLABSDOC/1.0";
	public static final short PORT = 0;
	public static final int MAX_BITRATE = (1024 * 1024 * 192);

	/**
	 * Overwritten in onCreate with the real display size before start() passes them to
	 * helper.init.
	 */
	public static int DISPLAY_WIDTH = 480;
	public static int DISPLAY_HEIGHT = 854;
	public static final int THUMBNAIL_WIDTH = 88;
	public static final int THUMBNAIL_HEIGHT = 88;

	public static final int DMP_BROWSE_REQUEST_TIMEOUT_MSEC = 180000;

	public static final String ACTION_DATA_NAME_UDN = "udn";
	public static final String CAPABILITY_FILENAME="capability.xml";


	private Helper helper;

	private boolean started = false;

	/**
	 * A synchronized list; code that iterates it must also hold the list's own lock.
	 */
	private List<RecordScheduleIDManager> recordScheduleIDList =Collections.synchronizedList(new ArrayList<RecordScheduleIDManager>());

	/**
	 * Pairs a record schedule ID with the UDN of the device it was created on.
	 */
	private class RecordScheduleIDManager{

		private String udn;
		private String id;

		public RecordScheduleIDManager(String udn, String id){
			this.udn = udn;
			this.id=id;
		}

		/**
		 * Null arguments never match, so a null ID or UDN can never be found in the list.
		 */
		public boolean equal(String id, String udn) {
			if(id==null||udn==null)return false;

			return id.equals(this.id) && udn.equals(this.udn);
		}

		public String getId() {
			return this.id;
		}

		public String getUdn() {
			return this.udn;
		}


	}

	/**
	 * Binder handed to clients by onBind; its methods share the service's helper and schedule
	 * list.
	 */
	class ITnuerServiceImpl extends ITunerService.Stub{


		@Override
		public BrowseRecordTasksResponse browseRecordTasks(String udn,
				String recordScheduleID) throws RemoteException {
			//Return Record Task
			if(!containRecordScheduleIDInList(udn,recordScheduleID))return null;
			// Any UDN and ID pair not created here, or already removed, gets null without
			// contacting the device.
			return  Helper.browseRecordTasks(udn, recordScheduleID);
		}


		@Override
		public String createRecordSchedule(String udn, String srcChannelId,
				String srcId, int instanceId) throws RemoteException {
			String RecordScheduleId=Helper.createRecordSchedule(udn, srcChannelId, srcId, instanceId);
			// A null ID from Helper is not stored, since addRecordScheduleIDList ignores nulls.
			addRecordScheduleIDList(udn,RecordScheduleId);
			return RecordScheduleId;
		}


		@Override
		public boolean deleteRecordSchedule(String udn) throws RemoteException{

			// Entries are collected and removed after the loop, because removing while the
			// iterator runs would break the iteration.
			List<RecordScheduleIDManager> deletedListRecordScheduleIDManager = Collections.synchronizedList(new ArrayList<RecordScheduleIDManager>());
			boolean ret=true;
			synchronized(recordScheduleIDList){
				Iterator<RecordScheduleIDManager> ritr = recordScheduleIDList.iterator();
				while(ritr.hasNext()){
					RecordScheduleIDManager record = (RecordScheduleIDManager)ritr.next();
					// A null or empty UDN skips every entry, so nothing is deleted and true is
					// returned.
					if(udn==null||udn.equals(""))continue;
					if(udn.equals(record.getUdn())){
						if(deleteRecordSchedule(record.getUdn(),record.getId())){
							deletedListRecordScheduleIDManager.add(record);
						}
						else{
							ret=false;
						}
					}


				}

				// Entries whose delete failed stay in the list and make the result false.
				recordScheduleIDList.removeAll(deletedListRecordScheduleIDManager);
			}
			return ret;
		}


		@Override
		public boolean start(String filename) throws RemoteException {

			int ret;
			synchronized (TunerService.this) {
			// A second start() returns true without starting the helper again.
			if (started) {
				return true;
			}

			String userAgent = DEFAULT_USER_AGENT
			+ JLABS_USER_AGENT;
			

			// A result of 0 means failure; started stays false, so a later start() tries again.
			ret =  helper.init(PORT, filename, MAX_BITRATE, DISPLAY_WIDTH, DISPLAY_HEIGHT, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, userAgent);
			if (ret == 0) {
				Log.e(getClass().getSimpleName(), "Failed helper init");
				return false;
			}
			ret = helper.start();
			if (ret == 0) {
				Log.e(getClass().getSimpleName(), "Failed helper start");
				return false;
			}

			//Add recordScheduleFailureListener
			SoapUpnpErrorHandler handler =new SoapUpnpErrorHandler(new SoapUpnpErrorResponseListener() {

				@Override
				public void onSoapUpnpErrorResponse(
						SoapUpnpErrorResponseEvent event) {

					Log.i(TUNER_TAG,"onSoapUpnpErrorResponse() udn="+event.getUdn()+", recordScheduleID="+event.getRecordScheduleID()+", action="+event.getAction()+", code="+event.getErrorCode());
					// Code 704 is the device's answer for a schedule it no longer has, so the
					// stored pair is dropped.
					if(event.getErrorCode() == 704){//no such record schedule
						removeRecordScheduleIDList(event.getUdn(),event.getRecordScheduleID());
					}

				}
			});

			TunerService.this.helper.setSoapUpnpErrorHandler(handler);

			Log.i(getClass().getSimpleName(), "digaervice started");

			// Set only after init, start and the error handler all succeeded.
			started = true;

			return true;
			}
		}


		@Override
		public void stop() throws RemoteException {
			// The error handler is removed before the helper stops; clearing started lets a later
			// start() initialize again.
			helper.unsetSoapUpnpErrorHandler();
			helper.stop();
			started = false;

		}

		private boolean deleteRecordSchedule(String udn,
				String RecordScheduleId) {
			Log.i(TunerService.TUNER_TAG,"deleteRecordSchedule() recordScheduleID = "+RecordScheduleId);

			// A null or empty ID, or a result of 0 from Helper, counts as failure.
			if(RecordScheduleId==null||RecordScheduleId.equals("")||Helper.deleteRecordSchedule(udn, RecordScheduleId)==0)
				return false;
			Log.i(TunerService.TUNER_TAG,"deleteRecordSchedule() finish.");
			return true;
		}

	}
	private synchronized void addRecordScheduleIDList(String udn, String recordScheduleID){
		if(udn==null||recordScheduleID==null){
			return;
		}

		recordScheduleIDList.add(new RecordScheduleIDManager(udn, recordScheduleID));
	}
	private synchronized boolean containRecordScheduleIDInList(String udn, String recordScheduleID){
		if(recordScheduleID==null||udn==null){
			return false;
		}

		// Holds the list's lock for the whole walk, as iterating a synchronized list requires.
		synchronized(recordScheduleIDList){
		Iterator<RecordScheduleIDManager> itr = recordScheduleIDList.iterator();
		while(itr.hasNext()){

			RecordScheduleIDManager recordScheduleIDManager = (RecordScheduleIDManager)itr.next();
			if(recordScheduleIDManager.equal(recordScheduleID, udn)){
				return true;
			}
		}
		}
		return false;
	}


	private synchronized void removeRecordScheduleIDList(String udn,String recordScheduleID){
		synchronized(recordScheduleIDList){
		Iterator<RecordScheduleIDManager> itr = recordScheduleIDList.iterator();
		while(itr.hasNext()){

			RecordScheduleIDManager recordScheduleIDManager = (RecordScheduleIDManager)itr.next();
			if(recordScheduleIDManager.equal(recordScheduleID, udn)){
				// Returns at once after removing, so the iterator is not advanced over the changed
				// list; only the first match is removed.
				recordScheduleIDList.remove(recordScheduleIDManager);
				return;
			}
		}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {

		// Schedules recorded for an earlier client are forgotten on each onBind.
		recordScheduleIDList.clear();
		return new ITnuerServiceImpl();
	}

	@Override
	public void onCreate() {

		super.onCreate();
		DeveloperOption.initialize(this);
		//Get display size
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Read on the main thread before any binder call can use the values.
		DISPLAY_WIDTH = display.getWidth();
		DISPLAY_HEIGHT= display.getHeight();
		helper = new Helper();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Stops the helper, then frees it; no start() may follow.
		helper.stop();
		helper.free();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	/**
	 * When onRebind runs instead of onBind, the clear in onBind is skipped and the recorded IDs
	 * are kept.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Return true, so that after possibly unbinding
		// from a service, if there are still clients bound to it
		// onRebind(android.content.Intent) is called before any onBind(android.content.Intent) methods.
		return true;

	}

	static private final String TUNER_TAG = "TunerService";


	

}
