/*
 * Extends CheckBox so a listener can veto a change of the checked state: setChecked asks the
 * listener first and applies the value only when it returns true.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * CheckBox for SyncDirSettingActivity. It enables to set some action on check changes.
 */
public class SyncDirSettingCheckBox
		extends CheckBox {
    /**
     * Callback interface that enables some action when the check changes.
     */
    public interface OnCheckedChangeListener {
        boolean onCheckedChange(CompoundButton view, boolean isChecked);
    }

    private OnCheckedChangeListener onCheckedChangeListener;

    @Override
    public void setChecked(boolean checked) {
        // With no listener set, for example while the CheckBox constructor applies its initial
        // state, the value is set directly.
        if (onCheckedChangeListener == null) {
            super.setChecked(checked);
            return;
        }

        if (onCheckedChangeListener.onCheckedChange(this, checked)) {
            super.setChecked(checked);
        }
    }

    /**
     * This overloads CompoundButton's setter rather than overriding it, because it takes this
     * class's own interface; the standard listener is left as it was.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public SyncDirSettingCheckBox(Context context) {
        super(context);
    }

    public SyncDirSettingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncDirSettingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
