/*
 * Parcelable progress record for one transfer item. It wraps a DidlObjectInfo for content metadata
 * and keeps mutable state: the state value, total and current size, error code, queue index and a
 * cancelled flag. Metadata getters delegate to the wrapped info and return null, 0 or false when
 * it is absent. The mutable values are volatile boxed fields that ProgressListService reads and
 * writes from more than one thread. Parceling carries every field except index.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * プログレス情報を格納するエンティティクラスです.
 */
public class ProgressItem implements Parcelable {

	/**
	 * State values used by ProgressListService. Waiting items are started in list order, a running
	 * item has its task cancelled when removed, and failed items stay in the list.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_RESERVED = 4;

	/**
	 * finishTask shows the disk-full notification for ERROR_DISK_FULL and the general error
	 * notification for any other code.
	 */
	public static final int ERROR_FAILED = 11;
	public static final int ERROR_DISK_FULL = 12;

	private DidlObjectInfo info = null;
	/**
	 * Items start as waiting, and error reads ERROR_FAILED until setError is called.
	 */
	private volatile Integer state = STATE_WAITING;
	private volatile Long size = new Long(0);
	private volatile Long currentSize = new Long(0);
	private volatile Integer error = Integer.valueOf(ERROR_FAILED);
	/**
	 * Assigned by ProgressListService.add from a counter starting at 1, and used as the item's
	 * identity in removeProgressItem.
	 */
	private volatile Integer index = 0;
	private boolean cancelled = false;

	/**
	 * コンストラクタです. 
	 * @param info DidlObjectInfoオブジェクト
	 */
	public ProgressItem(DidlObjectInfo info) {
		// With null info the item keeps its defaults: size 0, and every delegating getter returns
		// null, 0 or false.
		if (info == null) {
			return;
		}
		this.info = info;
		// A null size in the info leaves size at 0 rather than null.
		if (info.getSize() != null) {
			this.size = info.getSize();
		}
	}

	public final String getAdditionalInfo() {
		if (info == null) {
			return null;
		}
		return info.getAdditionalInfo();
	}
	
	public final Long getBitrate() {
		// Both a null bitrate and -1 in the info are reported as 0.
		if (info == null || info.getBitrate() == null || info.getBitrate() == -1) {
			return new Long(0);
		}
		return new Long(info.getBitrate());
	}

	/**
	 * 暗号化済のコンテンツに対して変換後の平文サイズをBYTE単位で取得する。
	 *
	 * @return DidlObjectInfoが無い場合はnull。<br>
	 *          それ以外の場合はDidlObjectInfoの平文SIZEを返却する。
	 */
	public Long getCleartextSize() {
		if (info == null) {
			return null;
		}
		return info.getCleartextSize();
	}

	/**
	 * @return id
	 */
	public String getContainerId() {
		if (info == null) {
			return null;
		}
		return info.getContainerId();
	}

	public long getCurrentSize() {
		synchronized (currentSize) {
			return currentSize.longValue();
		}
	}

	public final String getDidlXml() {
		if (info == null) {
			return null;
		}
		return info.getDidlXml();
	}

	/**
	 * duration
	 * @return duration
	 */
	public final Long getDurationMsec() {
		if (info == null || info.getDuration() == null) {
			return new Long(0);
		}
		// TimeUtil converts the info's duration text to milliseconds, and a missing duration gives
		// 0.
		return Long.valueOf(TimeUtil.getDurationMsec(info.getDuration()));
	}

	public int getError() {
		synchronized (error) {
			return error.intValue();
		}
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * コンテンツ一覧xml内のindexを返却する.
	 * @return コンテンツ一覧xml内のindex（ 取得値が無い場合は0 ）
	 */
	public final int getIndexInXml() {
		if (info == null) {
			return 0;
		}
		return info.getIndexInXml();
	}

	public String getObjectId() {
		if (info == null) {
			return null;
		}
		return info.getObjectId();
	}

	public String getPath() {
		// Always null at this level.
		return null;
	}

	public String getResourceMimetype() {
		if (info == null) {
			return null;
		}
		return info.getResourceMimetype();
	}

	public final String getResourceUrl() {
		if (info == null) {
			return null;
		}
		return info.getResourceUrl();
	}

	public final Long getSize() {
		synchronized (size) {
			return size;
		}
	}

	public int getState() {
		synchronized (state) {
			return state.intValue();
		}
	}

	public final String getThumbnailUrl() {
		if (info == null) {
			return null;
		}
		return info.getThumbnailUrl();
	}

	public final String getTitle() {
		if (info == null) {
			return null;
		}
		return info.getTitle();
	}

	public String getUdn() {
		if (info == null) {
			return null;
		}
		return info.getUdn();
	}

	public final String getUpnpClass() {
		if (info == null) {
			return null;
		}
		return info.getUpnpClass();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * ムーブコンテンツがバックグラウンドでの転送モードで変換をサポートしているか否かを返却する。
	 *
	 * @return 変換をサポートする場合はtrue、それ以外の場合はfalseを返却する。
	 */
	public final boolean isSupportedTransferModeBackground() {
		if (info == null) {
			return false;
		}
		return info.getIsSupportedTransferModeBackground();
	}

	/**
	 * ムーブコンテンツがインタラクティブでの転送モードで変換をサポートしているか否かを返却する。
	 *
	 * @return 変換をサポートする場合はtrue、それ以外の場合はfalseを返却する。
	 */
	public final boolean isSupportedTransferModeInteractive() {
		if (info == null) {
			return false;
		}
		return info.getIsSupportedTransferModeInteractive();
	}

	/**
	 * ムーブコンテンツがストリーミングでの転送モードで変換をサポートしているか否かを返却する。
	 *
	 * @return 変換をサポートする場合はtrue、それ以外の場合はfalseを返却する。
	 */
	public final boolean isSupportedTransferModeStreaming() {
		if (info == null) {
			return false;
		}
		return info.getIsSupportedTransferModeStreaming();
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setCurrentSize(long size) {
		synchronized (currentSize) {
			// Assigns a new Long object, which readers see through the volatile field.
			currentSize = new Long(size);
		}
	}

	public void setError(int error) {
		synchronized (this.error) {
			this.error = Integer.valueOf(error);
		}
	}

	public void setIndex(int idx) {
		this.index = idx;
	}

	public void setSize(Long size) {
		synchronized (this.size) {
			this.size = size;
		}
	}

	public void setState(int state) {
		synchronized (this.state) {
			this.state = Integer.valueOf(state);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads fields in exactly this order, so the two must change
		// together. index is not written, so a copy rebuilt from a Parcel has index 0.
		dest.writeValue(info);
		dest.writeValue(state);
		dest.writeValue(size);
		dest.writeValue(currentSize);
		dest.writeValue(error);
		// The flag goes as a one-element array; readBooleanArray needs an array of the same
		// length, as the Parcel constructor provides.
		boolean[] array = {cancelled};
		dest.writeBooleanArray(array);
	}

	protected ProgressItem(Parcel in) {
		// Each readValue returns what writeValue stored, so a null written here, including a null
		// info, comes back as null.
		info = (DidlObjectInfo) in.readValue(DidlObjectInfo.class.getClassLoader());
		state = (Integer) in.readValue(Integer.class.getClassLoader());
		size = (Long) in.readValue(Long.class.getClassLoader());
		currentSize = (Long) in.readValue(Long.class.getClassLoader());
		error = (Integer) in.readValue(Integer.class.getClassLoader());
		boolean[] array = {false};
		in.readBooleanArray(array);
		cancelled = array[0];
	}

	public static final Parcelable.Creator<ProgressItem> CREATOR = new Parcelable.Creator<ProgressItem>() {
		public ProgressItem createFromParcel(Parcel in) {
			return new ProgressItem(in);
		}

		public ProgressItem[] newArray(int size) {
			return new ProgressItem[size];
		}
	};
}
