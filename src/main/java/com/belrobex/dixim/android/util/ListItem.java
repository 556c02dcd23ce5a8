package com.belrobex.dixim.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * リスト表示をするための抽象クラス
 *
 */
public abstract class ListItem {

	/**
	 * Tells whether the item shows a fixed icon or a loaded thumbnail.
	 */
	public static enum IconType {
		ICON, THUMBNAIL;
	}

	/**
	 * 選択されているかどうか
	 */
	private boolean	selected	= false;

	/**
	 * アイコン
	 */
	private Bitmap			bitmap;

	/**
	 * bitmapLoadに失敗しているかどうか
	 */
	private boolean failBitmapLoad = false;

	/**
	 * サブアイコンリソースIDを取得します。
	 *
	 * @return　サブアイコンリソースID
	 */
	public abstract int getSubIconId();

	/**
	 * デフォルトアイコン
	 *
	 * @return リソースID
	 */
	public abstract int getDefaultIconResourceId();

	/**
	 * タイトル
	 *
	 * @return タイトル
	 */
	public abstract String getTitle();

	/**
	 * タイトル（グリッド表示)
	 *
	 * @return タイトル
	 */
	public String getTitleAtGridView() {
		// Grid view shows the list title unless a subclass overrides this.
		return getTitle();
	}

	/**
	 * 第１情報（グリッド表示)
	 *
	 * @return 第１情報（グリッド表示)
	 */
	public String getFirstInfo() {
		// Info getters return null by default; subclasses override the ones they display.
		return null;
	}

	/**
	 * 第2情報（グリッド表示)
	 *
	 * @return 第2情報（グリッド表示)
	 */
	public String getSecondInfo() {
		return null;
	}

	/**
	 * 第３情報（グリッド表示)
	 * @param context コンテキスト
	 *
	 * @return 第３情報（グリッド表示)
	 */
	public String getThirdInfo(Context context) {
		return null;
	}

	/**
	 * 第４情報（グリッド表示)
	 *
	 * @return 第４情報（グリッド表示)
	 */
	public String getFourthInfo() {
		return null;
	}

	/**
	 * 子要素数を取得
	 *
	 * @return　子要素数
	 */
	public String getChildCount() {
		// The child count is returned as display text; null by default.
		return null;
	}

	/**
	 * アイコンtypeを取得
	 * @return　アイコンType
	 */
	public abstract IconType getIconType();

	/**
	 * アイコンURLを取得します。
	 *
	 * @return アイコンURL
	 */
	public abstract String getIconUrl();

	/**
	 * 説明を含むかどうか
	 *
	 * @return 結果
	 */
	public abstract boolean containDescription();

	/**
	 * アイコンを取得
	 *
	 * @return　bitmap
	 */
	public Bitmap getIcon() {
		return bitmap;
	}

	/**
	 * アイコンを設定
	 *
	 * @param bitmap
	 */
	public void setIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * One-way flag with no reset; once set, hasLoadableIcon stays false for this item.
	 */
	public void setFailBitmapLoad() {
		failBitmapLoad = true;
	}

	/**
	 * 選択されているかどうかを設定します。
	 *
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 選択されているかどうかを取得します。
	 *
	 * @return selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * アイコンを読み込まれるかどうか
	 * @return 読み込まれるかどうか
	 */
	public boolean hasLoadableIcon() {
		if (failBitmapLoad) {
			return false;
		}
		// A null or empty URL means there is nothing to load.
		return !TextUtils.isEmpty(getIconUrl());
	}
}
