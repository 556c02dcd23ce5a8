/*
 * Decodes images from HTTP or local file URIs on background threads, scaled to the viewer size,
 * and places each result in one of three ViewFlipper slots: the current, next or previous playlist
 * entry. Requests wait in a static queue that a timer drains through a static Handler, starting at
 * most one task per tick and choosing the current index first, else the newest request; a selected
 * image can skip the queue. A static map from playlist index to DecodeManager marks requests that
 * are queued or running and carries the BitmapFactory Options used to cancel them. Bitmaps placed
 * in views are kept in another static map so flipChild can recycle them when a slot is freed.
 */
package com.belrobex.dixim.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.belrobex.dixim.android.player.exif.ExifAnalyzer;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.HttpReader;
import com.belrobex.dixim.android.util.MediaInfo;
import com.belrobex.dixim.android.util.MediaPlayList;
import com.belrobex.dixim.android.util.MediaPlayList.OnReceiveNotPlayableMediaInfoListener;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the animations and navigation; createAnimation is called from this
 * constructor, so it runs before the subclass's own field initializers and constructor body.
 */
public abstract class ImageViewer {
	private final Context context;
	// cleansing-decode time
	private static final int RUN_DELAY_TIME = 1000;
	/**
	 * Milliseconds between timer runs; each run starts at most one queued task.
	 */
	private static final int RUN_PERIOD_TIME = 300;
	// nums of the requesting decode-index
	private static final int DEQUE_MAX_NUM = 3;

	/**
	 * Navigation hooks that subclasses implement; flipChild is the shared helper for switching the
	 * displayed slot.
	 */
	public abstract void changeToNextImageWithAnimation();
	public abstract void changeToPreviousImageWithAnimation();
	public abstract void createAnimation(Context context);
	public abstract void start();
	public abstract void stop();

	/**
	 * Called from onPostExecute with the playlist index when a decode returns null and the failure
	 * is not judged a cancellation.
	 */
	public interface OnErrorDecodeImageListener {
		public void onErrorDecodeImage(int index);
	}

	/**
	 * Fired by flipChild after each flip and neighbour prefetch.
	 */
	public interface OnChangedChildViewListener {
		public void onChangedChildView();
	}

	/**
	 * Holds one request's state and its own Options instance; the same Options is handed to the
	 * task, so cancelling through this record reaches the running BitmapFactory call.
	 */
	private static class DecodeManager {
		private enum State { DECODING, CANCEL, OTHER }

		private State state;
		private Options options;

		/**
		 * A fresh Options per manager lets onPostExecute match a map entry to its task by
		 * identity.
		 */
		public DecodeManager(State state) {
			this.state = State.OTHER;
			this.state = state;
			options = new Options();
		}

		public Options getOptions() {
			return options;
		}

		public State getState() {
			return state;
		}

		/**
		 * After this, requestCancelDecode only changes the state and no longer signals the
		 * decoder.
		 */
		public void removeDecodingOptions() {
			options = null;
		}

		/**
		 * State is set before the decoder is signalled, so onPostExecute sees CANCEL together with
		 * options.mCancel.
		 */
		public void requestCancelDecode() {
			state = State.CANCEL;
			if (options != null) {
				options.requestCancelDecode();
			}
		}

		public void setState(State state) {
			this.state = state;
		}
	}

	/**
	 * Decodes off the UI thread and publishes into the flipper on the UI thread; as an AsyncTask,
	 * each instance can be executed only once.
	 */
	private class UpdateImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		private int playlistIndex;
		private Options options;
		private Uri uri;
		private String mimetype;

		public UpdateImageAsyncTask(Uri uri, String mimetype, int playlistIndex, Options options) {
			this.uri = uri;
			this.mimetype = mimetype;
			this.playlistIndex = playlistIndex;
			this.options = options;
		}

		/**
		 * True when the index is the next playable entry after the playlist's current index, read
		 * at the time the result arrives rather than when the request was made.
		 */
		private boolean isFlipperNextIndex(int playlistIndex) {
			return playlistIndex == playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex());
		}

		private boolean isFlipperPreviousIndex(int playlistIndex) {
			return playlistIndex == playlist.getPlaylistIndexPlayablePrevious(playlist.getCurrentIndex());
		}

		/**
		 * The slot's progress bar is hidden even when bmp is null, so a failed decode leaves
		 * whatever the view already showed instead of a spinner. A non-null bitmap is recorded
		 * against its view so flipChild or recycleAllMapImageViewBitmap can recycle it later.
		 */
		private void updateImageView(Bitmap bmp, int flipperIndex) {
			if (flipperIndex == -1) {
				// flipperIndex does not available
				return;
			} else {
				getLoadingProgressBarOnViewFlipper(flipperIndex).setVisibility(View.INVISIBLE);
				// 再生ずみの画像のImageViewを取得する
				ImageView image = getImageViewOnViewFlipper(flipperIndex);
				if (bmp != null) {
					// 画像を入れ替える
					image.setImageBitmap(bmp);
					// bmpを渡していくが、画面内の微修正で、bitmapのインスタンスをコピーして
					// 設定された場合にbmpを取得・recycleするのでインスタンスの参照をメンバとして保持する。
					mapImageViewBitmap.put(image, bmp);
				}
			}
		}


		public int getPlaylistIndex() {
			return playlistIndex;
		}

		/**
		 * Returns null for any failure or cancellation; viewerWidth and viewerHeight are read from
		 * the outer viewer during the decode.
		 */
		@Override
		protected Bitmap doInBackground(Void... voids) {
			// 非同期で画像のデコードを行う
			return getStretchImage(uri, mimetype, options);
		}

		/**
		 * Runs on the UI thread: classifies a null result, releases the index's map entry, marks
		 * the entry playable, then routes the bitmap to a slot or recycles it.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The lookup uses the playlist index, but the entry only counts if it holds this
			// task's Options.
			DecodeManager decodeManager = decodingIndexMap.get(playlistIndex);
			// An entry made by a later request for this index belongs to that request.
			if (decodeManager != null && decodeManager.getOptions() != options) decodeManager = null;
			// デコードエラーなどか？
			if (bitmap == null) {
				// キャンセルによるものかどうか判断する
				if (decodeManager == null || (options.mCancel && decodeManager.getState() == DecodeManager.State.CANCEL)) {
					// キャンセルによる失敗であった場合
					// 表示すべきindexの失敗ならば、MediaInfo取得
					if (playlistIndex == playlist.getCurrentIndex()) {
						// とりあえず再度 Get : こういう状況に未だついては非想定
						playlist.prefetchMediaInfo(playlistIndex);
					}
				} else {
					// キャンセルではなく、本来の失敗であった場合
					if (errorDecodeImageListener != null) errorDecodeImageListener.onErrorDecodeImage(playlistIndex);
				}
			}
			// bitmapが存在しない場合でもdecodingIndexMapへの登録は削除する
			if (decodeManager != null) {
				// Dropping the Options reference means a later cancellation of this record no
				// longer touches an Options object that has finished decoding.
				decodeManager.removeDecodingOptions();
			}
			// Removing the entry frees the index, so updateQueue will accept a new request for it;
			// an entry owned by a newer request is left in place.
			if (decodeManager != null) decodingIndexMap.remove(playlistIndex);
			// bitmapが存在すれば再生可能Itemとして設定
			if (bitmap != null) {
				// Only success marks the entry playable; failures are reported through the
				// listener or the prefetch instead.
				playlist.setIsPlayableOfObject(playlistIndex, true);
			}
			// presentation カレントViewFlipperIndex 取得
			int flipperIndex = viewFlipper.getDisplayedChild();

			// 現在再生indexのalbumartあるいはthumbmnailを表示させる
			if (playlistIndex == playlist.getCurrentIndex()) {
				// read面のImagaViewへ画像を乗せる
				updateImageView(bitmap, flipperIndex);
			} else {
				// Slots are treated as a ring of three: with child 0 displayed, the next entry
				// goes to slot 1 and the previous entry to slot (0+3-1)%3 = 2.
				boolean isNextPlayMedia = isFlipperNextIndex(playlistIndex);
				boolean _isNextPlayMedia = false;
				boolean isPreviousPlayMedia = false;

				if (isNextPlayMedia) {
					// 選択しているflipperの次nextならば
					_isNextPlayMedia = true;
					updateImageView(bitmap, (flipperIndex + 1) % 3);	// 3flipperのみ前提
				}

				if (isFlipperPreviousIndex(playlistIndex)) {
					// 選択しているflipperのひとつ前previousならば
					isPreviousPlayMedia = true;
					int previousFlipperIndex = (flipperIndex + 3 - 1) % 3;	// 3flipperのみ前提

					// 例外処理：選択しているflipperのひとつ前previousであって、選択しているflipperの次nextでもあるならば
					Bitmap previous_bitmap = null;
					// When one index is both next and previous, the same bitmap would reach two
					// views, and flipChild recycles each view's bitmap on its own; the copy gives
					// the previous slot its own bitmap so recycling one slot cannot break the
					// other.
					if (_isNextPlayMedia && bitmap != null) {
						previous_bitmap = bitmap.copy(Config.ARGB_8888, false);
					}

					if (previous_bitmap != null) {
						updateImageView(previous_bitmap, previousFlipperIndex);
					} else  {
						updateImageView(bitmap, previousFlipperIndex);
					}
				}

				// 例外処理：以上のいずれにもひっかからなければ、ひとまずはMemory解放
				if (!_isNextPlayMedia && !isPreviousPlayMedia) {
					// The current index moved while decoding, so no view holds this bitmap and it
					// is recycled at once.
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}

		}
	};

	/**
	 * Static, so it is shared by every ImageViewer instance and survives a new viewer being
	 * constructed; keyed by view, so placing a bitmap in a view replaces that view's entry.
	 */
	protected static Map<ImageView, Bitmap> mapImageViewBitmap = new HashMap<ImageView, Bitmap>();
	/**
	 * Guarded by synchronizing on the list itself; it is read and changed both by the static
	 * request methods and by the timer's posted runnable.
	 */
	private static LinkedList<UpdateImageAsyncTask> dequeRequestDecode = new LinkedList<UpdateImageAsyncTask>();
	/**
	 * A no-argument Handler binds to the looper of the thread that loads this class; timer ticks
	 * post through it so AsyncTask.execute runs on that thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * Daemon Timer so it never keeps the process alive; replaced on every updateQueue call and
	 * stopped by cancelUpdateTimer.
	 */
	private static Timer updateTimer;

	private ViewFlipper viewFlipper = null;
	/**
	 * Static and overwritten by each constructor, so the latest viewer's playlist is used by all
	 * instances and all static methods.
	 */
	private static MediaPlayList playlist;
	/**
	 * May be null; both wake lock methods check before use.
	 */
	private WakeLock wakeLock = null;

	// デコード時の縮小サイズ計算に使用
	protected int viewerWidth = 0;
	/**
	 * Zero in either dimension makes every decode path return null before computeSampleSize
	 * divides by it.
	 */
	protected int viewerHeight = 0;
	// デコードエラー通知Interface
	private OnErrorDecodeImageListener errorDecodeImageListener = null;
	// カレントViewFliperIndex変更時のイベントListener
	protected OnChangedChildViewListener changedChildViewListener = null;

	/**
	 * An entry means a request for that index is queued or running; removed by onPostExecute when
	 * the Options match, by eviction in updateQueue, or by clearMapDecodingIndex.
	 */
	private static  Map<Integer, DecodeManager> decodingIndexMap = new HashMap<Integer, DecodeManager>();

	/**
	 * Created in the constructor and installed into the playlist by setNextPlayListListener and
	 * setPreviousPlayListListener.
	 */
	protected OnReceiveNotPlayableMediaInfoListener nextNotPlayableListener = null;
	protected OnReceiveNotPlayableMediaInfoListener previousNotPlayableListener = null;

	public ImageViewer(final Context context, ViewFlipper viewFlipper, MediaPlayList list, OnChangedChildViewListener changedChildViewListener
	, OnErrorDecodeImageListener errorDecodeImageListener, WakeLock wakeLock
	, int viewerWidth, int viewerHeight) {
		// Throws IllegalArgumentException on a null flipper or list; the other arguments may be
		// null.
		if (viewFlipper == null || list == null) throw new IllegalArgumentException();

		this.context = context;
		this.viewFlipper = viewFlipper;
		// Replaces the playlist for every existing viewer as well, since the field is static.
		playlist = list;
		this.changedChildViewListener = changedChildViewListener;
		this.errorDecodeImageListener = errorDecodeImageListener;
		this.wakeLock = wakeLock;

		this.viewerWidth = viewerWidth;
		this.viewerHeight = viewerHeight;

		// The subclass must not depend on its own initialized fields inside createAnimation,
		// because they are not yet set at this point.
		createAnimation(context);
		initInterfaceNextPlayListListener();
		initInterfacePreviousPlayListListener();
	}

	// デコード時に使われるクラス static
	static class FlushedInputStream extends FilterInputStream {
		/**
		 * 8192-byte scratch buffer, reused by every skip on this stream.
		 */
		private byte[] skipBuffer = new byte[8192];

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * Skips by reading into the buffer instead of delegating to the wrapped stream's skip, so
		 * it returns fewer than n bytes only at end of stream.
		 */
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;

			// Example: n = 20000 reads 8192, 8192 and then 3616 bytes; a read returning -1 stops
			// the loop with the partial total.
			while (totalBytesSkipped < n) {
				int bytesSkipped = (int) (n - totalBytesSkipped);
				bytesSkipped = Math.min(bytesSkipped, skipBuffer.length);
				bytesSkipped = this.in.read(skipBuffer, 0, bytesSkipped);

				if (bytesSkipped < 0) {
					// ストリームの終端に達した
					break;
				}
				totalBytesSkipped += bytesSkipped;
			}

			return totalBytesSkipped;
		}
	}

	/**
	 * Marks every tracked request CANCEL and signals its Options, skipping those already
	 * cancelled; entries stay in the map until their tasks finish, so updateQueue still treats
	 * those indices as busy.
	 */
	public static void cancelAllDecoding() {
		for (Integer index : decodingIndexMap.keySet()) {
			try {
				DecodeManager decodeManager = decodingIndexMap.get(index);
				if (decodeManager.getState() != DecodeManager.State.CANCEL) {
					decodeManager.setState(DecodeManager.State.CANCEL);
					decodeManager.requestCancelDecode();
				}
			} catch (NoSuchElementException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops further ticks; nulling the field lets setUpdateTimerTask create a fresh timer.
	 */
	public static void cancelUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	/**
	 * Queued tasks are dropped without touching their map entries, so those indices remain marked
	 * busy until clearMapDecodingIndex.
	 */
	public static void clearDequeDecoding() {
		if (dequeRequestDecode != null) {
			dequeRequestDecode.clear();
		}
	}

	/**
	 * After clearing, a task that finishes finds no entry, so a null result is handled as a
	 * cancellation and never reaches the error listener.
	 */
	public static void clearMapDecodingIndex() {
		if (decodingIndexMap != null) {
			decodingIndexMap.clear();
		}
	}

	/**
	 * Removes the references without recycling; call recycleAllMapImageViewBitmap first if the
	 * bitmaps should be freed.
	 */
	public static void clearMapImageViewBitmap() {
		if (mapImageViewBitmap != null) {
			mapImageViewBitmap.clear();
		}
	}

	/**
	 * Adds one to each integer ratio and takes the larger, so the result is at least 1. Example: a
	 * 4000x3000 image in a 1080x1920 viewer gives max(3+1, 1+1) = 4; a 1080-pixel width in a
	 * 1080-pixel viewer already gives 2.
	 */
	private int computeSampleSize(Options options, int maxViewerWidth, int maxViewerHeight) {
		return Math.max(options.outWidth / maxViewerWidth + 1, options.outHeight / maxViewerHeight + 1);
	}

	// 接続先のストリームから画像をデコードする
	private Bitmap decodeStream(URLConnection conn, Options options) throws IOException {
		// Non-200 responses are retried up to five times, 100 ms apart; only 503 and 408 reopen
		// the connection, while other codes re-read the same connection's response code.
		int numRetry = 5;

		for (;;) {
			InputStream inputStream = null;
			try {
				int responseCode = ((HttpURLConnection) conn).getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					// デコードキャンセル
					if (options.mCancel) {
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).disconnect();
						}
						return null;
					}

					// ネットワークエラーっぽいから5回だけ粘ってみる。
					if (numRetry > 0) {
						// 503/408の場合は接続し直す
						if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
							// The URL is taken before disconnecting so the new connection targets
							// the same resource.
							URL url = conn.getURL();
							((HttpURLConnection) conn).disconnect();
							conn = initConnect(url);
						}

						// sleep with retry
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// trying to Httpリクエスト
						--numRetry;
						continue;
					} else {
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).disconnect();
						}
						return null;
					}
				}
				// The 64 KB buffer and mark let the header-only pass be rewound without fetching
				// the image again.
				inputStream = new FlushedInputStream(new BufferedInputStream(conn.getInputStream(), 64 * 1024));
				inputStream.mark(64 * 1024);

				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inputStream, null, options);

				// The bounds pass leaves outWidth at -1 when it cannot read the header.
				if (options.outWidth == -1) {
					// デコード時の画像サイズ算出エラーのため、処理を終わる
					if (conn instanceof HttpURLConnection) {
						((HttpURLConnection) conn).disconnect();
					}
					inputStream.close();
					return null;
				}

				options.inJustDecodeBounds = false;
				// The sample size is computed from the bounds just read and the current viewer
				// size.
				options.inSampleSize = computeSampleSize(options, viewerWidth, viewerHeight);
				options.inPurgeable = true;
				options.inTempStorage = new byte[64 * 1024];

				try {
					// If the bounds pass read past the 64 KB mark, reset throws and a new
					// connection and stream are opened for the full decode.
					inputStream.reset();
				} catch (IOException e) {
					// mark()で指定したリセットするバイト数を超えたためストリームを取得し直す。
					URL url = conn.getURL();
					((HttpURLConnection) conn).disconnect();
					conn = initConnect(url);
					inputStream = new FlushedInputStream(new BufferedInputStream(conn.getInputStream(), 64 * 1024));
				}

				// Returns null when decoding fails, including when the Options were cancelled.
				Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
				if (bmp == null) {
					// メモリ不足かその他の依存でターゲットサイズの画像が作成できなかった。
					if (conn instanceof HttpURLConnection) {
						((HttpURLConnection) conn).disconnect();
					}
				}

				inputStream.close();
				return bmp;
			} catch (Throwable e) {
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).disconnect();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				throw e;
			}
		}
	}

	/**
	 * Accepts null and only logs a failed close.
	 */
	private static void closeQuietly(InputStream in) {
		if (in == null) return;
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Exifの向き情報に従って画像を回転する
	private Bitmap getRotatedBitmapWithOrientation(Uri uri, Bitmap bitmap) {
		// If ExifAnalyzer rejects the uri, the bitmap is returned unrotated.
		ExifAnalyzer exif;
		try {
			exif = new ExifAnalyzer(uri);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return bitmap;
		}

		if (!exif.isExifData()) {
			exif.clearData();
			return bitmap;
		}

		// Exif Orientation: 3=180度, 6=90度, 8=270度
		float currentRotationRad = 0;
		switch (exif.getOrientation()) {
		case 3:
			currentRotationRad = 180;
			break;
		case 6:
			currentRotationRad = 90;
			break;
		case 8:
			currentRotationRad = 270;
			break;
		default:
			currentRotationRad = 0;
			break;
		}
		// Exif data is cleared on both the rotate and no-rotate paths once the orientation has
		// been read.
		exif.clearData();

		if (currentRotationRad == 0) {
			return bitmap;
		} else {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			Matrix mtx = new Matrix();
			mtx.postRotate(currentRotationRad);

			// postRotate takes degrees; for 90 or 270 the result swaps dimensions, so a 400x300
			// bitmap with orientation 6 becomes 300x400.
			return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		}

	}

	/**
	 * Reads through HttpReader using two streams from the same reader: the first feeds the bounds
	 * pass, the second the full decode.
	 */
	private Bitmap getStretchBMPImageFromHttp(Uri uri, Options options) {
		HttpReader http = null;
		Bitmap bitmap = null;

		InputStream input1 = null;
        InputStream input2 = null;
        try {
		    if (viewerWidth == 0 || viewerHeight == 0) {
		    	return null;
		    }

	        http = new HttpReader();
	        http.setTimeOut(30 * 1000);
	        http.connect("GET", uri.toString());

	        input1 = http.getInputStream();    // 1 stream for check header
	        input2 = http.getInputStream();    // 2 stream for decoding image

			options.inJustDecodeBounds = true;
	        // 画像サイズだけを取得
	        BitmapFactory.decodeStream(input1, null, options);

	        // If the bounds pass cannot identify the format, outMimeType is null, the equals call
	        // throws NullPointerException, and the catch returns null.
	        if (options.outMimeType.equals("image/jpg") || options.outMimeType.equals("image/jpeg")) {
	        	// jpegはサイズ制限なし
	        } else {
	        	// Non-JPEG images above 2,097,152 pixels are rejected: 1600x1200 = 1,920,000
	        	// passes, while 2000x1200 = 2,400,000 does not.
	        	if (options.outWidth * options.outHeight > 2048 * 1024) {
	        		// 2048x1024画素より大きい画像は表示しない
	        		return null;
	        	}
	        }

			options.inJustDecodeBounds = false;
			options.inSampleSize = computeSampleSize(options, viewerWidth, viewerHeight);
			options.inPurgeable = true;
			options.inTempStorage = new byte[16*1024];

	        bitmap = BitmapFactory.decodeStream(new FlushedInputStream(input2), null, options);
		} catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	return null;
        } finally {
        	// input1 is always closed here; on failure input2 and the reader are closed too, and
        	// on success they are closed in the block below.
        	closeQuietly(input1);
        	if (bitmap == null) {
        		closeQuietly(input2);
        		input2 = null;
        		if (http != null) {
        			try {
        				http.disconnect();
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        		http = null;
        	}
        }

        // If closing fails after a successful decode, the bitmap is recycled and null is returned.
        try {
        	if (input2 != null) {
        		input2.close();
        	}

        	if (http != null) {
        		http.disconnect();
        	}
        	return bitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
            bitmap.recycle();
        }

		return null;
	}

	/**
	 * An "http" scheme goes to HttpReader for image/bmp and to HttpURLConnection otherwise; any
	 * other scheme is treated as a URL whose path names a local file.
	 */
	private Bitmap getStretchImage(Uri uri, String mimetype, Options options) {
		if (uri == null) return null;

		if (uri.getScheme().equals("http")) {
			if (mimetype != null && mimetype.equals("image/bmp")) {
				// bmpはHttpReader経由で取得する
				Bitmap bmp = getStretchBMPImageFromHttp(uri, options);
				if (bmp != null) return bmp;
			} else {
				// Httpから画像を取得
				Bitmap bmp = getStretchImageFromHttp(uri, options, mimetype);
				if (bmp != null) return bmp;
			}
		} else {
			// ファイルから画像を取得
			Bitmap bmp = getStretchImageFromFile(uri, options, mimetype);
			if (bmp != null) return bmp;
		}

		return null;
	}

	/**
	 * The uri must parse as a java.net.URL, or MalformedURLException leads to a null result.
	 */
	private Bitmap getStretchImageFromFile(Uri uri, Options options, String mimetype) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(uri.toString());
			if (viewerWidth == 0 || viewerHeight == 0) {
				return null;
			}
			// 画像のサイズを取得する
			options.inJustDecodeBounds = true;

			String filename = null;
			try {
				// Percent-escapes in the path are decoded, so "/sdcard/My%20Photo.jpg" becomes
				// "/sdcard/My Photo.jpg".
				filename = URLDecoder.decode(url.getPath(), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 画像サイズだけを取得
			BitmapFactory.decodeFile(filename, options);

			options.inJustDecodeBounds = false;
			options.inSampleSize = computeSampleSize(options, viewerWidth, viewerHeight);
			options.inPurgeable = true;
			options.inTempStorage = new byte[16*1024];

			bitmap = BitmapFactory.decodeFile(filename, options);
			if (bitmap != null) {
				// Only the exact mimetype image/jpeg is rotated from Exif; image/jpg is not.
				if (mimetype != null && mimetype.equals("image/jpeg")) {
					bitmap = getRotatedBitmapWithOrientation(uri, bitmap);
				}
			}

			return bitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
        	e.printStackTrace();
        }

		if (bitmap != null) {
			bitmap.recycle();
		}

		return null;
	}

	/**
	 * Any exception or OutOfMemoryError recycles a partly built bitmap and returns null.
	 */
	private Bitmap getStretchImageFromHttp(Uri uri, Options options, String mimetype) {
		if (viewerWidth == 0 || viewerHeight == 0) {
			return null;
		}

		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(uri.toString());
			conn = (HttpURLConnection) initConnect(url);
			bitmap = decodeStream(conn, options);

			if (bitmap != null) {
				if (mimetype != null && mimetype.equals("image/jpeg")) {
					bitmap = getRotatedBitmapWithOrientation(uri, bitmap);
				}
			}
			conn.disconnect();
		} catch (Exception | OutOfMemoryError e) {
			if (conn != null) {
				conn.disconnect();
			}
			e.printStackTrace();
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * setConnectTimeout bounds the connect step and setReadTimeout each read, both at 30 s.
	 */
	private URLConnection initConnect(URL url) throws IOException {
		URLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		// 30秒超えるとタイムアウトする
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(30 * 1000);
		// Connects immediately so decodeStream can read the response code; the cast throws
		// ClassCastException for a non-HTTP URL.
		conn.connect();

		return conn;
	}

	/**
	 * When the playlist reports an unplayable entry, it is skipped in the forward direction, and
	 * the result of next() is returned to the playlist.
	 */
	private void initInterfaceNextPlayListListener() {
		nextNotPlayableListener = new OnReceiveNotPlayableMediaInfoListener() {
			@Override
			public boolean onReceiveNotPlayableMediaInfo(MediaInfo info) {
				// 再生不可の場合は次へ進む
				return playlist.next();
			}
		};
	}

	private void initInterfacePreviousPlayListListener() {
		previousNotPlayableListener = new OnReceiveNotPlayableMediaInfoListener() {
			@Override
			public boolean onReceiveNotPlayableMediaInfo(MediaInfo info) {
				// 再生不可の場合は前へ戻る
				return playlist.previous();
			}
		};
	}

	/**
	 * Linear scan under the deque lock; the queue holds at most three tasks after each addition.
	 */
	private static boolean isContainPlaylistIndexInDeque(int playlistIndex) {
		synchronized (dequeRequestDecode) {
			for (int index=0; index < dequeRequestDecode.size(); index++) {
				if (dequeRequestDecode.get(index).getPlaylistIndex() == playlistIndex) return true;
			}
		}

		return false;
	}

	/**
	 * Recycled bitmaps stay in the map and in their ImageViews; clearMapImageViewBitmap removes
	 * the entries.
	 */
	public static void recycleAllMapImageViewBitmap() {
		if (mapImageViewBitmap != null) {
			for (Bitmap bmp:mapImageViewBitmap.values()) {
				if (bmp != null) {
					// 画像配置していないkeyもでてくるけど、null判定しているので問題なし
					bmp.recycle();
				}
			}
		}
	}

	/**
	 * 選択された画像のデコードをキューを経由せずに直ちに開始する
	 */
	public static boolean requestToDecodeSelectedImage(ImageViewer imageViewer, DidlObjectInfo dixObjectInfo, int playlistIndex) {
		// Returns false without side effects for a null viewer or info, or a negative index.
		if (imageViewer == null || dixObjectInfo == null || playlistIndex < 0) return false;

		// Any earlier request for the index is cancelled and its queued task is dropped; the new
		// manager replaces the map entry, so the older task's onPostExecute finds other Options
		// and treats its own null result as a cancellation.
		DecodeManager previousManager = decodingIndexMap.get(playlistIndex);
		if (previousManager != null) previousManager.requestCancelDecode();
		synchronized (dequeRequestDecode) {
			for (Iterator<UpdateImageAsyncTask> it = dequeRequestDecode.iterator(); it.hasNext();) {
				if (it.next().getPlaylistIndex() == playlistIndex) it.remove();
			}
		}

		// Execution starts here, so this must be called on the thread AsyncTask requires for
		// execute.
		DecodeManager decodeManager = new DecodeManager(DecodeManager.State.DECODING);
		decodingIndexMap.put(playlistIndex, decodeManager);

		// デコードを直ちに実行
		imageViewer.new UpdateImageAsyncTask(
				Uri.parse(dixObjectInfo.getResourceUrl()),
				dixObjectInfo.getResourceMimetype(), playlistIndex, decodeManager.getOptions()).execute();

		return true;
	}

	/**
	 * Each tick posts to the handler: it starts the queued task for the current index if present,
	 * else the newest task. For example, with queue [4,5,6] and current 5, task 5 runs; with
	 * current 9, task 6 runs.
	 */
	private static void setUpdateTimerTask() {
		cancelUpdateTimer();

		updateTimer = new Timer(true);
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						UpdateImageAsyncTask asyncTask = null;

						try {
							synchronized (dequeRequestDecode) {
								for (UpdateImageAsyncTask tempAsyncTask : dequeRequestDecode) {
									if (tempAsyncTask.getPlaylistIndex() == playlist.getCurrentIndex()) {
										asyncTask = tempAsyncTask;
										break;
									}
								}
								// On an empty queue removeLast throws NoSuchElementException,
								// which the catch swallows, so the tick does nothing while the
								// timer keeps firing.
								if (asyncTask == null) asyncTask = dequeRequestDecode.removeLast();
								else dequeRequestDecode.remove(asyncTask);

								if (asyncTask == null) return;
							}

							asyncTask.execute();
						} catch (NoSuchElementException e) {

						}
					}
				});
			}
		}, RUN_DELAY_TIME, RUN_PERIOD_TIME);
	}

	/**
	 * デコードリクエストのためのキューへの登録。 DEQUE_MAX_NUMより大きい古い地時間のキューがあるならばキャンセルを行う。
	 */
	public static boolean updateQueue(ImageViewer imageViewer, DidlObjectInfo dixObjectInfo, int playlistIndex) {
		// Returns false only for invalid arguments; true means the index is queued or busy, not
		// that a decode succeeded.
		if (imageViewer == null || dixObjectInfo == null || playlistIndex < 0) return false;

		// リクエストしているかどうかの確認
		if (isContainPlaylistIndexInDeque(playlistIndex)) return true;

		synchronized (dequeRequestDecode) {
			// Queued and running requests both have map entries, so this covers indices already
			// taken off the queue.
			if (decodingIndexMap.keySet().contains(playlistIndex)) return true;
			// 現在リクエストにいれるrequestIndexに対し、curr,foword,rewind以外のlinkedlistに載っているもの、あるいは古いものはcancelをかける
			imageViewer.cancelUnnecessaryDecodingIndex();
			// 既存タイマーのキャンセル
			cancelUpdateTimer();
			// キューがDEQUE_MAX_NUM以上なら古いものから取り除いてキャンセルする
			while (dequeRequestDecode.size() >= DEQUE_MAX_NUM) {
				// キューから削除
				UpdateImageAsyncTask asyncTaskExpiration = dequeRequestDecode.removeFirst();
				if (asyncTaskExpiration == null) continue;
				// 既存リクエストのdecodingIndexMapからの削除
				DecodeManager decodeManager = decodingIndexMap.remove(asyncTaskExpiration.getPlaylistIndex());
				if (decodeManager == null) continue;
				decodeManager.setState(DecodeManager.State.CANCEL);
				decodeManager.requestCancelDecode();
				// 既存リクエストをcancel
				asyncTaskExpiration.cancel(true);
			}
		}

		// The entry is registered before the task is queued, so a repeated call for this index
		// returns true at the map check.
		DecodeManager decodeManager = new DecodeManager(DecodeManager.State.DECODING);
		decodingIndexMap.put(playlistIndex, decodeManager);

		UpdateImageAsyncTask asyncTaskUpdate = imageViewer.new UpdateImageAsyncTask(
				Uri.parse(dixObjectInfo.getResourceUrl()),
				dixObjectInfo.getResourceMimetype(), playlistIndex, decodeManager.getOptions());

		synchronized (dequeRequestDecode) {
			dequeRequestDecode.addLast(asyncTaskUpdate);
		}

		// Restarts the timer with the full initial delay.
		setUpdateTimerTask();

		return true;
	}

	/**
	 * デコードキャンセルメソッド 現在リクエストにいれるrequestIndexに対し、curr,foword,rewind以外のlinkedlistに載っているもの
	 */
	public void cancelUnnecessaryDecodingIndex() {
		// Keeps the current, next playable and previous playable indices, and signals every other
		// tracked request once. Example: current 5, next 6, previous 4, entries {2,4,5,6}: only 2
		// is cancelled. Entries are left in the map.
		for (Integer decodingIndex : decodingIndexMap.keySet()) {
			// カレントならば処理なし
			if (playlist.getCurrentIndex() == decodingIndex.intValue()) continue;
			// for cancel to Next
			if (playlist.getPlaylistIndexPlayableNext(playlist.getCurrentIndex()) == decodingIndex
					.intValue()) continue;
			// for cancel to Prev
			if (playlist.getPlaylistIndexPlayablePrevious(playlist.getCurrentIndex()) == decodingIndex
					.intValue()) continue;
			// requestされているdecodingIndexであるため、デコードのキャンセルメソッドの呼び出し
			try {
				DecodeManager decodeManager = decodingIndexMap.get(decodingIndex);
				if (decodeManager.getState() != DecodeManager.State.CANCEL) {
					decodeManager.setState(DecodeManager.State.CANCEL);
					decodeManager.requestCancelDecode();
				}
			} catch (NoSuchElementException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Slots 0 to 2 map to fixed views inside the flipper; any other value throws
	 * IllegalArgumentException, which is why slot arithmetic elsewhere uses % 3.
	 */
	public ImageView getImageViewOnViewFlipper(int viewFlipperIndex) {
		ImageView imageView = null;
		switch (viewFlipperIndex) {
			case 0:
				imageView = (ImageView) viewFlipper.findViewById(R.id.ImageView01);
				break;
			case 1:
				imageView = (ImageView) viewFlipper.findViewById(R.id.ImageView02);
				break;
			case 2:
				imageView = (ImageView) viewFlipper.findViewById(R.id.ImageView03);
				break;
			default:
				throw new IllegalArgumentException();
		}
		return imageView;
	}

	/**
	 * Same mapping for the progress bars, with the same range rule.
	 */
	public ProgressBar getLoadingProgressBarOnViewFlipper(int viewFlipperIndex) {
		ProgressBar loadingProgressBar = null;
		switch (viewFlipperIndex) {
			case 0:
				loadingProgressBar = (ProgressBar) viewFlipper.findViewById(R.id.ProgressBar01);
				break;
			case 1:
				loadingProgressBar = (ProgressBar) viewFlipper.findViewById(R.id.ProgressBar02);
				break;
			case 2:
				loadingProgressBar = (ProgressBar) viewFlipper.findViewById(R.id.ProgressBar03);
				break;
			default:
				throw new IllegalArgumentException();
		}
		return loadingProgressBar;
	}

	/**
	 * Shows the next or previous flipper child, which holds the image prefetched for the new
	 * current index, then empties the slot beyond it and prefetches the new neighbour for it.
	 */
	protected void flipChild(boolean toNext, Animation inAnimation, Animation outAnimation) {
		viewFlipper.setInAnimation(inAnimation);
		viewFlipper.setOutAnimation(outAnimation);
		if (toNext) {
			viewFlipper.showNext();
		} else {
			viewFlipper.showPrevious();
		}
		// After showNext with child 1 displayed, slot (1+1)%3 = 2 is freed; after showPrevious
		// with child 1 displayed, slot (1+2)%3 = 0 is freed.
		int freeIndex = (viewFlipper.getDisplayedChild() + (toNext ? 1 : 2)) % 3;	// 3flipperのみ前提
		ImageView image = getImageViewOnViewFlipper(freeIndex);
		// The entry is removed before recycling, so a later recycleAllMapImageViewBitmap does not
		// recycle it again; the view is cleared first so it never draws a recycled bitmap.
		Bitmap bmp = mapImageViewBitmap.remove(image);
		image.setImageBitmap(null);
		if (bmp != null) {
			bmp.recycle();
		}
		// The spinner stays until onPostExecute fills this slot.
		getLoadingProgressBarOnViewFlipper(freeIndex).setVisibility(View.VISIBLE);

		// The current index is read after the flip, so the playlist must already point at the new
		// entry for the prefetched neighbour to match the freed slot.
		int currentIndex = playlist.getCurrentIndex();
		playlist.prefetchMediaInfo(toNext ? playlist.getPlaylistIndexPlayableNext(currentIndex)
				: playlist.getPlaylistIndexPlayablePrevious(currentIndex));
		if (changedChildViewListener != null) {
			changedChildViewListener.onChangedChildView();
		}
	}

	public MediaPlayList getPlaylist() {
		return playlist;
	}

	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}

	/**
	 * カレントlistのnext再生不可時のイベントリスナーをセット
	 */
	public void setNextPlayListListener() {
		// playlist is static and stays null only until the first viewer is constructed.
		if (playlist == null) return;
		playlist.setNotPlayableListener(nextNotPlayableListener);
	}

	/**
	 * All three slots get the listener, so touches work whichever slot is displayed.
	 */
	public void setOnTouchListener(OnTouchListener listener){
		getImageViewOnViewFlipper(0).setOnTouchListener(listener);
		getImageViewOnViewFlipper(1).setOnTouchListener(listener);
		getImageViewOnViewFlipper(2).setOnTouchListener(listener);
	}
	/**
	 * カレントlistのprevious再生不可時のイベントリスナーをセット
	 */
	public void setPreviousPlayListListener() {
		if (playlist == null) return;
		playlist.setNotPlayableListener(previousNotPlayableListener);
	}

	/**
	 * The new size applies to sample-size calculations made after this call.
	 */
	public void setViewerHeight(int viewHeight) {
		viewerHeight = viewHeight;
	}

	public void setViewerWidth(int viewWidth) {
		viewerWidth = viewWidth;
	}

	public void setVisbilityCurrentLoading(int visibility) {
		// Rejects anything other than the three View visibility constants, and only affects the
		// displayed slot.
		if (visibility != View.VISIBLE && visibility != View.INVISIBLE && visibility != View.GONE) throw new IllegalArgumentException();

		ProgressBar progressBar = getLoadingProgressBarOnViewFlipper(viewFlipper.getDisplayedChild());
		progressBar.setVisibility(visibility);
	}

	public void wakeLockAcquire() {
		if (wakeLock != null) wakeLock.acquire();
	}

	public void wakeLockRelease() {
		// Releases only a held lock, since releasing an unheld reference-counted wake lock throws.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}
}
