/*
 * Serializable holder of a playlist position: the item count, the index of the item being played,
 * the sort criteria and the Intent action used for playback. Only the index can change after
 * construction, and subclasses name their kind through getType.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

/**
 * メディアのトラック（再生中のコンテンツ）に関する再生情報を保持する抽象クラスです。
 */
public abstract class PlayListInfo implements Serializable {

    private static final long serialVersionUID = 8081864550788307657L;
    private int      total;         // 総コンテンツ数
    private int      index;         // 再生中のコンテンツのindex
    private String   sortCriteria;  // コンテンツのソート条件
    private String   action;        // コンテンツ再生のAction

    /**
     * コンストラクタです。
     *
     * @param index        試聴中のインデックス番号
     * @param total        総アイテム数
     * @param sortCriteria ソート条件
     * @param action       再生Intent用Action文字列
     */
    public PlayListInfo(int index, int total, String sortCriteria, String action) {
        this.index = index;
        this.total = total;
        this.sortCriteria = sortCriteria;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public int getIndex() {
        return index;
    }

    public String getSortCriteria() {
        return sortCriteria;
    }

    public int getTotal() {
        return total;
    }

    /**
     * The only mutator. The new index is not checked against total here.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    abstract public String getType();
}
