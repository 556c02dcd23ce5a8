/*
 * Lists the uploaded-content container "UPLOADED-0", sorted by date. onCreate starts
 * WaitForServiceTask, a background timer that shows an exit-only dialog after 15 seconds unless it
 * is cancelled first. Once the service is connected on resume, the timer is cancelled and a
 * ServiceStatePoller is started. The poller then calls back into this activity through
 * connectDevice, showFinishDialog, scheduleWarning, showErrorDialog2 or showErrorAndFinish. Every
 * dialog shown here ends the screen through exitActivity(true) or finish() when it is closed.
 * loadTask is the state these paths share; each of them cancels it so that the timeout dialog
 * cannot appear on top of them.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.SafetyRunnable;

import java.util.ArrayList;

public class MoveContentsListActivity extends DmpModeDidlObjectListActivity
{
	/**
	 * Timeout watcher that runs until the service path cancels it.
	 */
	private class WaitForServiceTask extends AsyncTask<Void, Void, Boolean>
	{
		public WaitForServiceTask()
		{
		}

		public void cancelTask()
		{
			cancel(true);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The task sleeps in 500 ms steps until waitTimeoutMs is reached, which is 30 steps
			// for 15000 ms. Cancellation is checked after each sleep, so it takes effect within
			// about half a second.
			for (int totalSleep = 0; totalSleep < waitTimeoutMs; totalSleep += 500)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}

				if (this.isCancelled())
				{
					return false;
				}
			}
			// The dialog is posted to the activity's handler instead of being built on the
			// background thread that runs doInBackground.
			MoveContentsListActivity.this.getHandler().post(new Runnable(){
				@Override
				public void run()
				{
					showRetryDialog();
				}
			});
			return true;
		}
	}

    /**
     * The leading minus follows UPnP SortCriteria syntax and asks for descending order by dc:date.
     * The same value serves as the default sort and as the intent extra.
     */
    private static final String dateSortCriteria = "-dc:date";
	private static final int maxServiceStartAttempts = 3;

	public  static final String uploadedContainerId     = "UPLOADED-0";

    private static int waitTimeoutMs = 15000;

	private final ArrayList<ListItem> listItems = new ArrayList<ListItem>();

	/**
	 * Set to null only in onDestroy. Other paths cancel the task but keep the reference.
	 */
	private WaitForServiceTask loadTask = null;

	private static boolean cancelPending = false;

	/**
	 * Declared as a static nested class so the fragment manager can recreate it. Dismissing it
	 * ends the activity, unless the fragment is no longer attached.
	 */
	public static class ServiceErrorDialogFragment extends androidx.fragment.app.DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(AppResources.string.K1)
					.setMessage(AppResources.string.V2)
					.setPositiveButton(AppResources.string.e0, null)
		            .create();
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (getActivity() == null) {
				return;
			}
			((MoveContentsListActivity)getActivity()).exitActivity(true);
		}
	}

	/**
	 * Built the same way as ServiceErrorDialogFragment with a different message, and dismissing it
	 * also ends the activity.
	 */
	public static class NoticeDialogFragment extends androidx.fragment.app.DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(AppResources.string.K1)
					.setMessage(AppResources.string.u7)
					.setPositiveButton(AppResources.string.e0, null)
		            .create();
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (getActivity() == null) {
				return;
			}
			((MoveContentsListActivity)getActivity()).exitActivity(true);
		}
	}

	/**
	 * The same runnable is used for the positive button and for dismissal, so any way of closing
	 * the dialog finishes the activity. The poller reaches this method through
	 * ShowFinishDialogRunnable.
	 */
	final void showFinishDialog() {
		MessageDialogFragment msgDiag = DialogFragmentFactory.createMessageDialog(this);
		msgDiag.mPositiveEvent = msgDiag.mDismissEvent = new SafetyRunnable(this) {
			@Override
			public void main() {
				MoveContentsListActivity.this.finish();
			}
		};
		msgDiag.show(getSupportFragmentManager());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cancelPending = false;
		loadTask = new WaitForServiceTask();
		// The timer starts before any service connection exists. It is cancelled later by
		// onResumeWithServiceConnected or by one of the error paths.
		loadTask.execute();
	}

	/**
	 * Called by the poller once it has made three start attempts. Closing the dialog in any way
	 * finishes the activity.
	 */
	final void showErrorAndFinish() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.mTitle = getString(AppResources.string.K1);
		mdf.mMessage = getString(AppResources.string.I7);
		mdf.mPositive = getString(android.R.string.ok);
		mdf.mPositiveEvent = mdf.mDismissEvent = new SafetyRunnable(this) {
			@Override
			public void main() {
				MoveContentsListActivity.this.finish();
			}
		};
		mdf.show(getSupportFragmentManager());
	}

	/**
	 * Offers only a negative button. Pressing it or cancelling the dialog exits the activity.
	 */
	private void showRetryDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppResources.string.L3);
        builder.setNegativeButton(AppResources.string.e0,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    exitActivity(true);
                }
            }
        );
        builder.setOnCancelListener(
            new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                	exitActivity(true);
                }
            });
        builder.create();
        builder.show();
	}

	//-------------------------------------------------------------------

	private void applySystemBarsInsets() {
		// API 35 (Android 15) 未満は対象外。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			return;
		}

		android.view.View rootView = findViewById(android.R.id.content);
		if (rootView == null) {
			return;
		}

		rootView.setOnApplyWindowInsetsListener(
		    new android.view.View.OnApplyWindowInsetsListener() {
		        @androidx.annotation.NonNull
		        @Override
		        public android.view.WindowInsets onApplyWindowInsets(
		            @androidx.annotation.NonNull android.view.View view,
		            @androidx.annotation.NonNull android.view.WindowInsets insets) {
		            // システムバーのインセットを取得
		            android.graphics.Insets navInsets =
		                insets.getInsets(android.view.WindowInsets.Type.systemBars());

		            // The content root is padded by the system bar insets so that list content is
		            // not drawn under the status or navigation bars.
		            view.setPadding(
		                navInsets.left,   // 左端の安全域
		                navInsets.top,    // ステータスバー分
		                navInsets.right,  // 右端の安全域
		                navInsets.bottom  // ナビゲーションバー分
		            );

		            // The insets are returned unconsumed, so child views still receive them.
		            return insets; // ツリーへ伝播
		        }
		    }
		);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged runs after every setContentView, so the insets listener is attached
		// again whenever the content view is replaced.
		applySystemBarsInsets();
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled so that it cannot post the timeout dialog to a destroyed
		// activity.
		if (loadTask != null) {
			loadTask.cancelTask();
			loadTask = null;
		}
		listItems.clear();
		super.onDestroy();
	}

	//-------------------------------------------------------------------

	@Override
	protected Menu customizeMenu(Menu menu)
	{
		super.customizeMenu(menu);

		menu.findItem(AppResources.id.I2).setEnabled(false);

		return menu;
	}

	@Override
	protected String getDefaultSortOrder()
	{
		return dateSortCriteria;
	}

	@Override
	protected boolean isGridDefault()
	{
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Item I2 is disabled before the base class prepares the menu, and I0 and J0 are hidden
		// after it, so they end up hidden whatever the base class sets.
		MenuItem item = menu.findItem(AppResources.id.I2);
		if (item != null) {
			item.setEnabled(false);
		}
		boolean preparable = super.onPrepareOptionsMenu(menu);
		item = menu.findItem(AppResources.id.I0);
		if (item != null) {
			item.setVisible(false);
		}
		item = menu.findItem(AppResources.id.J0);
		if (item != null) {
			item.setVisible(false);
		}
		return preparable;
	}

	@Override
	protected void onResumeWithServiceConnected()
	{
		super.onResumeWithServiceConnected();

		IDmsService dmsService = getDmsService();
		if (dmsService != null) {
			// Once the service is bound, the timeout is no longer needed. Each resume creates a
			// new poller whose attempt count starts at zero.
			if (loadTask != null) {
				loadTask.cancelTask();
			}
			final ServiceStatePoller sspoller = new ServiceStatePoller(this);
			sspoller.run();
		}
	}

	@Override
	protected void onWithServiceConnected()
	{
		// These extras are written into the launching intent before super.onWithServiceConnected()
		// runs, so they are present during that call.
		getIntent().putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID, uploadedContainerId);
		getIntent().putExtra("title", getString(AppResources.string.M3));
		getIntent().putExtra("sortCriteria", dateSortCriteria);

		super.onWithServiceConnected();

		findViewById(AppResources.id.A).setVisibility(View.GONE);
		findViewById(AppResources.id.S).setVisibility(View.INVISIBLE);
		((Button)findViewById(AppResources.id.b)).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finish();
					}
				}
		);

		setSystemUpdateId("null");
	}

	/**
	 * Shown when the list has no entries. The button and cancel both exit the activity.
	 */
	@Override
	protected void onEmpty()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(AppResources.string.K1);
		builder.setMessage(AppResources.string.l0);
		builder.setNegativeButton(AppResources.string.e0,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	exitActivity(true);
		            }
		        }
		);
		builder.setOnCancelListener(
		        new DialogInterface.OnCancelListener(){
		            public void onCancel(DialogInterface dialog) {
		            	exitActivity(true);
		            }
		        });
		builder.create();
		builder.show();
	}

	protected void scheduleWarning()
	{
		// The timer is cancelled first so the timeout dialog cannot appear over this error. The
		// dialog is tagged with its class name.
		if (loadTask != null) {
			loadTask.cancelTask();
		}
		final ServiceErrorDialogFragment dialog = new ServiceErrorDialogFragment();
		dialog.show(getSupportFragmentManager(), ServiceErrorDialogFragment.class.getName());
	}

	@Override
	protected void showErrorDialog2()
	{
		// Same sequence as scheduleWarning, but with the notice dialog.
		if (loadTask != null) {
			loadTask.cancelTask();
		}
		final NoticeDialogFragment dialog = new NoticeDialogFragment();
		dialog.show(getSupportFragmentManager(), NoticeDialogFragment.class.getName());
	}

}
