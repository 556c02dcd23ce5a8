package com.belrobex.dixim.android.dmp;

import java.util.HashMap;
import java.util.Map;

/**
 *Maps MIME types to file extensions.
 */
public class MimeExtensionMap {
  /**
   * Double-brace initialisation creates an anonymous HashMap subclass. It needs a serialVersionUID
   * because HashMap is Serializable.
   */
  private static Map<String, String> extensions = new HashMap<String, String>() {
    private static final long serialVersionUID = 1L;

    {
      put("application/ogg", "ogg");
      put("audio/ogg", "ogg");
      // Keys are matched exactly, parameters included. For example,
      // "audio/L16;rate=48000;channels=2" finds nothing.
      put("audio/L16;rate=44100;channels=2", "lpcm");
      put("audio/x-flac", "flac");
      put("audio/flac", "flac");
      put("audio/mp4", "m4a");
      put("audio/mpeg", "mp3");
      put("audio/mpegurl", "m3u");
      put("audio/wav", "wav");
      put("audio/x-ms-wma", "wma");
      put("audio/x-ms-asf", "asf");
      put("audio/midi", "midi");
      put("audio/aac", "aac");
      put("audio/vnd.dlna.adts", "adts");
      put("audio/3gpp", "3gp");
      put("image/bmp", "bmp");
      put("image/gif", "gif");
      put("image/jpeg", "jpeg");
      put("image/png", "png");
      put("image/tiff", "tiff");
      put("video/3gpp", "3gp");
      put("video/avi", "avi");
      put("video/mp4", "mp4");
      put("video/mpeg", "mpeg");
      put("video/vnd.dlna.mpeg-tts", "m2t");
      put("video/x-ms-asf", "asf");
      put("video/x-ms-dvr", "dvr-ms");
      put("video/x-ms-wmv", "wmv");
      put("video/webm", "webm");
    }
  };


  /**
   *Looks up the file extension for a MIME type.
   *@param mimeType the MIME type
   *@return the matching extension, or null if the MIME type is not known.
   */
  public static String getExtension(final String mimeType) {
    // The lookup is case-sensitive and returns null for an unknown or null type. Several types
    // share an extension, for example "ogg", "asf" and "3gp".
    return extensions.get(mimeType);
  }
}
