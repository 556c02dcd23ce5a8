/*
 * Playlist that fetches the entries of one container by index through the inherited service. The
 * constructor reads the device UDN and parent ID from the bundle, and the intent action from the
 * info. browseRequest sends a browse intent for one index. createPlayListInfo snapshots position,
 * total, sort and action so the list can be restored.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public class ContainerMediaPlayList extends MediaPlayList {

	private String udn = null;
	private String containerId = null;
	private String action = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param bundle 初期化のためのバンドル
	 * @param info 初期化のための情報
	 */
	public ContainerMediaPlayList(final ContextWrapper context, final Bundle bundle, final ContainerPlayListInfo info) {
		super(context, bundle, info);
		
		// Missing keys give null here, and those nulls are then put into the request intent as is.
		udn = bundle.getString("deviceUdn");
		containerId = bundle.getString("parentId");
		action = info.getAction();
	}

	@Override
	protected synchronized void browseRequest(int index) {
		try {
			if (iDmpService == null) {
				return;
			}
			// Each index is requested at most once. It is recorded before sending, so an index
			// whose request throws is not requested again.
			if (browseRequestIndexList.contains(Integer.valueOf(index))) {
				// 要求済み
				return;
			}
			browseRequestIndexList.add(Integer.valueOf(index));
			
			final Intent intent = new Intent(this.action);
			intent.putExtra("deviceUdn", udn);
			intent.putExtra("parentId", containerId);
			intent.putExtra("index", index);
			intent.putExtra("sortCriteria", sortCriteria);
			intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", parentalAge);
            
            iDmpService.browseRequest(intent, iListener);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * プレイリストの情報を作成する
	 */
	@Override
	public PlayListInfo createPlayListInfo() {
		return new ContainerPlayListInfo(getCurrentIndex(), getTotal(), getSortCriteria(), action);
	}

}
