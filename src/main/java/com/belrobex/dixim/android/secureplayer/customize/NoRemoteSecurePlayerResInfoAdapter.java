/*
 * Draws the suitability icon and label of a content-info list row when remote playback is
 * unavailable. Content for which isSuitableInsideNoRemote() is true gets the inside icon and green
 * text, and everything else gets the unknown icon and grey text. Only setViewSuitablePlace is
 * overridden, so SecurePlayerResInfoAdapter still inflates and fills the rest of the row and calls
 * this method as a hook.
 */
package com.belrobex.dixim.android.secureplayer.customize;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.player.AppResourceIds;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.List;

/**
 * コンテンツ情報一覧リストビュー要素の描画クラス.
 * NoRemote版専用
 */
public class NoRemoteSecurePlayerResInfoAdapter extends SecurePlayerResInfoAdapter {

	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param itemLayoutResId 描画先のレイアウトリソースID
	 * @param selectedUri 現在再生中の URI
	 * @param resInfos コンテンツ情報リスト
	 */
	protected NoRemoteSecurePlayerResInfoAdapter(Context context, int itemLayoutResId,
												 String selectedUri, List<ResInfo> resInfos) {
		super(context, itemLayoutResId, selectedUri, resInfos);
	}

	/**
	 * コンテンツの適合状況表示を設定
	 * @param resInfo コンテンツ情報
	 * @param imageView 場所アイコンイメージ用の ImageView
	 * @param textView 場所テキスト用の TextView
	 */
	@Override
	protected void setViewSuitablePlace(ResInfo resInfo, ImageView imageView, TextView textView) {
		// 適合状況
		if (resInfo.isSuitableInsideNoRemote()) {
			// 屋内再生コンテンツ
			imageView.setImageResource(AppResourceIds.drawable.ic_inside);
			// There is no outside branch here, so levels 1–4 all share the low label, 5 is middle
			// and 6 is high. Any other level matches no case, so setText is not called and the
			// TextView keeps its existing text.
			switch (resInfo.getQualityLevel()) {
				case 1:
				case 2:
				case 3:
				case 4:
					textView.setText(AppResourceIds.string.res_selector_dialog_item_suitable_inside_low);
					break;
				case 5:
					textView.setText(AppResourceIds.string.res_selector_dialog_item_suitable_inside_middle);
					break;
				case 6:
					textView.setText(AppResourceIds.string.res_selector_dialog_item_suitable_inside_high);
					break;
			}
			// The green colour is applied after the switch, so it is set for every level,
			// including one that left the text unchanged.
			textView.setTextColor(Color.parseColor("#1eae06"));
		} else {
			// 未知
			imageView.setImageResource(AppResourceIds.drawable.ic_none);
			textView.setText(AppResourceIds.string.res_selector_dialog_unknown);
			textView.setTextColor(Color.parseColor("#999999"));
		}
	}
}
