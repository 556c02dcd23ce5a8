package com.belrobex.dixim.android.player;

import android.content.Context;
import android.os.PowerManager.WakeLock;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.belrobex.dixim.android.util.MediaPlayList;

/**
 * Steps through the playlist on a timer with a cross-fade, keeping the screen on while it runs.
 * At the end of the list the playlist reports completion and the activity stops the show.
 */
public class SlideShowViewer extends ImageViewer {
	// createAnimation runs in the base constructor, so these fields have no initializers.
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private int intervalMsec;
	private boolean running;

	private final Runnable advance = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			changeToNextImageWithAnimation();
			getViewFlipper().postDelayed(this, intervalMsec);
		}
	};

	public SlideShowViewer(Context context, ViewFlipper viewFlipper, MediaPlayList list,
			OnChangedChildViewListener changedChildViewListener,
			OnErrorDecodeImageListener errorDecodeImageListener, WakeLock wakeLock,
			int viewerWidth, int viewerHeight) {
		super(context, viewFlipper, list, changedChildViewListener, errorDecodeImageListener,
				wakeLock, viewerWidth, viewerHeight);
	}

	public void setIntervalSlideShow(int intervalMsec) {
		this.intervalMsec = intervalMsec;
	}

	@Override
	public void changeToNextImageWithAnimation() {
		setNextPlayListListener();
		if (getPlaylist().next()) {
			flipChild(true, fadeInAnimation, fadeOutAnimation);
		}
	}

	@Override
	public void changeToPreviousImageWithAnimation() {
		setPreviousPlayListListener();
		if (getPlaylist().previous()) {
			flipChild(false, fadeInAnimation, fadeOutAnimation);
		}
	}

	@Override
	public void createAnimation(Context context) {
		fadeInAnimation = AnimationUtils.loadAnimation(context, AppResourceIds.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	}

	@Override
	public void start() {
		running = true;
		wakeLockAcquire();
		getViewFlipper().postDelayed(advance, intervalMsec);
	}

	@Override
	public void stop() {
		running = false;
		getViewFlipper().removeCallbacks(advance);
		wakeLockRelease();
	}
}
