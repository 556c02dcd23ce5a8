/*
 * Base activity that binds a set of registered services after creation and tells the subclass once
 * every successful bind has connected. Each registered Intent gets a WithBindServiceConnection
 * that can start the service and then binds it. Its onServiceConnected calls
 * withServiceConnectedAction, which fires onWithServiceConnected only when no bound service is
 * still waiting, and then replays the start and resume hooks for lifecycle calls that already
 * happened. Boolean flags record which lifecycle steps have run, so that a later onStart or
 * onResume posts the connected hooks directly. onDestroy unbinds everything and empties the
 * registry.
 */
package com.belrobex.dixim.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * サービスとの接続処理を隠蔽するActivity<br>
 * 利用したいサービスをあらかじめ登録して置き、onCreate後にまとめてバインドする<br>
 * bindService()呼び出し時に、startService()も内部的に呼び出すことができる<br>
 * サービスへの接続処理が完了したタイミングで、利用クラスの各種リスナーイベントに<br>
 * 任意の処理を行うことができるようになる。
 *
 */
public abstract class WithBindServiceActivity extends PermissionCheckActivity {
	/**
	 * 30000 ms is passed to TimeOutTask, but only when runnableServiceConnectionTimeOut returns a
	 * runnable.
	 */
	private static final int TIME_OUT_MS_SERVICE_CONNECTION = 30000;
	/**
	 * Keyed by registration key; registering the same key again replaces the earlier connection.
	 */
	private Map<String, WithBindServiceConnection> mConnMap = new ConcurrentHashMap<>();
	/**
	 * Once true, registerWithBindService refuses new entries; onDestroy sets it back to false.
	 */
	private boolean mblCalledExecuteWithBindService = false;
	private Handler mHandler = new Handler();
	private TimeOutTask timeOutTask = null;
	/**
	 * True after onWithServiceConnected has been delivered, so later onStart and onResume post
	 * their connected hooks straight away.
	 */
	private boolean mblCalledOnWithServiceConnected = false;
	/**
	 * Together with mblCalledOnStart, this records whether the activity is currently resumed or
	 * started, so a late connection knows which hooks to replay.
	 */
	private boolean mblCalledOnResume = false;
	private boolean mblCalledOnStart = false;
	/**
	 * Starts true because the activity is not resumed until onResume runs.
	 */
	private boolean mblPausing = true;

	/**
	 * 登録済みのサービスがすべて接続された時に呼び出される
	 * オーバーライドが必須
	 * 空メソッドがデフォルトで存在しないことに注意
	 */
	protected abstract void onWithServiceConnected();

	/**
	 * サービスがコネクション済みの場合のみ呼び出される
	 * オーバーライドが必須
	 * 空メソッドがデフォルトで存在しないことに注意
	 */
	protected abstract void onResumeWithServiceConnected();

	/**
	 * サービスがコネクション済みの場合のみ呼び出される
	 * オーバーライドが必須
	 * 空メソッドがデフォルトで存在しないことに注意
	 */
	protected abstract void onStartWithServiceConnected();

	/**
	 * サービスが切断された場合に呼び出される
	 * オーバーライドが必須
	 * 空メソッドがデフォルトで存在しないことに注意
	 */
	protected abstract void onWithServiceDisconnected(ComponentName className);

	/**
	 * The default null means no timeout task is scheduled; a subclass returns a runnable to get
	 * one.
	 */
	protected Runnable runnableServiceConnectionTimeOut() {
		return null;
	}

	public final boolean isPausing() {
		return mblPausing;
	}

	/**
	 * mblExecuteBindService means bindService was called and must be undone by unbindService.
	 * mblSucceedBindService means the platform accepted the bind. mService is non-null only
	 * between onServiceConnected and a disconnect or unbind.
	 */
	private class WithBindServiceConnection implements ServiceConnection {
		private WithBindServiceActivity that = WithBindServiceActivity.this;
		private IBinder mService = null;
		private Intent mIntent;
		private boolean mblExecuteBindService = false;
		private boolean mblWithStartService;
		private boolean mblSucceedBindService = false;

		public WithBindServiceConnection(Intent intent, boolean blWithStartService) {
			mIntent = intent;
			mblWithStartService = blWithStartService;
		}

		public IBinder getService() {
			return mService;
		}

		public boolean isSucceedBindService() {
			return mblSucceedBindService;
		}

		public boolean bindService() {
			// A connection binds at most once; a repeated call returns the earlier result without
			// binding again.
			if(mblExecuteBindService || mblSucceedBindService) {
				return mblSucceedBindService;
			}

			if(mIntent == null) {
				return false;
			}
			if(mblWithStartService) {
				ComponentName name = that.startService(mIntent);
				// A null ComponentName means the service was not started, so no bind is attempted
				// and both flags stay false.
				if(name == null) {
					return false;
				}
			}
			// This is set before binding so that unbindService later undoes the call even if
			// bindService returned false.
			mblExecuteBindService = true;
			mblSucceedBindService = that.bindService(mIntent, this, Context.BIND_AUTO_CREATE);
			return mblSucceedBindService;
		}

		public void unbindService() {
			if(mblExecuteBindService) {
				that.unbindService(this);
				mService = null;
				mblExecuteBindService = false;
				mblSucceedBindService = false;
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is stored even while the activity is finishing, so findWithBindService
			// still sees it; only the callback is skipped.
			mService = service;
			if(that.isFinishing()) {
				return;
			}
			that.withServiceConnectedAction();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			// Clearing this takes the entry out of the set that withServiceConnectedAction waits
			// on, so the other services can still complete.
			mblSucceedBindService = false;
			if(that.isFinishing()) {
				return;
			}
			that.onWithServiceDisconnected(className);
		}
	}

	/**
	 * This runs after each connection, and once at the start if nothing was bound. It returns
	 * early while any successfully bound service has no binder yet. For example, with three keys
	 * where one failed to bind, it waits for the other two. It may run again after a later
	 * reconnect, so onWithServiceConnected can be delivered more than once.
	 */
	private void withServiceConnectedAction() {
		for(WithBindServiceConnection item : mConnMap.values()) {
			// Wait until every successfully bound service is connected.
			if(item.isSucceedBindService() && (item.getService() == null)) {
				return;
			}
		}

		if(timeOutTask != null) {
			timeOutTask.cancel();
		}
		timeOutTask = null;

		this.onWithServiceConnected();
		if(mblCalledOnStart) {
			// The hooks are posted rather than called, so they run after onWithServiceConnected
			// returns, with the start hook before the resume hook.
			this.getHandler().post(new SafetyRunnable(this) {
				@Override
				protected void main() {
					onStartWithServiceConnected();
				}
			});
		}
		if(mblCalledOnResume) {
			this.getHandler().post(new SafetyRunnable(this) {
				@Override
				public void main() {
					onResumeWithServiceConnected();
				}
			});
		}
		mblCalledOnWithServiceConnected = true;
	}

	/**
	 * サービスへのコネクションを追加する<br>
	 * バインド処理の開始後は変更不可
	 *
	 * @param key 利用したいサービスを識別するキー
	 * @param intent Intent
	 * @param blWithStartService startServiceも行うかのフラグ
	 * @return 登録できた場合にtrueを返す。(バインド処理の開始後、引数にnull, 空文字を渡した場合はfalse)
	 */
	public final boolean registerWithBindService(String key, Intent intent, boolean blWithStartService) {
		if(mblCalledExecuteWithBindService) {
			// バインド処理開始後は差し替え不可
			return false;
		}
		if(key == null || key.isEmpty()) {
			return false;
		}
		if(intent == null) {
			return false;
		}
		WithBindServiceConnection newCon = new WithBindServiceConnection(intent, blWithStartService);
		// No unbind is needed when replacing an entry, because nothing is bound before
		// executeWithBindService runs.
		mConnMap.put(key, newCon);
		return true;
	}

	/**
	 * Returns null for an empty or unknown key, and for a service that has not connected yet or
	 * has disconnected.
	 */
	public final IBinder findWithBindService(String key) {
		IBinder service = null;
		if(key == null || key.isEmpty()) {
			return service;
		}
		WithBindServiceConnection item = mConnMap.get(key);
		if(item != null) {
			service = item.getService();
		}
		return service;
	}

	public final Handler getHandler() {
		return mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mblCalledOnWithServiceConnected = false;
		mblCalledOnStart = false;
		mblCalledOnResume = false;
		// Binding is posted so that it runs only after this onCreate chain has returned, including
		// any registrations the subclass makes after calling super.onCreate.
		this.getHandler().post(new SafetyRunnable(this) {
			@Override
			protected void main() {
				executeWithBindService();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Before the first full connection this is skipped; withServiceConnectedAction replays the
		// hook later by checking mblCalledOnStart.
		if(mblCalledOnWithServiceConnected) {
			this.getHandler().post(new SafetyRunnable(this) {
				@Override
				protected void main() {
					onStartWithServiceConnected();
				}
			});
		}
		mblCalledOnStart = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mblPausing = false;
		if(mblCalledOnWithServiceConnected) {
			this.getHandler().post(new SafetyRunnable(this) {
				@Override
				protected void main() {
					onResumeWithServiceConnected();
				}
			});
		}
		mblCalledOnResume = true;
	}

	/**
	 * Pause <br>
	 * 接続タイムアウトの監視を停止する
	 */
	@Override
	protected void onPause() {
		// Clearing this stops a connection that arrives while paused from posting
		// onResumeWithServiceConnected.
		mblCalledOnResume = false;
		mblPausing = true;

		// The timeout is not restarted on resume, but a connection that completes later still
		// fires the connected callbacks.
		if(timeOutTask != null) {
			timeOutTask.cancel();
		}
		timeOutTask = null;

		super.onPause();
	}

	@Override
	protected void onStop() {
		mblCalledOnStart = false;
		super.onStop();
	}

	/**
	 * Destroy <br>
	 * サービスの接続をクリア
	 */
	@Override
	protected void onDestroy() {
		// Only entries that attempted a bind are unbound; clearing the map lets a new round of
		// registration begin.
		for(WithBindServiceConnection item : mConnMap.values()) {
			item.unbindService();
		}
		mConnMap.clear();
		mblCalledOnWithServiceConnected = false;
		mblCalledExecuteWithBindService = false;
		super.onDestroy();
	}

	/**
	 * Schedules the optional timeout, then tries to bind every registered service. If none bound,
	 * because the map was empty or every bind failed, the connected callback fires at once so the
	 * subclass is not left waiting.
	 */
	private void executeWithBindService() {
		{
			// Run setting's time out
			Runnable runnableTimeOut = runnableServiceConnectionTimeOut();
			if(runnableTimeOut != null) {
				timeOutTask = new TimeOutTask(this.getHandler(), runnableTimeOut, TIME_OUT_MS_SERVICE_CONNECTION);
				timeOutTask.execute();
			}
		}
		{
			boolean blWaiting = false;
			for(WithBindServiceConnection item : mConnMap.values()) {
				if(item.bindService()) {
					blWaiting = true;
				}
			}
			if(!blWaiting) {
				withServiceConnectedAction();
			}
		}
		mblCalledExecuteWithBindService = true;
	}
}
