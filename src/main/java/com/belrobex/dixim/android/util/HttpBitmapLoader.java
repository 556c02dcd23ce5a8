/*
 * Fetches an image over a URL connection and decodes it down-sampled toward a target width and
 * height. load opens the connection with the configured timeouts and passes it to decodeStream.
 * decodeStream decodes twice from one buffered stream: first only the bounds, then the pixels with
 * a sample size derived from them. The single Options object carries both passes and the cancel
 * flag set by cancel, so its state is shared by every load on the instance.
 */
package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpBitmapLoader implements BitmapLoader {

	/** Bitmapのバッファサイズ */
	private static final int	BUFFER_SIZE					= 16 * 1024;

	/** URL接続タイムアウト */
	private int					connectTimeout				= 0;

	/** URLリードタイムアウト */
	private int					readTimeout					= 0;

	/** サムネール 幅 */
	private final int			width;

	/** サムネール 高さ */
	private final int			hight;

	/** サムネールURL */
	private final URL			url;

	/** デコードオプション */
	private final BitmapFactory.Options	option;

	public HttpBitmapLoader(URL url, int width, int hight) {
		if (url == null) {
			throw new IllegalArgumentException("Need url");
		}
		this.url = url;
		this.width = width;
		this.hight = hight;
		option = new BitmapFactory.Options();
	}

	private Bitmap decodeStream(URLConnection connection) throws IOException {
		InputStream bufferedinputstream = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);

		Bitmap bitmap = null;
		try {
			// The mark limit does not cap the header size; the buffer grows to hold whatever
			// the bounds pass reads, so reset works.
			bufferedinputstream.mark(Integer.MAX_VALUE);
            // サイズを求める
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bufferedinputstream, null, option);
			final int imageWidth = option.outWidth;
			// サイズが取得できない場合は null を返す
			if (imageWidth != -1) {
				// Both ratios are integer-divided and the larger wins: a 400x300 image for 88x88
				// gives max(4, 3) = 4. The decoder rounds inSampleSize down to a power of two, and
				// values below 1 decode at full size.
				final int scale = Math.max(imageWidth / width, option.outHeight / hight);
				option.inJustDecodeBounds = false;
				option.inSampleSize = scale;
				// Bitmapを読み込む
				bufferedinputstream.reset();
				bitmap = BitmapFactory.decodeStream(bufferedinputstream, null, option);
			}
		} catch (Throwable e) {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
			bufferedinputstream.close();
			throw e;
		}
		if (bitmap == null && connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
		bufferedinputstream.close();
		return bitmap;
	}

	@Override
	public void cancel() {
		option.requestCancelDecode();
	}

	@Override
	public Bitmap load() throws IOException {
		// Once cancel has set the flag, load returns null without opening a connection.
		if (option.mCancel) {
			return null;
		}
		URLConnection urlconnection = url.openConnection();
		urlconnection.setDoInput(true);
		// A timeout of 0, the value until a setter is called, means URLConnection waits without
		// limit.
		urlconnection.setConnectTimeout(connectTimeout);
		urlconnection.setReadTimeout(readTimeout);
		urlconnection.connect();
		try {
			return decodeStream(urlconnection);
		} finally {
			if (urlconnection instanceof HttpURLConnection) {
				((HttpURLConnection) urlconnection).disconnect();
			}
		}
	}

	/**
	 * 接続タイムアウト時間を設定します。
	 *
	 * @param connectTimeout　接続タイムアウト（ミリ秒）
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * サーバ到達後のデータ読み込みのタイムアウト時間を設定します。
	 *
	 * @param readTimeout　読み込みタイムアウト（ミリ秒）
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}
