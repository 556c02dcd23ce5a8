/*
 * Shows native video output on its surface and keeps the displayed area at a packed width:height
 * ratio. init hands the view's SurfaceHolder to the SecurePlayerJni helper and registers
 * surfaceCallback. That callback reattaches the display when the surface is created and detaches
 * it when the surface is destroyed. clear unregisters the callback, detaches the display and drops
 * the helper. onMeasure and setAspectRatio apply the same ratio rules as CaptionView.
 */
package com.belrobex.dixim.android.secureplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrobex.dixim.android.secureplayer.helper.SecurePlayerJni;

public class SecureVideoView extends SurfaceView {

	/**
	 * アスペクト比
	 */
	public static final int RATIO_FILL_PARENT = 0;	
	/**
	 * The ratio's width is in the upper 16 bits and its height in the lower 16, so this unpacks to
	 * 4 and 3 in onMeasure.
	 */
	public static final int RATIO_4x3 = (4<<16)|3;
	public static final int RATIO_16x9 = (16<<16)|9;
	
	private int aspectRatio = 0;
	
	private SecurePlayerJni helper = null;
	
	private boolean isResumedView = false;
	
	public SecureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SecureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecureVideoView(Context context) {
		super(context);
	}
	
	/**
	 * Viewの表示可否でイベント処理を行う
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		public void surfaceCreated(SurfaceHolder holder) {
			// 表示可能
			if(helper != null) {
				// Surface events before init or after clear leave things untouched, because the
				// helper is null then.
				resumeView();
			}
		}
	
		public void surfaceDestroyed(SurfaceHolder holder) {
			// 表示停止
			if(helper != null) {
				suspendView();
			}
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	};
	
	/**
	 * 再描画対応
	 */
	private void resumeView() {
		// Locks on the view so resume and suspend cannot interleave their setDisplay calls and
		// flag updates.
		synchronized (this) {
			if(helper != null) {
				// ネイティブ側に描画指定
				helper.setDisplay(getHolder());
			}
			if(getHolder() != null) {
				isResumedView = true;
			}
		}
	}
	/**
	 * 再描画対応
	 */
	private void suspendView() {
		synchronized (this) {
			if(helper != null) {
				// ネイティブ側に描画を指定しないように setDisplay(null)
				helper.suspendView();
				helper.setDisplay(null);	
			}
			isResumedView = false;
		}
	}
	/**
	 * クリアする
	 */
	public void clear() {
		// The callback is removed first so no surface event can resume the helper during teardown;
		// suspendView still needs the helper, so it is nulled last.
		getHolder().removeCallback(surfaceCallback);
		suspendView();	// 描画を先にネイティブ側で停止
		helper = null;
	}
	
	/**
	 * アスペクト比を取得する
	 */
	public int getAspectRatio() {
		return aspectRatio;
	}
	
	public void init(SecurePlayerJni plyaer) {
		helper = plyaer;
		// The display is set at once without waiting for surfaceCreated, while isResumedView stays
		// false until that callback runs; the player passed in must be non-null.
		helper.setDisplay(getHolder());
		
		getHolder().addCallback(surfaceCallback);
	}

	public boolean isResumedView() {
		return isResumedView;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	// 伸縮モードの場合
    	if(aspectRatio == RATIO_FILL_PARENT) {
    		return;
    	}
    	
    	int measuredWidth = this.getMeasuredWidth();
    	int measuredHeight = this.getMeasuredHeight();
    	
		int width = aspectRatio>>16;
		int height = aspectRatio & 0x0000FFFF;
		if((measuredWidth>0 && measuredHeight>0) && (width>0 && height>0)) {
			float scaled_w = (float)measuredWidth / (float)width;
    		float scaled_h = (float)measuredHeight / (float)height;
    		
    		// At 1920x1000 with 16:9 the width becomes 1778; at 1920x1200 the height becomes 1080.
    		if(scaled_w * height > measuredHeight) {
    			measuredWidth = (int)( (float)width * (float)scaled_h + 0.5 );
    		} else {
    			measuredHeight = (int)( (float)height * (float)scaled_w + 0.5 );
    		}
			
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}
	
	/**
	 * アスペクト比を設定
	 * @param aspect 上位16ビットが横、下位16ビットが縦の比率（{@link #RATIO_FILL_PARENT}で全体に伸縮）
	 */
	public void setAspectRatio(int aspect) {
		if(aspect != RATIO_FILL_PARENT) {
			aspectRatio = aspect;
		} else {
			// The view must already have layout params, for example from being added to a parent
			// layout.
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height= ViewGroup.LayoutParams.MATCH_PARENT;
			aspectRatio = 0;
		}
		requestLayout();
	}

}
