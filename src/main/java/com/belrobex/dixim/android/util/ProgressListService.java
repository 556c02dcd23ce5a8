/*
 * Service that runs a queue of ProgressItems one at a time. add numbers and appends an item,
 * starts it on the main thread only when nothing is running, and starts this service. finishTask
 * removes a successful item or marks a failed one, then starts the first waiting item. When no
 * item is waiting, it clears the foreground notification, calls allFinishTask, and stops the
 * service if the list is empty. Subclasses supply the tasks, items, notifications, intents and
 * update action, and each change to the list is broadcast through sendUpdate.
 */
package com.belrobex.dixim.android.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * プログレスリスト表示ログリストサービス
 */
public abstract class ProgressListService extends Service {

	/**
	 * バインダークラスです.
	 */
	public abstract class ProgressListBinder extends Binder {
		/**
		 * サービスを取得します.
		 */
		abstract public ProgressListService getService();
	}
	
	/**
	 * Created in onCreate, so the methods that use the list depend on onCreate having run.
	 */
	private volatile ArrayList<ProgressItem> progressItems = null;

	/**
	 * Added to getNotificationIdBaseNumber() to form the progress notification ID. endNotification
	 * cancels that ID and resets this number to 0.
	 */
	private int notificationNumber = 0;
	
	/**
	 * Next index to hand out. It only grows, so indexes are unique among items added to this
	 * instance.
	 */
	private int index = 1;

	private ProgressListTask runningTask = null;

	/**
	 * Created when the Service object is built, which Android does on the main thread, so posted
	 * work runs there.
	 */
	private final Handler handler = new Handler();

	private volatile ProgressItem currentItem = null;
	
	private void endNotification() {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(getNotificationIdBaseNumber() + notificationNumber);
		notificationNumber = 0;
	}

	private void startTask(ProgressItem item) {
		synchronized (currentItem) {
			item.setState(ProgressItem.STATE_RUNNING);
			runningTask = crateTask(item);
			runningTask.execute();
		}
	}

	protected void add(ProgressItem progressItem) {
		synchronized (progressItems) {
			progressItem.setIndex(index);
			progressItems.add(progressItem);
			index++;
			boolean running = false;
			for (ProgressItem item : progressItems) {
				if (item.getState() == ProgressItem.STATE_RUNNING) {
					running = true;
					break;
				}
			}
			// 実行中のアイテムが無い場合のみ追加したアイテムを開始する
			if (!running) {
				// The item is marked running before the post, so another add that arrives first
				// sees a running item and does not start a second task.
				currentItem = progressItem;
				currentItem.setState(ProgressItem.STATE_RUNNING);
				handler.post(new Runnable() {
					@Override
					public void run() {
						startTask(currentItem);
						startNotification();
					}
				});
			}
		}
		// Called on every add, so the service remains started until stopSelf in finishTask.
		startService(getStartServiceIntent());
		sendUpdate();
		Thread.yield();
	}

	public void addItem(DidlObjectInfo info) {
		add(createItem(info));
	}

	public void allCancel() {
		synchronized (progressItems) {
			for (int i = (progressItems.size() - 1); i >= 0; i--) {
				removeProgressItem(progressItems.get(i));
			}
		}
	}

	protected boolean checkDuplicate(DidlObjectInfo info) {
		synchronized (progressItems) {
			for (ProgressItem item : progressItems) {
				// Items with no resource URL never count as duplicates.
				if (info.getResourceUrl() != null && info.getResourceUrl().equals(item.getResourceUrl())) {
					// 同じURLでも失敗した場合は重複とみなさない
					if (item.getState() != ProgressItem.STATE_FAILED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void endErrorNotification() {
    	NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.cancel(getErrorNotificationId());
	}

	protected void finishTask(ProgressItem item, boolean result) {
		synchronized (progressItems) {
			if (result) {
				// Successful items leave the list. Failed items stay with STATE_FAILED, so they
				// are not picked again but still count toward the list size.
				progressItems.remove(item);
			}
			else {
				item.setState(ProgressItem.STATE_FAILED);
				if (item.getError() == ProgressItem.ERROR_DISK_FULL) {
					diskFullNotification();
				} else {
					errorNotification();
				}
			}
			ProgressItem waitingItem = null;
			// Picks the first waiting item in list order, which is insertion order.
			for (ProgressItem i : progressItems) {
				if (i.getState() == ProgressItem.STATE_WAITING) {
					waitingItem = i;
					break;
				}
			}
			// Cleared before the next task starts, so removeProgressItem does not cancel a task
			// that has already finished.
			runningTask = null;
			if (waitingItem != null) {
				startTask(waitingItem);
			}
			else {
				stopForeground(true);
				endNotification();
				allFinishTask();
				// No completion notification is shown after a failure, or when the finished item
				// was cancelled.
				if (result && !item.isCancelled()) {
					completeNotification();
				}
				// Failed items left in the list keep the service running here.
				if (progressItems.size() == 0) {
					stopForeground(true);
					stopSelf();
				}
			}
		}
		sendUpdate();
	}

	public int getNotificationNumber() {
		return notificationNumber;
	}

	public ProgressItem getProgressItem(int index) {
		synchronized (progressItems) {
			// A position at or past the size gives null; a negative position reaches ArrayList.get
			// and throws.
			if (progressItems.size() <= index) {
				return null;
			}
			return progressItems.get(index);
		}
	}

	public ProgressItem getProgressItem(String objectId) {
		if (objectId == null) {
			return null;
		}
		synchronized (progressItems) {
			for(ProgressItem item : progressItems) {
				if (objectId.equals(item.getObjectId())) {
					return item;
				}
			}
		}
		return null;
	}

	public int getProgressItemListSize() {
		synchronized (progressItems) {
			return progressItems.size();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		progressItems = new ArrayList<ProgressItem>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// If the process is killed, the system restarts the service and redelivers the last
		// Intent.
		return START_REDELIVER_INTENT;
	}

	public void removeAll() {
		synchronized (progressItems) {
			// Walking from the end keeps lower positions valid while removeProgressItem shrinks
			// the list.
			for (int i = (progressItems.size() - 1); i >= 0; i--) {
				removeProgressItem(getProgressItem(i));
			}
		}
	}

	public boolean removeProgressItem(ProgressItem item) {
		// The running task is read before locking, and only this captured task can be cancelled
		// below.
		ProgressListTask task = runningTask;
		synchronized (progressItems) {
			boolean result = false;
			for (ProgressItem i : progressItems) {
				// Items are matched by their assigned index, not by object identity, and then the
				// passed item is flagged as cancelled.
				if (i.getIndex() == item.getIndex()) {
					item.setCancelled(true);
					result = true;
					break;
				}
			}
			if (!result) {
				Log.i("ProgressListService", "removeProgressItem not found index=" + item.getIndex());
				return false;
			}
		}
		if (item != null) {
			// Only a running item has a task to cancel; waiting and failed items are just removed.
			if (item.getState() == ProgressItem.STATE_RUNNING && task != null) {
				task.cancel();
			}
		}
		synchronized (progressItems) {
			progressItems.remove(item);
		}
		return true;
	}

	protected void sendUpdate() {
		Intent intent = new Intent(getUpdateAction());
		BroadcastIntentUtil.sendBroadcastNotExported(this, intent);
	}

	public void setNotificationNumber(int notificationNumber) {
		this.notificationNumber = notificationNumber;
	}

	/**
	 * UDN・オブジェクトID・サムネイルURLからアイテムを生成し、リスト（progressItems）に追加する。
	 * @param udn - 対応DMPのUDN
	 * @param objectId - 対応DMPのオブジェクトID
	 * @param thumbnailUrl - サムネイルのURL
	 */
	protected void addItem(String udn, String objectId, String thumbnailUrl) {
		add(createItem(udn, objectId, thumbnailUrl));
	}

	/**
	 * Hook called when the queue has no waiting item left; it does nothing unless overridden.
	 */
	protected void allFinishTask() {
	}

	protected abstract void completeNotification();

	/**
	 * タスク情報を生成する抽象メソッドです. 
	 * @param progressItem プログレスアイテム
	 * @return タスク情報
	 */
	protected abstract ProgressListTask crateTask(ProgressItem progressItem);

	/**
	 * 表示リストアイテム情報を生成する抽象メソッドです.
	 * @param info DidlObjectインフォメーション
	 * @return プログレスアイテム
	 */
	protected abstract ProgressItem createItem(DidlObjectInfo info);
	
	/**
	 * 表示リストアイテム情報を生成する抽象メソッドです.
	 * @param udn Udn
	 * @param objectId ObjectId
	 * @param thumbnailUrl サムネイルURL
	 * @return プログレスアイテム
	 */
	protected abstract ProgressItem createItem(String udn, String objectId, String thumbnailUrl);

	protected abstract void diskFullNotification();

	protected abstract void errorNotification();

	/**
	 * アプリ名を取得する抽象メソッドです.
	 * @return アプリ名
	 */
	public abstract String getAppName();

	public abstract String getClassPackageName();

	/**
	 * エラー通知IDを取得する抽象メソッドです.
	 * @return エラー通知ID
	 */
	public abstract int getErrorNotificationId();

	/**
	 * アクティビティクラス名(コンテンツリストクラス)を取得する抽象メソッドです.
	 * @return アクティビティクラス名
	 */
	public abstract String getListActivityClassName();

	public abstract int getNotificationIdBaseNumber();

	protected abstract Intent getStartServiceIntent();
	
	protected abstract String getUpdateAction();

	protected abstract void startNotification();
}
