/*
 * Handles a share by starting the local DMS, waiting for it to appear as a device, and searching
 * it for the shared file by name. The search uses this activity as its listener, so the result
 * returns through the base class's onDeviceStatus, which then calls startSharedPlayback. That step
 * polls for the last-used renderer and launches a photo, music or video controller for it. If no
 * renderer is usable it opens the renderer list instead. A TimeoutTask started in initViews
 * reports a start failure after 15 seconds unless waitForDmsReady or onDestroy cancels it first.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ContainerPlayListInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;

import java.io.File;
import java.util.Map;

/**
 * 自分以外のDMPの「共有」を受けるためDMCを起動する
 */
public class ShareReceiveDmcActivity extends ShareReceiveActivity
{
	/**
	 * Sleeps in 500 ms steps so cancellation is noticed quickly. With timeoutMs at 15000 that is
	 * 30 sleeps, after which the error is reported from the background thread; reportError posts
	 * it to the handler.
	 */
	private class TimeoutTask extends AsyncTask<Void, Void, Boolean>
	{
		public
		TimeoutTask()
		{
			super();
		}

		public void
		cancelTimeout()
		{
			cancel(true);
		}

		@Override
		protected Boolean
		doInBackground(Void... _params)
		{
			for(int time = 0; time < timeoutMs; time += 500)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
				// cancel(true) interrupts the sleep, and the interruption is ignored. This check
				// is what actually stops the loop.
				if(isCancelled())
				{
					return false;
				}
			}

			reportError(R.string.dms_start_failed);

			return true;
		}

	}

	/**
	 * Static, so the limit is shared by every instance.
	 */
	private static int
		timeoutMs = 15000;
	private TimeoutTask 
		timeoutTask = null;

	private String
	getFileName(
		String _filePath)
	{
		if(_filePath == null)
		{
			return null;
		}

		// Only the last path component is kept: "/sdcard/Music/a.mp3" gives "a.mp3".
		File file = new File(_filePath);
		return file.getName();
	}

	private void
	waitForDmsReady(
		final String _serverUdn)
	{
		// 以後は、_serverUdnを参照する

		if(timeoutTask != null)
		{
			// The service has started, so the start timeout no longer applies.
			timeoutTask.cancelTimeout();
		}

		if(_serverUdn == null)
		{
			reportError(R.string.dms_not_found);
			return;
		}

		getHandler().post(
			new Runnable()
			{
				// Each waitForDmsReady call creates its own runnable, so the count starts from
				// zero every time.
				private int attempts = 0;

				@Override
				public void
				run()
				{
					if(DmpHelper.isDms(_serverUdn))
					{
						searchSharedFileOnDms(_serverUdn);
						return;
					}

					// 3秒待っても発見されなければエラー
					if(++attempts > 30)
					{
						reportError(R.string.dms_not_found);
						return;
					}

					// 発見されていなければ
					// コントロールポイント起動処理の終わりを待ってから実行
					getHandler().postDelayed(this, 100);
				}
			}
		);
	}

	@Override
	protected void
	onWithServiceConnected()
	{
		super.onWithServiceConnected();

		// Stops here, without starting the DMS, when hasSuperUserApp returns true.
		if(hasSuperUserApp(this)) return;

		IDmsService service = getDmsService();
		if(service == null)
		{
			reportError(R.string.dms_not_found);
			return;
		}

		try
		{
			if(!service.start())
			{
				// A false return from start is handled the same way as a failed remote call.
				throw new RemoteException();
			}
			waitForDmsReady(service.getUdn());
		}
		catch (RemoteException e)
		{
			reportError(R.string.dms_start_failed);
		}
	}

	protected void
	searchSharedFileOnDms(
		String _serverUdn)
	{
		String file_name = getFileName(getFilePath());
		if(file_name == null)
		{
			reportError(R.string.share_content_not_found);
			return;
		}

		// Backslashes are escaped before quotes; the other order would double the backslash added
		// in front of each quote. For example, a"b becomes a\"b. The criteria match objects whose
		// dixim:file contains the name and that have no refID.
		final String where =
				"@dixim:file contains \"" + file_name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" +
				" and @refID exists false";

		// Searches from the root container "0" and requests all properties.
		int requestId = DmpHelper.search2(
			new com.belrobex.dixim.android.upnp.controlpoint.helper.RemoteDeviceInfo2(
				_serverUdn, "0", where, "*"),
			this,
			com.belrobex.dixim.android.dmp.customize.DmpHelper2.getPlayListHeaders(_serverUdn));
		if(requestId == 0)
		{
			// 直接失敗の時点でエラー
			reportError(R.string.share_content_not_found);
			return;
		}
	}

	private void
	launchController(
		final String _serverUdn,
		final String _mimeType,
		final String _classname,
		final String _rendererUdn)
	{
		final String file_path = getFilePath();

		IDmsService service = getDmsService();
		try
		{
			// Finds the item whose file matches the shared path inside the search-result XML that
			// the base class passed in.
			int index = DidlXmlUtil.indexOfItemByFile(_classname, file_path);
			// 呼ばれた時点でnullでないことを確認済み

			if(index < 0)
			{
				reportError(R.string.share_content_not_found);
				return;
			}

			Map<String, String> summary = DmpHelper.getContentSummary(_classname, index);

			if(summary == null)
			{
				// XML内の指定indexからのContentSummary取得に失敗で対応なし
				reportError(R.string.share_content_not_found);
				return;
			}

			// The vendor and model flags are read for the local DMS's UDN, not for _serverUdn.
			boolean vendorCapability = DmpHelper.hasVendorCapability(service.getUdn());
			boolean existModelNameC01AS = DmpHelper.hasModelPrefixC01AS(service.getUdn());
			DidlObjectInfo objectInfo = new DidlObjectInfo(
				_serverUdn, _classname, index, 0, summary, vendorCapability, existModelNameC01AS);

			// 全コントローラ共通
			Intent intent =
				new DidlObjectInfoIntent(
					null, // シェアなのでタイトル無し
					_serverUdn,
					1,
					"",
					objectInfo);

			// With a renderer, the controller is chosen by MIME prefix, and video also sets
			// OptionDigaChapter. Any other type ends as unsupported.
			if(_rendererUdn != null)
			{
				// UPnPコントローラあり
				intent.putExtra("palylistInfo", new ContainerPlayListInfo(
					0,
					1,
					"",
					"browseContainer"));

				if(_mimeType.startsWith("image/"))
				{
					intent.setClass(this, DmcPhotoControllerActivity.class);
				}
				else if(_mimeType.startsWith("audio/"))
				{
					intent.setClass(this, DmcMusicControllerActivity.class);
				}
				else if(_mimeType.startsWith("video/"))
				{
					intent.setClass(this, DmcVideoControllerActivity.class);
					intent.putExtra("OptionDigaChapter", true);
				}
				else
				{
					reportError(R.string.share_unsupported_file);
					return;
				}
			}
			else
			{
				// DLNAコントローラ呼び出し
				intent.setClass(this, DmrListActivity.class);
			}
			
			finish();
			startActivity(intent);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void
	startSharedPlayback(
		final String _dummyFilePath,	// super.getFilePath()を使う
		final String _serverUdn,
		final String _mimeType,
		final String _classname)
	{
		// The renderer used last time, looked up by the name LAST_DMR.
		final String rendererUdn =
			DmpProviderHelper.getUdnByName(
				getContentResolver(), "LAST_DMR");

		// Clears the current renderer, so the renderer is set again only once it is seen on the
		// network.
		DmpHelper.unsetDmr();

		if(rendererUdn == null)
		{
			// レンダリングなし時はレンダリング発見チェックなし
			launchController(_serverUdn, _mimeType, _classname, rendererUdn);
			return;
		}

		getHandler().post(
			new Runnable()
			{
				// These fields persist across reposts, so setDmr is called at most once per
				// polling run.
				int attempts = 0;
				boolean dmrSelected = false;

				@Override
				public void
				run()
				{
					// DMR未発見であれば前回のDMRの発見を確認
					if(!dmrSelected && DmpHelper.isDmr(rendererUdn))
					{
						dmrSelected = true;
						DmpHelper.setDmr(rendererUdn);
					}

					// Launches only when the renderer has been set and reports support for the
					// content at index 0.
					if(dmrSelected && DmpHelper.isSupported(rendererUdn, _classname, 0))
					{
						launchController(_serverUdn, _mimeType, _classname, rendererUdn);
						return;
					}

					// 10秒待っても発見されなければエラー
					if(++attempts > 20)
					{
						// リサーチせずにDLNAコントローラ呼び出し
						int messageId =
							dmrSelected ? R.string.dmr_not_supported : R.string.dmr_not_found;
						Toast.makeText(
							ShareReceiveDmcActivity.this,
							messageId,
							Toast.LENGTH_SHORT).show();
						launchController(_serverUdn, _mimeType, _classname, null);
						return;
					}

					// 発見されていなければ
					// コントロールポイント起動処理の終わりを待ってから実行
					getHandler().postDelayed(this, 500);
				}
			}
		);
	}

	@Override
	protected void 
	onDestroy()
	{
		// Cancelling here keeps the timeout from reporting an error after the activity is gone.
		if(timeoutTask != null)
		{
			timeoutTask.cancelTimeout();
			timeoutTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void
	initViews()
	{
		super.initViews();

		// The timeout starts at view setup, before the DMS service connects.
		timeoutTask = new TimeoutTask();
		timeoutTask.execute();
	}

	@Override
	protected boolean
	usesDmsService()
	{
		return true;
	}
}
