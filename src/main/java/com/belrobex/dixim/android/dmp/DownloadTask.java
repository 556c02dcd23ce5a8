/*
 * Downloads one item over HTTP in the background to a temporary file, then moves the file to its
 * final save path. onDoInBackground runs download, which checks that the item is writable,
 * resolves both paths, compares free space with Content-Length, and streams the body in 1 KB
 * chunks while updating the item's current size, stopping if cancelled. After a cancel, timeout or
 * I/O error, the connection's stream goes to drainStream and the temp file is not moved. Once the
 * download reaches the try block, the temp directory is deleted afterwards.
 */
package com.belrobex.dixim.android.dmp;

import android.os.StatFs;

import com.belrobex.dixim.android.util.FileSystemUtil;
import com.belrobex.dixim.android.util.ProgressItem;
import com.belrobex.dixim.android.util.ProgressListTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * DownloadTask
 */
public class DownloadTask extends ProgressListTask {
  /**
   * Used for both the connect and read timeouts, in milliseconds; a timeout raises
   * SocketTimeoutException, which download treats as an abort.
   */
  private static int timeoutMillis = 30000;

	/**
	 * DownloadTask::DownloadTask
	 */
	public DownloadTask(TaskListener listener, ProgressItem item) {
		super(listener, item);
	}

  /**
   * OkHttp内部の入力ストリームに対して、unexpectedEndOfInputをリフレクションで呼び出す。
   * OkHttpのクラスが見つからない場合は何もしない。
   *
   * @param inputStream the input stream to drain
   */
  private void drainStream(InputStream inputStream) {
    try {
      // Looking up skipAll only checks that the OkHttp internals are present; if the class is
      // missing, ClassNotFoundException ends the method silently.
      final Method skipAll = Class.forName("com.android.okhttp.internal.Util").getMethod("skipAll", InputStream.class);
      if (null == skipAll) { return; }

      Class<?> cls = inputStream.getClass();

      // Walks up the stream's class hierarchy; if no class in it is the OkHttp abstract stream,
      // nothing is invoked.
      while(null != cls) {
        String className = cls.getName();
        if("com.android.okhttp.internal.http.AbstractHttpInputStream".equals(className)){ break; }
        cls = cls.getSuperclass();
      }
      if(null == cls){ return; }

      final Method unexpectedEndOfInput = cls.getDeclaredMethod("unexpectedEndOfInput");
      if (null == unexpectedEndOfInput) { return; }

      // The method is not public, so access has to be forced before invoke.
      unexpectedEndOfInput.setAccessible(true);
      unexpectedEndOfInput.invoke(inputStream);
    } catch (ClassNotFoundException c) {
    } catch (NoSuchMethodException n) {
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

	/**
	 * DownloadTask::download
	 */
  private boolean download() {
    DownloadItem2 item = (DownloadItem2)getProgressItem();

    //保存可否をチェック
    if( !item.checkWritable() ){return false;}

    //ダウンロード結果の保存先のFilePathを取得する
    String saveFilePath = item.resolveSavePath();
    if (null == saveFilePath) {return false;}

    //一時ダウンロード格納先
    String tmpFilePath = item.prepareTempFilePath();
    if( null == tmpFilePath ){ return false; }

    StatFs stat = new StatFs( item.getSaveToDir() );
    // Computed in long because the product can exceed int, for example 4096 × 1,000,000 =
    // 4,096,000,000.
    long free = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();

    HttpURLConnection connection = null;
    BufferedInputStream inputStream = null;
    BufferedOutputStream outputStream = null;
    //中断時は受信ストリームを読み捨て、一時ファイルを保存先へ移さない
    boolean aborted = false;
    // Returned only when the try block finishes normally; it starts true and turns false only if
    // the finished file can be neither renamed nor copied in full.
    boolean moved = true;

    try {
      URL url = new URL(item.getResourceUrl());
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(timeoutMillis);
      connection.setReadTimeout(timeoutMillis);
      // When both modes are supported, Background is sent.
      if (item.isSupportedTransferModeBackground()) {
        connection.addRequestProperty("transferMode.dlna.org", "Background");
      }
      else if(item.isSupportedTransferModeStreaming()) {
        connection.addRequestProperty("transferMode.dlna.org", "Streaming");
      }
      connection.addRequestProperty("Connection", "close");

      connection.connect();

      // -1 means the length is unknown; the space check is then skipped and the item's size is
      // left as it was.
      if( connection.getContentLength() != -1 ){
        //ストレージ容量と、DLファイルサイズを比較して、容量が足りなかったら、処理中止
        if( free < (long)connection.getContentLength() ) {
          item.setError(12);
          return false;
        }

        // A size of 0 is treated as unknown and replaced with Content-Length.
        if( item.getSize().longValue() == 0 ){
          item.setSize( new Long(connection.getContentLength()) );
        }
      }

      inputStream  = new BufferedInputStream (connection.getInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(tmpFilePath));

      byte [] buffer = new byte[1024];

      int length = 0;
      // Cancellation is checked before each 1 KB read, so a cancel takes effect after at most one
      // more read returns.
      while (!isCancelled()) {
        if( (length = inputStream.read(buffer)) != -1 ) {
          outputStream.write(buffer, 0, length);
          item.setCurrentSize( item.getCurrentSize() + length );
        }
        else {
          break;
        }
      }

      // Setting aborted makes the finally block drain the stream and skip moving the temp file.
      if( isCancelled() ) {
        aborted = true;
        return false;
      }
      else {
        outputStream.flush();
      }
    } catch (SocketTimeoutException ste) {
      aborted = true;
      ste.printStackTrace();
      return false;
    } catch (MalformedURLException mue) {
      mue.printStackTrace();
      return false;
    } catch (IOException ioe) {
      aborted = true;
      ioe.printStackTrace();
      return false;
    } finally {
      try {
        if (inputStream != null) {
          if (aborted) {
            // A stream is taken fresh from the connection rather than through the buffered
            // wrapper, because drainStream matches on the underlying stream's class hierarchy.
            drainStream(connection.getInputStream());
          }
          inputStream.close();
        }
      } catch (IOException ie) {
        ie.printStackTrace();
      }

      try {
        if( outputStream != null ) outputStream.close();

        // The temp file is moved only after a read that was not aborted.
        if (!aborted) {
          //一時ファイルを保存先へ移動
          File tmpFile  = new File(tmpFilePath);
          File saveFile = new File(saveFilePath);
          moved = tmpFile.renameTo(saveFile);
          if (!moved) {
            // On another volume the file is copied instead; a copy that came out short is removed.
            FileSystemUtil.copyFile(tmpFile, saveFile);
            moved = saveFile.length() == tmpFile.length();
            if (!moved) saveFile.delete();
          }
        }

        //一時ディレクトリを削除
        deleteRecursively( new File(item.getTempDirPath()) );
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }

      if (connection != null) {
        connection.disconnect();
      }
    }


    return moved;
  }

	/**
	 * DownloadTask::deleteRecursively
	 */
	private boolean deleteRecursively( File fileOrDirectory ) {
		// Children are deleted first because File.delete fails on a directory that is not empty;
		// the first failure stops the walk and returns false.
		if(fileOrDirectory.isDirectory()) {
			for (String child : fileOrDirectory.list())
				if( deleteRecursively( new File(fileOrDirectory, child))==false ) return false;
		}

		return fileOrDirectory.delete();
	}

	/**
	 * DownloadTask::cancel
	 */
	@Override
	public void cancel() {
		//実行中のスレッドには割り込まない
		cancel(false);
	}

	/**
	 * DownloadTask::onCancelled
	 */
	@Override
	protected void onCancelled() {
		//キャンセル時も成功として終了処理を行う
		onPostExecute(Boolean.TRUE);
	}

	/**
	 * DownloadTask::onDoInBackground
	 */
	@Override
	protected boolean onDoInBackground() {
		// The value from download becomes the task result; a cancelled task instead ends through
		// onCancelled, which calls onPostExecute with TRUE.
		return download();
	}
}
