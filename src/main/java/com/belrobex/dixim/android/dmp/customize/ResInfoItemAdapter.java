/*
 * Binds ResInfo entries to inflated list rows, showing a suitability mark and colored caption, a
 * content-type badge, bitrate, size, resolution and a quality icon. The static factories choose
 * the class: create returns the no-remote variant when settings report remote access unavailable,
 * and createNoLabel always returns the label-hiding variant. The base class calls createView to
 * inflate a row and updateViewImpl to fill it. Subclasses override only setViewSuitablePlace, so
 * the rest of the row binding is shared.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.dmp.SettingsActivity;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.customize.ResInfoAdapter;

import java.util.List;

public class ResInfoItemAdapter extends ResInfoAdapter {

	final private Context context;
	private final LayoutInflater inflater;
	private final int layoutRes;

	
	protected ResInfoItemAdapter(Context context, int layoutRes, List<ResInfo> listOfResources) {
		super(layoutRes, listOfResources);
		this.context = context;
		// The inflater is taken once from the context given here and reused for every row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutRes = layoutRes;
	}

	public static ResInfoItemAdapter create(Context context, int layoutRes, List<ResInfo> listOfResources) {
		if(!SettingsActivity.isRemoteAccessAvailable(context)) {
			return new NoRemoteResInfoAdapter(context, layoutRes, listOfResources);
		}
		return new ResInfoItemAdapter(context, layoutRes, listOfResources);
	}
	
	public static ResInfoItemAdapter createNoLabel(Context context, int layoutRes, List<ResInfo> listOfResources) {
		return new NoLabelResInfoAdapter(context, layoutRes, listOfResources);
	}

	@Override
	protected View createView(ViewGroup parent) {
		// Inflating with a null root means layout parameters on the layout's root element are not
		// applied from any parent; the layout is the same one passed to the base constructor.
		return inflater.inflate(this.layoutRes, null, false);
	}
	
	/**
	 * Inside suitability is checked before outside, so a resource suitable for both gets the
	 * inside mark and green caption. Inside captions cover levels 4 to 6 and outside captions
	 * levels 1 to 3; any other level keeps the previous caption text but still changes the color.
	 */
	protected void setViewSuitablePlace(ResInfo res, ImageView mark, TextView text) {
		if(res.isSuitableInside()) {
			mark.setImageResource(AppResources.drawable.suitable_inside_mark);
			switch(res.getQualityLevel()) {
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
		} else if(res.isSuitableOutside()) {
			mark.setImageResource(AppResources.drawable.suitable_outside_mark);
			switch(res.getQualityLevel()) {
			case 1:
			    text.setText(AppResources.string.suitable_outside_quality_1);
			    break;
			case 2:
			    text.setText(AppResources.string.suitable_outside_quality_2);
			    break;
			case 3:
			    text.setText(AppResources.string.suitable_outside_quality_3);
			    break;
			}
			text.setTextColor(Color.parseColor("#0099cc"));				
		} else {
			mark.setImageResource(AppResources.drawable.unsuitable_mark);
			text.setText(AppResources.string.unsuitable_label);
			text.setTextColor(Color.parseColor("#999999"));				
		}
	}
	
	@Override
	protected void updateViewImpl(View view, ResInfo res) {
		// A null row or resource leaves the view unchanged.
		if(view == null || res == null) return;
		ImageView suitablePlaceMark = (ImageView) view.findViewById(AppResources.id.suitable_place_mark);
		TextView suitablePlaceText = (TextView) view.findViewById(AppResources.id.suitable_place_text);
		ImageView aplCodeMark = (ImageView) view.findViewById(AppResources.id.apl_code_mark);
		TextView videoBitrate = (TextView) view.findViewById(AppResources.id.video_bitrate);
		TextView fileSize = (TextView) view.findViewById(AppResources.id.file_size);
		TextView resolution = (TextView) view.findViewById(AppResources.id.resolution);
		TextView qualityDrawable = (TextView) view.findViewById(AppResources.id.quality_text);
		// Bitrate and size are shown as this prefix, a space and the value with its unit, or as
		// three dashes when the value is missing.
		String parenteses = context.getString(AppResources.string.value_prefix) + " ";
		setViewSuitablePlace(res, suitablePlaceMark, suitablePlaceText);
		// DR content wins over AVC. INVISIBLE rather than GONE keeps the badge's space, so the row
		// layout does not shift between rows.
		if(res.isDRContents()) {
		    aplCodeMark.setVisibility(View.VISIBLE);
		    aplCodeMark.setImageResource(AppResources.drawable.dr_contents_mark);
		} else if(res.isAVCContents()) {
			aplCodeMark.setVisibility(View.VISIBLE);
			aplCodeMark.setImageResource(AppResources.drawable.avc_contents_mark);
		} else {
			aplCodeMark.setVisibility(View.INVISIBLE);
		}
			videoBitrate.setText((res.getBitrateMbpsWithUnit() != null) ? parenteses + res.getBitrateMbpsWithUnit() : "---");
			fileSize.setText((res.getTotalSizeWithUnit() != null) ? parenteses + res.getTotalSizeWithUnit() : "---");

				String str = (res.getResolution() != null) ? res.getResolution().toString() : "---";
				resolution.setText(str);
			// Levels other than 1 to 6 fall back to the no-quality icon, which is drawn to the
			// right of the quality text.
			int resid = AppResources.drawable.quality_level_none;
			switch(res.getQualityLevel()) {
			case 1:
			    resid = AppResources.drawable.quality_level_1;
			    break;
			case 2:
			    resid = AppResources.drawable.quality_level_2;
			    break;
			case 3:
			    resid = AppResources.drawable.quality_level_3;
			    break;
			case 4:
			    resid = AppResources.drawable.quality_level_4;
			    break;
			case 5:
			    resid = AppResources.drawable.quality_level_5;
			    break;
			case 6:
			    resid = AppResources.drawable.quality_level_6;
			    break;
			}
			qualityDrawable.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
	}
}
