/*
 * Row adapter chosen when remote access is unavailable; it captions a resource only by whether it
 * is suitable for inside use without remote access.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.List;

public class NoRemoteResInfoAdapter extends ResInfoItemAdapter {

	protected NoRemoteResInfoAdapter(Context context, int layoutRes, List<ResInfo> listOfResources) {
		super(context, layoutRes, listOfResources);
	}
	
	@Override
	protected void setViewSuitablePlace(ResInfo res, ImageView mark, TextView text) {
		if(res.isSuitableInsideNoRemote()) {
			mark.setImageResource(AppResources.drawable.suitable_inside_mark);
			// Levels 1 to 3, which the base adapter captions as outside quality, all get the
			// level-4 inside text here. Any level outside 1 to 6 leaves the caption text as it was
			// while still coloring it green.
			switch(res.getQualityLevel()) {
			case 1:
			case 2:
			case 3:
		    case 4:
			    text.setText(AppResources.string.suitable_inside_quality_4);
			    break;
			case 5:
			    text.setText(AppResources.string.suitable_inside_quality_5);
			    break;
			case 6:
			    text.setText(AppResources.string.suitable_inside_quality_6);
			    break;
			}
			text.setTextColor(Color.parseColor("#1eae06"));									
		} else {
			mark.setImageResource(AppResources.drawable.unsuitable_mark);
			text.setText(AppResources.string.unsuitable_label);
			text.setTextColor(Color.parseColor("#999999"));				
		}
	}

}
