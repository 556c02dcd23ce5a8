/*
 * The progress list screen for uploads. It supplies the generic list base with upload-specific
 * texts, background, broadcast filter and action names, and items read from the bound
 * UploadService. Each data method looks up the binding again and returns null, 0 or false while
 * the service is not connected. Once the service connects, the list is refreshed.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListService;

public class UploadProgressActivity extends ProgressListActivity
{
	private UploadService getUploadService()
	{
		final IBinder binder =
			findWithBindService(UploadService.class.getName());
		if(binder == null) return null;
		// The binder is cast to UploadService.UploadBinder, which only works because onCreate
		// binds directly to UploadService.
		return ((UploadService.UploadBinder) binder).getService();
	}


	@Override
	protected void onBeforeFinish() {
		ProgressListService service = getUploadService();
		if(service == null) return;
		// The service's error notification is ended before the screen closes.
		service.endErrorNotification();
	}

	@Override
	protected String getTitleText()
	{
		// The title text is the service's fully qualified class name.
		return "com.belrobex.dixim.android.dmp.UploadService";
	}

	@Override
	protected int getBackgroundRes()
	{
		return R.drawable.upload_progress_background;
	}

	@Override
	protected int getConfirmAllMessageRes()
	{
		return R.string.upload_confirm_all;
	}

	@Override
	protected int getConfirmItemMessageRes()
	{
		return R.string.upload_confirm_item;
	}

	@Override
	protected int getErrorMessageRes()
	{
		return R.string.upload_error;
	}

	@Override
	protected int getFailureMessageRes()
	{
		return R.string.upload_failure;
	}

	@Override
	protected String 
	getScreenTitle()
	{
		return getResources().getString(R.string.upload_progress_title);
	}

	@Override
	protected ProgressItem
	getProgressItem(int _position)
	{
		final ProgressListService service = getUploadService();
		if(service == null) return null;
		return service.getProgressItem(_position);
	}

	@Override
	protected int
	getItemCount()
	{
		final ProgressListService service = getUploadService();
		if(service == null) return 0;
		return service.getProgressItemListSize();
	}

	@Override
	protected String getFilterName()
	{
		return DmpConstants.UPLOAD_FILTER_NAME;
	}

	@Override
	protected String getUpdateAction()
	{
		return DmpConstants.UPLOAD_UPDATE_ACTION;
	}

	@Override
	protected boolean
	startProgress(
		ProgressItem _item)
	{
		final ProgressListService service = getUploadService();
		if(service == null) return false;
		// Starting an item removes it from the service's list and returns whether the removal
		// succeeded.
		return service.removeProgressItem(_item);
	}

	@Override
	protected void
	onCreate(
		Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);

		Intent intent = new Intent(this, UploadService.class);
		// Binds with false as the last flag, where ShareReceiveUploadActivity passes true.
		registerWithBindService(
			UploadService.class.getName(), intent, false);

	}

	@Override
	protected void 
	onWithServiceConnected()
	{
		super.onWithServiceConnected();
		// The item methods return empty results until the service connects, so the list is
		// refreshed at this point.
		refreshList();
	}
}
