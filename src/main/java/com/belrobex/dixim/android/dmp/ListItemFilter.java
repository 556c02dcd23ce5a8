package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.ListItem;

/**
 * ListItemをフィルタするためのインターフェース
 */
public interface ListItemFilter {
    /**
     * 選択中か否かを判定する
     *
     * @param item 対象アイテム
     * @return 選択中ならtrue
     */
    public boolean accept(ListItem item);
}
