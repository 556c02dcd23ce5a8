/*
 * Abstract base for controller screens that drive a remote renderer through a PlaybackControlPoint
 * bound to the activity's handler. When the service connects, it reads the current renderer's
 * friendly name and builds the current item from the launching intent's extras. A subclass calls
 * initPlayList with a bundle to set up the play list, which then reports item changes here and
 * asks this class whether each item is playable. Listener callbacks for errors are re-posted to
 * the handler, where they test the ErrorType. startRelayActivity hands the play list and position
 * to RelayActivity and closes this screen, and onDestroy releases the dialog and the play list's
 * service binding.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.belrobex.dixim.android.upnp.controlpoint.PlaybackControlPoint;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.PlayListInfo;

import java.util.Timer;

/**
 * DM Controller画面のActivityの基底クラス
 */
public abstract class DmcControllerActivity
    extends WithDiximServiceActivity
    implements PlaybackControlPoint.StateListener
             , PlaybackControlPoint.PlaybackListener
             , MediaPlayList.OnChangeCurrentDidlObjectInfoListener
             , MediaPlayList.MediaInfoValidator
{
    /**
     * Set while a timer runs; onCompletePlayList calls stopTimer only when this is true, and
     * stopTimer always resets it to false.
     */
    protected boolean timerActive = false;
    protected Timer timer = null;
    /**
     * When true, getSeekPosition reports 0 whatever currentPosition holds.
     */
    protected boolean seekDisabled = false;
    protected boolean autoPlayed = false;
    protected int currentPosition = 0;
    /**
     * Last settled transport state stored by onTransportStateChanged; it stays null until the
     * first state other than TRANSITIONING arrives.
     */
    protected String transportState;
    protected int playCount;
    protected String friendlyName;
    /**
     * Sent as the "seekToMSec" extra by startRelayActivity; nothing in this class assigns it, so
     * it stays 0 unless a subclass sets it.
     */
    protected int seekToMSec;
    /**
     * One-shot guard: showInvalidActionToast clears it the first time it shows the toast, so every
     * later INVALID_ACTION returns false without a toast.
     */
    protected boolean invalidActionToastEnabled = true;
    /**
     * Read by shouldRetryInvalidAction; when false, even an INVALID_ACTION error yields false.
     */
    protected boolean retryOnInvalidAction = true;
    protected boolean enabled = true;
    
    /**
     * Kept so onDestroy can dismiss a dialog still on screen; the dialog's button sets it back to
     * null before finishing.
     */
    private Dialog errorDialog = null;
    private DidlObjectInfo currentInfo;
    /**
     * Filled from the bundle in initPlayList and passed on unchanged in the relay intent; null if
     * the bundle lacks the key.
     */
    private String localDmsUdn;
    
    /**
     * getHandler() is called here, while the instance is being constructed and before onCreate
     * runs.
     */
    protected PlaybackControlPoint controlPoint = new PlaybackControlPoint(getHandler());
    protected PlayListInfo playListInfo = null;
    protected MediaPlayList playList = null;
    private MenuActionHandler menuHelper = new MenuActionHandler();

    /**
     * 画面回転時にコンテンツの表示を作り直す
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super so the subclass rebuilds its layout for the new configuration.
        initContentView();
    }
    
    /**
     * 画面回転によりコンテンツの表示方法を変更する際に呼び出される
     */
    protected abstract void initContentView();
    
    @Override
    protected boolean usesDeviceManagerService() {
        return true;
    }
    
    @Override
    protected boolean usesDmsService() {
        return false;
    }
    
    @Override
    protected boolean usesRemoteAccessService() {
        return false;
    }

    @Override
    protected void onWithServiceDisconnected(ComponentName className) {
    }

    @Override
    protected void onWithServiceConnected() {
        // Both values are read only once the service is connected; currentInfo is replaced by a
        // fresh object built from the launching intent's extras.
        this.friendlyName = DmpHelper.getFriendlyName(DmpHelper.getDmr());
        this.currentInfo = new DidlObjectInfo(this.getIntent().getExtras());
    }

    @Override
    protected void onResumeWithServiceConnected() {
    }
    
    @Override
    public void onPlaybackFinished() {
    }

    @Override
    protected void onStartWithServiceConnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * プレイリストの初期化処理
     */
    protected void initPlayList(final Bundle bundle) {
        // The key is spelled "palylistInfo" and must match the extra written in
        // startRelayActivity; a value of another type throws ClassCastException on this cast.
        this.playListInfo = (PlayListInfo) bundle.getSerializable("palylistInfo");
        this.playList = MediaPlayList.createMediaPlayList(this, bundle, playListInfo);
        // The factory may return null; listeners are registered only on a real play list, and
        // startRelayActivity and onDestroy rely on the same field.
        if (this.playList != null) {
            this.playList.setPlayListListener(this);
            this.playList.setIsPlayableMedia(this);
        }
        this.localDmsUdn = bundle.getString("localDmsUdn");
    }

    /**
     * オプションメニュー生成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return menuHelper.inflateMenu(this, menu, AppResources.menu.a);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu helper gets first chance; only items it does not handle fall through to the
        // default handling.
        if (menuHelper.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 現在のコンテンツ情報を取得
     * @return DidlObjectInfo
     */
    protected DidlObjectInfo getCurrentInfo() {
        return this.currentInfo;
    }
    
    /**
     * 現在のコンテンツ情報を設定
     */
    protected void setCurrentInfo(DidlObjectInfo info) {
        this.currentInfo = info;
    }
    
    /**
     * 現在選択されているコンテンツのUdnを取得
     * @return UDN
     */
    protected String getCurrentUdn() {
        // Returns null rather than throwing when no current item has been set yet.
        if (this.currentInfo == null) {
            return null;
        }
        return this.currentInfo.getUdn();
    }
    
    /**
     * エラー処理
     */
    @Override
    public boolean onErrorOccurred(ErrorType errorType) {
        // True only for ErrorType.NONE; any real error yields false.
        boolean success = errorType == ErrorType.NONE;
        return success;
    }
        
    @Override
    public boolean onTransportStateChanged(String state) {
        boolean success;
        // A null state throws here. TRANSITIONING is not stored, so transportState keeps the
        // last settled value and the call returns false.
        if (state.equals("TRANSITIONING")){
            // 遷移中の状態は保持しない
            success = false;
        } else {
            this.transportState = state;
            success = true;
        }
        return success;
    }
    
    @Override
    public void onActionFailed(String action) {
    }
    
    /**
     * INVALID_ACTIONの場合にトーストを表示する
     */
    @Override
    public boolean onRecordError(final ErrorType errorType) {
        // The callback always returns true; whether a toast appears is decided later on the
        // handler thread.
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                showInvalidActionToast(errorType);
            }
        });
        return true;
    }
    
    /**
     * 再生エラーのイベント処理
     */
    @Override
    public boolean onPlayError(final ErrorType errorType) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                isInvalidActionReported(errorType);
            }
        });
        return true;
    }
    
    /**
     * シークエラーのイベント処理
     */
    @Override
    public boolean onSeekError(final ErrorType errorType) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                shouldRetryInvalidAction(errorType);
            }
        });
        return true;
    }
    
    /**
     * "InvalidAction"かどうかを判定する
     */
    public boolean isInvalidAction(final ErrorType errorType) {
        return (errorType == ErrorType.INVALID_ACTION);
    }
    
    /**
     * "InvalidAction"かどうかを判定する
     */
    public boolean isInvalidActionReported(final ErrorType errorType) {
        boolean success = (errorType == ErrorType.INVALID_ACTION);
        return success;
    }
    
    /**
     * @param errorType エラーの種類
     */
    public boolean shouldRetryInvalidAction(final ErrorType errorType) {
        // True only when both hold: for example INVALID_ACTION with retryOnInvalidAction false
        // gives false, and any other error type gives false regardless of the flag.
        boolean success = (errorType == ErrorType.INVALID_ACTION);
        
        if (!success) {
            return false;
        } else if (!this.retryOnInvalidAction) {
            return false;
        }
        return success;
    }
    
    /**
     * "InvalidAction"が返ってきた場合のトースト(一度だけ表示)
     * @param errorType エラーの種類
     * @return トーストを表示した場合true
     */
    public boolean showInvalidActionToast(final ErrorType errorType){
        boolean success = (errorType == ErrorType.INVALID_ACTION);
        
        if (!success) {
            return false;
        } else if (!this.invalidActionToastEnabled) {
            return false;
        } else {
            // The flag is cleared before posting, so a second INVALID_ACTION that arrives before
            // the posted work runs is already refused.
            this.invalidActionToastEnabled = false;
        }
        
        // When reached from onRecordError this is a second post, so the reset and toast run on a
        // later pass of the handler.
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The subclass hook runs before the toast is shown.
                onPlayListReset();
                int authRetry;
                authRetry = AppResources.string.a4;
                Toast.makeText(DmcControllerActivity.this, authRetry, Toast.LENGTH_SHORT).show();
            }
        });
        return success;
    }
    
    /**
     * Hook called before the invalid-action toast; the default does nothing, and subclasses
     * override it to reset their play list state.
     */
    protected void onPlayListReset(){
        //nop
    }
    
    /**
     * transportError発生時のイベント処理
     */
    @Override
    public boolean onTransportError(final ErrorType errorType) {
        boolean success = true;
        
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                isInvalidAction(errorType);
            }
        });
        return success;
    }
    
    /**
     * 全リスト再生後の処理
     */
    @Override
    public void onCompletePlayList() {
        // The timer is cancelled first so no timer task runs against a control point that is being
        // stopped.
        if (timerActive) {
            stopTimer();
        }
        
        this.controlPoint.stop();
    }

    /**
     * 音量の変更イベント処理
     */
    @Override
    public void onVolumeChanged(int volume) {
        final int vol = volume;
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                setSeekPosition(vol);
            }
        });
    }
    
    /**
     * ミュートの切替イベント処理
     */
    @Override
    public void onMuteChanged(boolean muted) {
        final boolean mute = muted;
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                setSeekDisabled(mute);
            }
        });
    }

    /**
     * シークポジションのセッター。
     * @param seekPosition シークポジション
     */
    public void setSeekPosition(final int seekPosition) {
        this.currentPosition = seekPosition;
    }

    /**
     * シーク不可フラグを設定する。
     * @param flag シーク不可フラグ
     */
    public void setSeekDisabled(final boolean flag) {
        this.seekDisabled = flag;
    }
    
    /**
     * シークポジションのゲッター
     * @return シークポジション
     */
    protected int getSeekPosition() {
        // For example, with currentPosition 5000 and seekDisabled true this returns 0; with
        // seekDisabled false it returns 5000.
        if (this.seekDisabled) {
            return 0;
        } else {
            return this.currentPosition;
        }
    }
    
    /**
     * 指定位置へシークする
     */
    protected void setVolume(int position) {
        this.controlPoint.seek(position);
    }
    
    /**
     * リレー画面を起動して自画面を終了する
     */
    protected void startRelayActivity(boolean selectDmr, DidlObjectInfo info) {
        Intent intent;
        // Both branches build the same intent and differ only in SELECT_DMC, which is the inverse
        // of selectDmr. playListInfo and playList must be non-null, so initPlayList must already
        // have produced a play list.
        if (selectDmr) {
            // The index is stored in playListInfo before it is packed, so the relay screen starts
            // from this item's position in its container.
            this.playListInfo.setIndex(info.getIndexObjectInContainer());
            intent = (new DidlObjectInfoIntent(
                            null, info.getUdn(), info.getContainerId(),
                            this.playList.getTotal(), this.playList.getSortCriteria(), info))
                    .putExtra("palylistInfo", this.playListInfo)
                    .putExtra("seekToMSec", this.seekToMSec)
                    .putExtra("autoPlay", true)
                    .putExtra("FROM_DMC", true)
                    .putExtra("SELECT_DMC", false)
                    .putExtra("EXCLUDED_DMR", DmpHelper.getDmr())
                    .putExtra("localDmsUdn", this.localDmsUdn);
        } else {
            this.playListInfo.setIndex(info.getIndexObjectInContainer());
            intent = (new DidlObjectInfoIntent(
                            null, info.getUdn(), info.getContainerId(),
                            this.playList.getTotal(), this.playList.getSortCriteria(), info))
                    .putExtra("palylistInfo", this.playListInfo)
                    .putExtra("seekToMSec", this.seekToMSec)
                    .putExtra("autoPlay", true)
                    .putExtra("FROM_DMC", true)
                    .putExtra("SELECT_DMC", true)
                    .putExtra("EXCLUDED_DMR", DmpHelper.getDmr())
                    .putExtra("localDmsUdn", this.localDmsUdn);
        }
                             
        // The explicit class name in this package targets RelayActivity directly; finish() follows
        // so this screen leaves the back stack.
        startActivity(intent.setClassName(this.getPackageName(), RelayActivity.class.getName()));
        finish();
    }
    
    /**
     * システムエラーダイアログを表示し、閉じたら画面を終了する
     */
    protected void showErrorDialog() {
        // Built on the handler so callers on any thread can request it; the dialog is kept in
        // errorDialog so onDestroy can dismiss it.
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DmcControllerActivity.this);
                builder.setTitle(AppResources.string.o);
                builder.setMessage(AppResources.string.X1);
                builder.setNegativeButton(AppResources.string.e0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DmcControllerActivity.this.errorDialog = null;
                        dialog.dismiss();
                        DmcControllerActivity.this.finish();
                    }
                });
                builder.create();
                DmcControllerActivity.this.errorDialog = builder.show();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Dismissing here prevents a dialog window from outliving the activity; the play list then
        // unbinds its service and the field is cleared.
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
        }
        if (this.playList != null) {
            this.playList.unbindDmpService();
        }
        this.playList = null;
        super.onDestroy();
    }
    
    /**
     * イベント受信の処理
     */
    @Override
    public void onEventReceived(int tag, String serviceAt, String instanceID, String playMode, String playmediaURI) {
    }
        
    @Override
    public void finish() {
        // These control-point calls run before super.finish() on every exit path, including
        // startRelayActivity and the error dialog's button.
        this.controlPoint.hasDuration();
        this.controlPoint.connect(this);
        super.finish();
    }

    /**
     * タイマー停止
     */
    protected void stopTimer() {
        // With no timer this only clears the flag, so repeated calls are harmless.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.timerActive = false;
    }
    
    /**
     * 再生可能なメディアとして扱わない
     */
    @Override
    public boolean isPlayableMedia(MediaInfo mediaInfo) {
        // Returns false for every MediaInfo the play list asks about unless a subclass overrides
        // it.
        return false;
    }
    
    @Override
    public void onChangeCurrentDidlObjectInfo(MediaInfo mediaInfo) throws RemoteException {
    }

}
