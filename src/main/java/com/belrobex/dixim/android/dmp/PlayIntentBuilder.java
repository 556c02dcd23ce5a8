/*
 * Builds a playback Intent in two stages. Subclasses create the base Intent. createIntent adds the
 * "localDmsUdn" extra only when both that Intent and uuid are non-null, then returns whatever
 * DmpHelper2.applyPlayListInfo makes of it.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.PlayListInfo;

public abstract class PlayIntentBuilder {

	public PlayIntentBuilder() {
	}

	public Intent createIntent(PlayListInfo playlist, DidlObjectInfo doi, int startPosition_msec, String uuid) {
		Intent intent = createBaseIntent(playlist, doi, startPosition_msec);
		if (intent != null && uuid != null) {
			intent.putExtra("localDmsUdn", uuid);
		}
		return DmpHelper2.applyPlayListInfo(intent, playlist, doi, startPosition_msec);
	}
	
	protected abstract Intent createBaseIntent(PlayListInfo playlist, DidlObjectInfo doi, int startPosition_msec);

}
