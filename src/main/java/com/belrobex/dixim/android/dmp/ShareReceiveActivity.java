/*
 * Base for activities that receive an ACTION_SEND share. In initViews it turns the shared stream
 * URI into a local file path and records the MIME type; if either step fails it shows a toast and
 * finishes. Device status events then supply the server UDN and, in the event message, a DIDL XML
 * string. When that XML yields a content summary, startSharedPlayback is posted to the handler
 * thread with the path, UDN, MIME type and XML. reportError always delivers its toast-and-finish
 * on the handler's thread.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DeviceListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DeviceStatusEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ErrorType;

public abstract class ShareReceiveActivity extends BootupSplashActivity implements DeviceListener
{
	/**
	 * True when the calling thread is the one running the handler's looper; reportError uses this
	 * to decide whether it must post.
	 */
	private boolean
	isOnMainThread()
	{
		return Thread.currentThread().equals(
			getHandler().getLooper().getThread());
	}

	private String mimeType = null;
	private Uri sharedUri = null;
	private String filePath = null;

	private boolean
	parseShareIntent(Intent _intent)
	{
		if(!_intent.getAction().equals(Intent.ACTION_SEND))
		{
			return false;
		}

		// The type and stream are read from getIntent() rather than _intent. The only caller
		// passes getIntent(), so the two agree.
		if((mimeType = getIntent().getType()) == null)
		{
			return false;
		}

		sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		if(sharedUri == null)
		{
			return false;
		}

		if(sharedUri.toString() == null)
		{
			return false;
		}
		else if(sharedUri.toString().startsWith("file://"))
		{
			// 例: sharedUri.toString()="file:///mnt/sdcard/xxx.apk"
			//            filePath="/mnt/sdcard/xxx.apk"
			filePath = sharedUri.getPath();
		}
		else if(sharedUri.toString().startsWith("content://"))
		{
			// 取得先にアクセス
			Cursor c = getContentResolver().query(sharedUri, null, null, null, null);
			if(c == null)
			{
				// 取得できなかったら今回は有効なデータなし
				return false;
			}

			try
			{
				// 先頭行がなければ有効なデータなし
				if(!c.moveToFirst())
				{
					return false;
				}

				// ファイルパスを取得
				final int idxPath = c.getColumnIndex(MediaStore.MediaColumns.DATA);

				if(idxPath < 0)
				{
					return false;
				}

				// filePathにコピー
				filePath = c.getString(idxPath);
				if(filePath == null)
				{
					return false;
				}

				// "file://"の判定
				if(filePath.startsWith("file://"))
				{
					filePath = filePath.substring("file://".length());
				}
			}
			finally
			{
				// （忘れずに）カーソルを閉じておく
				c.close();
			}
		}

		return filePath != null;
	}

	private void
	showToastAndFinish(int _messageId)
	{
		// After the first error has finished the activity, any later error shows no extra toast.
		if(isFinishing()) return;	// 既に終了済
		Toast.makeText(
			this,
			_messageId,
			Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void
	initViews()
	{
		super.initViews();

		// Clearing the fields first means a failed parse cannot leave values from an earlier
		// intent behind.
		mimeType = null;
		sharedUri = null;
		filePath = null;

		if(!parseShareIntent(getIntent()))
		{
			reportError(R.string.share_unsupported_file);
		}
	}

	@Override
	protected boolean
	selectDevice(
		String _deviceUdn)
	{
		return true;
	}

	/**
	 * Left empty, so this activity does not run the base class's scheduled startup.
	 */
	@Override
	protected void
	scheduleStartup()
	{
	}

	protected void
	reportError(final int _messageId)
	{
		if(isOnMainThread())
		{
			showToastAndFinish(_messageId);
		}
		else
		{
			getHandler().post(
				new Runnable()
				{
					@Override
					public void
					run()
					{
						showToastAndFinish(_messageId);
					}
				}
			);
		}
	}

	protected abstract void
	startSharedPlayback(
		String _filePath,
		String _serverUdn,
		String _mimeType,
		String _class);

	protected String
	getFilePath()
	{
		return filePath;
	}

	@Override
	public void
	onDeviceStatus(
		final DeviceStatusEvent _event)
	{
		// An error, or a retry count of zero, ends the share as not found.
		if((_event.getErrorType() != ErrorType.NONE || _event.getRetryCount() == 0))
		{
			reportError(R.string.share_content_not_found);
			return;
		}

		final String classname = _event.getMessage();
		final String serverUdn = _event.getDevice().getUuid();
		// The message must parse as DIDL XML at index 0 before playback is attempted.
		if(classname == null || DmpHelper.getContentSummary(classname, 0) == null)
		{
			// 取得済みのCDS:Browseの情報から取れずにエラー
			reportError(R.string.share_content_not_found);
			return;
		}

		// Posted so that subclasses start playback on the handler thread, whichever thread
		// delivered the event.
		getHandler().post(
			new Runnable()
			{
				@Override
				public void
				run()
				{
					startSharedPlayback(
						filePath, serverUdn, mimeType, classname);
				}
			}
		);
	}
}
