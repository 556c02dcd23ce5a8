/*
 * Prepares a browsed item for playback and returns the Intent that starts it. For every item it
 * first unsets the DMR and resets the item's summary. For video items it then re-sorts the
 * resources of protected MIME types, may take closableTime_sec from a play count, and broadcasts a
 * pause. Last, it wraps the item's container position in a ContainerPlayListInfo and hands
 * everything to PlaybackIntentFactory.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.ContainerPlayListInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.customize.CustomResInfoSelectedComparator;

import java.util.Comparator;

/**
 * PlaybackIntentFactoryに対し、カスタマイズ用の引数を追加する.
 */
class PlaybackIntentFactory2 {

	public static Intent createPlaybackIntent(Context context, String didlXml, BrowseItem item, int startPosition_msec, int closableTime_sec,
			FeatureCheck condition, String uuid, ResInfo originResInfo, boolean isPreferOriginVideo) {
		DmpHelper.unsetDmr();
		// The reset comes before createDidlObjectInfo, so doi is built from the item after its
		// summary is cleared.
		item.resetSummary();
		DidlObjectInfo doi = item.createDidlObjectInfo();

		if (item.isVideoItem()) {
			// This is a substring match on either marker. Any other video keeps its resource
			// order.
			if (item.getMimeType().contains("application/x-dtcp1") || item.getMimeType().contains("application/x-dixim-encrypted")) {

				// 同一リソースが選択されていれば優先させる
				Comparator<ResInfo> comparator;
				// The earlier chosen resource stays first only if this item still offers it.
				// Otherwise a long toast appears, but only when a resource had been chosen, and
				// DmpHelper2 supplies the order using isPreferOriginVideo.
				if (doi.containsResInfoList(originResInfo)) {
					comparator = new CustomResInfoSelectedComparator(originResInfo.getResourceUrl());
				} else {
					if (originResInfo != null) {
						Toast.makeText(context, R.string.d7, Toast.LENGTH_LONG).show();
					}

					comparator = DmpHelper2.createResInfoComparator(context, isPreferOriginVideo);
				}
				doi.sortRes(comparator);

				// This reads the MIME type from doi after the sort, not from item.
				if (doi.getMimeType().contains("application/x-dixim-encrypted-dl-data")) {
					doi.changeLoopBackIP();
				}
			}

			// A positive caller value is kept. Zero or negative is replaced by the play count, and
			// only when a condition exists and is enabled.
			if (closableTime_sec <= 0 && condition != null && condition.isEnabled(context)) {
				closableTime_sec = DmpHelper2.getPlayCount(context.getContentResolver(), doi);
			}
			
			// 再生指示直前にpauseを送る
			Intent pause = new Intent(DmpIntentActions.ACTION_PAUSE);
			BroadcastIntentUtil.sendBroadcastNotExported(context, pause);
		}
		// The last argument is false for broadcast video.
		PlaybackIntentFactory factory = new PlaybackIntentFactory(context, didlXml, !item.isVideoBroadcast());
		PlayListInfo playlist = new ContainerPlayListInfo(
				doi.getIndexObjectInContainer(), startPosition_msec,
				item.getBrowseRequestInfo().getSortCriteria(),
				DmpIntentActions.ACTION_BROWSE);
		Intent intent = factory.createIntent(playlist, doi, closableTime_sec, uuid);

		return intent;
	}
}
