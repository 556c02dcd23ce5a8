package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

public class ShareReceiveUploadActivity extends ShareReceiveActivity
{
	/**
	 * Matched in onActivityResult to recognise the server picker's result.
	 */
	private static final int
		REQUEST_CODE_PICK_DMS = 1001;

	@Override
	protected boolean
	usesDmsService()
	{
		return true;
	}

	private IUploadService
	getUploadService()
	{
		// Null while the upload service binding is not available.
		IBinder binder = findWithBindService(IUploadService.class.getName());
		if(binder == null) return null;
		return IUploadService.Stub.asInterface(binder);
	}

	private void
	uploadSharedFile(
		String _serverUdn)
	{
		try
		{
			getUploadService().addUploadFile(
				_serverUdn, "file://" + getFilePath(),
				DmpHelper.getSupportedMimetype(getFilePath()));
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		Toast.makeText(
				ShareReceiveUploadActivity.this,
				R.string.upload_started,
				Toast.LENGTH_LONG).show();
	}

	private void
	pickUploadDms()
	{
		String localDmsUdn = null;
		IDmsService service = getDmsService();
		Intent pickDmsIntent = new Intent(this, UploadDmsListActivity.class);
		// The local DMS UDN is passed so the picker can leave that server out. If the remote call
		// fails, the picker opens without it.
		if(service != null)
		{
			try
			{
				localDmsUdn = service.getUdn();
				pickDmsIntent.putExtra(UploadDmsListActivity.EXTRA_LOCALDMS, localDmsUdn);
			}
			catch(RemoteException e)
			{
			}
		}

		startActivityForResult(pickDmsIntent, REQUEST_CODE_PICK_DMS);
	}

	@Override
	protected void
	scheduleStartup()
	{
	}

	@Override
	protected void
	startSharedPlayback(
		final String _dummyFilePath,
		final String _serverUdn,
		final String _dummyMimeType,
		final String _dummyClass)
	{
	}

	@Override
	protected void
	onActivityResult(
		int _requestCode,
		int _resultCode,
		Intent _intent)
	{
		switch(_requestCode)
		{
		case REQUEST_CODE_PICK_DMS:
			// A cancelled pick skips the upload and just finishes.
			if(_resultCode == RESULT_OK)
			{
				// The MIME type is checked after the pick, so an unsupported file is rejected only
				// once a server has been chosen.
				if(DmpHelper.getSupportedMimetype(getFilePath()) == null)
				{
					reportError(R.string.share_unsupported_file);
					return;
				}
				
				uploadSharedFile(
					_intent.getExtras().getString(UploadDmsListActivity.EXTRA_UPLOAD_DMS));
			}
			finish();
			break;
		default:
			break;
		}

		super.onActivityResult(_requestCode, _resultCode, _intent);
	}

	@Override
	protected void
	onCreate(
		Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);

		Intent intent = new Intent(IUploadService.class.getName())
			.setClass(this, UploadService.class);
		registerWithBindService(IUploadService.class.getName(), intent, true);
	}

	@Override
	protected void
	onWithServiceConnected()
	{
		super.onWithServiceConnected();

		// Returns without uploading or opening the picker when hasSuperUserApp returns true.
		if(hasSuperUserApp(this)) return;

		String serverUdn =
			DmpProviderHelper.getUdnByName(
				getContentResolver(), "UPLOAD_DMS");

		if(shouldConnectDevice(serverUdn))
		{
			// reportError finishes the activity itself.
			if(DmpHelper.getSupportedMimetype(getFilePath()) == null)
			{
				reportError(R.string.share_unsupported_file);
				return;
			}
			// The upload is only queued with the service, so the activity can finish straight
			// away.
			uploadSharedFile(serverUdn);
			finish();
		}
		else
		{
			// どのサーバから設定するか選択させる
			pickUploadDms();
		}
	}
}
