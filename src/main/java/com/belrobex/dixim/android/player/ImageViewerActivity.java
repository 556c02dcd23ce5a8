/*
 * Full-screen image viewer that builds a playlist from the intent extras and shows its images in a
 * ViewFlipper through a viewer object, either a single-image OneImageViewer or an auto-advancing
 * SlideShowViewer, swapped by play/pause. Playlist callbacks, which can arrive off the UI thread,
 * are posted to a main-thread Handler, and prefetched media info is queued for decoding only near
 * the current index. Touches go first to a GestureDetector for taps, flings and double taps, then
 * to drag and pinch handling. Zoom buttons, pinch and double tap all share zoomIndex, currentScale
 * and initScale. An overlay controller and action bar are hidden by a Timer task re-armed on each
 * interaction. Slideshow interval, shuffle and repeat are persisted through SettingHelper.
 */
package com.belrobex.dixim.android.player;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.definitions.SettingsProviderContract;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.PermissionCheckActivity;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.PlaybackHistory;
import com.belrobex.dixim.android.util.SettingHelper;
import com.belrobex.dixim.android.util.TimeUtil;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 画像を表示するクラス.
 * <p>
 * 前後・停止ボタンで表示する画像を変更する
 */
public class ImageViewerActivity extends PermissionCheckActivity implements View.OnTouchListener {
    /**
     * Values held in modeDragZoom: NONE after a single tap or when a second finger lifts, DRAG
     * from a first touch down, ZOOM when a second finger lands more than MIN_LENGTH pixels from
     * the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Zoom step set by a double tap; doubleTapZoom raises SCALE_UNIT to this power, giving 1.25^3
     * = 1.953125.
     */
    private static final int ZOOM_INDEX_DOUBLE_TAP = 3;
    /**
     * Pinch scale is clamped to this range; MAX_SCALE equals SCALE_UNIT to the fifth power (1.25^5
     * ≈ 3.0518), the scale that step 5, the highest button step, also reaches.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0517578f;
    /**
     * Minimum distance in pixels between two fingers at ACTION_POINTER_DOWN for the gesture to
     * enter ZOOM mode; closer fingers leave the mode unchanged.
     */
    private static final float MIN_LENGTH = 30f;
    /**
     * Direction picked in pinchZoomAction by comparing the current finger distance with the
     * distance at the last animated step.
     */
    private static final int PINCH_GROW = 0;
    private static final int PINCH_SHRINK = 1;
    /**
     * Horizontal fling speed thresholds in pixels per second: a rightward fling faster than 1500
     * goes to the previous image, a leftward one faster than 1500 to the next, and slower flings
     * do nothing.
     */
    private static final int FLING_PREVIOUS_VELOCITY_X = 1500;
    private static final int FLING_NEXT_VELOCITY_X = -1500;
    /**
     * Factor between adjacent zoom steps; step n shows scale 1.25^n, so steps 0 to 5 give 1.0,
     * 1.25, 1.5625, 1.953, 2.441 and 3.052.
     */
    private static final float SCALE_UNIT = 1.25f;
    /**
     * Extra scale added or removed on top of the finger-derived scale each time a pinch animation
     * fires.
     */
    private static final float PINCH_SCALE_UNIT = 0.1f;

    /**
     * Both flags are compile-time true, so showSystemUi always builds the stable-layout flag set
     * and skips its own action bar toggling.
     */
    private static final boolean SUPPORTED_SYSTEM_UI_VISIBILITY = true;

    private static final boolean SUPPORTED_STABLE_LAYOUT = true;

    /**
     * Pads the overlay controller by the system bar insets on API 35 and later so its buttons stay
     * inside the visible area; older versions get nothing. It looks the view up by id, so it must
     * run after the overlay has been inflated and added.
     */
    private void applySystemBarsInsets() {
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }

        View view = findViewById(AppResourceIds.id.OverlayController);
        if (view == null) {
            return;
        }

        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            @NonNull
            public WindowInsets onApplyWindowInsets(@NonNull View view, @NonNull WindowInsets insets) {
                // Padding is replaced rather than added to on each dispatch, so repeated inset
                // dispatches do not accumulate.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
        });
    }

    /**
     * Created in onCreate from the intent extras and set to null in onDestroy after its service is
     * unbound; the listeners check it for null because callbacks can still arrive after that.
     */
    private MediaPlayList playlist = null;

    /**
     * Discrete zoom step 0 to 5 for the displayed image; 0 means unzoomed, which allows flings and
     * disables dragging and zoom-out.
     */
    private int zoomIndex = 0;

    private int modeDragZoom = NONE;
    /**
     * initLength is the finger distance when the pinch began, initScale the scale at that moment,
     * and currentScale the scale last applied; a pinch multiplies initScale by the ratio of the
     * current distance to initLength.
     */
    private float initLength = 1f;
    private float initScale = 1f;
    private float currentScale = 1f;
    /**
     * Starts empty and is filled from the drawable bounds at the first touch down that still finds
     * it zero-sized.
     */
    private Rect rectDragZoom = new Rect(0, 0, 0, 0);

    /**
     * Reference point for dragging; it only moves forward when a drag step is actually applied.
     */
    private int actionDownX = 0;
    private int actionDownY = 0;
    /**
     * Throttle state for pinch animations: uptime of the last animated step and the finger
     * distance at that step.
     */
    private long lastPinchTime;
    private float pinchedDiagonal = 0f;

    private ViewFlipper imageViewFlipper;

    private Button pagebackButton;

    private Button previousButton;

    private Button nextButton;

    private SeekBar intervalSeekBar;

    private ZoomControls zoomControl;

    /**
     * Daemon timer for auto-hiding the overlay; it is cancelled in onPause and during seek bar
     * dragging, then replaced with a new instance because a cancelled Timer cannot schedule again.
     */
    private Timer timer;

    /**
     * The single pending hide task; setTimerTask cancels it before arming a replacement, so only
     * the latest interaction counts.
     */
    private TimerTask timerTask;

    private CommonOptionMenu option = new CommonOptionMenu();

    private ImageViewer imageViewer;

    private PowerManager.WakeLock wakeLock;

    /**
     * Created on the main thread in onCreate and used to move playlist callbacks and timer work
     * onto the UI thread.
     */
    private Handler handler;

    private ImageViewer.OnChangedChildViewListener changedChildViewListener;

    private ImageViewer.OnErrorDecodeImageListener errorDecodeImageListener;

    /**
     * Stores the slideshow interval, shuffle and repeat values under the player settings URI; a
     * read of -1 is treated as unset.
     */
    private SettingHelper settingHelper = new SettingHelper(SettingsProviderContract.playerSettingsUri);

    private ActionBar overlayActionBar;

    private RelativeLayout overlayController;

    private Button shuffleButton;

    private Button repeatButton;

    private ProgressBar loadingProgressBar1;
    private ProgressBar loadingProgressBar2;
    private ProgressBar loadingProgressBar3;

    private GestureDetector gestureDetector;

    /**
     * Tracks the action bar menu so the auto-hide task waits while the menu is open.
     */
    private boolean actionBarMenuVisible;

    private MediaSessionCompat mMediaSession;

    /* true:リモートデバイスが接続されている場合は中継ボタンを表示しない */
    private boolean mIsRemoteDeviceConnected = false;

    /**
     * Set from the intent in onCreate; while false, recordHistory writes nothing.
     */
    private boolean recordingHistory = true;

    /**
     * Default display, read in onCreate and again after a configuration change; its width and
     * height size every viewer created here.
     */
    private Display display = null;

    /**
     * Limits the MENU key's options menu refresh to the first press.
     */
    private boolean oneTimeFlag = true;

    /**
     * Builds the listener passed to every viewer constructed here, so it must run before the first
     * viewer is made in onCreate.
     */
    private void createInterfaceOnErrorDecodeImageListener() {
        errorDecodeImageListener = new ImageViewer.OnErrorDecodeImageListener() {

            // A failure on the current image shows a toast and hides its loading indicator; a
            // failure on any other index marks it unplayable and pushes prefetching one step
            // further.
            @Override
            public void onErrorDecodeImage(int index) {
                if (null == playlist) {
                    return;
                } else if (null == imageViewer) {
                    return;
                }

                if (index == playlist.getCurrentIndex()) {
                    couldNotDecodeCurrentIndex();
                } else {
                    requestPrefetchMediaInfo(index);
                }
            }

            private void couldNotDecodeCurrentIndex() {
                Toast.makeText(ImageViewerActivity.this,
                        ImageViewerActivity.this.getResources().getText(AppResourceIds.string.could_not_play_image_msg),
                        Toast.LENGTH_SHORT).show();

                imageViewer.setVisbilityCurrentLoading(View.INVISIBLE);
            }

            // If the failed index is the current image's next playable neighbour, the one after it
            // is prefetched; if it is the previous neighbour, the one before it. With current 4
            // and next 5 failing, the next playable after 5 is fetched. Both comparisons run
            // before the index is marked unplayable; an index that is neither neighbour is only
            // marked.
            private void requestPrefetchMediaInfo(int index) {
                int needPrefetchIndex = -1;
                if (playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex()) == index) {
                    needPrefetchIndex = playlist.getPlaylistIndexPlayableNext(index);
                } else if (playlist.getPlaylistIndexPlayablePrevious(playlist.getCurrentIndex()) == index) {
                    needPrefetchIndex = playlist.getPlaylistIndexPlayablePrevious(index);
                }

                playlist.setIsPlayableOfObject(index, false);
                // A negative index means no neighbour matched or none was returned, so nothing is
                // fetched.
                if (0 <= needPrefetchIndex) {
                    playlist.prefetchMediaInfo(needPrefetchIndex);
                }
            }
        };
    }

    /**
     * Fades in and shows the action bar only when the overlay is not already shown, so repeated
     * calls do not restart the animation.
     */
    private void displayOverlayController() {
        if (!overlayController.isShown()) {
            /* fade-in */
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            overlayController.startAnimation(anim);
            overlayController.setVisibility(View.VISIBLE);

            overlayActionBar.show();
        }
    }

    private void doubleTapZoom(ImageView imageView, MotionEvent event) {
        // ダブルタップコントロール
        // Zoom
        zoomIndex = ZOOM_INDEX_DOUBLE_TAP;
        // The scale is 1.25 raised to ZOOM_INDEX_DOUBLE_TAP, which is 1.953125.
        int indexCount = ZOOM_INDEX_DOUBLE_TAP;

        float scale = 1f;
        for (int i = 1; i <= indexCount; i++) {
            scale *= SCALE_UNIT;
        }

        // The scroll offset moves the tapped point toward the centre. On a 1080-pixel-wide
        // flipper, a tap at x = 740 gives (740 − 540) × 1.953125 = 390.6, which is truncated to
        // 390 and halved to 195 pixels. Width/2 is integer division.
        int fromX = (int) ((event.getX() - imageViewFlipper.getWidth() / 2) * scale) / 2;
        int fromY = (int) ((event.getY() - imageViewFlipper.getHeight() / 2) * scale) / 2;

        // The animation starts from currentScale so a partly pinched image grows smoothly from
        // where it is. It pivots on the view centre, and fill-after keeps the enlarged frame once
        // it ends.
        Animation anim = new ScaleAnimation(currentScale, scale, currentScale, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(400);
        imageView.startAnimation(anim);

        // initScale is set as well, so a later pinch multiplies from the double-tap scale.
        initScale = scale;
        currentScale = scale;
        updateZoomControl();

        imageView.scrollBy(fromX, fromY);
    }

    /**
     * Toggles between single-image and slideshow mode. The current viewer is stopped and replaced
     * by one of the other kind, built on the same flipper, playlist, listeners and wake lock, and
     * the new one is started at the end. Entering slideshow takes the interval from the seek bar
     * and hides the overlay; the button image shows the action available next.
     */
    private void execPlayPause() {
        imageViewer.stop();
        if (imageViewer instanceof OneImageViewer) {
            imageViewer = new SlideShowViewer(this, imageViewFlipper, playlist, changedChildViewListener,
                    errorDecodeImageListener, wakeLock, display.getWidth(), display.getHeight());
            SlideShowViewer slideShowViewer = (SlideShowViewer) imageViewer;
            slideShowViewer.setIntervalSlideShow(getIntervalSlideShowFromSeekBar());
            hideOverlayController();
            setPlayPauseButtonResource(AppResourceIds.drawable.pause_button);
        } else {
            imageViewer = new OneImageViewer(this, imageViewFlipper, playlist, changedChildViewListener,
                    errorDecodeImageListener, wakeLock, display.getWidth(), display.getHeight());
            setPlayPauseButtonResource(AppResourceIds.drawable.play_button);
        }
        imageViewer.start();
    }

    /**
     * 非同期読み込みの繁雑さを避けるために順を追って処理を行う
     */
    private boolean firstShowStretchImage(Intent intent) {
        // ImageViewFlipperのリソースをすべて開放する
        for (int index = 0; index <= 2; ++index) {
            // Drops the bitmaps on all three flipper children before the first image is requested
            // so nothing from earlier lingers, then asks for garbage collection.
            ImageView imageViewOnViewFlipper = imageViewer.getImageViewOnViewFlipper(index);
            imageViewOnViewFlipper.setImageBitmap(null);
            imageViewOnViewFlipper.setImageDrawable(null);
        }
        System.gc();

        RelativeLayout resLayout = (RelativeLayout) this.findViewById(AppResourceIds.id.RelativeLayout02);
        // The RelativeLayout02 child of the flipper is shown first.
        imageViewFlipper.setDisplayedChild(imageViewFlipper.indexOfChild(resLayout));

        /** 現在表示対象となるPlaylistIndexを取得 */
        int playlistCurrentIndex = playlist.getCurrentIndex();
        // A negative current index means there is nothing to show; the caller in onCreate then
        // finishes with RESULT_CANCELED.
        if (playlistCurrentIndex < 0) {
            return false;
        }

        DidlObjectInfo currentObjectInfo = playlist.getCurrentObject();
        // The current image is requested first and the previous neighbour is prefetched at once.
        // The next neighbour waits 10 ms on a separate handler, so the requests go out one after
        // another.
        ImageViewer.requestToDecodeSelectedImage(imageViewer, currentObjectInfo, playlistCurrentIndex);

        int previousPlayListIndex = playlist.getPlaylistIndexPlayablePrevious(playlistCurrentIndex);
        playlist.prefetchMediaInfo(previousPlayListIndex);

        /* NextImage */
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int playlistIndexPlayableNext = playlist.getPlaylistIndexPlayableNext(playlistCurrentIndex);
                playlist.prefetchMediaInfo(playlistIndexPlayableNext);
            }
        }, 10);

        return true;
    }

    /**
     * Reads the stored slideshow interval. Unset or negative values become 5000, and anything
     * above 10000, the seek bar maximum, is capped: 12000 becomes 10000.
     */
    private int getIntervalFromSettingHelper() {
        int interval = settingHelper.getData(getContentResolver(), "SLIDESHOW_INTERVAL_MSEC");
        if (interval == -1 || interval < 0) {
            interval = 5000;
        } else if (interval > 10000) {
            interval = 10000;
        }
        return interval;
    }

    /**
     * The seek bar runs opposite to the delay: interval = 11000 + fade-in duration − progress.
     * Progress 10000 gives 1000 ms plus the fade, and progress 0 gives 11000 ms plus the fade. The
     * fade-in animation's duration is always added on top.
     */
    private int getIntervalSlideShowFromSeekBar() {
        int interval = 0;
        Animation animation = AnimationUtils.loadAnimation(this, AppResourceIds.anim.fade_in);
        interval += 11000 + animation.getDuration();
        interval -= intervalSeekBar.getProgress();
        return interval;
    }

    /**
     * Returns the distance in pixels between pointers 0 and 1; with any other pointer count it
     * returns currentScale instead. Callers check for exactly two pointers first.
     */
    private float getSqrt(MotionEvent event) {
        if (event.getPointerCount() != 2) {
            return currentScale;
        }

        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Fades out and hides the action bar only when the overlay is currently shown.
     */
    private void hideOverlayController() {
        if (overlayController.isShown()) {
            /* fade-out */
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            overlayController.startAnimation(anim);
            overlayController.setVisibility(View.INVISIBLE);

            overlayActionBar.hide();
        }
    }

    /**
     * Inflates the main layout, so it must precede initOverlayController, which adds the overlay
     * into this layout's root. All three loading indicators start visible.
     */
    private void initContentView() {
        showSystemUi(true);

        setContentView(AppResourceIds.layout.image_viewer);

        imageViewFlipper = (ViewFlipper) findViewById(AppResourceIds.id.ViewFlipper01);
        loadingProgressBar1 = (ProgressBar) findViewById(AppResourceIds.id.ProgressBar01);
        loadingProgressBar2 = (ProgressBar) findViewById(AppResourceIds.id.ProgressBar02);
        loadingProgressBar3 = (ProgressBar) findViewById(AppResourceIds.id.ProgressBar03);

        loadingProgressBar1.setVisibility(ProgressBar.VISIBLE);
        loadingProgressBar2.setVisibility(ProgressBar.VISIBLE);
        loadingProgressBar3.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * Wires the playlist callbacks, which may arrive from other threads, so every UI change is
     * posted to handler. Must run after handler exists and before the first image is requested.
     */
    private void initInterfaceMediaPlayList() {
        playlist.setPlayListListener(new MediaPlayList.OnChangeCurrentDidlObjectInfoListener() {
            @Override
            public void onChangeCurrentDidlObjectInfo(final MediaInfo objectInfo) throws RemoteException {
                if (null == imageViewer) {
                    return;
                } else if (null == playlist) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new current item is queued for decoding only when the displayed
                        // flipper child has no drawable yet, so an image already on screen is not
                        // reloaded.
                        if (null == imageViewer.getImageViewOnViewFlipper(imageViewFlipper.getDisplayedChild())
                                .getDrawable()) {
                            final int playlistCurrentIndex = playlist.getPlaylistIndex(objectInfo);
                            ImageViewer.updateQueue(imageViewer, objectInfo, playlistCurrentIndex);
                        }
                        updateHeaderText();
                        recordHistory(objectInfo);
                    }
                });
            }

            @Override
            public void onCompletePlayList() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reaching the end of the playlist drops back to single-image mode.
                        stopSlideShow();
                    }
                });
            }
        });

        /* ImageViewer対象かどうかIsPlayableのチェック */
        playlist.setIsPlayableMedia(new MediaPlayList.MediaInfoValidator() {
            // Only non-null image items with a resource URL count as playable, so other media in
            // the playlist are skipped when stepping.
            @Override
            public boolean isPlayableMedia(MediaInfo mediaInfo) {
                return mediaInfo != null && mediaInfo.getResourceUrl() != null && mediaInfo.isImageItem();
            }
        });

        // Prefetched items are queued for decoding only if accpetToDecode keeps them. Exceptions
        // are printed and swallowed so one failing callback does not stop later ones.
        playlist.setPrefetchMediaInfo(new MediaPlayList.PrefetchMediaInfo() {
            @Override
            public void onPrefetchedMediaInfo(final MediaInfo objectInfo, final int playlistIndex) {
                try {
                    if (null == imageViewer) {
                        return;
                    } else if (null == playlist) {
                        return;
                    } else if (playlistIndex < 0) {
                        return;
                    }
                    if (accpetToDecode(playlistIndex)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateHeaderText();
                                ImageViewer.updateQueue(imageViewer, objectInfo, playlistIndex);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When there are no more outstanding browse requests than flipper children, every
            // index is accepted. Otherwise the list is sorted and only the current index, its
            // immediate neighbours in that list, and, with repeat on, the next playable index
            // pass. For requests [3, 5, 7, 9] with current 5, indices 3, 5 and 7 pass, and 9
            // passes only if repeat makes it the next playable. If the current index is not
            // pending, nothing passes.
            public boolean accpetToDecode(int playlistIndexPrefetched) {
                final List<Integer> playlistIndexListOnRequest = playlist.getPlaylistIndexListOnBrowseRequest();
                if (playlistIndexListOnRequest.size() <= imageViewFlipper.getChildCount()) {
                    return true;
                }

                Collections.sort(playlistIndexListOnRequest);
                if (false == playlistIndexListOnRequest.contains(playlist.getCurrentIndex())) {
                    return false;
                }

                int index = playlistIndexListOnRequest.indexOf(playlist.getCurrentIndex());

                // 1. currentIndex
                if (playlistIndexListOnRequest.get(index) == playlistIndexPrefetched) {
                    return true;

                    // 2. previousIndex
                } else if (index != 0 && playlistIndexListOnRequest.get(index - 1) == playlistIndexPrefetched) {
                    return true;

                    // 3. nextIndex
                } else if (index < (playlistIndexListOnRequest.size() - 1)
                        && playlistIndexListOnRequest.get(index + 1) == playlistIndexPrefetched) {
                    return true;

                    // 4. repeat playlistIndexPrefetched
                } else if (playlist.isRepeat()
                        && playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex()) == playlistIndexPrefetched) {
                    return true;
                }
                return false;
            }
        });

        /* Error Get Media Info */
        playlist.setErrorMediaPlayList(new MediaPlayList.OnErrorMediaPlayListListener() {

            @Override
            public void onErrorMediaPlayList(int errorCode, int playlistIndex) {
                if (null == playlist) {
                    return;
                }

                // Code 0 reports unusable media info for the current image, 1 skips past a failed
                // neighbour, and 2 shows a timeout dialog that ends the activity; any other code
                // is ignored.
                switch (errorCode) {
                case 0:
                    couldNotGetMediaInfo();
                    break;
                case 1:
                    requestPrefetchMediaInfo(playlistIndex);
                    break;
                case 2:
                    showTimeoutMediaServerMsg();
                    break;
                }
            }

            // Same neighbour-skipping rule as in the decode error listener; it runs on the
            // callback's thread, while the other two branches post to handler.
            private void requestPrefetchMediaInfo(int index) {
                int needPrefetchIndex = -1;
                if (playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex()) == index) {
                    needPrefetchIndex = playlist.getPlaylistIndexPlayableNext(index);
                } else if (playlist.getPlaylistIndexPlayablePrevious(playlist.getCurrentIndex()) == index) {
                    needPrefetchIndex = playlist.getPlaylistIndexPlayablePrevious(index);
                }

                playlist.setIsPlayableOfObject(index, false);
                if (0 <= needPrefetchIndex) {
                    playlist.prefetchMediaInfo(needPrefetchIndex);
                }
            }

            private void couldNotGetMediaInfo() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageViewerActivity.this, getResources().getText(AppResourceIds.string.not_playable_media_info),
                                Toast.LENGTH_SHORT).show();

                        if (null != imageViewer) {
                            imageViewer.setVisbilityCurrentLoading(View.INVISIBLE);
                        }
                    }
                });
            }

            // Uses the message resource id as the dialog id, matching the case handled in
            // onCreateDialog.
            private void showTimeoutMediaServerMsg() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(AppResourceIds.string.timeout_connection_media_server_msg);
                    }
                });
            }
        });
    }

    /**
     * The viewer calls this when the flipper changes child, so each newly shown image starts
     * unzoomed.
     */
    private void initInterfaceOnChangedChildViewListener() {
        changedChildViewListener = new ImageViewer.OnChangedChildViewListener() {
            @Override
            public void onChangedChildView() {
                resetScale();
            }
        };
    }

    /**
     * Both zoom buttons act on whichever flipper child is displayed and re-arm the hide timer so
     * the overlay stays up while zooming.
     */
    private void initInterfaceOnZoomClickListener() {
        // ZoomControlsコントロールの初期化
        zoomControl.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgView = (ImageView) imageViewer.getImageViewOnViewFlipper(imageViewFlipper
                        .getDisplayedChild());
                zoomInPerIndex(imgView);
                setTimerTask();
            }
        });

        zoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgView = (ImageView) imageViewer.getImageViewOnViewFlipper(imageViewFlipper
                        .getDisplayedChild());
                zoomOutPerIndex(imgView);
                setTimerTask();
            }
        });
    }

    private void initInterfaceOverlayControllerListener() {
        initInterfaceOnZoomClickListener();

        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only steps the image and re-arms the timer; the viewer kind is not changed here.
                imageViewer.changeToPreviousImageWithAnimation();
                setTimerTask();
            }
        });

        findViewById(AppResourceIds.id.PlayPauseButtonArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execPlayPause();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewer.changeToNextImageWithAnimation();
                setTimerTask();
            }
        });

        // Dragging the seek bar cancels the whole timer so the overlay stays visible. On release
        // the value is saved and a fresh timer is made, since a cancelled Timer cannot be reused.
        // The new interval is read from the seek bar the next time a slideshow starts.
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {// 設定バーの操作イベント

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (null != timer) {
                            timer.cancel();
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // スライドショー再生の間隔を設定に保存。
                        settingHelper.setData(getContentResolver(), "SLIDESHOW_INTERVAL_MSEC",
                                seekBar.getProgress());

                        timer = new Timer(true);
                        setTimerTask();
                    }
                });

        pagebackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewerActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (playlist == null) {
                    return;
                }
                // Toggles shuffle and stores it as 1 or 0. The previous and next playable
                // neighbours are prefetched again because shuffling changes which items those are.
                playlist.setShuffle(!playlist.isShuffle());
                int shuffleValue = playlist.isShuffle() ? 1 : 0;
                settingHelper.setData(getContentResolver(), "IMAGE_SHUFFLE", shuffleValue);

                /* IsPlayableからメディア情報を再取得してImageViewerへエンキュー */
                final int previousPlaylistIndex = playlist.getPlaylistIndexPlayablePrevious(playlist.getCurrentIndex());
                playlist.prefetchMediaInfo(previousPlaylistIndex);
                final int nextPlaylistIndex = playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex());
                playlist.prefetchMediaInfo(nextPlaylistIndex);

                updateShuffleButton();
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (playlist == null) {
                    return;
                }
                // Repeat is stored as 1 or 0; unlike shuffle, no prefetch follows.
                playlist.setRepeat(!playlist.isRepeat());
                int repeatValue = playlist.isRepeat() ? 1 : 0;
                settingHelper.setData(getContentResolver(), "IMAGE_REPEAT", repeatValue);

                updateRepeatButton();
            }
        });
    }

    /**
     * onTouch feeds this detector first, and a gesture it consumes skips the drag and pinch
     * handling there.
     */
    private void initOnDoubleTapListener() {
        this.gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // ダブルタップのイベント

                final ImageView imageView = (ImageView) imageViewer
                        .getImageViewOnViewFlipper(imageViewFlipper.getDisplayedChild());
                // Without a loaded image the double tap is not consumed.
                if (null == imageView.getDrawable()) {
                    return false;
                }

                if (0 == zoomIndex) {
                    doubleTapZoom(imageView, event);
                    hideOverlayController();
                } else {
                    resetDoubleTapZoom(imageView);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // フリックで前後の画像に移動

                if (0 != zoomIndex) {
                    // While zoomed, a fling is consumed without navigating, so dragging a zoomed
                    // image never changes pictures.
                    return true;
                } else if (velocityX > FLING_PREVIOUS_VELOCITY_X) {
                    imageViewer.changeToPreviousImageWithAnimation();
                    hideOverlayController();
                } else if (velocityX < FLING_NEXT_VELOCITY_X) {
                    imageViewer.changeToNextImageWithAnimation();
                    hideOverlayController();
                }

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // シングルタップのイベント
                modeDragZoom = NONE;
                // A single tap ends any drag or pinch and carries the current scale into
                // initScale.
                initScale = currentScale;

                actionDownX = 0;
                actionDownY = 0;

                if (!overlayController.isShown()) {
                    displayOverlayController();
                    showSystemUi(true);
                } else {
                    float eventY = event.getY();
                    LinearLayout header = (LinearLayout) findViewById(AppResourceIds.id.LinearLayout_Header);
                    LinearLayout footer = (LinearLayout) findViewById(AppResourceIds.id.LinearLayout_Footer);
                    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    // With the overlay up, only taps between the header's bottom and the footer's
                    // top hide it. On a 1920-pixel display with a 150-pixel header and 200-pixel
                    // footer, taps with y from 150 to 1720 hide it, and taps on the bars keep it.
                    if (eventY > header.getHeight() && (display.getHeight() - footer.getHeight()) > eventY) {
                        hideOverlayController();
                        showSystemUi(false);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Builds or rebuilds the overlay. On a repeat call after a configuration change, it removes
     * the old overlay, inflates a fresh one for the new configuration and keeps its visibility.
     * Every control is then looked up again and all listeners reattached. The seek bar position
     * always comes from the stored interval.
     */
    private void initOverlayController() {
        // オーバーレイシステムバー
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(AppResourceIds.layout.image_header);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            // The menu visibility listener is added only on the first call, while overlayActionBar
            // is still null, so rebuilds do not stack listeners.
            if (null == overlayActionBar) {
                actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                    @Override
                    public void onMenuVisibilityChanged(boolean isVisible) {
                        actionBarMenuVisible = isVisible;
                    }
                });
            }
            overlayActionBar = actionBar;
        }

        // オーバーレイコントローラのインスタンス化と取得
        ViewGroup rootLayout = (ViewGroup) findViewById(AppResourceIds.id.image_viewer);
        overlayController = (RelativeLayout) findViewById(AppResourceIds.id.OverlayController);
        boolean visible = true;
        int interval = 0;
        if (null != overlayController) {
            visible = overlayController.isShown();
            interval = intervalSeekBar.getProgress();
            rootLayout.removeView(overlayController);
            overlayController = null;
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayController = (RelativeLayout) layoutInflater.inflate(AppResourceIds.layout.image_control, rootLayout,
                false);
        overlayController.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        rootLayout.addView(overlayController, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        applySystemBarsInsets();

        previousButton = (Button) findViewById(AppResourceIds.id.PreviousButton);
        nextButton = (Button) findViewById(AppResourceIds.id.NextButton);
        intervalSeekBar = (SeekBar) findViewById(AppResourceIds.id.IntervalSeekBar);
        zoomControl = (ZoomControls) findViewById(AppResourceIds.id.ZoomControls01);
        pagebackButton = (Button) findViewById(AppResourceIds.id.pagebackButton);
        shuffleButton = (Button) findViewById(AppResourceIds.id.ShuffleButton);
        repeatButton = (Button) findViewById(AppResourceIds.id.RepeatButton);
        interval = getIntervalFromSettingHelper();

        intervalSeekBar.setMax(10000);
        intervalSeekBar.setProgress(interval);

        Button relayButton = (Button) findViewById(AppResourceIds.id.RelayButton);
        relayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DidlObjectInfo objectInfo = playlist.getCurrentObject();
                if (null == objectInfo) {
                    return;
                }

                /* お気に入りからのイベントデータを受け取った場合はresultを返す */
                if (getIntent().getBooleanExtra("COMMONDMC", false)) {
                    // Launched with COMMONDMC set, the current object's identifiers plus the
                    // playlist total and sort criteria go back to the caller with result code 2.
                    // Otherwise RelayActivity in the DMP package is started with a playlist info
                    // indexed at the current object's container index. A failed start returns
                    // without finishing; the other paths finish.
                    PlayListInfo modifiedPlaylist = playlist.createPlayListInfo();
                    Intent data = new Intent().putExtra("dms_udn", objectInfo.getUdn())
                            .putExtra("object_id", objectInfo.getObjectId())
                            .putExtra("parent_id", objectInfo.getContainerId())
                            .putExtra("index",
                                    ((Integer) objectInfo.getIndexObjectInContainer()).longValue())
                            .putExtra("total", (long) modifiedPlaylist.getTotal())
                            .putExtra("sort_criteria",
                                    modifiedPlaylist.getSortCriteria());
                    setResult(2, data);
                } else {
                    Bundle bundle = getIntent().getExtras();
                    DidlObjectInfoIntent intent = new DidlObjectInfoIntent(null, objectInfo.getUdn(),
                            objectInfo.getContainerId(),
                            bundle.getInt("total", -1),
                            bundle.getString("sortCriteria"), objectInfo);
                    /** IsPlayableから再生中情報を作成してインテントに含めて中継画面へ渡す */
                    PlayListInfo modifiedPlaylist = playlist.createPlayListInfo();
                    modifiedPlaylist.setIndex(objectInfo.getIndexObjectInContainer());
                    intent.putExtra("palylistInfo", modifiedPlaylist);
                    intent.setClassName(DmpConstants.DMP_PACKAGE_NAME,
                            "com.belrobex.dixim.android.dmp.RelayActivity");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                finish();
            }
        });
        // Hidden while a remote device is connected.
        relayButton.setVisibility(mIsRemoteDeviceConnected ? View.INVISIBLE : View.VISIBLE);

        initInterfaceOverlayControllerListener();
    }

    /**
     * A stored -1 (unset) counts as off, and any non-zero value turns repeat on; the shuffle
     * method below follows the same rule.
     */
    private void initRepeatButtonFromSettingHelper() {
        if (playlist == null) {
            return;
        }
        int repeatValue = settingHelper.getData(getContentResolver(), "IMAGE_REPEAT");
        if (repeatValue == -1) {
            repeatValue = 0;
        }

        playlist.setRepeat(repeatValue != 0);

        updateRepeatButton();
    }

    private void initShuffleButtonFromSettingHelper() {
        if (playlist == null) {
            return;
        }
        int shuffleValue = settingHelper.getData(getContentResolver(), "IMAGE_SHUFFLE");
        if (shuffleValue == -1) {
            shuffleValue = 0;
        }
        playlist.setShuffle(shuffleValue != 0);

        updateShuffleButton();
    }

    /**
     * The current item counts as local only when its resource URL has the file scheme; no current
     * item counts as not local.
     */
    private boolean isLocalFile() {
        DidlObjectInfo objectInfo = playlist.getCurrentObject();
        if (null == objectInfo) {
            return false;
        } else {
            Uri uri = Uri.parse(objectInfo.getResourceUrl());
            return "file".equals(uri.getScheme());
        }
    }

    /**
     * The delta is the finger movement since the reference point, divided by the scale so the
     * image tracks the finger. At scale 2, a finger moving 50 pixels left scrolls by +25. Movement
     * under 20 pixels on both axes returns false without moving the reference point, so small
     * motions add up until they cross the threshold.
     */
    private boolean moveViewPointWhenDragging(MotionEvent event, ImageView imgView) {
        int deltaX = (int) ((actionDownX - (int) event.getX()) / currentScale);
        int deltaY = (int) ((actionDownY - (int) event.getY()) / currentScale);

        if (deltaX < 20 && deltaY < 20 && deltaX > -20 && deltaY > -20) {
            return false;
        }

        imgView.scrollBy(deltaX, deltaY);

        Rect rectBounds = imgView.getDrawable().getBounds();
        rectBounds = new Rect(0, 0, (int) (rectBounds.width() * currentScale),
                (int) (rectBounds.height() * currentScale));
        final int scrollX = imgView.getScrollX();
        final int scrollY = imgView.getScrollY();
        int fixedScrollX = scrollX;
        int fixedScrollY = scrollY;
        // Scroll is clamped to half the scaled drawable size while keeping its sign: with a scaled
        // width of 2000, scrollX 1200 becomes 1000. The clamp applies only when both scroll
        // offsets are non-zero.
        if (0 != scrollX && 0 != scrollY
                && (Math.abs(scrollX) * 2 > rectBounds.width() || Math.abs(scrollY) * 2 > rectBounds.height())) {

            fixedScrollX = scrollX / Math.abs(scrollX) * Math.min(Math.abs(scrollX), rectBounds.width() / 2);

            fixedScrollY = scrollY / Math.abs(scrollY) * Math.min(Math.abs(scrollY), rectBounds.height() / 2);

            imgView.scrollTo(fixedScrollX, fixedScrollY);
        }

        actionDownX = (int) event.getX();
        actionDownY = (int) event.getY();

        return true;
    }

    /**
     * Derives the scale from the finger distance and clamps it to MIN_SCALE..MAX_SCALE. It
     * animates only when over 100 ms have passed and the distance moved more than 5 pixels since
     * the last animated step, then adds or removes PINCH_SCALE_UNIT. Example: initScale 1,
     * initLength 200 and distance 300 give 1.5, grown to 1.6, which maps to step 2. Without an
     * animation, currentScale reverts to its prior value.
     */
    private void pinchZoomAction(MotionEvent event, ImageView imgView) {
        if (event.getPointerCount() != 2) {
            return;
        }

        float currentLength = getSqrt(event);
        float nextScale = initScale * (currentLength / initLength);

        if (nextScale > MAX_SCALE) {
            nextScale = MAX_SCALE;
        } else if (nextScale < MIN_SCALE) {
            nextScale = MIN_SCALE;
        }

        float oldScale = currentScale;
        currentScale = nextScale;

        Animation anim = null;

        // 頻繁な見た目上のジャンプを抑えるためタイマーチェックと変化量チェックを行って毎回の処理を回避する。
        final long curPinchTime = SystemClock.uptimeMillis();
        // lastPinchTime is also set at touch down, so no pinch step animates within 100 ms of the
        // first finger landing.
        boolean checkedPinch = (curPinchTime - lastPinchTime > 100);
        checkedPinch = checkedPinch && Math.abs(currentLength - pinchedDiagonal) > 5;

        if (checkedPinch) {
            lastPinchTime = 0L;

            int type = -1;
            if (currentLength > pinchedDiagonal) {
                type = PINCH_GROW;
            } else if (currentLength < pinchedDiagonal) {
                type = PINCH_SHRINK;
            }

            anim = null;
            switch (type) {
            case PINCH_GROW:
                if (nextScale <= MAX_SCALE) {
                    currentScale = Math.min(nextScale + PINCH_SCALE_UNIT, MAX_SCALE);
                    anim = new ScaleAnimation(nextScale, currentScale, nextScale, currentScale,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                break;
            case PINCH_SHRINK:
                if (nextScale >= MIN_SCALE) {
                    currentScale = Math.max(nextScale - PINCH_SCALE_UNIT, MIN_SCALE);
                    anim = new ScaleAnimation(nextScale, currentScale, nextScale, currentScale,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                break;
            }
        }

        if (null != anim) {
            anim.setDuration(100);
            anim.setFillAfter(true);
            imgView.startAnimation(anim);

            lastPinchTime = curPinchTime;
            pinchedDiagonal = currentLength;
        } else {
            currentScale = oldScale;
        }

        // Keeps zoomIndex in step with the pinched scale so the buttons and fling behaviour match;
        // back at step 0 the scroll returns to the origin.
        setZoomIndexWithScale(currentScale);
        updateZoomControl();

        if (0 == zoomIndex) {
            imgView.scrollTo(0, 0);
        }
    }

    /**
     * Logs total, free, used and maximum heap sizes in kilobytes.
     */
    private void printMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        Log.i("Runtime", "****** Memory [KB] ******");
        Log.i("Runtime", "total = " + (int) (runtime.totalMemory() / 1024) + ", free = "
                + (int) (runtime.freeMemory() / 1024) + ", used = "
                + (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024) + ", max = "
                + (int) (runtime.maxMemory() / 1024));

    }

    /**
     * Adds a photo history entry only when history recording was requested and an object is
     * present.
     */
    private void recordHistory(DidlObjectInfo objectInfo) {
        if (recordingHistory && null != objectInfo) {
            PlaybackHistory.addPhotoPlaybackHistory(getContentResolver(), objectInfo.getUdn(), objectInfo.getObjectId(),
                    objectInfo.getTitle(), objectInfo.getDate(), objectInfo.getAlbum());
        }
    }

    /**
     * Animates back to scale 1 around the current scroll offset over 400 ms and clears all zoom
     * state. It then scrolls back by the current offsets to reach the origin.
     */
    private void resetDoubleTapZoom(ImageView imageView) {
        Animation anim = new ScaleAnimation(currentScale, 1.0f, currentScale, 1.0f,
                Animation.ABSOLUTE, imageView.getScrollX(), Animation.ABSOLUTE, imageView.getScrollY());
        anim.setFillAfter(true);
        anim.setDuration(400);
        imageView.startAnimation(anim);

        zoomIndex = 0;
        initScale = 1.0f;
        currentScale = 1.0f;
        updateZoomControl();

        imageView.scrollBy(-imageView.getScrollX(), -imageView.getScrollY());
    }

    /**
     * Runs on every flipper child change as a quick 50 ms reset pivoted on the parent's top-left
     * corner.
     */
    private void resetScale() {
        ImageView imageView = (ImageView) imageViewer.getImageViewOnViewFlipper(imageViewFlipper.getDisplayedChild());
        Animation anim = new ScaleAnimation(currentScale, 1.0f, currentScale, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setFillAfter(true);
        anim.setDuration(50);
        imageView.startAnimation(anim);

        zoomIndex = 0;
        initScale = 1.0f;
        currentScale = 1.0f;
        updateZoomControl();

        imageView.scrollTo(0, 0);
    }

    // 画面の向きが変わった時にズームを解除する
    private void resetZoomImageView() {
        // Skipped when nothing is loaded or the image is already unzoomed; otherwise resets over
        // 10 ms.
        ImageView imageView = (ImageView) imageViewer.getImageViewOnViewFlipper(imageViewFlipper.getDisplayedChild());
        if (null == imageView.getDrawable()) {
            return;
        } else if (0 == zoomIndex) {
            return;
        }

        Animation anim = new ScaleAnimation(currentScale, 1f, currentScale, 1f, Animation.ABSOLUTE,
                imageView.getScrollX(), Animation.ABSOLUTE, imageView.getScrollY());
        anim.setFillAfter(true);
        anim.setDuration(10);
        imageView.startAnimation(anim);

        zoomIndex = 0;
        initScale = 1f;
        currentScale = 1f;
        updateZoomControl();

        imageView.scrollBy(-imageView.getScrollX(), -imageView.getScrollY());
    }

    private void setPlayPauseButtonResource(int resource) {
        findViewById(AppResourceIds.id.PlayPauseButton).setBackgroundResource(resource);
    }

    /**
     * Re-arms the auto-hide: any pending task is cancelled and a new one runs 5000 ms later,
     * posting to the UI thread to hide the overlay and system bars. While the action bar menu is
     * open, the posted runnable re-posts itself every 300 ms until the menu closes. Nothing is
     * scheduled while finishing. Scheduling on a cancelled timer throws IllegalStateException,
     * which is ignored, so no hide happens until a new timer exists.
     */
    private void setTimerTask() {
        if (isFinishing()) {
            return;
        }
        try {
            if (null != timerTask) {
                timerTask.cancel();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        timerTask = new TimerTask() {// コントロールバーを表示を隠す。
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (actionBarMenuVisible) {
                            handler.postDelayed(this, 300);
                        } else {
                            hideOverlayController();
                            showSystemUi(false);
                        }
                    }
                });
            }
        };

        try {
            timer.schedule(timerTask, 5000);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Maps a scale to the step i whose range is [1.25^i, 1.25^(i+1)) for i = 1 to 5; below 1.25
     * the step is 0. For scale 1.6, step 1 covers 1.25 to 1.5625 and fails, while step 2 covers
     * 1.5625 to 1.953 and matches.
     */
    private void setZoomIndexWithScale(float scale) {
        zoomIndex = 0;
        float indexScale = SCALE_UNIT;
        for (int i = 1; i <= 5; ++i) {
            if (indexScale <= scale && scale < (indexScale * SCALE_UNIT)) {
                zoomIndex = i;
                break;
            }
            indexScale *= SCALE_UNIT;
        }
    }

    /**
     * The message resource id doubles as the dialog id handled in onCreateDialog.
     */
    private void showErrorDialog(int msgResourceId) {
        showDialog(msgResourceId);
    }

    /**
     * Below API 35 this returns at once. Otherwise the layout flags keep content laid out as if
     * the bars were hidden, so showing or hiding them does not resize the view. Hiding adds
     * low-profile, hidden navigation and fullscreen.
     */
    @TargetApi(16)
    private void showSystemUi(boolean visible) {
        // API 35未満では何もしない
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }

        if (!SUPPORTED_STABLE_LAYOUT) {
            if (visible) {
                overlayActionBar.show();
            } else {
                overlayActionBar.hide();
            }
        }

        if (!SUPPORTED_SYSTEM_UI_VISIBILITY) {
            return;
        }

        int visibility = 0;
        if (SUPPORTED_STABLE_LAYOUT) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        if (!visible) {
            visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (SUPPORTED_STABLE_LAYOUT) {
                visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        findViewById(android.R.id.content).setSystemUiVisibility(visibility);
    }

    /**
     * Stops the current viewer and swaps in a single-image viewer with the same inputs; the button
     * image returns to play.
     */
    private void stopSlideShow() {
        imageViewer.stop();
        imageViewer = new OneImageViewer(this, imageViewFlipper, playlist, changedChildViewListener,
                errorDecodeImageListener, wakeLock, display.getWidth(), display.getHeight());
        setPlayPauseButtonResource(AppResourceIds.drawable.play_button);
    }

    /**
     * Each header field falls back to empty text when there is no playlist or current object. The
     * title passes through AribExternalCharConverter and the date through
     * TimeUtil.formatDcDateTime.
     */
    private void updateAlbum() {
        ((TextView) findViewById(AppResourceIds.id.Album)).setText((playlist != null && playlist.getCurrentObject() != null) ? playlist
                .getCurrentObject().getAlbum() : "");
    }

    private void updateDate() {
        ((TextView) findViewById(AppResourceIds.id.Date)).setText((playlist != null
                && playlist.getCurrentObject() != null && playlist.getCurrentObject().getDate() != null) ? TimeUtil
                        .formatDcDateTime(playlist.getCurrentObject().getDate()) : "");
    }

    private void updateHeaderText() {
        updateTitle();
        updateDate();

        updateAlbum();
    }

    /**
     * Syncs every overlay control with the current state; this is needed after each rebuild
     * because freshly inflated controls start from layout defaults.
     */
    private void updateOverlayController() {
        updateShuffleButton();
        updateRepeatButton();
        updatePlayPauseButton();

        updateZoomControl();
    }

    private void updatePlayPauseButton() {
        if (imageViewer instanceof SlideShowViewer) {
            setPlayPauseButtonResource(AppResourceIds.drawable.pause_button);
        } else {
            setPlayPauseButtonResource(AppResourceIds.drawable.play_button);
        }
    }

    private void updateRepeatButton() {
        if (playlist == null) {
            return;
        }
        if (playlist.isRepeat()) {
            repeatButton.setBackgroundResource(AppResourceIds.drawable.repeat_button_on);
        } else {
            repeatButton.setBackgroundResource(AppResourceIds.drawable.repeat_button);
        }
    }

    private void updateShuffleButton() {
        if (playlist == null) {
            return;
        }
        if (playlist.isShuffle()) {
            shuffleButton.setBackgroundResource(AppResourceIds.drawable.shuffle_button_on);
        } else {
            shuffleButton.setBackgroundResource(AppResourceIds.drawable.shuffle_button);
        }
    }

    private void updateTitle() {
        ((TextView) findViewById(AppResourceIds.id.Title)).setText((playlist != null && playlist.getCurrentObject() != null) ? AribExternalCharConverter.getConverted(playlist.getCurrentObject()
                .getTitle()) : "");
    }

    /**
     * Both zoom buttons are enabled first, then zoom-out is disabled at step 0 and zoom-in at step
     * 5.
     */
    private void updateZoomControl() {
        zoomControl.setIsZoomInEnabled(true);
        zoomControl.setIsZoomOutEnabled(true);
        if (zoomIndex == 0) {
            zoomControl.setIsZoomOutEnabled(false);
        } else if (zoomIndex == 5) {
            zoomControl.setIsZoomInEnabled(false);
        }
    }

    /**
     * Steps up one zoom level, at most to 5, setting initScale to 1.25 raised to the new step
     * (step 2 gives 1.5625). It animates from the current scale around the centre.
     */
    private void zoomInPerIndex(ImageView imageView) {
        // ズームロジックのコントロール
        if (zoomIndex < 5) {
            zoomControl.setIsZoomOutEnabled(true); // 拡大縮小のコントロールが動作するようにする。
            zoomIndex++;
            if (zoomIndex == 5) {
                zoomControl.setIsZoomInEnabled(false);
            }

            initScale = 1f;
            for (int i = 0; i < zoomIndex; i++) {
                initScale *= SCALE_UNIT;
            }

            Animation anim = new ScaleAnimation(currentScale, initScale, currentScale, initScale,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(200);
            anim.setFillAfter(true);
            imageView.startAnimation(anim);
            currentScale = initScale;
        }
    }

    /**
     * Steps down one level with the same scale rule as zoom-in, scrolling back to the origin when
     * it reaches step 0.
     */
    private void zoomOutPerIndex(ImageView imageView) {
        // ズームロジックのコントロール
        if (zoomIndex > 0) {
            zoomControl.setIsZoomInEnabled(true);
            zoomIndex--;
            if (zoomIndex == 0) {
                zoomControl.setIsZoomOutEnabled(false);
                imageView.scrollTo(0, 0);
            }

            initScale = 1f;
            for (int i = 0; i < zoomIndex; i++) {
                initScale *= SCALE_UNIT;
            }

            Animation anim = new ScaleAnimation(currentScale, initScale, currentScale, initScale,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(200);
            anim.setFillAfter(true);
            imageView.startAnimation(anim);
            currentScale = initScale;
        }
    }

    /**
     * Storage read permissions are asked for only when the current image is a local file;
     * otherwise null is returned.
     */
    @Override
    protected String[] getCheckPermissionsOnResume() {
        if (isLocalFile()) {
            return PermissionRequests.readStoragePermissions;
        }

        return null;
    }

    /**
     * Rebuilds the overlay for the new configuration and restores its state. It then updates the
     * viewer's size from the display and resets any zoom.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showSystemUi(true);

        initOverlayController();
        updateOverlayController();
        updateHeaderText();

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        imageViewer.setViewerWidth(display.getWidth());
        imageViewer.setViewerHeight(display.getHeight());

        resetZoomImageView();
    }

    /**
     * The order of steps matters: layout before overlay, handler before the playlist listeners,
     * and listeners before the viewer that receives them. Static decode state is cleared before
     * the first image, which is posted so it runs after onCreate returns. A missing
     * recordingPlaybackHistory extra reads as false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle intentParam = this.getIntent().getExtras();
        mIsRemoteDeviceConnected = intentParam.getBoolean("isRemoteDeviceConnected", false);
        recordingHistory = intentParam.getBoolean("recordingPlaybackHistory");

        playlist = MediaPlayList.createMediaPlayList(this, intentParam,
                (PlayListInfo) intentParam.getSerializable("palylistInfo"));

        initContentView();

        initOverlayController();
        updateOverlayController();

        // Screen-bright wake lock handed to each viewer; it is released through the viewer in
        // onDestroy.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "dixim-play:ImageViewer");

        handler = new Handler();

        initInterfaceMediaPlayList();
        initRepeatButtonFromSettingHelper();
        initShuffleButtonFromSettingHelper();

        initOnDoubleTapListener();
        initInterfaceOnChangedChildViewListener();
        createInterfaceOnErrorDecodeImageListener();

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        imageViewer = new OneImageViewer(this, imageViewFlipper, playlist, changedChildViewListener,
                errorDecodeImageListener, wakeLock, display.getWidth(), display.getHeight());

        imageViewer.setOnTouchListener(this);

        // Clears the static decode queues and bitmap maps that ImageViewer keeps, so results from
        // an earlier run are not reused.
        ImageViewer.clearDequeDecoding();
        ImageViewer.cancelAllDecoding();
        // 処理結果を格納する先を初期化
        ImageViewer.clearMapImageViewBitmap();
        ImageViewer.clearMapDecodingIndex();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!firstShowStretchImage(getIntent())) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });

        recordHistory(playlist.getCurrentObject());
        updateHeaderText();

        // Media session whose callback forwards media buttons to onKeyDown; it is released in
        // onDestroy.
        ComponentName mComponent = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        mMediaSession = new MediaSessionCompat(this, ImageViewerActivity.class.getSimpleName(), mComponent, null);
        mMediaSession.setCallback(new MediaSessionCallbackImpl());
        mMediaSession.setActive(true);
    }

    /**
     * Only the timeout message id builds a dialog here; other ids return whatever the superclass
     * creates. Its back button cancels the dialog, and cancelling finishes with RESULT_CANCELED.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        int msgResourceId;

        switch (id) {
        case AppResourceIds.string.timeout_connection_media_server_msg:
            msgResourceId = id;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResourceIds.string.about_dialog_title);
            builder.setMessage(msgResourceId);
            builder.setNegativeButton(AppResourceIds.string.back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return option.onCreateOptionsMenu(this, menu, AppResourceIds.menu.photo_menu);
    }

    /**
     * Tears down in order: the wake lock is released, static timers and decoding are cancelled,
     * and cached bitmaps are recycled before their map is cleared. Flipper images are then
     * detached and the viewer stopped. Last come the hide timer, the playlist's service binding
     * and the media session.
     */
    @Override
    public void onDestroy() {
        if (null != imageViewer) {
            imageViewer.wakeLockRelease();
            wakeLock = null;

            ImageViewer.cancelUpdateTimer();
            ImageViewer.clearDequeDecoding();
            ImageViewer.cancelAllDecoding();
            ImageViewer.recycleAllMapImageViewBitmap();
            ImageViewer.clearMapImageViewBitmap();
            ImageViewer.clearMapDecodingIndex();

            for (int index = 0; index <= 2; ++index) {
                imageViewer.getImageViewOnViewFlipper(index).setImageBitmap(null);
            }
            imageViewer.stop();

            imageViewer = null;
            System.gc();
        }

        if (null != timer) {
            timer.cancel();
        }

        if (null != playlist) {
            playlist.unbindDmpService();
            playlist = null;
        }

        mMediaSession.release();

        super.onDestroy();
    }

    /**
     * Any key pressed while the overlay shows restarts the hide timer. PLAY and PAUSE act only
     * when they would change mode, PLAY_PAUSE always toggles, and STOP finishes with RESULT_OK.
     * Center and enter show the overlay, and next and previous first leave slideshow mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (overlayController.isShown()) {
            setTimerTask();
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // invalidateOptionsMenu runs only on the first MENU press.
            if (oneTimeFlag) {
                invalidateOptionsMenu();
                oneTimeFlag = false;
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            if (imageViewer instanceof OneImageViewer) {
                execPlayPause();
                return true;
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            if (imageViewer instanceof SlideShowViewer) {
                execPlayPause();
                return true;
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            execPlayPause();
            return true;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            if (!overlayController.isShown()) {
                displayOverlayController();
                setTimerTask();
            }
            return true;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            if (imageViewer instanceof SlideShowViewer) {
                stopSlideShow();
            }
            if (null != imageViewer) {
                imageViewer.changeToNextImageWithAnimation();
            }
            return true;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            if (imageViewer instanceof SlideShowViewer) {
                stopSlideShow();
            }
            if (null != imageViewer) {
                imageViewer.changeToPreviousImageWithAnimation();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (option.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 一時停止
     */
    @Override
    protected void onPause() {
        // Leaving the screen ends a slideshow and cancels the timer; onResume builds a new one.
        if (imageViewer instanceof SlideShowViewer) {
            stopSlideShow();
        }
        if (null != timer) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Opening the menu stops a slideshow and brings up the overlay with a fresh hide timer.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (imageViewer instanceof SlideShowViewer) {
            stopSlideShow();
            displayOverlayController();
            setTimerTask();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer = new Timer(true);
        setTimerTask();
    }

    /**
     * Gestures go to the detector first; the rest applies only to the three flipper image views. A
     * second finger landing starts a pinch from the current distance, and a second finger lifting
     * ends it, keeping the scale as the base of the next pinch. A first touch down stops any
     * slideshow and starts a drag. Moves then either drag, only when zoomed, or pinch. A
     * NullPointerException is printed and the event is still treated as handled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (this.gestureDetector.onTouchEvent(event)) {
                return true;
            }

            ImageView imgView = (ImageView) imageViewer.getImageViewOnViewFlipper(imageViewFlipper.getDisplayedChild());

            switch (v.getId()) {
            case AppResourceIds.id.ImageView01:
            case AppResourceIds.id.ImageView02:
            case AppResourceIds.id.ImageView03:
                int eventMaskedAction = event.getActionMasked();
                switch (eventMaskedAction) {
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the lifting finger, so 2 means one finger
                    // remains.
                    if (event.getPointerCount() == 2) {
                        modeDragZoom = NONE;
                        initScale = currentScale;
                        setTimerTask();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() == 2) {
                        initLength = getSqrt(event);
                        pinchedDiagonal = initLength;
                        if (initLength > MIN_LENGTH) {
                            modeDragZoom = ZOOM;
                        }

                        hideOverlayController();
                        setTimerTask();
                        return true;
                    }
                    break;
                default:
                    break;
                }

                // Uses the unmasked action; ACTION_DOWN and ACTION_MOVE carry no pointer index
                // bits, so they match directly.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (imageViewer instanceof SlideShowViewer) {
                        stopSlideShow();
                    }
                    modeDragZoom = DRAG;

                    actionDownX = (int) event.getX();
                    actionDownY = (int) event.getY();

                    lastPinchTime = SystemClock.uptimeMillis();

                    if (0 == rectDragZoom.width() && 0 == rectDragZoom.height()) {
                        Drawable drawable = imgView.getDrawable();
                        if (null != drawable) {
                            rectDragZoom = drawable.copyBounds();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (modeDragZoom) {
                    case DRAG:
                        if (zoomIndex > 0) {
                            if (moveViewPointWhenDragging(event, imgView)) {
                                hideOverlayController();
                            }
                        }
                        break;
                    case ZOOM:
                        hideOverlayController();
                        pinchZoomAction(event, imgView);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                // Views other than the three image views are left unhandled and do not reset the
                // timer.
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        setTimerTask();
        return true;
    }

    // RemoteControlReceiver
    private class MediaSessionCallbackImpl extends MediaSessionCompat.Callback {

        /**
         * Only key-down events are forwarded to onKeyDown, so each media button press is handled
         * once; intents without a key event are not handled.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return false;
            } else if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            return onKeyDown(event.getKeyCode(), event);
        }
    }
}
