package com.belrobex.dixim.android.dmp.resselector;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ResInfo;

import java.util.List;

public class FileResSelector extends BaseResSelector {

	public FileResSelector(List<ResInfo> resources) {
		super(resources);
	}
	
	/** ResourceがFileとして再生可能かどうかをチェックする。
	 * file://のURLで、かつフォーマットもサポートしているものだけを対象とする。
	 * 
	 * @param res
	 * @return
	 */
	public static boolean isFileUrlResource(ResInfo res) {
		if (res == null)
			return false;
		else if (res.getResourceUrl() == null || ! res.getResourceUrl().startsWith("file://"))
			return false;
		else if (DmpHelper.getSupportedMimetype(res.getResourceUrl()) == null)
			return false;
		else
			return true;
	}
	
	/** ResInfoのリストからFileとして再生可能なリソースが含まれているかチェックする。
	 * 
	 * @param resources
	 * @return
	 */
	public static boolean hasFileResource(List<ResInfo> resources) {
		// Stops at the first playable entry. A null or empty list gives false.
		if (resources != null) {
			for (int i = 0; i < resources.size(); i++) {
				ResInfo res = resources.get(i);
				if (isFileUrlResource(res)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected int compareResources(ResInfo lhs, ResInfo rhs) {
		return 1;
	}

	@Override
	protected boolean isSelectable(ResInfo res) {
		return isFileUrlResource(res);
	}
	
}
