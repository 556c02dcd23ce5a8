/*
 * MediaController that hides the q5 view when an activity is attached and on stop, and shows it on
 * start. If the activity lacks that view, nothing happens.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.view.View;

public class ViewLifecycleController implements MediaController {

    private Activity activity = null;

    /**
     * setActivity must run first, because activity starts null.
     */
    private void setViewVisibility(int visibility) {
        View view = activity.findViewById(PAppResources.id.q5);
        if (view != null) view.setVisibility(visibility);
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;

        setViewVisibility(View.INVISIBLE);
    }

    @Override
    public void start() {
        setViewVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        setViewVisibility(View.INVISIBLE);
    }
}
