/*
 * Binds a ResInfo to one list row. The base ResInfoAdapter gets the layout id and the list, and
 * createView inflates a row. updateViewImpl fills the suitability icon and label, the DR/AVC
 * badge, approximate bitrate and size, resolution, a quality-level drawable, and a highlighted
 * border when the row's resource URL equals selectedUri. Callers get an instance from create,
 * which returns this class when InstalledApkChecker.existRagClass() is true and the NoRemote
 * subclass otherwise; the subclass changes only setViewSuitablePlace.
 */
package com.belrobex.dixim.android.secureplayer.customize;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrobex.dixim.android.player.AppResourceIds;
import com.belrobex.dixim.android.util.InstalledApkChecker;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.customize.ResInfoAdapter;

import java.util.List;

/**
 * コンテンツ情報一覧リストビュー要素の描画クラス
 */
public class SecurePlayerResInfoAdapter extends ResInfoAdapter {

	/**
	 * Protected so subclasses can use it; updateViewImpl uses it to read the approximate-prefix
	 * string resource.
	 */
	protected final Context context;
	private final LayoutInflater inflater;
	private final int layoutResourceId;
	private final String selectedUri;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param itemLayoutResId 描画先のレイアウトリソースID
	 * @param selectedUri 現在再生中の URI
	 * @param resInfos コンテンツ情報リスト
	 */
	protected SecurePlayerResInfoAdapter(Context context, int itemLayoutResId,
										 String selectedUri, List<ResInfo> resInfos) {
		super(itemLayoutResId, resInfos);
		this.context = context;
		// The inflater is looked up once here and reused for every row that createView inflates.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResourceId = itemLayoutResId;
		this.selectedUri = selectedUri;
	}

	/**
	 * 当クラスのファクトリーメソッド
	 * @param context コンテキスト
	 * @param itemLayoutResId 描画先のレイアウトリソースID
	 * @param selectedUri 現在再生中の URI
	 * @param resInfos コンテンツ情報リスト
	 * @return SecurePlayerResInfoAdapter または NoRemoteSecurePlayerResInfoAdapter
	 */
	public static SecurePlayerResInfoAdapter create(Context context, int itemLayoutResId,
													String selectedUri, List<ResInfo> resInfos) {
		// Both constructors are protected, so outside the package and subclasses this is how an
		// adapter is obtained. The choice is made on each call from existRagClass().
		if (InstalledApkChecker.existRagClass())
			return new SecurePlayerResInfoAdapter(context, itemLayoutResId, selectedUri, resInfos);
		else
			return new NoRemoteSecurePlayerResInfoAdapter(context, itemLayoutResId, selectedUri, resInfos);
	}

	/**
	 * アイテムViewの生成
	 *
	 * @param parent 親Viewの情報
	 * @return Viewの情報
	 */
	@Override
	protected View createView(ViewGroup parent) {
		// Inflating with a null root and attachToRoot false ignores parent, so the root element's
		// layout_* attributes are not turned into LayoutParams here.
		return inflater.inflate(layoutResourceId, null, false);
	}

	/**
	 * コンテンツの適合状況表示を設定
	 * @param resInfo コンテンツ情報
	 * @param imageView 場所アイコンイメージ用の ImageView
	 * @param textView 場所テキスト用の TextView
	 */
	protected void setViewSuitablePlace(ResInfo resInfo, ImageView imageView, TextView textView) {
		// 適合状況
		if (resInfo.isSuitableInside()) {
			// 屋内再生コンテンツ
			imageView.setImageResource(AppResourceIds.drawable.ic_inside);
			// Inside content uses levels 4–6 for low, middle and high. Any other level leaves the
			// text unset while the icon and colour still change.
			switch (resInfo.getQualityLevel()) {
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
			textView.setTextColor(Color.parseColor("#1eae06"));
		} else if (resInfo.isSuitableOutside()) {
			// 屋外再生コンテンツ
			imageView.setImageResource(AppResourceIds.drawable.ic_outside);
			// Outside content uses levels 1–3 for the 3G, LTE and broadband labels. Because
			// isSuitableInside() is checked first, content flagged both inside and outside is
			// always shown as inside.
			switch (resInfo.getQualityLevel()) {
				case 1:
					textView.setText(AppResourceIds.string.res_selector_dialog_item_suitable_outside_3g);
					break;
				case 2:
					textView.setText(AppResourceIds.string.res_selector_dialog_item_suitable_outside_lte);
					break;
				case 3:
					textView.setText(AppResourceIds.string.res_selector_dialog_item_suitable_outside_broadband);
					break;
			}
			// Blue marks outside content, green inside content and grey unknown.
			textView.setTextColor(Color.parseColor("#0099cc"));
		} else {
			// 未知
			imageView.setImageResource(AppResourceIds.drawable.ic_none);
			textView.setText(AppResourceIds.string.res_selector_dialog_unknown);
			textView.setTextColor(Color.parseColor("#999999"));
		}
	}

	/**
	 * contentInfoの情報に基づいて描画を行う.
	 *
	 * @param view      要素View
	 * @param resInfo 要素Viewの情報(各コントロール表示更新に使用)
	 */
	@Override
	protected void updateViewImpl(View view, ResInfo resInfo) {
			// If either argument is null, the row is left exactly as it was.
			if (view == null || resInfo == null)
				return;

		//各表示要素の取得
		ImageView inOutsideView = (ImageView)view.findViewById(AppResourceIds.id.imageViewInOutside);
		TextView suitablePlaceView = (TextView)view.findViewById(AppResourceIds.id.textViewSuitablePlace);
		ImageView contentsTypeView = (ImageView)view.findViewById(AppResourceIds.id.imageViewContentsType);
		TextView bitrateView = (TextView)view.findViewById(AppResourceIds.id.textViewBitrate);
		TextView totalSizeView = (TextView)view.findViewById(AppResourceIds.id.textViewTotalSize);
		TextView resolutionView = (TextView)view.findViewById(AppResourceIds.id.textViewResolution);
		TextView qualityLevelView = (TextView)view.findViewById(AppResourceIds.id.textViewQualityLevel);
		// The inflated layout must contain every one of these ids; a missing one gives null here
		// and a NullPointerException when it is used below.
		LinearLayout resInfoBorderlayout = (LinearLayout)view.findViewById(AppResourceIds.id.linearLayoutResInfoBorder);

		// 概算プレフィックス文字列
		String aboutPrefix = context.getString(AppResourceIds.string.res_selector_dialog_item_about) + " ";

		// 適合状況
		setViewSuitablePlace(resInfo, inOutsideView, suitablePlaceView);

		// コンテンツタイプ(DRコンテンツ,AVCコンテンツ or いずれでもないもの(空の領域を作っておく))
		if (resInfo.isDRContents()) {
			// DR is tested before AVC, so a resource that is both shows the DR badge. Each branch
			// sets visibility explicitly, so the result does not depend on an earlier INVISIBLE
			// state.
			contentsTypeView.setVisibility(View.VISIBLE);
			contentsTypeView.setImageResource(AppResourceIds.drawable.ic_dr);
		} else if (resInfo.isAVCContents()) {
			contentsTypeView.setVisibility(View.VISIBLE);
			contentsTypeView.setImageResource(AppResourceIds.drawable.ic_avc);
		} else {
			contentsTypeView.setVisibility(View.INVISIBLE); // Gone ではなく Invisible にしてスペースを作る
		}

		// ビットレート(概算)
		bitrateView.setText(null != resInfo.getBitrateMbpsWithUnit()
				? aboutPrefix + resInfo.getBitrateMbpsWithUnit()
				: "---");   // 値が取れなかった場合は表示を無効

		// ファイルサイズ(概算)
		totalSizeView.setText(null != resInfo.getTotalSizeWithUnit()
				? aboutPrefix + resInfo.getTotalSizeWithUnit()
				: "---");   // 値が取れなかった場合は表示を無効

		// 動画解像度表記
		resolutionView.setText(null != resInfo.getResolution()
				? resInfo.getResolution().toString()
				: "---");   // 値が取れなかった場合は表示を無効

		// 画質表記
		int levelId;
		// Levels 1–6 map to the drawables level1–level6. Any other value, for example 0 or 7,
		// falls to default and shows level0.
		switch (resInfo.getQualityLevel()) {
			case 1:
				levelId = AppResourceIds.drawable.level1;
				break;
			case 2:
				levelId = AppResourceIds.drawable.level2;
				break;
			case 3:
				levelId = AppResourceIds.drawable.level3;
				break;
			case 4:
				levelId = AppResourceIds.drawable.level4;
				break;
			case 5:
				levelId = AppResourceIds.drawable.level5;
				break;
			case 6:
				levelId = AppResourceIds.drawable.level6;
				break;
			default:
				levelId = AppResourceIds.drawable.level0;
				break;
		}
		// The drawable goes in the third (right) slot, so the level image appears after the
		// quality text.
		qualityLevelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, levelId, 0);

		// 選択中のコンテンツ背景を変更
		if (null != selectedUri && selectedUri.equals(resInfo.getResourceUrl())) {
			// A null selectedUri highlights no row. Both branches set a background, so a row's
			// border always reflects the current resInfo.
			resInfoBorderlayout.setBackgroundResource(AppResourceIds.drawable.resinfo_border_onplay); // 選択中背景
		} else {
			resInfoBorderlayout.setBackgroundResource(AppResourceIds.drawable.resinfo_border);        // それ以外
		}
	}

}
