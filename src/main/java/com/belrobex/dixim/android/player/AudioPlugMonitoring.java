package com.belrobex.dixim.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;

/**
 * Forwards the system "audio becoming noisy" broadcast, sent when output is about to leave a
 * headset or similar device, to the listener. The receiver is live only between registerReceiver
 * and unregisterReceiver.
 */
public class AudioPlugMonitoring
{
	private IntentFilter  filter;
	private BroadcastReceiver onBecomingNoisy;
	private Context context;
    private AudioPlugListener audioPlugListener;

    public interface AudioPlugListener
    {
    	/**
    	 * The callback of plug removed.
    	 * @param context {@code Context} used to register receiver.
    	 * @param intent the received intent.
    	 */
		public void onRemoveAudioPlug(Context context, Intent intent);
    }

    /**
     * Constructor.
     * @param context {@code Context} used to register receiver.
     * @param audioPlugListener the listener.
     */
    public AudioPlugMonitoring(Context context, AudioPlugListener audioPlugListener)
	{
    	this.context = context;
    	this.audioPlugListener = audioPlugListener;

        filter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    	onBecomingNoisy = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		// A null listener is allowed; the broadcast is then ignored.
        		if(AudioPlugMonitoring.this.audioPlugListener != null) {
        			AudioPlugMonitoring.this.audioPlugListener.onRemoveAudioPlug(context, intent);
        		}
        	}
        };
	}

    /**
     * Registers this broadcast receiver.
     */
    public void registerReceiver() {
        BroadcastIntentUtil.registerReceiverExported(context, onBecomingNoisy, filter);
    }

    /**
     * Unregisters this broadcast receiver.
     */
	public void unregisterReceiver() {
        // Throws IllegalArgumentException if the receiver is not registered, so call it once per
        // registerReceiver.
        context.unregisterReceiver(onBecomingNoisy);
    }
}
