/*
 * Runs one device activation for the device key passed in the launching intent, and reports the
 * outcome through the activity result. On each resume a confirmation dialog is posted. Accepting
 * it shows a spinner and starts an ActivationThread, which waits five seconds, calls
 * ActivationHelper.activation and posts the code back through the shared Handler. A zero code sets
 * RESULT_OK and closes the screen. Any other code sets ActivationResultCode.ACTIVATION_ERROR and
 * opens an error dialog whose dismissal closes the screen. The handler and helper exist only after
 * onCreate accepts the key, and onDestroy releases the helper.
 */
package com.belrobex.dixim.android.activation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.activation.helper.ActivationHelper;
import com.belrobex.dixim.android.definitions.ServiceUrls;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.SafetyRunnable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivationActivity extends FragmentActivity {
	/**
	 * Read from EXTRA_DEVICE_KEY; onCreate finishes the activity first if it is null or empty, so
	 * later code sees a non-empty value.
	 */
	private String deviceKey;
	
	private ProgressDialog progressDialog;
	/**
	 * Main-thread handler made at the end of onCreate; it stays null if onCreate returned early,
	 * and then neither the worker thread nor showProgressDialog posts anything.
	 */
	private Handler handler = null;
	
	public static final String EXTRA_DEVICE_KEY = "deviceKey";
	public static final String EXTRA_ORIENTATION = "orientation";
	private ActivationHelper helper;

	
	/**
	 * Prepared by onResume and started by beginActivation; onPause clears the reference, so the
	 * next resume prepares a fresh thread and shows the confirmation again.
	 */
	private ActivationThread activationThread;
	
	/**
	 * Kept as a field so onPause can remove the pending delayed post of this same object.
	 */
	private Runnable showConfirmRunnable = new Runnable() {
		public void run() {
			showConfirmDialog();
		}
	};

	
	class ActivationThread extends Thread {
		public void run() {
			try {
				// Fixed five-second pause before contacting the helper; an interrupt only ends the
				// wait early.
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
			}

			// Defaults to ACTIVATION_ERROR (3) when there is no helper, which
			// handleActivationResult treats as a failure because it is not zero.
			int code = ActivationResultCode.ACTIVATION_ERROR;
			if (null != helper) {
				code = helper.activation(deviceKey);
			}

			if (null == handler) {
				return;
			}

			// Copied into a final local so the anonymous runnable can capture it.
			final int code2 = code;

			// SafetyRunnable drops the result once the activity is finishing, e.g. after the wait
			// was cancelled, so no dialog is shown on a closed screen.
			handler.post(new SafetyRunnable(ActivationActivity.this) {
				public void main() {
					handleActivationResult(code2);
				}
			});
		}
		public void start() {
			super.start();
		}
	}
	
	/**
	 * Zero is the only success value: it sets RESULT_OK and finishes. Any other code sets
	 * ACTIVATION_ERROR with the launching intent and leaves the screen open under an error dialog.
	 */
	private void handleActivationResult(int code) {
		setResult((code == 0) ? RESULT_OK : ActivationResultCode.ACTIVATION_ERROR, getIntent());
		if (code == 0) {
			finish();
		} else { /* error */
			showErrorDialog(code);
		}
	}
	
	/**
	 * Called from the confirm dialog's positive button; the spinner appears through a posted
	 * runnable, after this returns, while the thread starts at once.
	 */
	private void beginActivation() {
		showProgressDialog(getResources().getString(R.string.activation_msg_waiting));
		if (null != activationThread) {
			activationThread.start();
		}
	}
	
	// 同意ダイアログが既に表示されている場合は表示しない
	private void showConfirmDialog() {
		String tag = ConfirmActivationDialogFragment.class.getName();
        // Applying pending transactions first lets findFragmentByTag see a dialog whose show() was
        // queued but not yet applied, so two quick calls still produce one dialog.
        getSupportFragmentManager().executePendingTransactions();
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            new ConfirmActivationDialogFragment().show(getSupportFragmentManager(), tag);
    	}
	}
	
	public static class ConfirmActivationDialogFragment extends MessageDialogFragment {
		private ActivationActivity getActivationActivity() {
			return (ActivationActivity) getActivity(); 
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Title, content view, button labels and events go into MessageDialogFragment fields
			// before super.onCreateDialog is called, and the dialog it returns is used as is.
			mTitle = getString(R.string.activation_confirm_dialog_title);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			mContentView = inflater.inflate(R.layout.confirm_activation_dialog, null);

			// Privacy リンク設定
			TextView privacyText = (TextView) mContentView.findViewById(R.id.text_privacy_link);
			final String BaseUrl = ServiceUrls.getBaseUrl();
			// The message resource is formatted with the base URL and the privacy path as its two
			// arguments; the click handler below joins the same two strings.
			privacyText.setText(Html.fromHtml(getString(R.string.confirm_activation_dialog_msg6, BaseUrl, "terms/privacy/")));
			privacyText.setMovementMethod(LinkMovementMethod.getInstance());
			privacyText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// URLのリンクへ画面遷移
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BaseUrl + "terms/privacy/"));
					startActivity(intent);
				}
			});

			// ボタン名設定
			mPositive = getString(android.R.string.ok);
			mNegative = getString(android.R.string.cancel);

			// ボタンを押した時の処理
			// 同意ボタン：アクティベーションの開始、利用中止ボタン、キャンセルボタン：アクティベーションの終了
			mPositiveEvent = new Runnable() {
				public void run() {
					getActivationActivity().beginActivation(); 
				}
			};
			mNegativeEvent = new Runnable() {
				public void run() {
					getActivationActivity().finish(); 
				}
			};
			mCancelEvent = new Runnable() {
				public void run() {
					getActivationActivity().finish(); 
				}
			};

			return super.onCreateDialog(savedInstanceState);
		}
	}
	
	public static class ExceededActivationDialogFragment extends MessageDialogFragment {
		private ActivationActivity getActivationActivity() {
			return (ActivationActivity) getActivity(); 
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mTitle = getString(R.string.exceeded_activation_dialog_title);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			mContentView = inflater.inflate(R.layout.exceeded_activation_dialog, null);

			// ボタン名設定
			mPositive = getString(android.R.string.ok);
			// A null negative label leaves acknowledging as the only button; it and cancelling
			// both close the activity.
			mNegative = null;

			// ボタンを押した時の処理
			mPositiveEvent = new Runnable() {
				public void run() {
					getActivationActivity().finish();
				}
			};
			mCancelEvent = new Runnable() {
				public void run() {
					getActivationActivity().finish();
				}
			};
			// The base dialog is built first, and the detail text is then filled into the content
			// view assigned above.
			Dialog result = super.onCreateDialog(savedInstanceState);

			// エラーコード設定
			String code = Integer.toHexString(139266);
			TextView textCode = (TextView)mContentView.findViewById(R.id.text_detail_exceeded_activation_dialog);
			Date today = new Date();
			// kk gives the hour as 1 to 24; the quoted slashes, colons and brackets are literal,
			// and z appends the time zone name in the default locale.
			DateFormat date_format = new SimpleDateFormat("yyyy'/'MM'/'dd'/' kk':'mm':'ss '['z']'", Locale.getDefault());
			textCode.setText(
					getString(R.string.exceeded_activation_dialog_separator) + "\n" +
					getString(R.string.exceeded_activation_dialog_error_code) + code + "\n" +
					getString(R.string.exceeded_activation_dialog_occurred_date) + date_format.format(today) + "\n" +
					getString(R.string.exceeded_activation_dialog_product_name) + getString(R.string.product_name) + "\n" +
					getString(R.string.exceeded_activation_dialog_separator));

			// Expired リンク設定
			TextView linkText = (TextView)mContentView.findViewById(R.id.text_exceeded_activation_expire_link_page);
			linkText.setText(Html.fromHtml(getString(R.string.exceeded_activation_dialog_expire_msg2)));
			// Opens the support page with an ACTION_VIEW intent started from the clicked view's
			// context.
			linkText.setOnClickListener(new View.OnClickListener() {
				// url のリンクへ画面遷移
				public void onClick(View view) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/catv-service-support"));
					view.getContext().startActivity(intent); 
				}
			});

			return result;
		}
	}
	
	/**
	 * Posts to the handler so callers on any thread can use it; the dialog field is read only when
	 * the runnable runs, so once onDestroy has nulled it nothing is shown.
	 */
	private void showProgressDialog(final String message) {
		if (null == handler) {
			return;
		}

		handler.post(new SafetyRunnable(this) {
			@Override
			public void main() {
				ProgressDialog dialog = progressDialog;

				if (null == dialog) {
					return;
				}

				dialog.setMessage(message);

				// If the spinner is already visible, only its message changes.
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeveloperOption.initialize(this);

		Intent intent = getIntent();
		deviceKey = intent.getStringExtra(EXTRA_DEVICE_KEY);

		// A missing or empty key returns INVALID_INTENT_PARAM (2) with the original intent and
		// stops before the dialog, handler and helper are created.
		if ((null == deviceKey) || (deviceKey.isEmpty())) {
			Log.e("DiXiM Activation", "deviceKey is Empty");
			setResult(ActivationResultCode.INVALID_INTENT_PARAM, intent);
			finish();
			return;
		}

		// -1 marks an absent extra, so the current orientation is kept unless the caller passes a
		// value for setRequestedOrientation.
		int orientation = intent.getIntExtra(EXTRA_ORIENTATION, -1);
		if (-1 != orientation) {
			setRequestedOrientation(orientation);
		}

		setContentView(R.layout.activation);


		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back cancels the wait and the cancel listener finishes the screen; touches outside the
		// spinner are ignored.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle(R.string.activation_wait_dialog_title);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// Created here on the main thread, so every runnable posted to it runs on the UI thread.
		handler = new Handler();
		helper = new ActivationHelper(this, deviceKey);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes a spinner still on screen as the activity goes away; nulling the field then makes
		// any already-posted showProgressDialog runnable return without showing it.
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		if (null != helper) {
			helper.term();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the reference makes the next onResume build a new thread and post the
		// confirmation again; a thread that is already running keeps running.
		activationThread = null;
		handler.removeCallbacks(showConfirmRunnable);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The reference is non-null only between a resume and the next pause, so this guards
		// against preparing a second thread within one resumed period.
		if (null != activationThread) {
			return;
		}

		activationThread = new ActivationThread();

		if (null != handler) {
			// The 50 ms delay shows the dialog on a later pass of the main loop; onPause removes
			// it if the screen leaves first.
			handler.postDelayed(showConfirmRunnable, 50);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	protected void showErrorDialog(int code) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// This one code gets its own dialog fragment; every other code shows a plain alert.
		if (code == 139266) {
			new ExceededActivationDialogFragment().show(getSupportFragmentManager());
		} else {
			Resources res = getResources();

			String message = null;
			// Listed codes get a specific message followed by the error-code label and the code in
			// hex; any other code gets only the generic label and hex, e.g. 26 shows as 1a.
			switch (code) {
				case 69633:
					message = res.getString(R.string.activation_failed_invalid_params);
					break;
				case 69634:
					message = res.getString(R.string.activation_failed_memory_allocation);
					break;
				case 69635:
					message = res.getString(R.string.activation_failed_hwid);
					break;
				case 69636:
					message = res.getString(R.string.activation_failed_network);
					break;
				case 69637:
					message = res.getString(R.string.activation_failed_file_io);
					break;
				case 69638:
					message = res.getString(R.string.activation_failed_invalid_server_res);
					break;
				case 69639:
					message = res.getString(R.string.activation_failed_invalid_get_proxy);
					break;
				case 69640:
					message = res.getString(R.string.activation_failed_invalid_cant_get_proxy_settings);
					break;
			}
			if (null != message) {
				message += "\n" + res.getString(R.string.error_code) + Integer.toHexString(code);
			} else {
				message = res.getString(R.string.activation_failed_error_no) + Integer.toHexString(code);
			}
			builder.setMessage(message);
			// back button
			builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.create();
			builder.show();
		}

	}
}
