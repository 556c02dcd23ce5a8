/*
 * Click listener that makes a plain tap trigger the given button's long-click handling by calling
 * performLongClick on it.
 */
package com.belrobex.dixim.android.dmp;

import android.view.View;
import android.widget.Button;

class LongClickTrigger implements View.OnClickListener {
    final DidlObjectListActivity activity;
    final Button button;

    LongClickTrigger(DidlObjectListActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        this.button.performLongClick();
    }
}
