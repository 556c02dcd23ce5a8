/*
 * Shows listener-built Presentations on the secondary display that MediaRouter selects for live
 * video, and tells the listener which of the default and external displays to suspend or resume.
 * onResume registers the route callback and syncs once, onPause unregisters it and suspends
 * whatever is showing, and onStop dismisses any presentation. Route events and resumes all go
 * through updatePresentation, which compares the current presentation's display with the selected
 * one. The presentation field and the paused flag are shared with the dismiss listener. As a
 * result, a dismissal switches back to the default display only while active and when no newer
 * presentation has taken over.
 */
package com.belrobex.dixim.android.util;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRouter;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * 外部ディスプレイ表示対応を提供するためのヘルパ
 *
 * 第二ディスプレイを検知して自動的にPresentationを有効化する
 *
 * Android APIレベル17以降で有効になります。
 *
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class ExternalDisplayHelperImpl extends ExternalDisplayHelper {
	private static final String TAG = "ExternalDisplayHelper";

	/**
	 * 一時停止中かどうかを示すフラグ
	 *
	 * onPause中はMediaRouterのイベントを受け付けないようにする。
	 * また一時停止中でない場合は、外部ディスプレイのPresentationが中断された際に内部ディスプレイを復帰させる。
	 */
	private boolean paused;

	/**
	 * 外部ディスプレイ状態の変化を検知し、プレゼンテーションを作成・破棄する
	 *
	 */
	private MediaRouter.SimpleCallback mediaRouterCallback;

	/**
	 * 外部ディスプレイを有効化するために参照するMediaRouter
	 */
	private MediaRouter mediaRouter;

	/**
	 * アタッチ中のプレゼンテーション
	 */
	private Presentation presentation;

	/**
	 * Never null here, since ExternalDisplayHelper.create builds this class only with a non-null
	 * listener.
	 */
	private OnDisplayEventListener listener;

	public ExternalDisplayHelperImpl(Context context, OnDisplayEventListener listener) {
		super();

		this.listener = listener;
		this.paused = false;

		// Selection events for other route types are ignored, while a presentation-display change
		// on any route triggers a resync.
		this.mediaRouterCallback = new MediaRouter.SimpleCallback() {
			@Override
			public void onRouteSelected(MediaRouter router, int type,
			                            MediaRouter.RouteInfo info) {
				if (type == MediaRouter.ROUTE_TYPE_LIVE_VIDEO) {
					updatePresentation();
				}
			}

			@Override
			public void onRouteUnselected(MediaRouter router, int type,
			                              MediaRouter.RouteInfo info) {
				if (type == MediaRouter.ROUTE_TYPE_LIVE_VIDEO) {
					updatePresentation();
				}
			}

			/**
			 * ルートの設定変更イベント
			 *
			 * ディスプレイ単体の状態変更時にも通知される
			 */
			@Override
			public void onRoutePresentationDisplayChanged(
					MediaRouter router, MediaRouter.RouteInfo info) {
				updatePresentation();
			}
		};
		// No callback is registered here; onResume must run before route events are handled.
		mediaRouter = (MediaRouter)context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
	}

	@Override
	public void onPause() {
		// Removing the callback first keeps route events from touching the displays while paused.
		// suspendContents then suspends the external display if a presentation is up, else the
		// default one.
		mediaRouter.removeCallback(this.mediaRouterCallback);
		this.paused = true;
		suspendContents();
	}

	@Override
	public void onResume() {
		// updatePresentation catches up on any display change missed while the callback was
		// removed.
		mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mediaRouterCallback);
		this.paused = false;
		updatePresentation();
	}

	@Override
	public void onStop() {
		// Clearing the field lets a later updatePresentation build a fresh presentation; the
		// dismiss listener still reports the dismissed one through onDismissPresentation.
		if (presentation != null) {
			presentation.dismiss();
			presentation = null;
		}
	}

	/**
	 * ディスプレイ関連の処理
	 */

	/**
	 * 外部ディスプレイにPresentationを作成する
	 */
	private void createPresentation(Display display) {
		// The field is set even when the listener returns null, so updatePresentation then sees no
		// presentation and resumes the default display.
		Presentation presentation = listener.onCreatePresentation(display);
		this.presentation = presentation;
		if(presentation == null)
		{
			return;
		}

		presentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Hands the dismissed presentation to the listener and clears the field unless a
				// newer presentation has replaced it.
				final Presentation dismissedPresentation = (Presentation) dialog;
				final boolean replaced = ExternalDisplayHelperImpl.this.presentation != null
						&& ExternalDisplayHelperImpl.this.presentation != dismissedPresentation;
				if (!replaced) {
					ExternalDisplayHelperImpl.this.presentation = null;
				}
				// While paused, onPause already suspended the displays, so nothing is switched
				// here. Nor is it when a newer presentation is showing.
				if(!paused && !replaced) {
					suspendExternalDisplay();
					resumeDefaultDisplay();
				}

				listener.onDismissPresentation(dismissedPresentation);
			}
		});

		// If the display went away before show, the field is cleared and updatePresentation falls
		// back to the default display.
		try {
			this.presentation.show();
		} catch (WindowManager.InvalidDisplayException ex) {
			Log.w(TAG, "Couldn't show presentation!  Display was removed in "
					+ "the meantime.", ex);
			this.presentation = null;
		}
	}

	/**
	 * {@link #mediaRouter}を使用して現在有効なPresentation用のDisplayを求める
	 *
	 * @return 対象のDisplay、無ければ{@code null}
	 */
	private Display getPresentationDisplay() {
		MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		// Returns null when no live-video route is selected or the selected route offers no
		// presentation display.
		return route != null? route.getPresentationDisplay() : null;
	}

	private void resumeDefaultDisplay() {
		listener.onResumeDefaultDisplay();
	}

	private void resumeExternalDisplay() {
		listener.onResumeExternalDisplay();
	}

	/**
	 * 表示中のディスプレイを中断する
	 *
	 * Presentation表示中は外部ディスプレイを、そうでなければデフォルトディスプレイを中断する
	 */
	private void suspendContents() {
		if (presentation != null) {
			suspendExternalDisplay();
		} else {
			suspendDefaultDisplay();
		}
	}

	private void suspendDefaultDisplay() {
		listener.onSuspendeDefaultDisplay();
	}

	private void suspendExternalDisplay() {
		listener.onSuspendExternalDisplay();
	}

	/**
	 * 外部ディスプレイを使用するか否かを選択する
	 */
	private void updatePresentation() {
		Display selectedDisplay = getPresentationDisplay();

		// Example: a presentation on display A when the route moves to display B is dismissed
		// here, a new one is created on B below, and resumeExternalDisplay runs. If the route
		// moves to no display, the old one is dismissed and resumeDefaultDisplay runs instead.
		if (presentation != null && presentation.getDisplay() != selectedDisplay) {
			// 選択ディスプレイが切り替わった場合、既存のものを予め破棄しておく
			presentation.dismiss();
			presentation = null;
		}
		// The default display is suspended before creating, so if creation fails, the final branch
		// resumes it again.
		if (presentation == null && selectedDisplay != null) {
			// デフォルトディスプレイを中断してからPresentationを作成する
			suspendDefaultDisplay();
			createPresentation(selectedDisplay);
		}

		// 結果を通知する
		if (presentation != null) {
			resumeExternalDisplay();
		} else {
			resumeDefaultDisplay();
		}
	}
}
