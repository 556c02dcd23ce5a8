package com.belrobex.dixim.android.player;

import android.os.Bundle;
import com.belrobex.dixim.android.player.IMediaPlayerServiceListener;
import com.belrobex.dixim.android.player.MediaObjectInfo;

interface IMediaPlayerService {
	boolean canPause();
	boolean canSeek();
	void finishMediaPlayer();
	MediaObjectInfo getCurrentObject();
	int getCurrentPosition();
	int getDuration();
	int getMediaPlayerStatus();
	int getRepeatMode();
	String getSortCriteria();
	int getTotal();
	boolean hasDuration();
	void init(in Bundle data);
	boolean isMute();
	boolean isPlaying();
	boolean isShuffle();
	boolean next();
	void pause();
	void play();
	boolean previous();
	void seek(int msec);
	void setMute(boolean mute);
	void setOnChangeMediaInfoListener(IMediaPlayerServiceListener l);
	void setRepeatMode(int repeatMode);
	void setShuffle(boolean shuffle);
	void stop();
}
