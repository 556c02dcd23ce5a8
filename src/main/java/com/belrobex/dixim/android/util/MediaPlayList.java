/*
 * Keeps a navigable playlist of media items whose details are fetched on demand through a bound
 * remote DMP service. objectList holds one entry per item, indexed by the item's object index,
 * while playlistIndexList maps each playlist position to an object index; the two start as the
 * identity and only diverge while shuffle is on. next, previous and prefetchMediaInfo start async
 * tasks that either reuse a stored MediaInfo or call the subclass's browseRequest. The service
 * answers through iListener, which stores the result, retries once on failure, and notifies the
 * registered listeners. currentPlaylistIndex is always a playlist position, never an object index.
 */
package com.belrobex.dixim.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.belrobex.dixim.android.definitions.ActivationErrorCode;
import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.dmp.IDmpService;
import com.belrobex.dixim.android.dmp.IDmpServiceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

/**
 * Subclasses supply browseRequest, which must send a request whose reply carries the object index
 * back as "requestedIndex", and createPlayListInfo.
 */
public abstract class MediaPlayList {

  /**
   * Object indices whose browse request is outstanding; entries are removed when a reply or an
   * error for that index arrives.
   */
  protected List<Integer> requestBroadcastIndexList = new ArrayList<Integer>();
  protected List<Integer> browseRequestIndexList = new ArrayList<Integer>();
  protected ContextWrapper contextWrapper = null;
  protected IDmpService iDmpService = null;
  private List<MediaInfoManager> objectList;
  private List<Integer> playlistIndexList;
  private boolean shuffle = false;
  private boolean repeat = false;
  protected int parentalAge = 0;
  private OnChangeCurrentDidlObjectInfoListener objectInfoListener;
  private OnErrorMediaPlayListListener errorMediaPlayListListener;
  private int currentPlaylistIndex = 0;
  private OnReceiveNotPlayableMediaInfoListener onReceiveNotPlayableMediaInfoListener;
  private boolean mblExecBindService = false;
  private MediaInfoValidator validator;
  private PrefetchMediaInfo prefetch;
  /**
   * Set to EXEC when a BrowseRequestAsyncTask starts; while it is not NONE, next and previous
   * refuse to move, so only one navigation fetch runs at a time.
   */
  private int browseReqTaskState = BrowseRequestAsyncTask.COMMAND_STATE_NONE;
  protected String sortCriteria = null;

  public static final int ERROR_COULD_NOT_GET_MEDIA_INFO = 0;
  public static final int ERROR_NOTPLAYABLE_MEDIA_INFO = 1;
  public static final int ERROR_TIMEOUT_MEDIA_SERVER = 2;
  public static final String PLAYLISTTYPE = "playListType";
  public static final String MUSIC_PLAYBACK_HISTORY_TYPE = "musicPlaybackHistory";
  public static final String PHOTO_PLAYBACK_HISTORY_TYPE = "photoPlaybackHistory";
  public static final String VIDEO_PLAYBACK_HISTORY_TYPE = "videoPlaybackHistory";
  public static final String BROWSE_CONTAINER_TYPE = "browseContainer";

  /**
   * Sizes both lists to playListInfo.getTotal(), seeds the starting item from the bundle extras,
   * then binds the service. A total of zero passes the check but leaves the lists empty, so the
   * set at the starting index then throws.
   */
  protected MediaPlayList(ContextWrapper cont, Bundle bundle, PlayListInfo playListInfo) {
    if (0 > playListInfo.getTotal()) throw new IllegalArgumentException();

    contextWrapper = cont;

    parentalAge = bundle.getInt("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", 0);
    objectList = new ArrayList<MediaInfoManager>();
    playlistIndexList = new ArrayList<Integer>();
    // The null entries mean "not fetched yet"; navigation treats them as possibly playable.
    for (int i = 0; i < playListInfo.getTotal(); i++) {
      objectList.add(null);
      playlistIndexList.add(i);
    }

    final MediaInfoManager mediaInfoManager = new MediaInfoManager(bundle);
    // The lists are still the identity here, so the starting index serves as both object index and
    // playlist position.
    objectList.set(playListInfo.getIndex(), mediaInfoManager);
    currentPlaylistIndex = playListInfo.getIndex();

    requestBroadcastIndexList.clear();
    browseRequestIndexList.clear();
    sortCriteria = playListInfo.getSortCriteria();
    Intent intent = new Intent();
    intent.setClassName(DmpConstants.packageName, "com.belrobex.dixim.android.dmp.DmpService");
    // Set before bindService so unbindDmpService unbinds even if the connection callback has not
    // yet run.
    mblExecBindService = true;
    cont.bindService(intent, connDmpService, Context.BIND_AUTO_CREATE);
  }

  /****************************
   * static method
   ****************************/

  public static MediaPlayList createMediaPlayList(ContextWrapper contextWrapper, Bundle extras,
      PlayListInfo playListInfo) {
    // Any type other than the three history types falls through to the container list, so the
    // PlayListInfo must then be a ContainerPlayListInfo or the cast throws ClassCastException.
    if (playListInfo.getType().equals(MUSIC_PLAYBACK_HISTORY_TYPE)) {
      return new MusicPlaybackHistoryMediaPlayList(contextWrapper, extras,
          (MusicPlaybackHistoryPlayListInfo) playListInfo);
    } else if (playListInfo.getType().equals(PHOTO_PLAYBACK_HISTORY_TYPE)) {
      return new PhotoPlaybackHistoryMediaPlayList(contextWrapper, extras,
          (PhotoPlaybackHistoryPlayListInfo) playListInfo);
    } else if (playListInfo.getType().equals(VIDEO_PLAYBACK_HISTORY_TYPE)) {
      return new VideoPlaybackHistoryMediaPlayList(contextWrapper, extras,
          (VideoPlaybackHistoryPlayListInfo) playListInfo);

    } else {
      return new ContainerMediaPlayList(contextWrapper, extras,
          (ContainerPlayListInfo) playListInfo);
    }
  }

  /****************************
   * class and their method
   ****************************/
  private static class MediaInfoManager {
    private enum State {
      ACQUIRED, COULD_NOT_ACQUIRED, RETRY, UNKNOWN
    }

    private MediaInfo mediaInfo = null;
    private State state = State.UNKNOWN;

    /**
     * A null bundle leaves mediaInfo null; this is used for placeholder entries that only record a
     * failure state.
     */
    public MediaInfoManager(Bundle bundle) {
      if (null != bundle) {
        mediaInfo = new MediaInfo(bundle);
      }
    }

    public MediaInfo getMediaInfo() {
      return mediaInfo;
    }

    public State getState() {
      return state;
    }

    public void setState(State newState) {
      state = newState;
    }
  }

  /**
   * Fetches the item to become current. Building the task already moves the cursor, so
   * currentPlaylistIndex points at the target before its details arrive.
   */
  public class BrowseRequestAsyncTask extends AsyncTask<Integer, Void, Void> {

    public static final int COMMAND_STATE_NONE = 0;
    public static final int COMMAND_STATE_EXEC = 1;

    public BrowseRequestAsyncTask(int index) {
      // index is an object index; indexOf converts it to a playlist position, giving -1 if it is
      // absent.
      currentPlaylistIndex = playlistIndexList.indexOf(index);
    }

    @Override
    protected void onPreExecute() {
      browseReqTaskState = COMMAND_STATE_EXEC;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    @Override
    protected Void doInBackground(Integer... params) {
      int index = params[0];
      int playlistIndex = playlistIndexList.indexOf(index);

      // A stored MediaInfo with a resource URL is shown at once and the busy state is cleared
      // here, since no service reply will clear it.
      if (playlistIndex < 0) return null;
      // Use the already acquired media info if there is one
      if (true == useObjectInPlaylist(playlistIndex)) {
        browseReqTaskState = COMMAND_STATE_NONE;
        return null;
      }
      // The busy state stays EXEC until iListener receives the reply or the error.
      browseRequest(index);
      return null;
    }

    /**
     * Clears the busy state as well, so navigation is not blocked by a cancelled fetch.
     */
    public void cancel(){
      cancel(true);
      browseReqTaskState = COMMAND_STATE_NONE;
    }
  }

  /**
   * Fetches an item in the background without moving the cursor or touching the busy state;
   * results reach the PrefetchMediaInfo callback.
   */
  public class BrowseRequestPrefetchAsyncTask extends AsyncTask<Integer, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    @Override
    protected Void doInBackground(Integer... params) {
      int index = params[0];
      int playlistIndex = playlistIndexList.indexOf(index);

      if (playlistIndex < 0) return null;

      if (true == useObjectInPlaylistPrefetch(playlistIndex)) return null;

      browseRequest(index);
      return null;
    }

    public void cancel() {
      cancel(true);
    }
  }

  /****************************
   * public method
   ****************************/

  public interface OnErrorMediaPlayListListener {
    void onErrorMediaPlayList(int errorCode, int playListIndex);
  }

  public interface OnReceiveNotPlayableMediaInfoListener {
    boolean onReceiveNotPlayableMediaInfo(MediaInfo mediaInfo);
  }

  public boolean hasNext() {
    // Repeat makes the list endless. Without it, a cursor at or past the last playable position
    // has no next item.
    return !isBottom() || isRepeat();
  }

  public boolean hasPrevious() {
    return !isTop() || isRepeat();
  }

  /**
   * Returns true only when a fetch was started; the new item arrives later through
   * OnChangeCurrentDidlObjectInfoListener. Reaching the end without repeat reports completion
   * through onCompletePlayList instead.
   */
  public boolean next() {
    if (false == hasNext()) {
      onCompletePlayList();
      return false;
    }
    if (browseReqTaskState != BrowseRequestAsyncTask.COMMAND_STATE_NONE) return false;

    int playlistIndex = -1;
    // With one item and repeat on, the only candidate is the item itself, which
    // getPlaylistIndexPlayableNext skips, so position 0 is replayed if it is still marked
    // playable.
    if (isRepeat() && 1 == playlistIndexList.size()) {
      playlistIndex = getIsPlayableOfObject(currentPlaylistIndex) ? 0 : -1;
    } else {
      playlistIndex = getPlaylistIndexPlayableNext(currentPlaylistIndex);
    }
    if (0 > playlistIndex)
      return false;

    int objectIndex = getIndexInObjectList(playlistIndex);
    if (objectIndex < 0) return false;
    new BrowseRequestAsyncTask(objectIndex).execute(new Integer(objectIndex));

    return true;
  }

  /**
   * Takes a playlist position; the range check makes the largest valid value objectList.size() -
   * 1.
   */
  public void prefetchMediaInfo(int playlistIndex) {
    if (playlistIndex < 0) return;
    if (playlistIndex + 1 > objectList.size()) return;

    int objectIndex = getIndexInObjectList(playlistIndex);
    if (objectIndex < 0) return;

    new BrowseRequestPrefetchAsyncTask().execute(new Integer(objectIndex));
  }

  /**
   * Same as next, but with no completion callback when the start is reached.
   */
  public boolean previous() {
    if (false == hasPrevious()) return false;
    int playlistIndex = -1;

    if (browseReqTaskState != BrowseRequestAsyncTask.COMMAND_STATE_NONE) return false;

    playlistIndex = getPlaylistIndexPlayablePrevious(currentPlaylistIndex);

    if (0 > playlistIndex) return false;

    int objectIndex = getIndexInObjectList(playlistIndex);
    if (objectIndex < 0) return false;
    new BrowseRequestAsyncTask(objectIndex).execute(new Integer(objectIndex));

    return true;
  }

  public abstract PlayListInfo createPlayListInfo();

  /****************************
   * protected method
   ****************************/
  protected int getIndexInObjectList(int playlistIndex) {
    // Maps a playlist position to the object index stored there; throws IndexOutOfBoundsException
    // for a position outside the list.
    return playlistIndexList.get(playlistIndex);
  }

  protected abstract void browseRequest(int index);

  /****************************
   * private method
   ****************************/
  private int getTopPlaylistIndexPlayable() {
    for (int i = 0; i < playlistIndexList.size(); i++) {
      if (isCouldNotAcquiredMediaInfo(i)) continue;
      if (null == getObject(i) || getObject(i).getIsPlayable()) return i;
    }
    return 0;
  }

  /**
   * Mirror of the top search, scanning from the end; falls back to the last position.
   */
  private int getBottomPlaylistIndexPlayable() {
    for (int i = playlistIndexList.size() - 1; i >= 0; i--) {
      if (isCouldNotAcquiredMediaInfo(i)) continue;
      if (null == getObject(i) || getObject(i).getIsPlayable()) return i;
    }
    return playlistIndexList.size() - 1;
  }

  /**
   * Takes a playlist position; unfetched (null) entries count as not failed.
   */
  private boolean isCouldNotAcquiredMediaInfo(int playlistIndex) {
    MediaInfoManager mediaInfoManager = objectList.get(getIndexInObjectList(playlistIndex));

    if (null == mediaInfoManager) {
      return false;
    }
    return mediaInfoManager.getState() == MediaInfoManager.State.COULD_NOT_ACQUIRED;
  }

  /******************************
   * ServiceConnection methods
   ****************************/

  private ServiceConnection connDmpService = new ServiceConnection() {

    /*
     * (非 Javadoc)
     * 
     * @see
     * android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
     * android.os.IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // this is the important part.
      // we are providing an interface to our service in the call-back method
      iDmpService = IDmpService.Stub.asInterface(service);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The binding stays registered after a disconnect, so the flag is kept and
      // unbindDmpService still unbinds.
      iDmpService = null;
    }

  };

  /******************************************
   * IDmpServiceListener.Stub methods or class
   *****************************************/
  protected IDmpServiceListener.Stub iListener = new IDmpServiceListener.Stub() {

    @Override
    public void onBrowseResponsePlayList(Intent intent) throws RemoteException {
      // The busy state is cleared after the reply is processed, so next and previous stay blocked
      // until the current item has been stored.
      onBrowseResponsePlayListImpl(intent);
      browseReqTaskState = BrowseRequestAsyncTask.COMMAND_STATE_NONE;
    }

    private void onBrowseResponsePlayListImpl(Intent intent) {
      if (null == intent) return;
      int returnObjIdx = -1;

      try {
        Bundle extra = intent.getExtras();

        returnObjIdx = extra.getInt("requestedIndex", -1);

        // エラーの時の対処
        int playlistIndex = playlistIndexList.indexOf(returnObjIdx);

        // Replies for indices that are not in the playlist are dropped without changing any state.
        if (0 > returnObjIdx || 0 > playlistIndex) return;

        int resultCode = extra.getInt("resultCode", ActivationErrorCode.SERVER_ERROR.getCode());

        // These result codes are left to onErrorBrowse; the reply itself changes nothing here.
        if (resultCode == ActivationErrorCode.TIMEOUT.getCode()
            || resultCode == ActivationErrorCode.NOT_EXIST_DEVICE.getCode()
            || resultCode == ActivationErrorCode.SERVER_ERROR.getCode()) {
          return;
        }

        final MediaInfoManager mediaInfoManager = new MediaInfoManager(extra);

        final MediaInfo mediaInfo = mediaInfoManager.getMediaInfo();
        final MediaInfoManager oldMediaManager = objectList.get(returnObjIdx);

        // Carrying RETRY onto the new entry makes a second failure give up instead of requesting
        // again.
        if (null != oldMediaManager
            && oldMediaManager.getState() == MediaInfoManager.State.RETRY) {
          mediaInfoManager.setState(MediaInfoManager.State.RETRY);
        }

        // A reply without a resource URL is stored so its state is kept, then handled as a
        // failure.
        if (null == mediaInfo || null == mediaInfo.getResourceUrl()) {
          objectList.set(returnObjIdx, mediaInfoManager);
          browseResponseWhenError(returnObjIdx);
          return;
        }

        mediaInfoManager.setState(MediaInfoManager.State.ACQUIRED);
        objectList.set(returnObjIdx, mediaInfoManager);

        // Replies for the current position go to the play listener; any other position is treated
        // as a prefetch.
        if (playlistIndex == currentPlaylistIndex) {
          onChangeCurrentMediaInfo(mediaInfo);
        } else {
          onPrefetchedMediaInfo(mediaInfo);
        }

        browseRequestIndexList.remove(new Integer(returnObjIdx));

      } catch (final RuntimeException e) {
        e.printStackTrace();
        browseResponseWhenError(returnObjIdx);
      } catch (final Exception e) {
        e.printStackTrace();
        browseResponseWhenError(returnObjIdx);
      }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.belrobex.dixim.android.dmp.IDmpServiceListener.Stub#onErrorBrowse(android.content.Intent)
     */
    @Override
    public void onErrorBrowse(Intent intent) throws RemoteException {
      // Cleared first, so navigation is unblocked even on the early returns below.
      browseReqTaskState = BrowseRequestAsyncTask.COMMAND_STATE_NONE;

      if (null == intent) {
        // Setting iListener to null drops this list's reference to the callback; it does not
        // affect a callback the service already holds.
        iListener = null;
        return;
      }

      Bundle extra = intent.getExtras();

      int requestedObjectIndex = extra.getInt("requestedIndex", -1);
      int playlistIndex = playlistIndexList.indexOf(requestedObjectIndex);

      if (0 > requestedObjectIndex || 0 > playlistIndex) {
        iListener = null;
        return;
      }

      browseRequestIndexList.remove(new Integer(requestedObjectIndex));

      int resultCode = extra.getInt("resultCode", ActivationErrorCode.SERVER_ERROR.getCode());
      // A timeout is reported with position -1 and the item is not marked as failed, so it can be
      // fetched again later.
      if (resultCode == ActivationErrorCode.TIMEOUT.getCode()) {
        onErrorMediaPlayList(ERROR_TIMEOUT_MEDIA_SERVER, -1);
        iListener = null;
        return;
      }
      // Result codes other than NOT_EXIST_DEVICE and SERVER_ERROR are ignored here.
      if (resultCode != ActivationErrorCode.NOT_EXIST_DEVICE.getCode()
          && resultCode != ActivationErrorCode.SERVER_ERROR.getCode()) return;

      browseResponseWhenError(requestedObjectIndex);
    }

    // Handles a failed fetch of an object index. An item still in UNKNOWN gets one retry: first
    // failure, UNKNOWN becomes RETRY and browseRequest runs again; second failure, the carried
    // RETRY state reaches the else branch and the item is given up. A null entry, as for an item
    // never fetched, skips the retry.
    private void browseResponseWhenError(int objectIndex) {
      if (0 > objectIndex) return;

      browseRequestIndexList.remove(new Integer(objectIndex));

      MediaInfoManager mediaInfoManager = null;

      try {
        // A bad index is swallowed here and leaves the manager null, which takes the give-up
        // branch.
        mediaInfoManager = objectList.get(objectIndex);
      } catch (Exception e) {
      }

      if (null != mediaInfoManager && mediaInfoManager.getState() == MediaInfoManager.State.UNKNOWN) {
        mediaInfoManager.setState(MediaInfoManager.State.RETRY);
        objectList.set(objectIndex, mediaInfoManager);
        browseRequest(objectIndex);
      } else {
        int playlistIndex = playlistIndexList.indexOf(objectIndex);

        if (0 > playlistIndex) return;
        int anchorIndex = -1;
        if (playlistIndex == currentPlaylistIndex) {
          // For the current item the not-playable listener decides; if it returns false, or if
          // none is set, no skip happens here, and only a false return reports
          // ERROR_COULD_NOT_GET_MEDIA_INFO.
          if (onReceiveNotPlayableMediaInfoListener != null
              && false == onReceiveNotPlayableMediaInfoListener.onReceiveNotPlayableMediaInfo(getObject(playlistIndex))) {
            onErrorMediaPlayList(ERROR_COULD_NOT_GET_MEDIA_INFO, -1);
          }
        } else {
          // When the failed item is the cursor's next or previous playable neighbour, the one
          // beyond it is prefetched, in the same direction. Example: cursor 2, failed 3 as the
          // next playable, so 4 (or the next playable after 3) is prefetched.
          if (getPlaylistIndexPlayableNext(getCurrentIndex()) == playlistIndex) {
            anchorIndex = getPlaylistIndexPlayableNext(playlistIndex);
          } else if (getPlaylistIndexPlayablePrevious(getCurrentIndex()) == playlistIndex) {
            anchorIndex = getPlaylistIndexPlayablePrevious(playlistIndex);
          }
          if (0 <= anchorIndex) {
            prefetchMediaInfo(anchorIndex);
          }
          // 再生可能データでない場合
          onErrorMediaPlayList(ERROR_NOTPLAYABLE_MEDIA_INFO, playlistIndex);
        }
        // Items with no MediaInfo are marked COULD_NOT_ACQUIRED so every navigation search skips
        // them; items with MediaInfo are marked not playable, which the searches also skip.
        if (getObject(playlistIndex) == null) {
          final MediaInfoManager mediaInfoManagerForPlayList = objectList.get(getIndexInObjectList(playlistIndex));
          if (null == mediaInfoManagerForPlayList) {
            MediaInfoManager manager = new MediaInfoManager(null);
            manager.setState(MediaInfoManager.State.COULD_NOT_ACQUIRED);
            objectList.set(getIndexInObjectList(playlistIndex), manager);
          } else {
            mediaInfoManagerForPlayList.setState(MediaInfoManager.State.COULD_NOT_ACQUIRED);
          }
        } else {
          getObject(playlistIndex).setIsPlayable(false);
        }
      }
    }
  };

  public int getCurrentIndex() {
    return currentPlaylistIndex;
  }

  private int getCurrentIndexInObjectList() {
    return getIndexInObjectList(currentPlaylistIndex);
  }

  /**
   * Returns null while the current item has not been fetched.
   */
  public MediaInfo getCurrentObject() {
    MediaInfoManager mediaInfoManager = objectList.get(getCurrentIndexInObjectList());
    return ((null == mediaInfoManager) ? null : mediaInfoManager.getMediaInfo());
  }

  /**
   * Unlike getObject, this dereferences the MediaInfo directly, so it must only be called for a
   * fetched position.
   */
  public boolean getIsPlayableOfObject(int index) {
    return getObject(index).getIsPlayable();
  }

  /**
   * Takes a playlist position and returns the MediaInfo for the object stored there, or null if it
   * has not been fetched.
   */
  public MediaInfo getObject(int playListIndex) {
    MediaInfoManager mediaInfoManager = objectList.get(getIndexInObjectList(playListIndex));

    return ((null == mediaInfoManager) ? null : mediaInfoManager.getMediaInfo());
  }

  /**
   * Converts the item's object index back to its playlist position, giving -1 if it is not listed.
   */
  public int getPlaylistIndex(MediaInfo mediaInfo) {
    return playlistIndexList.indexOf(mediaInfo.getIndexObjectInContainer());
  }

  /**
   * Reports outstanding requests as playlist positions; an index no longer listed maps to -1.
   */
  public List<Integer> getPlaylistIndexListOnBrowseRequest() {
    List<Integer> playlistIndexList = new ArrayList<Integer>();
    for (Integer objectIndex : browseRequestIndexList) {
      playlistIndexList.add(new Integer(this.playlistIndexList.indexOf(objectIndex)));
    }
    return playlistIndexList;
  }

  /**
   * Searches forward and then wraps to the start, skipping the given position itself, failed items
   * and non-playable items. Example: size 5, from 3 with 4 failed, 4 is skipped and 0 is returned
   * if usable; -1 means no other candidate exists.
   */
  public int getPlaylistIndexPlayableNext(int playlistIndex) {
    for (int i = playlistIndex + 1; i < playlistIndexList.size(); i++) {
      if (isCouldNotAcquiredMediaInfo(i)) continue;
      if (null == getObject(i) || getObject(i).getIsPlayable()) return i;
    }
    for (int i = 0; i < playlistIndex; i++) {
      if (isCouldNotAcquiredMediaInfo(i)) continue;
      if (null == getObject(i) || getObject(i).getIsPlayable()) return i;
    }
    return -1;
  }

  /**
   * Backward counterpart: scans down to 0, then wraps from the end down to just above the given
   * position.
   */
  public int getPlaylistIndexPlayablePrevious(int playlistIndex) {
    for (int i = playlistIndex - 1; i >= 0; i--) {
      if (isCouldNotAcquiredMediaInfo(i)) continue;
      if (null == getObject(i) || getObject(i).getIsPlayable()) return i;
    }
    for (int i = playlistIndexList.size() - 1; i > playlistIndex; i--) {
      if (isCouldNotAcquiredMediaInfo(i)) continue;
      if (null == getObject(i) || getObject(i).getIsPlayable()) return i;
    }
    return -1;
  }

  /**
   * Returns the live list rather than a copy, so callers that modify it change this object's
   * state.
   */
  public List<Integer> getRequestBroadcastIndexList() {
    return requestBroadcastIndexList;
  }

  public String getSortCriteria() {
    return sortCriteria;
  }

  public int getTotal() {
    return objectList.size();
  }

  /**
   * Uses >= so that a cursor past the last playable item also counts as bottom.
   */
  private boolean isBottom() {
    return getCurrentIndex() >= getBottomPlaylistIndexPlayable();
  }

  public boolean isRepeat() {
    return repeat;
  }

  public boolean isShuffle() {
    return shuffle;
  }

  private boolean isTop() {
    return getCurrentIndex() <= getTopPlaylistIndexPlayable();
  }

  /**
   * Does nothing unless both the play listener and the validator are set, so the item is neither
   * shown nor marked. An item the validator rejects is marked not playable and the busy state is
   * cleared.
   */
  private void onChangeCurrentMediaInfo(MediaInfo mediaInfo) {
    if (null == objectInfoListener || null == validator) {
      return;
    }
    try {
      if (!validator.isPlayableMedia(mediaInfo)) {
        setIsPlayableOfObject(currentPlaylistIndex, false);
        browseReqTaskState = BrowseRequestAsyncTask.COMMAND_STATE_NONE;
        if (onReceiveNotPlayableMediaInfoListener != null
            && false == onReceiveNotPlayableMediaInfoListener.onReceiveNotPlayableMediaInfo(mediaInfo)) {
          onErrorMediaPlayList(ERROR_COULD_NOT_GET_MEDIA_INFO, -1);
          // After a refused skip at either end, the cursor is snapped back onto the nearest
          // playable end position.
          if (isTop()) {
            currentPlaylistIndex = getTopPlaylistIndexPlayable();
          } else if (isBottom()) {
            currentPlaylistIndex = getBottomPlaylistIndexPlayable();
          }
        }
        return;
      }
      objectInfoListener.onChangeCurrentDidlObjectInfo(mediaInfo);
    } catch (final RemoteException e) {
      e.printStackTrace();
    }
  }

  private void onCompletePlayList() {
    if (null == objectInfoListener) return;

    // The cursor is parked on the last playable position before the listener is notified; with no
    // listener set, nothing changes.
    currentPlaylistIndex = getBottomPlaylistIndexPlayable();
    objectInfoListener.onCompletePlayList();
  }

  private void onErrorMediaPlayList(int errorCode, int playListIndex) {
    if (null == errorMediaPlayListListener) return;

    errorMediaPlayListListener.onErrorMediaPlayList(errorCode, playListIndex);
  }

  private void onPrefetchedMediaInfo(MediaInfo mediaInfo) {
    if (null == prefetch || null == validator) {
      return;
    }

    // The playlist position is derived from the item's own object index rather than from the
    // request.
    int playlistIndex = playlistIndexList.indexOf(mediaInfo.getIndexObjectInContainer());

    if (0 > playlistIndex) return;

    // A prefetched item the validator rejects is reported with its position, but it is not marked
    // as not playable here.
    if (!validator.isPlayableMedia(mediaInfo)) {
      onErrorMediaPlayList(ERROR_NOTPLAYABLE_MEDIA_INFO, playlistIndex);
      return;
    }

    prefetch.onPrefetchedMediaInfo(mediaInfo, playlistIndex);
  }

  public void setErrorMediaPlayList(OnErrorMediaPlayListListener listener) {
    errorMediaPlayListListener = listener;
  }

  public void setIsPlayableMedia(MediaInfoValidator validator) {
    this.validator = validator;
  }

  /**
   * Has no effect on positions that have not been fetched.
   */
  public void setIsPlayableOfObject(int index, boolean isPlayable) {
    if (null == getObject(index)) {
      return;
    }
    getObject(index).setIsPlayable(isPlayable);
  }

  public interface OnChangeCurrentDidlObjectInfoListener extends EventListener {
    void onChangeCurrentDidlObjectInfo(MediaInfo mediaInfo) throws RemoteException;

    void onCompletePlayList();
  }

  public interface MediaInfoValidator {
    boolean isPlayableMedia(MediaInfo mediaInfo);
  }

  public interface PrefetchMediaInfo {
    void onPrefetchedMediaInfo(MediaInfo mediaInfo, int playlistIndex);
  }

  public void setNotPlayableListener(OnReceiveNotPlayableMediaInfoListener listener) {
    onReceiveNotPlayableMediaInfoListener = listener;
  }

  public void setPlayListListener(OnChangeCurrentDidlObjectInfoListener listener) {
    objectInfoListener = listener;
  }

  public void setPrefetchMediaInfo(PrefetchMediaInfo prefetch) {
    this.prefetch = prefetch;
  }

  public void setRepeat(boolean repeat) {
    this.repeat = repeat;
  }

  /**
   * Turning shuffle on permutes the playlist order and then puts the current item first, so it
   * becomes position 0.
   */
  public void setShuffle(boolean shuffle) {
    this.shuffle = shuffle;
    if (shuffle) {
      int currentObjectIndex = getCurrentIndexInObjectList();
      Collections.shuffle(playlistIndexList);
      // Moves the entry holding the current item's object index to position 0.
      Collections.swap(playlistIndexList, 0, playlistIndexList.indexOf(currentObjectIndex));
      currentPlaylistIndex = 0;
    } else {
      // Sorting restores the identity mapping, so the current object index is also its new
      // playlist position. Example: order [3,0,4,1,2] with cursor 0, object 3; after sorting, the
      // cursor becomes 3.
      int prevIndex = getCurrentIndexInObjectList();
      Collections.sort(playlistIndexList);
      currentPlaylistIndex = prevIndex;
    }
  }

  /**
   * Reuses a stored item: moves the cursor and notifies as if a reply had arrived. An item counts
   * as usable only if it has a resource URL.
   */
  private boolean useObjectInPlaylist(int playlistIndex) {
    MediaInfoManager mediaInfoManager = objectList.get(getIndexInObjectList(playlistIndex));

    if (null == mediaInfoManager) return false;
    MediaInfo mediaInfo = mediaInfoManager.getMediaInfo();
    if (mediaInfo != null && mediaInfo.getResourceUrl() != null) {
      currentPlaylistIndex = playlistIndex;
      this.onChangeCurrentMediaInfo(mediaInfo);
      return true;
    }
    return false;
  }

  /**
   * Same check as useObjectInPlaylist, but the cursor is left unchanged and the item goes to the
   * prefetch callback.
   */
  private boolean useObjectInPlaylistPrefetch(int playlistIndex) {
    MediaInfoManager mediaInfoManager = objectList.get(getIndexInObjectList(playlistIndex));

    if (null == mediaInfoManager) return false;
    MediaInfo mediaInfo = mediaInfoManager.getMediaInfo();
    if (mediaInfo != null && mediaInfo.getResourceUrl() != null) {
      this.onPrefetchedMediaInfo(mediaInfo);
      return true;
    }
    return false;
  }

  /**
   * The flag makes repeated calls harmless and keeps unbindService from being called when no bind
   * was made; after this, iDmpService is null until a new list binds again.
   */
  public void unbindDmpService() {
    if (null != contextWrapper && mblExecBindService) {
      contextWrapper.unbindService(connDmpService);
      mblExecBindService = false;
      iDmpService = null;
    }
  }
}
