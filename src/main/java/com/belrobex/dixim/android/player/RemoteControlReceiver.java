package com.belrobex.dixim.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives hardware media buttons for the players' media sessions and hands each key to the music
 * player screen, which replays it on the music service's current track.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		Intent player = new Intent(Intent.ACTION_MEDIA_BUTTON);
		player.setClass(context, MusicPlayerActivity.class);
		player.putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
		player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(player);
	}
}
