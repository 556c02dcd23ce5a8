/*
 * Loads a thumbnail off the UI thread and shows it in an ImageView. The constructor sets up an
 * HttpBitmapLoader for 88x88 with 30-second timeouts. doInBackground runs the load on the worker
 * thread, and onPostExecute runs on the UI thread, applying an optional effect before displaying
 * the result.
 */
package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.URL;

public class LoadImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	private transient Bitmap bitmap;
	private transient BitmapLoader bitmapLoader;
	private final ImageView imageView;
	private BitmapEffector bitmapEffector;

	private static final int THUMBNAIL_WIDTH = 88;
	private static final int THUMBNAIL_HEIGHT = 88;

	/**
	 * As for the browse icons, a server that stops answering ends the load, which would otherwise
	 * hold up every later task of the serial executor.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
	private static final int READ_TIMEOUT_MS = 30 * 1000;

	public LoadImageAsyncTask(URL url, ImageView imageView) {
		HttpBitmapLoader loader = new HttpBitmapLoader(url, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		loader.setConnectTimeout(CONNECT_TIMEOUT_MS);
		loader.setReadTimeout(READ_TIMEOUT_MS);
		bitmapLoader = loader;
		this.imageView = imageView;
	}

	private void loadBitmap() {
		try {
			// Exceptions are printed and swallowed, leaving bitmap null so nothing is shown.
			bitmap = bitmapLoader.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBitmapEffectorInterface(BitmapEffector bitmapEffector) {
		this.bitmapEffector = bitmapEffector;
	}
	@Override
	protected Bitmap doInBackground(Void... params) {
		loadBitmap();
		return bitmap;
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result leaves the view's current image untouched, and the effector sees only
		// non-null bitmaps.
		if (result != null) {
			if (bitmapEffector != null)  {
				result = bitmapEffector.effect(result);
			}
			imageView.setImageBitmap(result);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.invalidate();
		}
	}

	public interface BitmapEffector {

		Bitmap effect(Bitmap bitmap);

	}

}
