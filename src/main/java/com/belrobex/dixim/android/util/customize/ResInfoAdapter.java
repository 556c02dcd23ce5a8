/*
 * Backs the selector list with ResInfo entries and leaves view creation and binding to subclasses
 * through createView and updateViewImpl. The constructor filters the given list once by MIME type.
 * getView reuses a passed view, creating one only when none is given, then binds it for positions
 * in range.
 */
package com.belrobex.dixim.android.util.customize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * リソースセレクターダイアログに表示するリソース情報アダプタクラス
 *
 */
public abstract class ResInfoAdapter extends BaseAdapter {
	private List<ResInfo> objects = null;

	/**
	 * コンストラクタ
	 * @param resId リソースID。未使用
	 * @param objs リソース一覧
	 */
	public ResInfoAdapter(int resId, List<ResInfo> objs) {
		// The filter removes entries from objs itself and keeps that same list, so the caller sees
		// the removals, and the list must support removeAll whenever something is filtered.
		this.objects = removeExtarnalRes(objs);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public ResInfo getItem(int position) {
		// Positions outside the list give null instead of throwing.
		if (null == objects || 0 == objects.size()) {
			return null;
		}
		try {
			return objects.get(position);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = createView(parent);
		}
		// リストの範囲内のときのみ更新
		if (0 <= position && getCount() > position) {
			updateView(position, convertView, parent);
		}

		return convertView;
	}

	/**
	 * リソース情報一覧から別端末のセキュアリソースを削除
	 * @param objs リソース一覧
	 * @return 別端末のセキュアリソースが削除された後のリソース一覧
	 */
	private List<ResInfo> removeExtarnalRes(List<ResInfo> objs) {
		List<ResInfo> removeList = new ArrayList<ResInfo>();
		// Only the first matching branch runs, in this priority: foreign encrypted entries, then a
		// local move entry, then any secure entry.
		if (hasAnotherLocalSecureRes(objs)) {
			// ローカルセキュアリソース(mimetype: application/x-dixim-encrypted)は他端末用のセキュアリソースなので、表示しない
			for (ResInfo objInfo : objs) {
				// Uses contains, so dl-data entries are removed along with the other encrypted
				// ones.
				if (objInfo != null
					&& objInfo.getResourceMimetype() != null
					&& objInfo.getResourceMimetype().contains("application/x-dixim-encrypted")
					) {
					removeList.add(objInfo);
				}
			}
		} else if (hasLocalMoveContentsRes(objs)) {
			// ローカルムーブリソース(mimetype: application/x-dixim-encrypted-dl-data)がある場合は、それ以外のリソースを表示しない
			for (ResInfo objInfo : objs) {
				// Entries with a null MIME type are kept here and in the next branch.
				if (objInfo != null
					&& objInfo.getResourceMimetype() != null
					&& !objInfo.getResourceMimetype().equals("application/x-dixim-encrypted-dl-data")
					) {
					removeList.add(objInfo);
				}
			}
		} else if (hasSecureRes(objs)) {
			// セキュアリソースがある場合は、application/x-dtcp1以外のリソースを表示しない
			for (ResInfo objInfo : objs) {
				if (objInfo != null
					&& objInfo.getResourceMimetype() != null
					&& !objInfo.getResourceMimetype().equals("application/x-dtcp1")
					) {
					removeList.add(objInfo);
				}
			}
		}
		// removeAll drops every element equal to a listed one, so duplicates are removed together.
		if (removeList.size() > 0) {
			objs.removeAll(removeList);
		}
		return objs;
	}

	/**
	 * リソース情報に別端末セキュアリソースが含まれているか
	 * @param objs リソース一覧
	 * @return true:別端末セキュアリソースが含まれる
	 */
	private boolean hasAnotherLocalSecureRes(List<ResInfo> objs) {
		for (ResInfo objInfo : objs) {
			// Matches encrypted types other than exactly dl-data; a dl-data entry on its own does
			// not count.
			if (objInfo != null
				&& objInfo.getResourceMimetype() != null
				&& objInfo.getResourceMimetype().contains("application/x-dixim-encrypted")
				&& !objInfo.getResourceMimetype().equals("application/x-dixim-encrypted-dl-data")
				) {
					return true;
			}
		}
		return false;
	}

	/**
	 * リソース情報にムーブリソースが含まれているか
	 * @param objs リソース一覧
	 * @return true:ムーブリソースが含まれる
	 */
	private boolean hasLocalMoveContentsRes(List<ResInfo> objs) {
		for (ResInfo objInfo : objs) {
			// Needs both the dl-data type and isLocalContentsRes; a dl-data entry that is not
			// local falls through to hasSecureRes.
			if (objInfo != null
					&& objInfo.getResourceMimetype() != null
					&& objInfo.getResourceMimetype().equals("application/x-dixim-encrypted-dl-data")
					&& objInfo.isLocalContentsRes()
					) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リソース情報にセキュアリソースが含まれているか判定
	 * @param objs リソース一覧
	 * @return true:セキュアリソースが含まれる
	 */
	private boolean hasSecureRes(List<ResInfo> objs) {
		for (ResInfo objInfo : objs) {
			if (objInfo != null
					&& objInfo.getResourceMimetype() != null
					&& (objInfo.getResourceMimetype().equals("application/x-dtcp1")
							|| objInfo.getResourceMimetype().contains("application/x-dixim-encrypted"))
					) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リソースビューを生成する
	 * @param parent ビューグループ
	 * @return 生成されたビュー
	 */
	protected abstract View createView(ViewGroup parent);

	/**
	 * ビューを更新
	 * @param view 更新対象となるビュー
	 * @param resInfo リスト項目
	 */
	protected abstract void updateViewImpl(View view, ResInfo resInfo);

	// 各リストを表示。
	private final void updateView(int position, View view, ViewGroup parent) {
		ResInfo item = getItem(position);
		// Skips binding when the item, view or parent is null, leaving the view as it was created
		// or as it was last bound.
		if (null != item && null != view && null != parent) {
			updateViewImpl(view, item);
		}
	}
}
