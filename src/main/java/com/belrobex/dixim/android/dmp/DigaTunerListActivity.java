/*
 * Lists the items of a selected tuner media server and plays a chosen video, either straight from
 * its stored resource or after a bound tuner service prepares a recording at a chosen quality.
 * startPlayback picks the path: superclass playback, a quality chooser, direct play, or
 * PrepareRecordTask. The task runs the remote steps off the UI thread and then starts a metadata
 * browse; RecordedItemListener turns the response into an item and launches the renderer. The task
 * writes deviceInfo and the listener reads it, and both share progressDialog. Errors are posted to
 * the handler as dialogs that finish the activity when closed.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.PxnConstants;
import com.belrobex.dixim.android.digaservice.ITunerService;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.OptionsDialogFragment;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseRecordTasksResponse;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.DigaIPPLTVDeviceInfo;
import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;
import java.util.List;

public class DigaTunerListActivity extends DmpModeDidlObjectListActivity {

    /**
     * Quality codes are matched exactly against the device's rec mode array; EXISTING_URI is a
     * chooser option meaning play the item's stored resource URL instead of preparing a recording.
     */
    public static final String QUALITY_STANDARD = "MS";
    public static final String QUALITY_HIGH_DEF = "MHD";
    public static final String QUALITY_VGA = "MVGA";
    public static final String EXISTING_URI = "EXIST_URI";

    /**
     * Quality preference set in onPreExecute from settings: DEFAULT and EXTENDED both prefer MHD,
     * ALTERNATE prefers MVGA, and either falls back to MS.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ALTERNATE = 1;
    private static final int MODE_EXTENDED = 2;

    /**
     * Created in onCreate and nulled in onDestroy, so every use checks for null.
     */
    private ProgressDialog progressDialog;

    /**
     * Written by PrepareRecordTask on its worker thread before the browse starts, then read by
     * RecordedItemListener for the keyIPPLTVType extra.
     */
    private DigaIPPLTVDeviceInfo deviceInfo = null;
    private PrepareRecordTask prepareTask = null;

    /**
     * Handles the single metadata browse of the recorded object; the index and count constructor
     * arguments are not stored, only filterTag is kept.
     */
    private class RecordedItemListener implements BrowseResponseListener {
        private String filterTag;

        public RecordedItemListener(int startingIndex, int requestedCount, String filterTag) {
            this.filterTag = filterTag;
        }

        @Override
        public void onBrowseResponse(BrowseResponseEvent browseEvent) {
            // Dismissed first so the spinner closes on every outcome; a null event or null XML
            // then does nothing more, with no error shown.
            dismissProgressDialog();
            if (browseEvent != null && browseEvent.getXml() != null) {
                boolean vendorCapable = DmpHelper.hasVendorCapability(browseEvent.getRequestedInfo().getUdn());
                // Removes the literal zero-duration attribute from the DIDL text, so the built
                // item carries no duration value.
                String didlXml = browseEvent.getXml().replace("duration=\"0:00:00\"", "");
                // filterTag is the record quality reported by browseRecordTasks, passed to
                // addBitrate with the XML.
                didlXml = DidlXmlUtil.addBitrate(didlXml, filterTag);
                PxnIpptvDevice newItem = new PxnIpptvDevice(null, didlXml, 0, browseEvent.getRequestedInfo(), vendorCapable);
                // A null intent means the item could not be mapped to the renderer, which leads to
                // the error dialog below.
                Intent intent = createDmrIntent(getSelectedDevice().getUdn(), newItem, getListCount(), 0,
                        new NeverEnabledCheck(), null);
                if (intent != null) {
                    intent.putExtra("keyIPPLTVType", deviceInfo.getTypeIPPLTV());
                    intent.putExtra("recordingPlaybackHistory", false);
                    try {
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle the intent, a toast is shown instead of the
                        // error dialog.
                        DmpHelper2.createToastListener()
                                .show(DigaTunerListActivity.this);
                    }
                }
                else {
                    showThreadErrorDialog(AppResources.string.error_play_recorded_item);
                }
            }
        }
    }

    /**
     * Starts an asynchronous browse of the recorded object's metadata with filter "*"; the result
     * reaches RecordedItemListener. It runs on the task's worker thread, so failures are posted
     * through showThreadErrorDialog.
     */
    private void browseRecordedItem(String udn, String globalRecordedObjectID, int qualityMode, String sMaxBitrate, String filterTag) {
        BrowseRequestInfo requestInfo = new BrowseRequestInfo(udn, globalRecordedObjectID, "*");
        String hostname = requestInfo.getUdn();
        // The browse is not attempted when the helper knows no friendly name for this UDN.
        if (!DmpHelper.hasFriendlyName(hostname)) {
            showThreadErrorDialog(AppResources.string.error_play_recorded_item);
            return;
        }
        RecordedItemListener responseListener = new RecordedItemListener(0, 1, filterTag);
        int reID = DmpHelper.browseMetadata(requestInfo, responseListener,
                DmpHelper2.getPlayListHeaders(requestInfo.getUdn()));
        // A request id of 0 is treated as a failed request and reported as an error.
        if (reID == 0) {
            DmpHelper.cancelRequest(reID);
            showThreadErrorDialog(AppResources.string.error_play_recorded_item);
        }
    }

    /**
     * Runs the remote preparation steps in order: device info, quality, record schedule, record
     * task lookup, then the browse. Any result other than RESULT_OK makes onPostExecute show an
     * error.
     */
    private class PrepareRecordTask extends AsyncTask<String, Void, Integer> {
        /**
         * Only the value 0 counts as success; onPostExecute compares by intValue, not by
         * reference.
         */
        private final Integer RESULT_OK = 0;
        private final Integer RESULT_CANCELLED = 1;
        private final Integer RESULT_NO_DEVICE = 2;
        private final Integer RESULT_NO_SCHEDULE = 3;
        private final Integer RESULT_NO_RESPONSE = 4;
        private final Integer RESULT_NO_RECORDED_ID = 5;
        private final Integer RESULT_ERROR = 6;
        private String deviceUdn;
        /**
         * Set in onPreExecute on the UI thread, which runs before doInBackground reads it.
         */
        private int qualityMode = 0;

        public PrepareRecordTask(String udn) {
            deviceUdn = udn;
        }

        /**
         * cancel(true) makes isCancelled true, so doInBackground stops at its next check, and
         * onCancelled then runs instead of onPostExecute.
         */
        public void cancelPreparing() {
            cancel(true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Returns null when the service binder is not yet available.
            ITunerService tunerService = getTunerService();
            if (tunerService == null) {
                return RESULT_ERROR;
            }
            if (tunerService != null && deviceUdn != null && params[0] != null) {
                try {
                    String deviceDescription = DmpHelper.getDeviceDescription(deviceUdn);
                    // Stored in the outer field so the browse listener can read the tuner type
                    // later.
                    deviceInfo = DigaIPPLTVDeviceInfo.getIPPLTVDeviceInfo(deviceDescription);
                    if (deviceInfo == null) {
                        return RESULT_NO_DEVICE;
                    }

                    String qualityString = null;
                    // params[1] is the quality chosen in the dialog or null; a null value, or a
                    // missing second argument that throws, falls back to selectRecordQuality, e.g.
                    // DEFAULT mode on a device listing MHD gives "MHD".
                    try {
                        qualityString = params[1];
                        if (qualityString == null) {
                            qualityString = selectRecordQuality(qualityMode, deviceInfo);
                        }
                    }
                    catch (Exception e) {
                        qualityString = selectRecordQuality(qualityMode, deviceInfo);
                    }
                    Log.i("DigaTunerListActivity", "desiredRecordQuality = " + qualityString);
                    // Cancellation is checked between the remote calls so a cancelled task makes
                    // no further service requests.
                    if (isCancelled()) {
                        return RESULT_CANCELLED;
                    }

                    // Creates a record schedule for the object id in params[0]; a null or empty
                    // schedule id ends the task with RESULT_NO_SCHEDULE.
                    String recordScheduleID = tunerService.createRecordSchedule(deviceUdn, params[0], qualityString,
                            deviceInfo.getModeIPPLTV());
                    Log.i("DigaTunerListActivity", "recordScheduleID = " + recordScheduleID);
                    if (recordScheduleID == null || recordScheduleID.equals("")) {
                        return RESULT_NO_SCHEDULE;
                    }

                    if (isCancelled()) {
                        return RESULT_CANCELLED;
                    }

                    // Looks up the record tasks of the new schedule to learn the object id of the
                    // recording and its record quality.
                    BrowseRecordTasksResponse response = tunerService.browseRecordTasks(deviceUdn,
                            recordScheduleID);

                    if (response == null) {
                        return RESULT_NO_RESPONSE;
                    }

                    String recordedCDSObjectID = response.getRecordedCDSObjectID();
                    Log.i("DigaTunerListActivity", "recordedCDSObjectID = " + recordedCDSObjectID);
                    if (recordedCDSObjectID == null || recordedCDSObjectID.equals("")) {
                        return RESULT_NO_RECORDED_ID;
                    }

                    if (isCancelled()) {
                        return RESULT_CANCELLED;
                    }

                    // The browse runs asynchronously, so RESULT_OK only means it was started;
                    // playback or its error comes from RecordedItemListener.
                    browseRecordedItem(deviceUdn, recordedCDSObjectID, 0, "", response.getRecordQuality());

                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    return RESULT_ERROR;
                }
            }
            return RESULT_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("PreparingSRSTask", "onPostExecute() result = " + result);
            // On success the progress dialog stays up until RecordedItemListener dismisses it.
            if (result.intValue() != RESULT_OK.intValue()) {
                showThreadErrorDialog(AppResources.string.error_prepare_record);
                dismissProgressDialog();
            }
        }

        /**
         * Asks the service to delete the record schedule, passing the selected device's UDN rather
         * than a schedule id.
         */
        @Override
        protected void onCancelled() {
            try {
                ITunerService tunerService = getTunerService();
                if (tunerService != null) {
                    tunerService.deleteRecordSchedule(getSelectedDevice().getUdn());
                }
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Settings are checked in order: original resolution gives EXTENDED, then high
            // resolution gives DEFAULT, otherwise ALTERNATE.
            if (SettingsActivity.isOriginalRes(DigaTunerListActivity.this)) {
                qualityMode = MODE_EXTENDED;
            } else if (SettingsActivity.isHighRes(DigaTunerListActivity.this)) {
                qualityMode = MODE_DEFAULT;
            } else {
                qualityMode = MODE_ALTERNATE;
            }
        }
    }

    /**
     * Example: ALTERNATE on a device whose modes are only {"MS"} finds no MVGA and returns "MS".
     */
    private String selectRecordQuality(int recMode, DigaIPPLTVDeviceInfo info) {
        String recQuality = QUALITY_STANDARD;
        if (recMode == MODE_DEFAULT || recMode == MODE_EXTENDED) {
            if (supportsRecMode(info, QUALITY_HIGH_DEF)) {
                recQuality = QUALITY_HIGH_DEF;
            }
        } else {
            if (supportsRecMode(info, QUALITY_VGA)) {
                recQuality = QUALITY_VGA;
            }
        }
        return recQuality;
    }

    /**
     * Looks up the tuner service binder registered in onCreate and wraps it in the AIDL interface.
     */
    private ITunerService getTunerService() {
        IBinder binder = findWithBindService("com.belrobex.dixim.android.digaservice.TunerService");
        if (binder == null) {
            return null;
        }
        ITunerService tunerService = ITunerService.Stub.asInterface(binder);
        return tunerService;
    }

    /**
     * True only when the device description yields info with isSupportedIPPLTV, and then either
     * tunerType is "TUNER" or the model is one of the five listed codes; a null UDN or model gives
     * false.
     */
    public static boolean isRecordSupported(String deviceUdn, String deviceModel, String tunerType) {
        boolean ret = false;
        if (deviceUdn != null && deviceModel != null) {
            DigaIPPLTVDeviceInfo digaIPPLTVDeviceInfo = DigaIPPLTVDeviceInfo
                    .getIPPLTVDeviceInfo(DmpHelper.getDeviceDescription(deviceUdn));
            if (digaIPPLTVDeviceInfo != null && digaIPPLTVDeviceInfo.isSupportedIPPLTV()) {
                if (tunerType != null && tunerType.equals("TUNER")) {
                    ret = true;
                } else {
                    if (deviceModel.equals("TB0") || deviceModel.equals("BS0") || deviceModel.equals("CS0")
                            || deviceModel.equals("CD0") || deviceModel.equals("JC0")) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Exact, case-sensitive match; null info or a null mode array gives false.
     */
    private boolean supportsRecMode(DigaIPPLTVDeviceInfo info, String qualityMode) {
        if (info != null && info.getRecModeArray() != null) {
            String[] recModes = info.getRecModeArray();
            for (String recMode : recModes) {
                if (recMode.equals(qualityMode)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showQualityChooser(final BrowseItem item, List<String> options) {
        OptionsDialogFragment.OptionSelectionListener listener = new OptionsDialogFragment
                .OptionSelectionListener() {

            @Override
            public void onOptionSelected(String selection) {
                // EXISTING_URI plays the stored resource directly; any other selection is passed
                // to the task as the quality string.
                if (selection != null && selection.equals(EXISTING_URI)) {
                    playItem2(item);
                } else {
                    startPrepareTask(item, selection);
                }
            }

            // Cancelling the chooser leaves the screen as it is and prepares nothing.
            @Override
            public void onCancelled() {
            }
        };
        OptionsDialogFragment dialog = OptionsDialogFragment.newInstance(options, listener);
        dialog.title = getString(AppResources.string.title_select_quality);
        dialog.positiveText = getString(AppResources.string.button_ok);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Posted to the handler so worker threads and listeners can call it; the check runs when
     * posted, so a dismiss posted after onDestroy finds a null dialog and does nothing.
     */
    protected void dismissProgressDialog() {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The object id and quality become params[0] and params[1] of doInBackground; a null quality
     * lets the task choose one.
     */
    private void startPrepareTask(BrowseItem item, String qualityString) {
        if (progressDialog != null) {
            progressDialog.setMessage(getResources().getString(AppResources.string.progress_preparing));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        // Replaces any earlier task reference, so the progress dialog's cancel acts only on the
        // latest task.
        prepareTask = new PrepareRecordTask(getSelectedDevice().getUdn());
        prepareTask.execute(item.getObjectId(), qualityString);
    }

    /**
     * Plays the item as listed, through the data usage check; a null intent shows a toast rather
     * than a dialog.
     */
    private void playItem2(BrowseItem item) {
    	Intent intent = createDmrIntent(getSelectedDevice().getUdn(), item, getListCount(), 0,
                new NeverEnabledCheck(), null);
    	if (intent != null){
    		startActivityWithDataUsageCheck(intent, 0);
        }
        else {
            Toast.makeText(DigaTunerListActivity.this, AppResources.string.error_cannot_play, Toast.LENGTH_LONG).show();
        }
    }

    private void showErrorDialog(int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.string.error_title);
        builder.setMessage(getResources().getString(msg));
        // The OK button cancels the dialog, so both OK and back reach the cancel listener.
        builder.setNegativeButton(AppResources.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Every error dialog closes this screen with RESULT_CANCELED once dismissed.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.create();
        builder.show();
    }

    private void showThreadErrorDialog(int msg) {
        // Lets background threads request a dialog, which is then built on the handler's thread.
        getHandler().post(new ErrorDialogRunnable(msg));
    }

    private class ErrorDialogRunnable implements Runnable {

        private int msg;

        public ErrorDialogRunnable(int msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // Skips the dialog when the activity is already finishing.
            if (isFinishing() == false) {
                showErrorDialog(msg);
            }
        }
    }

    /**
     * This method should get called when the item is completely selected by the user.
     * 
     * @param item
     *            The finally decided item.
     */
    @Override
    protected void openItem(BrowseItem item) {
        // With the local player setting off, opening an item does nothing here.
        if (SettingsActivity.isLocalPlayer(this)) {
            startPlayback(item, null);
        }
    }

    @Override
    protected boolean isParentalBlocked(BrowseItem object) {
        return false;
    }

    @Override
    protected BrowseItem createItem(BrowseResponseEvent event, int index, boolean hasVendorCapability) {
        // Every browsed entry becomes a PxnIpptvDevice under the current parentItem.
        return new PxnIpptvDevice(parentItem, event.getXml(), index, event.getRequestedInfo(),
                                  hasVendorCapability);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the tuner service by explicit component; once connected, onWithServiceConnected
        // starts it.
        Intent intent = new Intent();
        intent.setClassName(PxnConstants.DIGA_SERVICE_PACKAGE, "com.belrobex.dixim.android.digaservice.TunerService");
        registerWithBindService("com.belrobex.dixim.android.digaservice.TunerService", intent, false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the spinner, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(AppResources.string.progress_title);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner aborts any running preparation and closes the screen with
                // RESULT_OK.
                setResult(RESULT_OK);
                if (prepareTask != null) {
                    prepareTask.cancelPreparing();
                    Log.i("DigaTunerListActivity", "progress dialog canceled.");
                    prepareTask = null;
                }
                finish();
            }
        });
        prepareTask = null;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Nulled so any dismiss still posted to the handler finds no dialog.
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onWithServiceConnected() {
        super.onWithServiceConnected();
        try {
            ITunerService tunerService = getTunerService();
            if (tunerService != null) {
                // The service is started with the path of capability.xml in this app's private
                // files directory.
                String path = getFileStreamPath("capability.xml").getAbsolutePath();
                tunerService.start(path);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startPlayback(BrowseItem item, FeatureCheck condition) {
        // A non-IPPLTV item on a device that exposes X_DMSCAP is played by the superclass;
        // everything else goes through quality selection.
        if (item instanceof PxnIpptvDevice
                && !((PxnIpptvDevice) item).isIpptvEnabled() && getSelectedDevice().getProperty(
                "pcatvstbdiga:X_DMSCAP") != null) {
            super.startPlayback(item, condition);
        } else {
            // Without automatic resolution the user chooses; options appear in the order
            // EXIST_URI, MHD, MVGA, MS, e.g. a device with MS and MHD and an item with a URL gives
            // [EXIST_URI, MHD, MS].
            if (!SettingsActivity.isAutoSelectRes(this)) {
                DigaIPPLTVDeviceInfo deviceInfo = DigaIPPLTVDeviceInfo
                        .getIPPLTVDeviceInfo(DmpHelper.getDeviceDescription(getSelectedDevice()
                                .getUdn()));
                List<String> qualityOptions = new ArrayList<String>();

                // 保存されているresファイルを直接再生させるオプション（モード）
                if ((item.getResourceUrl() != null) && (!item.getResourceUrl().equals(""))) {
                    qualityOptions.add(EXISTING_URI);
                }

                if (supportsRecMode(deviceInfo, QUALITY_HIGH_DEF)) {
                    qualityOptions.add(QUALITY_HIGH_DEF);
                }
                if (supportsRecMode(deviceInfo, QUALITY_VGA)) {
                    qualityOptions.add(QUALITY_VGA);
                }
                if (supportsRecMode(deviceInfo, QUALITY_STANDARD)) {
                    qualityOptions.add(QUALITY_STANDARD);
                }

                // An IPPLTV device that lists none of the known modes still gets MS offered.
                if (qualityOptions.size() == 0 && deviceInfo != null && deviceInfo.isSupportedIPPLTV()) {
                    qualityOptions.add(QUALITY_STANDARD);
                }

                // With no options at all, control falls through to preparing with a null quality.
                if (qualityOptions.size() > 0) {
                    showQualityChooser(item, qualityOptions);
                    return;
                }
            } else {
                // 保存されているresファイルを直接再生させるオプション（モード）
                if ((item.getResourceUrl() != null) && (!item.getResourceUrl().equals("")) && (SettingsActivity.isOriginalRes(this))) {
                    playItem2(item);
                    return;
                }
            }

            startPrepareTask(item, null);
        }
    }

    @Override
    public boolean accept(ListItem item) {
        // Nothing is accepted while a selection is already pending.
        if (selectionPending) {
            return false;
        }
        if (item == null) {
            return false;
        }
        if ((item instanceof BrowseItem) == false) {
            return false;
        } else {
            BrowseItem dmpItem = (BrowseItem) item;
            // Containers are always accepted so the user can browse into them.
            if (dmpItem.isContainer()) {
                return true;
            }
            // A leaf is accepted only as a video PxnIpptvDevice under the local player setting,
            // and only when IPPLTV is enabled for it or the device exposes X_DMSCAP.
            if (SettingsActivity.isLocalPlayer(this) && dmpItem.isVideoItem()
                    && dmpItem instanceof PxnIpptvDevice) {
                if (((PxnIpptvDevice) dmpItem).isIpptvEnabled() || this.getSelectedDevice().getProperty(
                        "pcatvstbdiga:X_DMSCAP") != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
