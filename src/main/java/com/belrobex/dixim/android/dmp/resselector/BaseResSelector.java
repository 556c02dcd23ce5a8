/*
 * Builds the ordered list of candidate resources that a player picks from. The constructor hands
 * the given list to filterResources, which keeps only the entries the subclass's isSelectable
 * accepts and sorts them with the subclass's compareResources. The result is then read through
 * getResources, getCount and getResource, where index 0 is the most preferred entry. Subclasses
 * decide both the filter and the ranking.
 */
package com.belrobex.dixim.android.dmp.resselector;

import android.util.Log;

import com.belrobex.dixim.android.util.ResInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseResSelector {
	
	/** select対象のリソース */
	List<ResInfo> resources = null;
	
	/** コンストラクタ
	 * 
	 * @param responses
	 */
	public BaseResSelector(List<ResInfo> responses) {
		// filterResources runs inside the superclass constructor, so a subclass's isSelectable and
		// compareResources run before any of that subclass's own field initializers.
		resources = filterResources(responses);	
	}
	
	/** responsesからisSelectableでtrueになるものだけを、compareResourcesの順に並べて返す。
	 * 
	 * @param responses
	 * @return
	 */
	protected List<ResInfo> filterResources(List<ResInfo> responses) {
		List<ResInfo> filteredRes = new ArrayList<ResInfo>();

		// A null input gives an empty list rather than null, so resources is non-null after
		// construction unless a subclass overrides this method.
		if (responses != null) {
			for (int i = 0; i < responses.size(); i++) {
				ResInfo res = responses.get(i);
				if (isSelectable(res)) {
					filteredRes.add(res);
				}
			}
			
			// The check is on the input size, so sorting is skipped only when the input has at
			// most one entry. Collections.sort is stable, so entries that compare as 0 keep their
			// input order.
			if (1 < responses.size()) {
				Collections.sort(filteredRes, new Comparator<ResInfo>() {
					@Override
					public int compare(ResInfo lhs, ResInfo rhs) {
						return compareResources(lhs, rhs);
					}
				});
			}

			for (int i = 0; i < filteredRes.size(); i++) {
				Log.i("ResSelector", "list index=" + i + " addinfo="
						+ filteredRes.get(i).getAdditionalInfo());
			}
		}
		return filteredRes;
	}

	/** 選択対象Resourceをソートする。返される順で優先的に選択されていく。
	 * 
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	protected abstract int compareResources(ResInfo lhs, ResInfo rhs);

	/** select対象になるかチェックする.
	 * 
	 * @param res
	 * @return select対象である場合true. 対象にならない場合false. 
	 */
	protected abstract boolean isSelectable(ResInfo res);

	public List<ResInfo> getResources() {
		return resources;
	}
	
	
	public int getCount() {
		if (resources == null)
			return 0;
		
		return resources.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getCount() minus 1.
	 */
	public ResInfo getResource(int index) {
		if (resources != null)
			return resources.get(index);
		
		return null;
	}
	
	
}
