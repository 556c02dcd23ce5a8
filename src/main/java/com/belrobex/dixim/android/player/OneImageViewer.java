/*
 * Shows images one at a time with horizontal slide transitions. The base ImageViewer constructor
 * calls createAnimation, which builds four 300 ms slides. Each change first sets the playlist
 * listener, then moves the playlist, and flips the view only if the playlist actually moved. No
 * timer is involved, so start and stop do nothing.
 */
package com.belrobex.dixim.android.player;

import android.content.Context;
import android.os.PowerManager.WakeLock;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.belrobex.dixim.android.util.MediaPlayList;

/**
 * Shows one image at a time; next and previous slide the flipper sideways.
 */
public class OneImageViewer extends ImageViewer {
	private static final long SLIDE_DURATION_MSEC = 300;

	// createAnimation runs in the base constructor, so these fields have no initializers.
	private Animation nextInAnimation;
	private Animation nextOutAnimation;
	private Animation previousInAnimation;
	private Animation previousOutAnimation;

	public OneImageViewer(Context context, ViewFlipper viewFlipper, MediaPlayList list,
			OnChangedChildViewListener changedChildViewListener,
			OnErrorDecodeImageListener errorDecodeImageListener, WakeLock wakeLock,
			int viewerWidth, int viewerHeight) {
		super(context, viewFlipper, list, changedChildViewListener, errorDecodeImageListener,
				wakeLock, viewerWidth, viewerHeight);
	}

	private static Animation createSlide(float fromXDelta, float toXDelta) {
		// The deltas are fractions of the parent's width: 1f starts one full width to the right
		// and -1f one width to the left. The vertical deltas stay 0, so the motion is purely
		// sideways.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromXDelta,
				Animation.RELATIVE_TO_PARENT, toXDelta, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(SLIDE_DURATION_MSEC);
		return animation;
	}

	@Override
	public void changeToNextImageWithAnimation() {
		// The listener is set before next() so that it is in place when the playlist moves.
		setNextPlayListListener();
		if (getPlaylist().next()) {
			// The new image enters from the right (1f to 0f) while the old one leaves to the left
			// (0f to -1f). At the end of the list next() fails and nothing flips.
			flipChild(true, nextInAnimation, nextOutAnimation);
		}
	}

	@Override
	public void changeToPreviousImageWithAnimation() {
		setPreviousPlayListListener();
		if (getPlaylist().previous()) {
			// This mirrors the next case: the new image comes in from the left and the old one
			// goes out to the right.
			flipChild(false, previousInAnimation, previousOutAnimation);
		}
	}

	@Override
	public void createAnimation(Context context) {
		nextInAnimation = createSlide(1f, 0f);
		nextOutAnimation = createSlide(0f, -1f);
		previousInAnimation = createSlide(-1f, 0f);
		previousOutAnimation = createSlide(0f, 1f);
	}

	/**
	 * Single-image mode runs no timer, so start and stop have nothing to do.
	 */
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
