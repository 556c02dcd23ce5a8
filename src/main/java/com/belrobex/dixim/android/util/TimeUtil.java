/*
 * Formats media durations and DC date strings for display, and parses colon-separated durations
 * into milliseconds. Dates are first parsed as RFC 3339 with android.text.format.Time; strings
 * that fail that parse fall back to splitting on '-'.
 */
package com.belrobex.dixim.android.util;

import android.text.format.Time;
import android.util.TimeFormatException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
  /**
   * 秒数を"00:00:00"形式の文字列に変換
   *
   * @param sec 変換する秒数
   */
  public static String convertSecToHhmmss(long sec) {
    NumberFormat format = new DecimalFormat("00");
    // Hours are not capped at 24: 90061 seconds gives 25, 1 and 1, shown as 25:01:01.
    String time = format.format(sec / 3600);
    time += ":" + format.format(sec % 3600 / 60);
    time += ":" + format.format(sec % 60);
    return time;
  }

  /**
   * 秒数を"0"形式の文字列に変換
   *
   * @param sec 変換する秒数
   */
  public static String convertSecToMm(int sec) {
    NumberFormat format = new DecimalFormat("0");
    // Truncates to whole minutes, so 119 gives 1.
    String time = format.format(sec / 60);
    return time;
  }

  /**
   * DC日時を表示形式に変換する
   *
   * @param dcDate DC日時文字列
   * @return 変換した文字列
   */
  public static String formatDcDate(String dcDate) {
    String formatedDate = null;
    if (null == dcDate) {
      return null;
    }

    Time time = new Time();
    try {
      time.parse3339(dcDate);
    } catch (TimeFormatException e) {
      // For strings that parse3339 rejects, the third dash-separated part is cut at its first 'T'
      // and the first three parts are joined with '/'. Text after a third '-' is dropped, and
      // fewer than three parts give null.
      String[] array = dcDate.split("-");
      if (array.length < 3) {
        return null;
      }
      int delimiterPos = array[2].indexOf('T');
      if (-1 == delimiterPos) {
        delimiterPos = array[2].length();
      }
      formatedDate = array[0] + "/" + array[1] + "/" + array[2].substring(0, delimiterPos);
      return formatedDate;
    }
    // normalize(false) returns epoch milliseconds, which SimpleDateFormat renders in the device's
    // default time zone.
    Date date = new Date(time.normalize(false));
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
    formatedDate = format.format(date);
    return formatedDate;
  }

  /**
   * DC日時を表示形式に変換する
   *
   * @param dcDate DC日時文字列
   * @return 変換した文字列
   */
  public static String formatDcDateTime(String dcDate) {
    String formatedDateTime = null;
    if (null == dcDate) {
      return null;
    }

    Time time = new Time();
    try {
      time.parse3339(dcDate);
    } catch (TimeFormatException e) {
      String[] array = dcDate.split("-");
      if (array.length < 3) {
        return null;
      }
      int delimiterPos = array[2].indexOf('T');
      if (-1 == delimiterPos) {
        delimiterPos = array[2].length();
      }
      // The fallback returns only the date, with no time, the same as formatDcDate.
      formatedDateTime = array[0] + "/" + array[1] + "/" + array[2].substring(0, delimiterPos);
      return formatedDateTime;
    }
    Date date = new Date(time.normalize(false));
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    formatedDateTime = format.format(date);
    return formatedDateTime;
  }

  public static int getDurationMsec(String duration) {
    if (null == duration) {
      return -1;
    }
    // Needs exactly three colon-separated fields, and the seconds may have a fraction: 1:02:03.5
    // gives (3600 + 120) * 1000 + 3500 = 3723500.
    String[] time = duration.split(":", 0);
    if (time.length != 3) {
      return -1;
    }
    int msec = 0;
    try {
    msec += (Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60) * 1000;
    double sec = Double.parseDouble(time[2]);
    msec += (int)(sec * 1000);
    } catch(NumberFormatException e) {
      return -1;
    }
    return msec;
  }
}
