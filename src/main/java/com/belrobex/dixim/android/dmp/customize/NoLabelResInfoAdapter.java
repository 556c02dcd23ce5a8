/*
 * Row adapter variant that hides the suitability caption and sets a mark only for resources that
 * are suitable neither inside nor outside.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.List;

public class NoLabelResInfoAdapter extends ResInfoItemAdapter {

	protected NoLabelResInfoAdapter(Context context, int layoutRes, List<ResInfo> listOfResources) {
		super(context, layoutRes, listOfResources);
	}
	
	@Override
	protected void setViewSuitablePlace(ResInfo res, ImageView mark, TextView text) {
		// The caption is hidden before anything else, so the unsuitable label and grey color set
		// below never show. For suitable resources the mark is not set here at all.
		text.setVisibility(View.GONE);
		if(!res.isSuitableInside() && !res.isSuitableOutside()) {
			mark.setImageResource(AppResources.drawable.unsuitable_mark);
			text.setText(AppResources.string.unsuitable_label);
			text.setTextColor(Color.parseColor("#999999"));				
		}
	}	
}
