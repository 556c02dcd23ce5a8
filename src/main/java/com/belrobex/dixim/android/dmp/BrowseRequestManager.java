/*
 * Runs metadata browse requests through DmpHelper and reports each outcome to one BrowseCallback.
 * submitBrowse starts a request at once. Each request object is also its own response listener, so
 * when DmpHelper answers, the request takes itself out of the active list. It then either reports
 * the event or, after an error, joins a retry queue. Queued retries only start once no request is
 * active, one at a time from the oldest. A request is reported as failed after its fifth error, or
 * when it can no longer be started.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.ErrorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseRequestManager {

	private BrowseCallback listener;
	/**
	 * Requests DmpHelper has accepted and not yet answered; each holds the nonzero id that
	 * cancelAll needs. Iteration and compound steps lock on this list itself.
	 */
	private final List<BrowseRequest2> activeRequests = Collections.synchronizedList(new ArrayList<BrowseRequest2>());
	/**
	 * Failed requests waiting for a retry, oldest first; startNextQueued drains it from index 0.
	 */
	private final List<BrowseRequest2> queuedRequests = Collections.synchronizedList(new ArrayList<BrowseRequest2>());
	
	public BrowseRequestManager(BrowseCallback callback) {
		listener = callback;
	}

	/**
	 * One browse call plus its retry state. The same object is passed to DmpHelper as the
	 * listener, so a retry reuses it and its retryCount keeps growing across attempts.
	 */
	private class BrowseRequest2 implements BrowseResponseListener {
		/**
		 * Zero means not running: startRequest sets it from DmpHelper's id, a response resets it
		 * to 0, and cancelAll skips zero ids.
		 */
		private int requestId = 0;
		private int retryCount = 0;
		private String containerId;
		private String objectId;
		private String deviceUdn;
		private ArrayList<String> filters;
		/**
		 * Error of the latest failed attempt, reported by startNextQueued if the retry cannot be
		 * started.
		 */
		private BrowseResponseEvent lastEvent;
		
		public BrowseRequest2(
			String udn, 
			String object, 
			String container, 
			ArrayList<String> filterList) {
			deviceUdn = udn;
			objectId = object;
			containerId = container;
			filters = filterList;
		}
		
		public ArrayList<String> getFilters() {
			return filters;
		}

		public String getContainerId() {
			return containerId;
		}

		public String getObjectId() {
			return objectId;
		}

		public String getDeviceUdn() {
			return deviceUdn;
		}

		@Override
		public void onBrowseResponse(BrowseResponseEvent event) {
			// Removal and id reset happen under the list's lock, and cancelAll iterates under the
			// same lock, so cancelAll either cancels this request before its answer or no longer
			// finds it.
			synchronized(activeRequests) {
				activeRequests.remove(this);
				requestId = 0;
			}
			if (event.getErrorType() != ErrorType.NONE) {
				// retryCount becomes 1 on the first error, so errors one to four requeue the
				// request and the fifth goes to the callback: at most five attempts in all.
				if(++retryCount < 5) {
					lastEvent = event;
					queuedRequests.add(this);
				} else {
					if (listener != null) listener.onBrowseResponse(event);
				}
				// Retries wait until no request is active, so a requeued request never starts
				// while other browses are still running.
				if (activeRequests.isEmpty()) {
					startNextQueued();
				}
			} else {
				if (listener != null) listener.onBrowseResponse(event);
				if (activeRequests.isEmpty()) {
					startNextQueued();
				}
			}
		}
	}
	
	/**
	 * Returns false without calling DmpHelper when the device has no friendly name, and also when
	 * browseMetadata returns id 0. Only a nonzero id puts the request in the active list.
	 */
	private boolean startRequest(BrowseRequest2 req) {
		if (!DmpHelper.hasFriendlyName(req.getDeviceUdn())) {
			return false;
		}
		else {
			int id = DmpHelper.browseMetadata(
				new BrowseRequestInfo(req.getDeviceUdn(), req.getObjectId(), req.getContainerId()), 
				req, 
				req.getFilters());
			if (id != 0) {
				req.requestId = id;
				activeRequests.add(req);
				return true;
			} else {
				return false;
			}
		}
	}

	private void startNextQueued() {
		// pull next oldest request from queue; one that cannot start gets its last error reported
		while (!queuedRequests.isEmpty()) {
			BrowseRequest2 req = queuedRequests.remove(0);
			if (startRequest(req)) {
				return;
			}
			// A request that cannot restart is dropped for good, and the loop moves on to the next
			// one, so one unreachable device does not stall the rest of the queue.
			if (listener != null) listener.onBrowseResponse(req.lastEvent);
		}
	}
	
	/**
	 * Starts the browse immediately, bypassing the queue; false means startRequest refused it, and
	 * it is then neither active nor queued.
	 */
	public boolean submitBrowse(
		String udn, 
		String object, 
		String container,
		ArrayList<String> filterList) {
		
		return startRequest(new BrowseRequest2(udn, object, container, filterList));
	}

	/**
	 * Cancel all browse requests 
	 * 
	 * Cancels all requests that are currently active, and removes all queued requests.
	 */
	public void cancelAll() {
		// Queued requests carry id 0 after their response, so only active ones need a cancel call,
		// and clearing the queue is enough for the rest.
		synchronized (activeRequests) {
			for (BrowseRequest2 req : activeRequests) {
				if (req.requestId != 0)
					DmpHelper.cancelRequest(req.requestId);
			}
			activeRequests.clear();
		}
		queuedRequests.clear();
	}
	

	public interface BrowseCallback {
		public void onBrowseResponse(BrowseResponseEvent evt);
	}
}
