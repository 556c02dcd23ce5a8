/*
 * Defines intent extra keys and action strings built by appending suffixes to the player package
 * name. It also defines aliases that reuse those actions under container and recording names, and
 * a second prefix taken from the server package name.
 */
package com.belrobex.dixim.android.dmp.customize;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.DmsConstants;

public class DmpIntentActions {

	public static final String CONTAINER_JUMP_KEY = "jump_to_container";
	public static final String CONTAINER_ID_EXTRA = "jump_to_container_id";
	public static final String CONTAINER_TITLE_EXTRA = "jump_to_container_title";
	public static final String BASE_ACTION_PREFIX = DmpConstants.PACKAGE_NAME;
	public static final String ACTION_BROWSE = BASE_ACTION_PREFIX + ".ACTION.browse";
	public static final String ACTION_GET_VIDEO_PLAYBACK_HISTORY = BASE_ACTION_PREFIX
			+ ".ACTION.getVideoPlaybackHistory";
	public static final String ACTION_GET_MUSIC_PLAYBACK_HISTORY = BASE_ACTION_PREFIX
			+ ".ACTION.getMusicPlaybackHistory";
	public static final String ACTION_GET_PHOTO_PLAYBACK_HISTORY = BASE_ACTION_PREFIX
			+ ".ACTION.getPhotoPlaybackHistory";
	public static final String ACTION_PAUSE = BASE_ACTION_PREFIX + ".ACTION.pause";
	// A container playlist browses; the recording (history) playlists are the playback-history ones.
	public static final String ACTION_CONTAINER = ACTION_BROWSE;
	/**
	 * The three recording aliases are the same strings as the video, music and photo history
	 * actions, so matching either name matches the other.
	 */
	public static final String ACTION_RECORDING_PLAY = ACTION_GET_VIDEO_PLAYBACK_HISTORY,
			ACTION_RECORDING_RESUME = ACTION_GET_MUSIC_PLAYBACK_HISTORY,
			ACTION_RECORDING_CONTINUE = ACTION_GET_PHOTO_PLAYBACK_HISTORY;

	public static final String OTHER_ACTION_PREFIX = DmsConstants.PACKAGE_NAME;
}
