/*
 * List row for a DIDL object that carries its date, duration and two preset info strings. On
 * construction it applies a parsed rating to the underlying DidlObjectInfo. getFirstInfo formats
 * the date and duration with TimeUtil. The second and third slots return the strings given to the
 * constructor, and the fourth is always null.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

import com.belrobex.dixim.android.util.TimeUtil;

/**
 * 作成日や再生時間などの詳細情報を持つリスト項目クラス
 *
 */
public class DetailedDidlItem extends DmpListItem {
    private static final long serialVersionUID = 972578151709079052L;

    /**
     * 作成日
     */
    private String dcDate;

    /**
     * コンテンツの再生時間
     */
    private String duration;

    /**
     * 第二情報表示領域に表示する文字列
     */
    private String secondInfo;

    /**
     * 第三情報表示領域に表示する文字列
     */
    private String thirdInfo;

    public DetailedDidlItem(String deviceId, String objectId, String objectTitle,
                            String dcDate, String duration, String secondInfo,
                            String thirdInfo, String rating) {
        super(deviceId, objectId, objectTitle);
        this.dcDate = dcDate;
        this.duration = duration;
        this.secondInfo = secondInfo;
        this.thirdInfo = thirdInfo;
        // Runs after super(...) so getDidlObjectInfo reflects the base item; when that is null the
        // rating is dropped.
        applyRating(rating);
    }

    /**
     * 評価値を設定する。数値でない場合はnullにする
     */
    private void applyRating(String rating) {
        if (getDidlObjectInfo() == null) return;
        // "5" sets 5, while null or "" sets null. Values like "4.5" or "abc" throw
        // NumberFormatException and also set null.
        try {
            if (rating != null && !rating.equals("")) {
                getDidlObjectInfo().setRating(Integer.valueOf(rating));
            } else {
                getDidlObjectInfo().setRating(null);
            }
        } catch (NumberFormatException e) {
            getDidlObjectInfo().setRating(null);
        }
    }

    private boolean hasNoResources() {
        return (getResInfoList() == null || getResInfoList().size() <= 0);
    }

    @Override
    public boolean hasResourceUrl() {
        // An item has a resource URL only if the base check passes and the resource list is
        // non-null with at least one entry.
        return super.hasResourceUrl() && !hasNoResources();
    }

    @Override
    public int getDefaultIconResourceId() {
        return AppResources.drawable.list_item_default_icon;
    }

    @Override
    public String getFirstInfo() {
        String formattedDate = this.dcDate != null ? TimeUtil
                .formatDcDateTime(this.dcDate) : "";

        String formattedTime = "";
        // The duration is divided by 1000 and truncated, so 1500 gives 1 and 999 gives 0. A zero
        // result leaves the time out, returning only the date or an empty string.
        int sec = TimeUtil.getDurationMsec(this.duration) / 1000;
        if (sec != 0) {
            // Four spaces separate the time from the date; a duration of 125000 passes 125 to
            // convertSecToHhmmss.
            formattedTime = "    " + TimeUtil.convertSecToHhmmss(sec);
        }

        return formattedDate + formattedTime;
    }


    @Override
    public String getSecondInfo() {
        return this.secondInfo;
    }

    @Override
    public String getThirdInfo(Context context) {
        return this.thirdInfo;
    }

    @Override
    public boolean containDescription() {
        return true;
    }

    @Override
    public String getFourthInfo() {
        return null;
    }

}
