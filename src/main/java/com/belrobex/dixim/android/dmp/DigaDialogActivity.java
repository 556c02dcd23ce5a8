/*
 * Prepares and starts a transfer from a saved target device into secure storage, using only
 * dialogs as its interface. After the base class reports its bound services connected, checkTarget
 * validates the saved target, runs activation if needed, then starts TransferWaitTask, which polls
 * the transfer service in the background behind a spinner. The task's result selects one of
 * several alert dialogs or the TransferConfirmDialog fragment. The freeSpace and transferSize
 * fields carry the measured byte counts from the task to those dialogs and to transfer. The
 * dialogs' buttons and cancel actions end by finishing the activity.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belrobex.dixim.android.definitions.PxnConstants;
import com.belrobex.dixim.android.digaservice.ITransferService;
import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.securedownloader.ISecureDownloadService;
import com.belrobex.dixim.android.securedownloader.SecureDownloadService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import java.util.Arrays;
import java.util.List;

public class DigaDialogActivity extends WithDiximServiceActivity {

    /**
     * Polling limit for TransferWaitTask, in milliseconds. The loop stops only once elapsedMillis
     * exceeds it, so with 400 ms steps the timeout fires when 90400 ms of sleep have been counted.
     */
    private int timeoutMillis = 90000;
    /**
     * Holds at most one wait task. cancelTransferTask stops it, startTransferWait replaces it, and
     * onPostExecute clears it.
     */
    TransferWaitTask transferTask =null;
    /**
     * Bytes free on the chosen secure storage. It is measured in onPostExecute, shown by the
     * confirm dialog and sent to the service by transfer, and stays 0 until measured.
     */
    private long freeSpace = 0;
    /**
     * Bytes the transfer service reports for the pending items, compared against freeSpace in
     * onPostExecute.
     */
    private long transferSize = 0;
    /**
     * Mode values passed to ITransferService.transfer: MODE_NONE comes from the not-enough-space
     * dialog, and MODE_ONE or MODE_TWO comes from the confirm dialog's two choice buttons.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;

    private ProgressDialog progressDialog;

    @Override
    protected boolean usesDeviceManagerService() {
        return false;
    }

    @Override
    protected boolean usesDmsService() {
        // The DMS binding is needed because getTargetUdn reads the UDN from it.
        return true;
    }

    @Override
    protected boolean usesRemoteAccessService() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name is also the lookup key used by getTransferService, so the two literals must
        // stay equal.
        String trs_name = "com.belrobex.dixim.android.digaservice.TransferService";
        Intent tr_intent = new Intent();
        tr_intent.setClassName(PxnConstants.TRANSFER_SERVICE_PACKAGE , trs_name);
        registerWithBindService (trs_name , tr_intent , false);

        // The interface name serves both as the intent action and as the key that
        // getSecureDownloadService later uses for its lookup.
        Intent intent =
                new Intent (ISecureDownloadService.class.getName()).setClass(
                        this , SecureDownloadService.class );

        registerWithBindService(ISecureDownloadService.class.getName(), intent, false);
    }

    @Override
    protected void onStartWithServiceConnected() {

    }

    @Override
    protected void onResumeWithServiceConnected() {

    }

    @Override
    protected void onWithServiceConnected() {
        checkTarget();
    }

    @Override
    protected void onWithServiceDisconnected( ComponentName className ) {

    }

    private boolean isValidTarget(String udn){
        // A saved UDN counts as valid only if DmpHelper can still return a friendly name for it.
        return udn != null && DmpHelper.getFriendlyName(udn) != null;
    }

    private String getSavedTargetUdn(){
        ContentResolver resolver = getContentResolver();
        // A null result means no target has been saved under "DIGA_TARGET", which checkTarget
        // reports with the no-target dialog.
        String udn = DmpProviderHelper.getUdnByName(resolver ,"DIGA_TARGET");
        return udn;
    }

    private String getTargetName(){
        String selected = DigaTermPreferenceDialog.getDigaTermSetting(this);
        // k and j are treated as parallel arrays: the position of the term setting in k selects
        // the entry of j. A setting that is missing from k gives index -1, and get then throws
        // IndexOutOfBoundsException.
        List <String> ln = Arrays.asList(getResources().getStringArray(AppResources.array.k));
        List <String> ld = Arrays.asList(getResources().getStringArray(AppResources.array.j));
        String targetName = ld.get(ln.indexOf(selected));
        return targetName;
    }

    private long getFreeSpace(){
        long freeSpace =0;
        // Uses the configured storage index if it is mounted, otherwise the index from
        // findMountedIndex. A -1 from that call reverts to the configured index so the label
        // lookup never gets -1.
        int defaultIndex = DownloadDirPreferences.getSecureDownloadDirIndex(this);
        int secureContentSavePath = defaultIndex;
        if ( !(StoragePaths.getSecureContentsStorages(this).isIndexMounted(secureContentSavePath))) {
            secureContentSavePath = StoragePaths.getSecureContentsStorages(this).findMountedIndex();
        }
        // no available storage: fall back to the configured index
        if ( secureContentSavePath == -1 ) {
            secureContentSavePath = defaultIndex;
        }
        String secureDownDir =(String) StoragePaths.getSecureContentsStorages(this).getLabels().get(secureContentSavePath);
        try{
            StatFs statFs = new StatFs(secureDownDir);
            // Both factors are widened to long before multiplying, so 4096-byte blocks times
            // 1,000,000 free blocks gives 4,096,000,000 without int overflow. Any exception leaves
            // the result at 0.
            freeSpace = ((long) statFs.getBlockSize()) * ((long)statFs.getAvailableBlocks());
        } catch(Exception e){
            e.printStackTrace();
        }
        return freeSpace;
    }

    private String formatSize( Long size ){
        // Converts bytes to GB with one decimal, truncating rather than rounding: 2,500,000,000
        // bytes is 2.328 GB, which gives x = 23 and the text "2.3". Anything under 0.1 GB,
        // including 0, is shown as "0.1".
        Double gb = size /1024.0/1024.0/1024.0 ;
        int x = Double.valueOf(gb*10).intValue();
        x = ( x == 0 ) ? 1 : x;
        gb = x / 10.0;
        String result = gb.toString();
        return result;
    }

    private ITransferService getTransferService() {
        IBinder binder = findWithBindService(
                "com.belrobex.dixim.android.digaservice.TransferService");
        // A null binder means the transfer service is not bound yet, and callers then skip their
        // service calls.
        if ( binder != null ){
            return ITransferService.Stub.asInterface( binder );
        }
        return null;
    }

    private void cancelTransferTask(){
        if ( transferTask != null ){
            // cancel(true) also interrupts the sleep in doInBackground, which then returns at its
            // isCancelled check. AsyncTask runs onCancelled instead of onPostExecute for a
            // cancelled task, so no result dialog follows.
            transferTask.cancel(true);
        }
    }

    /**
     * strInt is the string resource for the optional positive button. The negative button is
     * always added and finishes the activity.
     */
    private void showDialog( String mes , boolean showPositive , int strInt , DialogInterface.OnClickListener listener  ){
        Builder builder = new Builder( this , AlertDialog.THEME_DEVICE_DEFAULT_DARK );
        builder.setTitle( AppResources.string.u1 );
        builder.setMessage( mes );
        if ( showPositive ){
            builder.setPositiveButton(strInt, listener);
        }
        builder.setNegativeButton( AppResources.string.n0, new OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                finish();
            }
        });
        builder.create();
        Dialog dialog =builder.show();
        // Touching outside is ignored, but the back key still cancels, and that cancel also
        // finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i("showDialog" , "onCancel" );
                finish();
            }
        });
    }

    private void checkTarget(){
        String udn = getSavedTargetUdn();
        // There are three outcomes: with no saved UDN the no-target dialog appears, with a valid
        // UDN activation and the wait follow, and otherwise the not-found dialog appears.
        if ( udn == null ) {
            showNoTargetDialog();
        } else {
                if (isValidTarget(udn)) {
                    // activate first when needed, then wait for the transfer service
                    ISecureDownloadService  secureDownloadService = getSecureDownloadService();
                    // If the secure download service is unbound or isActivated throws, control
                    // falls through to startTransferWait without activation.
                    if (secureDownloadService != null) {
                        try {
                            if (!(secureDownloadService.isActivated())) {
                                String dataHome = secureDownloadService.getPrivateDataHomePath();
                                // The wait starts from the callback only on RESULT_OK. Other
                                // result codes leave the activity open with no dialog.
                                startActivation(dataHome, null,
                                        new ActivityResultCallback() {
                                            @Override
                                            public void onResult(Context context, int resultCode) {
                                                if (resultCode == Activity.RESULT_OK) {
                                                    startTransferWait();
                                                }
                                            }
                                        });
                                // Returning here keeps the wait from starting before activation
                                // has finished.
                                return;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    startTransferWait();
                } else {
                    showNotFoundDialog();
                }
        }
    }

    private void showNoTargetDialog(){
        showMessageDialog(AppResources.string.h1 , AppResources.string.T4 );
    }

    private void showMessageDialog( int mes , int button ){
        String string= getResources().getString( mes );
        // The positive button of every message dialog opens SettingsActivity and then closes this
        // activity.
        showDialog( string , true , button , new OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                openSettings();
                finish();
            }
        });
    }

    private void showConfirmDialog(){
        TransferConfirmDialog cf = new TransferConfirmDialog();
        cf.show(getSupportFragmentManager(), TransferConfirmDialog.class.getName());
    }

    private void showNoNewItemsDialog(){
        showMessageDialog( AppResources.string.k1, AppResources.string.U4 );
    }

    private void showDeviceLostDialog(){
        String string= getResources().getString( AppResources.string.l1 );
        // There is no positive button here, so closing or cancelling is the only way out.
        showDialog( string , false , 0 , null );
    }

    private void showNotFoundDialog(){
        showMessageDialog( AppResources.string.m1 , AppResources.string.g1 );
    }

    private void showNotEnoughSpaceDialog(){
        String prefix = getResources().getString( AppResources.string.p1 );
        String suffix =getResources().getString( AppResources.string.o1  );
        String string= prefix  + getTargetName() + suffix;
        // Even with too little space, the positive button starts a transfer in MODE_NONE and then
        // closes the activity.
        showDialog( string , true  , AppResources.string.t1 ,  new OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                transfer(MODE_NONE);
                finish();
            }
        });
    }

    private void showNothingToTransferDialog(){
        showMessageDialog(AppResources.string.n1 , AppResources.string.U4 );
    }

    private void startTransferWait(){
        progressDialog = new ProgressDialog( this , AlertDialog.THEME_DEVICE_DEFAULT_DARK );
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage( getResources().getString( AppResources.string.v1 ) );
        // The spinner can be cancelled with back but not by touching outside. Both the Cancel
        // button and back cancel the task and finish the activity.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle( AppResources.string.u1 );
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getResources().getString( AppResources.string.n0 ), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTransferTask();
                finish();
            }
        });
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i("showDialog" , "onCancel" );
                cancelTransferTask();
                finish();
            }
        });
        // Any earlier task is asked to stop before the field is overwritten with the new one.
        cancelTransferTask();
        transferTask = new TransferWaitTask();
        transferTask.execute();
    }

    private ISecureDownloadService getSecureDownloadService() {
        IBinder binder = findWithBindService(
                ISecureDownloadService.class.getName());
        return binder != null ? ISecureDownloadService.Stub.asInterface( binder ) : null;
    }

    private void openSettings(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this , com.belrobex.dixim.android.dmp.SettingsActivity.class);
        startActivity( intent );
    }

    private void transfer( int mode ){
        ITransferService service = getTransferService();
        if ( service != null ) {
            // The storage is chosen the same way as in getFreeSpace. The space value sent is the
            // cached freeSpace field, not a new measurement.
            int defaultIndex = DownloadDirPreferences.getSecureDownloadDirIndex(this);
            int secureContentSavePath = defaultIndex;
            if ( !(StoragePaths.getSecureContentsStorages(this).isIndexMounted(secureContentSavePath))) {
                secureContentSavePath = StoragePaths.getSecureContentsStorages(this).findMountedIndex();
            }
            // no available storage: fall back to the configured index
            if ( secureContentSavePath == -1 ) {
                secureContentSavePath = defaultIndex;
            }
            String secureDownDir =(String) StoragePaths.getSecureContentsStorages(this).getLabels().get(secureContentSavePath);
            try {
                // The UDN and the control URL both come from getTargetUdn, which asks the bound
                // DMS service. It returns null when that service is not bound.
                service.transfer(mode,freeSpace,secureDownDir , getTargetUdn() , DmpHelper.getDeviceConrtolUrl( getTargetUdn()) );
            } catch ( RemoteException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the target, the free space and the transfer size, and lets the user pick one of two
     * modes before the transfer starts.
     */
    public static class TransferConfirmDialog extends DialogFragment {
        private DigaDialogActivity activity = null;
        private int selectedOption =  -1;
        private boolean confirmed = false;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host must be a DigaDialogActivity, or this cast throws ClassCastException.
            activity = ((DigaDialogActivity)context);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Builder builder = new Builder( activity , AlertDialog.THEME_DEVICE_DEFAULT_DARK );
            builder.setTitle( AppResources.string.u1 );

            String prefix = getResources().getString( AppResources.string.p1 );
            String suffix =getResources().getString( AppResources.string.j1 );

            View view = LayoutInflater.from(activity).inflate(AppResources.layout.m,null);

            TextView target = (TextView) view.findViewById( AppResources.id.u1 );
            target.setText(  prefix  + activity.getTargetName() + suffix );

            TextView size = (TextView) view.findViewById( AppResources.id.t1 );
            // Both sizes pass through formatSize, so 2,500,000,000 bytes appears as "   2.3GB".
            size.setText( "   " + activity.formatSize( activity.freeSpace ) + "GB" );

            TextView selectSize = (TextView) view.findViewById( AppResources.id.s1 );
            selectSize.setText( "   " + activity.formatSize( activity.transferSize ) + "GB");


            final  Button yButton = (Button)view.findViewById(AppResources.id.w1);
            yButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each choice button records its mode and enables OK, which onShow keeps
                    // disabled until then, so selectedOption is no longer -1 once OK can be
                    // pressed.
                    selectedOption  = MODE_ONE;
                    ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            });

            final Button nButton =(Button)view.findViewById(AppResources.id.v1);
            nButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedOption  = MODE_TWO;
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            });

            builder.setView(view);
            builder.setPositiveButton(AppResources.string.t1, new OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    onDismiss(dialog);
                    // confirmed is read in onDestroyView, which performs the transfer only when it
                    // is true.
                    confirmed = true;
                }
            });
            builder.setNeutralButton(android.R.string.cancel, new OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // Cancel leaves confirmed false, so dismissing through it finishes the
                    // activity without a transfer.
                    onDismiss(dialog);
                }
            });
            Dialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // ダイアログの生成で"OK"を無効に.
                    ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            });
            return dialog;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The activity is finished whether or not a transfer was sent.
            if (confirmed) {
                activity.transfer(selectedOption);
            }
            activity.finish();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Dropping the reference after detach keeps the fragment from holding the activity.
            activity = null;
        }
    }

    private class TransferWaitTask extends AsyncTask< String , Void , Integer >{
        /**
         * Flags written in doInBackground and read by onPostExecute to pick the next dialog.
         */
        boolean prepareStarted = false;
        boolean ready = false;
        boolean timedOut = false;
        int elapsedMillis = 0;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground( String... arg0 ) {
            // Runs every 400 ms: while the service is unbound it just waits, then it calls prepare
            // until that returns true, and after that isReady until that returns true. A
            // RemoteException is logged and the call is retried on the next round.
            while ( true ) {
                ITransferService service = getTransferService();
                if ( service != null ) {
                    if ( !prepareStarted ){
                        try {
                            // Sends the period code, the saved target UDN and the requested
                            // properties. prepare is not called again once it has returned true.
                            prepareStarted =  service.prepare( getTransferPeriod() , getSavedTargetUdn(), BrowseItem.REQUESTED_PROPERTIES );
                            if ( prepareStarted ) {
                                Log.i("doInBackground" , "prepare break");
                            }
                        } catch ( RemoteException e ) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            ready = service.isReady();
                        } catch ( RemoteException e ) {
                            e.printStackTrace();
                        }
                        if ( ready ){
                            Log.i("doInBackground" , "Ready break");
                            break;
                        }
                    }
                }
                if ( isCancelled()){
                    Log.i("doInBackground" , "cancel" );
                    // The returned value is not used, and a cancelled task skips onPostExecute.
                    return 0;
                }
                // The timeout is checked before each sleep: at 225 rounds elapsedMillis equals
                // 90000, which is not larger, and at 226 rounds it is 90400, which sets timedOut.
                if (timeoutMillis < elapsedMillis) {
                    timedOut = true;
                    break;
                }
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                elapsedMillis += 400;
            }
            return 0;
        }

        @Override
        protected void onPostExecute( Integer result ) {
            // download wait終了
            getHandler().post(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });
            ITransferService service = getTransferService();
            if ( ready ){
                // A failed call leaves its default: 0 items, no past items, or the previous
                // transferSize.
                int size = 0;
                boolean pastItems = false;
                try {
                    size = service.getNumberOfItems();
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                }
                try {
                    pastItems = service.inculedPastTransferredItems();
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                }
                try {
                    transferSize =  service.getTransferSize();
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                }
                freeSpace = getFreeSpace();

                // With 0 items, past items give the nothing-to-transfer dialog and no past items
                // give the no-new-items dialog. Otherwise, a transferSize of 3,000,000,000 bytes
                // against 2,000,000,000 free gives the not-enough-space dialog, and enough space
                // gives the confirm dialog.
                if ( size == 0 ){
                    if ( pastItems ){
                        getHandler().post(new Runnable() {
                            public void run() {
                                showNothingToTransferDialog();
                            }
                        });
                    } else {
                        getHandler().post(new Runnable() {
                            public void run() {
                                showNoNewItemsDialog();
                            }
                        });
                    }
                } else {
                    if ( freeSpace < transferSize) {
                        getHandler().post(new Runnable() {
                            public void run() {
                                showNotEnoughSpaceDialog();
                            }
                        });
                    } else {
                        getHandler().post(new Runnable() {
                            public void run() {
                                showConfirmDialog();
                            }
                        });
                    }
                }
            } else if ( timedOut ){
                // After a timeout only the device-lost dialog appears, and it has just a close
                // button.
                showDeviceLostDialog();
            } else {
                finish();
            }
            transferTask = null;
        }
    }

    private int getTransferPeriod(){
        // Maps the term setting to a period code: "threedays" gives 1, "aweek" gives 2, "all"
        // gives 3, and any other value gives 0.
        int result = 0;
        String enc = DigaTermPreferenceDialog.getDigaTermSetting(this);

        if ( "threedays".equals(enc)){
            result = 1;
        } else if ( "aweek".equals(enc)){
            result = 2;
        } else if ( "all".equals(enc)){
            result = 3;
        }
        return result;
    }

    protected String getTargetUdn(){
        IDmsService s = getDmsService();
        String udn = null;
        if ( s != null ) {
            try {
                udn = s.getUdn();
            } catch ( RemoteException e ) {
                e.printStackTrace();
            }
        }
        return udn;
    }

    @Override
    public void onDestroy(){
        Log.i("DigaDialogActivity" , "onDestroy" );
        // Cancelling first means a pending task runs onCancelled instead of onPostExecute, so no
        // dialog opens on a destroyed activity.
        cancelTransferTask();
        if ( progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }
}
