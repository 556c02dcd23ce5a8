package com.belrobex.dixim.android.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.belrobex.dixim.android.dms.customize.FeatureSettings;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;

/**
 * Classes that get Security Lock information.
 * 
 */
public class SecurityLockObserver {
	/**
	 * Log tag.
	 */
	private static final String LOG_TAG = "SecurityLockObserver";
	
	/**
	 * Security Lock state. Lock state.
	 */
	public static final int STATE_LOCKED = 1;
	/**
	 * Security Lock state. Unlock state.
	 */
	public static final int STATE_UNLOCKED = 2;
	
	/**
	 * Received intent.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "receive intent: " + intent.getAction());
			
			// While the feature is off, broadcasts change nothing: state keeps its last value and
			// the listener is not called.
			if (!FeatureSettings.securityLockIsEnabled(context)) {
				Log.i(LOG_TAG, "Security Lock is disabled.");
				return;
			}
			
			// Only these two actions are put in the filter. Unlock is taken from USER_PRESENT
			// rather than SCREEN_ON, so a screen turned on but still behind the keyguard stays
			// STATE_LOCKED.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				state = STATE_UNLOCKED;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				state = STATE_LOCKED;
			} else {
				Log.w(LOG_TAG, "Unknown Action is received.");
				return;
			}
			// The event source is the observer's Class object, not the observer instance.
			eventListener.onStateChange(
					new SecurityLockStateChangeEvent(SecurityLockObserver.this.getClass(), state));
		}
	};
	
	/**
	 * Application context.
	 */
	private Context context;
	/**
	 * State of Security Lock.
	 */
	private int state;
	/**
	 * EventListener.
	 */
	private SecurityLockObserverEventListener eventListener;
	
	/**
	 * Constructor.
	 * @param context Application context.
	 */
	public SecurityLockObserver(Context context) {
		// state stays STATE_UNLOCKED until the first broadcast arrives.
		this.context = context;
		eventListener = null;
		// default
		state = STATE_UNLOCKED;
	}
	
	/**
	 * Returns current state of Security Lock.
	 * @return state.
	 * @see STATE_LOCKED
	 * @see STATE_UNLOCKED
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * remove EventListener(observe of Security Lock).
	 */
	public boolean removeEventListener() {
		// The receiver is registered only while a listener is set, so a second call returns
		// without unregistering.
		if (eventListener == null) {
			return true;
		}
		context.unregisterReceiver(receiver);
		eventListener = null;
		return true;
	}
	
	/**
	 * Set EventListener for observe of Security Lock.
	 * System default Intents are used in this method.
	 * @param eventListener eventListener.
	 */
	public boolean setEventListener(SecurityLockObserverEventListener eventListener) {
		// Only the first call registers the receiver; later calls just replace the listener.
		if (this.eventListener == null) {
			IntentFilter	filter	= new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			BroadcastIntentUtil.registerReceiverSystem
				(context, receiver, filter);
		}
		this.eventListener = eventListener;
		return true;
	}
}
