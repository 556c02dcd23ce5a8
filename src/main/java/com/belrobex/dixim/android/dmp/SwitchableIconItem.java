package com.belrobex.dixim.android.dmp;

import java.io.Serializable;

/**
 * 切替可能アイコンアイテムクラス.
 */
public class SwitchableIconItem extends DmpDeviceItem implements Serializable {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 6784568815779218259L;

    /** the flag which means whether the subicon is enabled or not. */
    private boolean subIconEnabled = true;

    /**
     * コンストラクタ.
     * 
     * @param udn
     *            UDN
     */
    public SwitchableIconItem(String udn) {
        super(udn);
    }

    /**
     * サブアイコンの有効/無効を設定する.
     * 
     * @param subIconEnabled
     *            有効ならtrue
     */
    public void setSubIconEnabled(boolean subIconEnabled) {
        // The sub icon starts enabled; disabling it shows the disabled badge.
        this.subIconEnabled = subIconEnabled;
    }

    /**
     * デフォルトアイコンを返す.
     * 
     * @return リソースID
     */
    @Override
    public int getDefaultIconResourceId() {
        return AppResources.drawable.ic_device;
    }

    /**
     * サブアイコンを取得する.
     * 
     * @return リソースID
     */
    @Override
    public int getSubIconId() {
        if (!subIconEnabled) {
            return AppResources.drawable.ic_sub_disabled;
        } else {
            // 0 means no sub icon, the same value BrowseItem always returns.
            return 0;
        }
    }

}
