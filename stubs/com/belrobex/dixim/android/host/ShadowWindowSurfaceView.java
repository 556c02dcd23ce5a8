package com.belrobex.dixim.android.host;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the window's part in a SurfaceView (the host's part): Robolectric's SurfaceView never gets a
 * surface. As a window does, the view gets its surface once it is laid out in the window and visible itself
 * (surfaceCreated, then surfaceChanged with its size), a new size on a layout (surfaceChanged), and loses it when it
 * is hidden or leaves the window (surfaceDestroyed). Robolectric's windows report no visibility of their own (GONE),
 * so the window's showing and hiding is not followed.
 */
@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {
	private boolean created;
	private int width;
	private int height;

	/** As the view's own does, less what needs a real window: its frame listener updates the surface before each frame. */
	@Implementation
	@Override
	protected void onAttachedToWindow() {
		ReflectionHelpers.setField(realView, "mAttachedToWindow", true); // the view clears both when it leaves the window
		ReflectionHelpers.setField(realView, "mGlobalListenersAdded", true);
		realView.getViewTreeObserver().addOnPreDrawListener(ReflectionHelpers.getField(realView, "mDrawListener"));
	}

	/** Called by the view when it is shown, hidden or leaves its window, and by its frame listener. */
	@Implementation
	protected void updateSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = getFakeSurfaceHolder();
		SurfaceHolder.Callback[] callbacks = holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]);
		boolean visible = ReflectionHelpers.<Boolean>getField(realView, "mAttachedToWindow")
				&& realView.getVisibility() == View.VISIBLE && ReflectionHelpers.<Boolean>getField(realView, "mHaveFrame");
		if (visible && (!created || width != realView.getWidth() || height != realView.getHeight())) {
			if (!created) {
				created = true;
				for (SurfaceHolder.Callback callback : callbacks) {
					callback.surfaceCreated(holder);
				}
			}
			width = realView.getWidth();
			height = realView.getHeight();
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
			}
		} else if (!visible && created) {
			created = false;
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceDestroyed(holder);
			}
		}
	}
}
