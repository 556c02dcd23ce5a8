/*
 * Callback for raw player events with two integer arguments and for integer play-status changes.
 */
package com.belrobex.dixim.android.mediaplayer;

public interface MediaPlayerEventListener {
	void onEvent(int event, int arg1, int arg2);
	void onStatusChange(int playStatus);
}
