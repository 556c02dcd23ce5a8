/*
 * Reads the head of a JPEG from a local file or an HTTP URL, keeps it only if it carries an EXIF
 * APP1 segment, and passes it to a native parser to get the orientation tag. The constructor picks
 * the source by URI scheme and fills byteArrayStream with at most 8192 bytes. getOrientation and
 * isExifData then read that buffer, and clearData drops it. A null buffer is the shared signal for
 * no usable data and gives -1 or false. The two native libraries load when the class is first
 * initialized, so a missing library fails there with UnsatisfiedLinkError.
 */
package com.belrobex.dixim.android.player.exif;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;

/**
 * EXIF Orientation information analyzer
 */
public class ExifAnalyzer {

	// JPG SOI marker
	public static final byte[] JPEG_SOI={(byte) 0xFF, (byte) 0xD8};

	// JFIF APP0 marker
	public static final byte[] JFIF_MARKER={(byte) 0xFF, (byte) 0xE0};

	// EXIF APP1 marker
	public static final byte[] EXIF_MARKER={(byte) 0xFF, (byte) 0xE1};

	// library
	private static final String LIBEXIF = "exif-com.belrobex.android-12.3.3";

	/**
	 * Head bytes of the image from a single read, at most 8192. It is null when the head is not
	 * EXIF, when an error came before it was created, or after clearData. An empty file leaves it
	 * empty but not null.
	 */
	private ByteArrayOutputStream byteArrayStream = null;

	// image orientation
	public final static int TAG_ORIENTATION = 0x112;
	/**
	 * Raw EXIF Orientation values meaning the image must be turned by the named angle; callers
	 * compare the result of getOrientation with these.
	 */
	public final static int ORIENTATION_ROTATE_90 = 6;
	public final static int ORIENTATION_ROTATE_180 = 3;
	public final static int ORIENTATION_ROTATE_270 = 8;


	/**
	 * Constructor
	 *
	 * @param url    URI of the image data
	 */
	public ExifAnalyzer(Uri url) {
		// A URI with no scheme goes to the HTTP path; any scheme that starts with "file" is read
		// from the file system.
		if( (url.getScheme()!=null) && url.getScheme().startsWith("file") ){
			// Local file
			initExifAnalyzerFile(url);
		}else{
			// HttpServer
			initExifAnalyzerHttp(url);
		}
	}

	/**
	 * Get byte array
	 *
	 * @param byteData Original byte array
	 * @param offset starting position to obtain byte array
	 * @param length size of byte array
	 */
	private byte[] getByteRange(byte[] byteData,int offset,int length) {
		try
		{
			byte[] returnByte = new byte[length];

			if(byteData == null){
				return null;
			}

			// Copies byteData[offset .. offset+length-1]. If the source is shorter, for example
			// offset 20 and length 2 on an 8-byte array, the index exception is caught and null
			// comes back, so isExifData sees no match.
			for(int num = 0, idx = offset; idx < (offset + length);num++, idx++){
				returnByte[num] = byteData[idx];
			}
			return returnByte;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Obtain the response stream, retrying up to 5 times
	 */
	private InputStream getInputStream(HttpURLConnection urlConnection) throws IOException{
		InputStream inputStream = null;
		// Tries at most five times with a 10 ms pause and stops once a 200 response yields a
		// stream. A 503 ends the loop at once with null, and other exceptions are printed and the
		// attempt is retried.
		for (int i = 5; i > 0 && inputStream == null; i--) {
			try {
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getInputStream();
				}
				if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE){
					inputStream = null;
					break;
				}
				Thread.sleep(10);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return inputStream;
	}

	/**
	 * Initialization of ExifAnalyzer that joins it with file
	 *
	 * @param uri    URI of the image data
	 */
	private void initExifAnalyzerFile(Uri uri) {

		InputStream inputStream = null;
		try {
			// The plus sign is escaped as %2B before URLDecoder runs, because URLDecoder turns a
			// bare '+' into a space; this keeps a literal plus in a file name intact.
			String path = URLDecoder.decode(new URL(uri.toString()).getPath().replace("+", "%2B"), "utf-8");
			FileInputStream fis = new FileInputStream(path);
			inputStream = new BufferedInputStream(fis, 8192);

			byte[] buf = new byte[8192];

			byteArrayStream = new ByteArrayOutputStream();
			// Only one read is done, so the buffer holds whatever that call returned, up to 8192
			// bytes; the checks below look only at the first 22 bytes.
			final int numberRead = inputStream.read(buf);
			if (-1 == numberRead) {
				inputStream.close();
				return;
			}
			// On a miss, clearData nulls the field, so getOrientation returns -1 instead of
			// parsing non-EXIF data.
			if (!isExifData(buf)) {
				inputStream.close();
				clearData();
				return;
			}
			byteArrayStream.write(buf,0,numberRead);
			byteArrayStream.flush();

			inputStream.close();
		}
		catch(Exception e){
			e.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	/**
	 * Initialization of ExifAnalyzer that joins it with URL
	 *
	 * @param uri    URI of the image data
	 */
	private void initExifAnalyzerHttp(Uri uri) {

		HttpURLConnection urlConnection = null;

		try {
			final InputStream inputStream;
			urlConnection = (HttpURLConnection) (new URL(uri.toString())).openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();

			// A null stream, after the retries or a 503, is turned into an exception so that the
			// catch below disconnects.
			inputStream = getInputStream(urlConnection);
			if(inputStream == null){
				throw new IllegalArgumentException("Couldn't get InputStream.");
			}

			final InputStream sourceStream = new BufferedInputStream(inputStream, 8192);

			byte buf[] = new byte[8192];

			byteArrayStream = new ByteArrayOutputStream();

			final int numberRead = sourceStream.read(buf);
			if (-1 == numberRead) {
				sourceStream.close();
				urlConnection.disconnect();
				return;
			}
			if (!isExifData(buf)) {
				sourceStream.close();
				clearData();
				urlConnection.disconnect();
				return;
			}
			byteArrayStream.write(buf,0,numberRead);
			byteArrayStream.flush();

			sourceStream.close();
			urlConnection.disconnect();

		} catch (Exception e) {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Closing and nulling the buffer makes getOrientation return -1 and isExifData return false
	 * from then on.
	 */
	public void clearData() {

		if(byteArrayStream != null){
			try{
				byteArrayStream.close();
				byteArrayStream = null;
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * Get orientation tag value
	 */
	public int getOrientation(){

		if(byteArrayStream == null) {
			return -1;
		}

		// The native parser gets a copy of the buffered head and returns the value of the
		// requested tag.
		return getTagValue( TAG_ORIENTATION, byteArrayStream.toByteArray() );

	}

	/**
	 * Check whether it is EXIF format data
	 */
	public boolean isExifData(){
		if(byteArrayStream == null) {
			return false;
		}
		return isExifData( byteArrayStream.toByteArray() );
	}

	/**
	 * Check whether it is EXIF format data
	 */
	private boolean isExifData( byte[] byteHeadData ){

		byte[] cmp_byte;
		final int jpegSoiSize = 2;
		final int appHeaderSize = 2;

		// Check SOI maker
		cmp_byte = getByteRange( byteHeadData, 0, jpegSoiSize );
		// Example: a head starting FF D8 FF E1 passes here and returns true at the APP1 check; FF
		// D8 FF E0 is JFIF and goes on to the check at offset 20.
		if(Arrays.equals(JPEG_SOI,cmp_byte)==false) {
			return false;
		}

		// Exif format
		cmp_byte = getByteRange(byteHeadData, jpegSoiSize, appHeaderSize );
		if(Arrays.equals(EXIF_MARKER, cmp_byte)==true){
			return true;
		}

		// JFIF format
		if(Arrays.equals(JFIF_MARKER, cmp_byte)==false){
			return false;
		}

		// Skips the 16-byte JFIF APP0 segment after the FF E0 marker, so bytes 20 and 21 must be
		// FF E1, an APP1 marker directly after it; any other APP0 length gives false.
		final int profileSize = 16;
		cmp_byte =getByteRange( byteHeadData, jpegSoiSize + appHeaderSize + profileSize, appHeaderSize );
		if(Arrays.equals(EXIF_MARKER, cmp_byte)==true){
			return true;
		}

		return false;
	}

	// Native Method
	private native int getTagValue(int tag_num,byte[] byteData);

	static{
		// The exif library is loaded before the JNI bridge library.
		System.loadLibrary(LIBEXIF);
		System.loadLibrary("dixim_player_exif_analyzer_jni");
	}
}
