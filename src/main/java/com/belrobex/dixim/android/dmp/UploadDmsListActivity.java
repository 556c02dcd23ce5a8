/*
 * A device list that offers only media servers able to accept uploads, leaving out the local
 * server. The chosen server's UDN is returned to the caller in the uploadDms extra. The local
 * server's UDN comes from the LOCALDMS intent extra, or from the DMS service the first time it is
 * needed.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

public class UploadDmsListActivity extends DeviceListActivity
{
	public static final String EXTRA_LOCALDMS = "LOCALDMS";
	public static final String EXTRA_UPLOAD_DMS = "uploadDms";

	protected String localDmsUdn = null;

	@Override
	public DmpDeviceItem
	createDeviceItem(
		DeviceInfo _device)
	{
		// Returns null for any device that is not a DMS, cannot take uploads, or is the local
		// server.
		if (!DmpHelper.isDms(_device.getUdn()))
		{
			return null;
		}

		if(!isUploadable(_device.getUdn()))
		{
			return null;
		}

		if(isLocalDms(_device.getUdn()))
		{
			return null;
		}

		SwitchableIconItem item = new SwitchableIconItem(_device.getUdn());
		item.setSubIconEnabled(isUploadable(_device.getUdn()));	// always true

		return item;
	}

	@Override
	protected void onItemActivated(AdapterView<?> _parent, View _view, int _position,
			long _id)
	{
		// Items the base class does not accept are ignored.
		if(!accept(getDeviceItem(_position)))
		{
			return;
		}

		String serverUdn = getDeviceItem(_position).getUdn();

		// 該当デバイスを選択済みとする
		setResult(
			RESULT_OK,
			getIntent().putExtra(EXTRA_UPLOAD_DMS, serverUdn));

		finish();
	}

	private boolean
	isLocalDms(String _serverUdn)
	{
		if(_serverUdn == null)
		{
			return false;
		}

		try
		{
			// The UDN is cached once it has been read. A RemoteException leaves it null, so the
			// comparison fails and the next call tries again.
			if(localDmsUdn == null)
			{
				if(getDmsService() == null)	// null if not exist
				{
					return false;
				}
				localDmsUdn = getDmsService().getUdn();
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		if(_serverUdn.equals(localDmsUdn))
		{
			return true;
		}
		return false;
	}


	/**
	 * audio/image/avのいずれかのアップロードに対応しているか
	 */
	boolean
	isUploadable(
		String _deviceUdn)
	{
		boolean connected = isDeviceConnected(_deviceUdn);

		// A device already connected is treated as not uploadable.
		if (connected)
		{
			return false;
		}

		// Any one of the audio, image or AV upload capabilities is enough.
		boolean isUploadable = DmpHelper.hasDlnaCap(_deviceUdn, "audio-upload");
		isUploadable |= DmpHelper.hasDlnaCap(_deviceUdn, "image-upload");
		isUploadable |= DmpHelper.hasDlnaCap(_deviceUdn, "av-upload");

		return isUploadable;
	}

	@Override
	protected int getBackgroundRes() {
		return R.drawable.upload_dms_list_background;
	}

	@Override
	protected String 
	getScreenTitle()
	{
		String title = getResources().getString(R.string.upload_dms_list_title);
		return title;
	}

	@Override
	public void
	onCreate(
		Bundle _savedInstanceState) {
		// Read before super.onCreate so the value is in place while the base class's onCreate
		// runs.
		localDmsUdn = getIntent().getStringExtra(EXTRA_LOCALDMS);
		super.onCreate(_savedInstanceState);
	}
}
