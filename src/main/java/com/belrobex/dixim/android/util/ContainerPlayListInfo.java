/*
 * Serializable state for a container playlist: current index, total, sort criteria and action are
 * passed to the parent, and the type "browseContainer" identifies its kind.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

/**
 * プレイリストの情報<br>
 * 再開に必要となる情報を持っている
 *
 */
public class ContainerPlayListInfo extends PlayListInfo implements Serializable  {

	private static final long serialVersionUID = -7058571474001616033L;
	
	public ContainerPlayListInfo(int currentIndex, int total, String sortCriteria, String action) {
		super(currentIndex, total, sortCriteria, action);
	}
	/**
	 * プレイリストのタイプを取得
	 */
	@Override
	public String getType() {
		return "browseContainer";
	}
}
