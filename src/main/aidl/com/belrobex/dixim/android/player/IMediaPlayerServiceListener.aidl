package com.belrobex.dixim.android.player;

import com.belrobex.dixim.android.player.MediaObjectInfo;

interface IMediaPlayerServiceListener {
	void onError(int step);
	void onUpdateDration(int duration);
	void onChangedState();
	void onChangeShuffleMode();
	void onChangeRepeatMode();
	void onChangeCurrentMediaInfo(in MediaObjectInfo currentMediaInfo);
	void onChangeMute();
}
