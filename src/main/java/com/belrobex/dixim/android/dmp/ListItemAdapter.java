/*
 * Fills reusable list rows from ListItem objects, inflating one fixed layout per row. bindView
 * first hides the two optional title areas, then chooses one of three row forms: a description
 * block with up to four info lines, a child-count block, or a plain title. A null item is drawn as
 * a loading row with a progress spinner. An optional ListItemFilter marks items as selected; those
 * get different text colors and icon alpha, and clearListener drops the filter so every row draws
 * as unselected.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrobex.dixim.android.util.ListItem;

import java.util.List;

/**
 * <p>
 * ListItemに対する基本的なAdapterです。
 * </p>
 * <p>
 * 他の細かいListItemのサブタイプに対するAdapterは、本クラスを継承して必要なメソッドをオーバーライドして作成します。
 * </p>
 */
public class ListItemAdapter extends BaseItemAdapter {
    // member variable(s)
    private final int layoutResId;
    /**
     * Fetched once from the system service and reused for every row.
     */
    private final LayoutInflater inflater;
    /**
     * Not final because clearListener sets it to null; bindView checks for null before use.
     */
    private ListItemFilter filter;

    // コンストラクタ
    public ListItemAdapter(Context context, int layoutResId, List<ListItem> items, ListItemFilter filter) {
        super(context, items);
        this.layoutResId = layoutResId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filter = filter;
    }

    private void bindInfoText(final TextView text, final String info) {
        // A null info uses GONE so the line takes no space; an empty string is still shown.
        if (info == null) {
            text.setVisibility(View.GONE);
            return;
        }
        // infoをもつなら生やす
        text.setVisibility(View.VISIBLE);
        text.setText(info);
    }

    @Override
    public void clearListener() {
        super.clearListener();

        filter = null;
    }

    @Override
    protected View createView(final ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params and the caller attaches
        // the row itself.
        return inflater.inflate(layoutResId, parent, false);
    }

    @Override
    protected void bindView(final View view, final ListItem item) {
        // 宣言的なViewを隠す
        view.findViewById(R.id.w2).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.t2).setVisibility(View.INVISIBLE);

        //基本的なViewを取得する
        ImageView icon = (ImageView) view.findViewById(R.id.m2);
        ImageView subIcon = (ImageView) view.findViewById(R.id.q2);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.n2);
        TextView firstInfo = (TextView) view.findViewById(R.id.k2);
        TextView secondInfo = (TextView) view.findViewById(R.id.o2);
        TextView thirdInfo = (TextView) view.findViewById(R.id.r2);
        TextView fourthInfo = (TextView) view.findViewById(R.id.l2);

        // アイテムがnullである = ローディング中
        if (item == null) {
            // The loading row returns before the title and colors are set, so only the icon is
            // cleared and the spinner is shown.
            icon.setImageBitmap(null);
            progress.setVisibility(View.VISIBLE);
            return;
        }

        // サムネイルがなければデフォルトアイコンを入れる
        if (item.getIcon() != null) {
            // Thumbnails are cropped to fill the icon, while other bitmaps are fitted inside it.
            icon.setScaleType(item.getIconType() == ListItem.IconType.THUMBNAIL ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            icon.setImageBitmap(item.getIcon());
        } else {
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(item.getDefaultIconResourceId());
        }

        // サブアイコンを設定
        int subIconId = item.getSubIconId();
        // An id of 0 means there is no sub-icon, and GONE frees its space.
        if (subIconId != 0) {
            subIcon.setImageResource(subIconId);
            subIcon.setVisibility(View.VISIBLE);
        } else {
            subIcon.setVisibility(View.GONE);
        }


        // child countの取得
        String childCount = item.getChildCount();
        {
            // child countを表示するViewを取得してみる
            View containerView = view.findViewById(R.id.f1);
            // The layout may lack this container, so it is only toggled when present.
            if (containerView != null)
            // GoneとVisibleを切り替え
            {
                containerView.setVisibility(childCount != null ? View.VISIBLE : View.GONE);
            }
        }

        TextView titleTextView = null;
        // The description form wins even when a child count exists; the child-count form applies
        // only without a description, and the plain form applies when neither exists.
        if (item.containDescription()) {
            // 説明文を持っているとき
            // descriptionLayoutの設定
            view.findViewById(R.id.w2).setVisibility(View.VISIBLE);
            // titleTextViewを設定
            titleTextView = (TextView) view.findViewById(R.id.s2);

            bindInfoText(firstInfo, item.getFirstInfo());
            bindInfoText(secondInfo, item.getSecondInfo());
            bindInfoText(thirdInfo, item.getThirdInfo(getContext()));
            bindInfoText(fourthInfo, item.getFourthInfo());
        } else if (childCount != null) {
            // Itemがchild countを持っているときの表示
            firstInfo.setVisibility(View.GONE);
            secondInfo.setVisibility(View.GONE);
            thirdInfo.setVisibility(View.GONE);
            fourthInfo.setVisibility(View.GONE);
            view.findViewById(R.id.w2).setVisibility(View.VISIBLE);
            // titleTextViewを設定
            titleTextView = (TextView) view.findViewById(R.id.s2);
            // The count text view is optional in the layout, like its container.
            TextView childCountText = (TextView) view.findViewById(R.id.g1);
            if (childCountText != null) {
                childCountText.setText(childCount);
            }
        } else {
            // シンプルなリスト項目のとき
            // titleTextViewを設定
            titleTextView = (TextView) view.findViewById(R.id.t2);
            // The plain title view was made INVISIBLE at the top, so it has to be shown again
            // here.
            titleTextView.setVisibility(View.VISIBLE);
        }
        // タイトル部のテキストを張り付ける
        if (titleTextView != null) {
            titleTextView.setText(item.getTitle());
        }

        // テキストカラー
        int darkGray = getContext().getResources().getColor(R.color.Q);
        // Both colors start from the same resource; only a selected item gets two different ones.
        int lightGray = getContext().getResources().getColor(R.color.Q);

        // 選択中のアイテムなのかを判定
        if (filter != null && filter.accept(item)) {
            darkGray = getContext().getResources().getColor(R.color.W);
            lightGray = getContext().getResources().getColor(R.color.S);
        }

        // アイコン色を変える
        Drawable iconResource = icon.getDrawable();
        if (iconResource != null) {
            // mutate gives this row its own drawable state, so changing the alpha does not affect
            // other views sharing the same drawable; only the alpha byte of the color is used,
            // e.g. 0x80 gives 128.
            iconResource.mutate().setAlpha(Color.alpha(darkGray));
        }
        // サブアイコン色を変える
        if (subIcon.getVisibility() == View.VISIBLE) {
            // A sub-icon set to GONE keeps its previous drawable and alpha untouched.
            Drawable subIconResource = subIcon.getDrawable();
            if (subIconResource != null) {
                subIconResource.mutate().setAlpha(Color.alpha(darkGray));
            }
        }

        // 各テキストの色をセット
        titleTextView.setTextColor(darkGray);
        // Info texts are colored even when hidden, so a reused row shows the right color once they
        // become visible again.
        firstInfo.setTextColor(lightGray);
        secondInfo.setTextColor(lightGray);
        thirdInfo.setTextColor(lightGray);
        fourthInfo.setTextColor(lightGray);

        // 最後にプログレスを消す
        progress.setVisibility(View.INVISIBLE);
    }

}
