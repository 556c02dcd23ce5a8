/*
 * Lists directories that can be shared through the DMS, one checkbox per row, and opens a row's
 * subdirectories in a new instance of this same activity. Rows come either from a
 * "syncRootDirList" extra of SyncDir roots or from the readable, non-hidden subdirectories of the
 * "path" extra. getView derives each checkbox from two static lists: shared directories from
 * DmsHelper and upload directories from FeatureSettings. A check change starts
 * ApplyShareSettingTask, which shares or unshares in the background, reloads the shared list and
 * redraws the rows. One progress dialog is hidden in onPause and shown again in onResume while the
 * latest task still runs.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.dms.customize.FeatureSettings;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.ConfigChangedUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity enables selecting folder to share for internal storage and external storage's root directory.
 */
public class SyncDirSettingActivity
		extends ListActivity {
	/**
	 * Static, so every stacked instance of this activity sees the same lists.
	 */
	private static ArrayList<File> syncDirList;
	private static ArrayList<File> uploadDirList;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * Only the latest task is kept; onResume checks it to decide whether to show the progress
	 * dialog again.
	 */
	private ApplyShareSettingTask task;

	/**
	 * Its return value tells SyncDirSettingCheckBox whether to apply the new checked state; false
	 * leaves the box unchanged.
	 */
	private class OnItemCheckedChangeListener
			implements SyncDirSettingCheckBox.OnCheckedChangeListener {
		private File file;
		
		public OnItemCheckedChangeListener(int position) {
			SyncDir item = (SyncDir)getListAdapter().getItem(position);
			file = item.getFile();
		}
		
		@Override
		public boolean onCheckedChange(CompoundButton view, boolean isChecked) {
			if (isChecked) {
				// A directory that is already in a list only gets setChecked(true) from getView
				// restoring the row, so nothing is started.
				if (syncDirList.contains(file) || uploadDirList.contains(file)) {
					return true;
				} else {
					// The check shows at once while sharing runs. If sharing fails, the redraw in
					// onPostExecute unchecks the row, because the directory is still missing from
					// syncDirList.
					task = new ApplyShareSettingTask(file.getAbsolutePath(), isChecked);
					task.execute();
					return true;
				}
			} else {
				// Unsharing needs confirmation, so false keeps the box checked until OK starts the
				// task; both cancel paths redraw the rows from the lists.
				if (syncDirList.contains(file)) {
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(SyncDirSettingActivity.this);
					dlgBuilder.setIcon(AppResourceIds.drawable.ic_dialog_alert);
					dlgBuilder.setTitle(AppResourceIds.string.sync_dir_setting);
					dlgBuilder.setMessage(AppResourceIds.string.sync_dir_setting_confirm_unsharing);
					dlgBuilder.setPositiveButton(AppResourceIds.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							task =
								new ApplyShareSettingTask(file.getAbsolutePath(), false);
							task.execute();
						}
					});
					dlgBuilder.setNeutralButton(AppResourceIds.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getListView().invalidateViews();
						}
					});
					dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							getListView().invalidateViews();
						}
					});
					alertDialog = dlgBuilder.create();
					alertDialog.show();
					return false;
				} else {
					// The directory is not shared, so an unchecked box already matches the lists,
					// as when getView draws such a row.
					return true;
				}
			}
		}
	}

	private class ApplyShareSettingTask
			extends AsyncTask<Void, Void, Boolean> {
		private String path;
		private boolean share;
		/**
		 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so it is true
		 * while the background work runs.
		 */
		private boolean executing = false;
		
		public ApplyShareSettingTask(String path, boolean share) {
			this.path = path;
			this.share = share;
			
			// The activity creates one dialog and every later task reuses it; setCancelable(false)
			// stops the back key from dismissing it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(SyncDirSettingActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(
						getResources().getString(
								AppResourceIds.string.sync_dir_setting_apply_setting));
				progressDialog.setCancelable(false);
			}
		}
		
		public boolean isExecuting() {
			return executing;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
			executing = true;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A nonzero return from DmsHelper counts as success; zero leads to the failure toast.
			if (share) {
				return (DmsHelper.share(path) != 0);
			} else {
				return (DmsHelper.unshare(path) != 0);
			}
		}
		
		protected void onPostExecute(Boolean result) {
			executing = false;
			// Reloading the list and redrawing makes every checkbox show the real outcome.
			syncDirList = getSyncDirList();
			getListView().invalidateViews();
			
			// onPause may already have dismissed the dialog.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!result) {
				Toast.makeText(
						SyncDirSettingActivity.this, 
						AppResourceIds.string.sync_dir_setting_failed, 0).show();
			}
		}
	}

	private class OnItemClickListener
			implements View.OnClickListener {
		
		private File file;
		
		public OnItemClickListener(int position) {
			SyncDir item = (SyncDir)getListAdapter().getItem(position);
			file = item.getFile();
		}
		
		@Override
		public void onClick(View v) {
			// Upload and already shared directories are not opened; any other row starts this
			// activity again with its path, which lists its subdirectories.
			if (uploadDirList.contains(file)) {
				Toast.makeText(SyncDirSettingActivity.this,
						AppResourceIds.string.sync_dir_setting_upload_dir,
						Toast.LENGTH_SHORT).show();
			} else if (syncDirList.contains(file)) {
				Toast.makeText(SyncDirSettingActivity.this,
						AppResourceIds.string.sync_dir_setting_already_sync,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent	intent = new Intent(SyncDirSettingActivity.this, SyncDirSettingActivity.this.getClass());
				intent.putExtra("path", file.getAbsolutePath());
				SyncDirSettingActivity.this.startActivity(intent);
			}
		}
	}

	/**
	 * List adapter.
	 *
	 */
	private class SyncDirListAdapter
			extends ArrayAdapter<SyncDir> {
		private int resourceId;
		
		public SyncDirListAdapter(Context context, int resourceId) {
			super(context, resourceId);
			this.resourceId = resourceId;
		}
		
		/**
		 * This method is called at drawing list item.
		 *
		 * @param index List item index.
		 * @param view Convert view.
		 * @param parent ParentView.
		 * @return Created view.
		 */
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			SyncDir item = (SyncDir)getItem(index);
			File file = item.getFile();
			LayoutInflater inflater;
			View	listItemView;
			
			// view is null at firsttime.
			if (null == view) {
				inflater =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflater.inflate(resourceId, null);
			} else {
				listItemView = view;
			}
			
			TextView listTitle =
				(TextView)listItemView.findViewById(AppResourceIds.id.list_title);
			listTitle.setText(item.getCaption());
			
			SyncDirSettingCheckBox setting =
				(SyncDirSettingCheckBox)listItemView.findViewById(AppResourceIds.id.checkbox);
			// The listener is set before setChecked, so restoring the state passes through its
			// rules without starting a task or dialog. A checked row is always in one of the
			// lists, and an unchecked row is never in syncDirList.
			setting.setOnCheckedChangeListener(new OnItemCheckedChangeListener(index));
			setting.setChecked(syncDirList.contains(file) || uploadDirList.contains(file));
			// Upload directories show checked but disabled, so they cannot be unshared here.
			setting.setEnabled(!uploadDirList.contains(file));
			
			listItemView.setOnClickListener(new OnItemClickListener(index));
			
			return listItemView;
		}
	}

	/**
	 * Gives an empty list when DmsHelper has no list.
	 */
	private ArrayList<File> getSyncDirList() {
		ArrayList<File> fileList = new ArrayList<File>();
		
		ArrayList<String> pathList = DmsHelper.getSyncDirList();
		if (pathList == null) {
			return fileList;
		}
		for (String path: pathList) {
			fileList.add(new File(path));
		}
		return fileList;
	}
	
	/**
	 * Merges both upload settings into one list; duplicates do not affect the contains checks.
	 */
	private ArrayList<File> getUploadDirList() {
		ArrayList<File> fileList = new ArrayList<File>();
		
		ArrayList<String> pathList = FeatureSettings.getUploadDirSettingNonSecure(this).getUploadDirList();
		for (String path: pathList) {
			fileList.add(new File(path));
		}
		
		pathList = FeatureSettings.getUploadDirSettingSecure(this).getUploadDirList();
		for (String path: pathList) {
			fileList.add(new File(path));
		}
		
		return fileList;
	}
	
	/**
	 * Android OS 15+ (API 35+)のWindow Inset対応。
	 */
	private void applySystemBarsInsets() {
		// Only on API 35 and above is the content padded by the system bar insets; the insets are
		// returned unconsumed.
		if (Build.VERSION.SDK_INT < 35) {
			return;
		}
		var view = findViewById(android.R.id.content);
		if (view == null) {
			return;
		}
		view.setOnApplyWindowInsetsListener(
				new View.OnApplyWindowInsetsListener() {
					@NonNull
					@Override
					public WindowInsets onApplyWindowInsets(@NonNull View view,
							@NonNull WindowInsets windowInsets) {
						var insets =
								windowInsets.getInsets(WindowInsets.Type.systemBars());
						view.setPadding(insets.left, insets.top,
								insets.right, insets.bottom);
						return windowInsets;
					}
				});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ConfigChangedUtil.configChangedMeasures(newConfig, this);
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs each time a content view is set, including when ListActivity installs its list
		// layout, so the inset listener is attached to the current content.
		applySystemBarsInsets();
	}
	
	/**
	 * This method is called at creating activity.
	 *
	 * @param savedInstanceState Saved instance data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!DmsService.isRunning()) {
			finish();
			return;
		}
		
		String path = this.getIntent().getStringExtra("path");
		List<SyncDir> dirs = this.getIntent().getParcelableArrayListExtra("syncRootDirList");
		
		Drawable divider =
				(Drawable)Resources.getSystem().getDrawable(android.R.drawable.divider_horizontal_dark);
		getListView().setDivider(divider);
		getListView().setDividerHeight(1);
		
		syncDirList = getSyncDirList();
		uploadDirList = getUploadDirList();
		// The root list is used only when it is non-empty; otherwise the "path" extra must name a
		// directory.
		boolean useArrayList = dirs != null && dirs.size() > 0;
		File files[];
		
		if (useArrayList) {
			files = new File[dirs.size()];
			for (int i = 0; i < dirs.size(); i++) {
				SyncDir dir = dirs.get(i);
				// Each root must be an existing directory; a single bad entry aborts with
				// IllegalArgumentException.
				if (!dir.getFile().isDirectory()) {
					throw new IllegalArgumentException("sync root path must be directory");
				}
				files[i] = dir.getFile();
			}
		} else {
			File parentDir = new File(path);
			if (!parentDir.isDirectory()) {
				throw new IllegalArgumentException("path must be directory");
			}
			// listFiles returns null on an I/O error, and the check below treats that like an
			// empty folder: a toast is shown and the activity closes.
			files = parentDir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					if (!f.isDirectory()) {
						return false;
					}
					if (!f.canRead()) {
						return false;
					}
					if (f.isHidden()) {
						return false;
					}
					return true;
				}
			});
		}

		if (files == null || files.length == 0) {
			Toast.makeText(
					SyncDirSettingActivity.this, 
					AppResourceIds.string.sync_dir_setting_no_folder, 
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		ArrayAdapter<SyncDir> adapter =
				new SyncDirListAdapter(this, AppResourceIds.layout.sync_dir_setting_list_item);
		if (useArrayList) {
			for (SyncDir dir : dirs) {
				adapter.add(dir);
			}
		} else {
			for (int index = 0; index < files.length; index++) {
				// Subdirectories get a null caption, so getCaption shows the folder name; roots
				// keep their own captions.
				adapter.add(new SyncDir(null, files[index].getPath()));
			}
		}
		setListAdapter(adapter);
		return;
	}
	
	/**
	 * This method is callled at creating options menu.
	 *
	 * @param menu Target menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater	menuInflater	= this.getMenuInflater();
		
		menuInflater.inflate(AppResourceIds.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * This method is called at selecting options menu.
	 *
	 * @param item Menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int	itemId	= item.getItemId();
		
		if (itemId == AppResourceIds.id.network_info) {
			CommonDialogs.showNetworkInfoDialog(this);
			return true;
		} else if (itemId == AppResourceIds.id.about) {
			CommonDialogs.showAboutDialog(this);
			return true;
		} else {
			Log.e(
					this.getClass().getSimpleName(), 
					"Unknown options menu item is pushed.");
			return false;
		}
	}

	/**
	 * This method is called at stopping this activity.
	 *
	 */
	protected void onPause() {
		super.onPause();
		
		// The task keeps running after the dialog is dismissed, and onResume shows the dialog
		// again if the task has not finished.
		if (progressDialog == null) {
			return;
		}
		if (!progressDialog.isShowing()) {
			return;
		}
		
		progressDialog.dismiss();
	}

	/**
	 * This method is called at resuming(starting) this activity.
	 *
	 */
	protected void onResume() {
		super.onResume();
		if (!DmsService.isRunning()) {
			finish();
			return;
		}
		
		if (task ==null) {
			return;
		}
		if (!task.isExecuting()) {
			return;
		}
		// This is reached only while a task is running; that task's constructor has already
		// created progressDialog.
		progressDialog.show();
	}
}
