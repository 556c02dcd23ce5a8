/*
 * Immutable description of a media item to play: its Uri, MIME type, size, duration, byte rate,
 * seek abilities and pnParam string. All of these are fixed at construction and read through
 * getters. The byte rate is the only value the constructor may derive rather than copy.
 */
package com.belrobex.dixim.android.mediaplayer;

import android.net.Uri;

public class MediaSourceInfo {

    private final int bytesPerSec;
    private final long durationMs;
    private final boolean isAvailableConnectionStalling;
    private final boolean isSupportedByteSeek;
    private final boolean isSupportedTimeSeek;
    private final String mimeType;
    private final String pnParam;
    private final long size;
    private final Uri uri;

    public MediaSourceInfo(Uri uri, String mimeType, long size, long durationMs, int bytesPerSec, boolean isSupportedByteSeek,
            boolean isSupportedTimeSeek, boolean isAvailableConnectionStalling, String pnParam) {

        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
        this.durationMs = durationMs;
        // When size and duration are both positive, the rate is computed from them and the
        // bytesPerSec argument is ignored. For example, 6,000,000 bytes over 60,000 ms gives
        // 6,000,000*1000/60,000 = 100,000 bytes per second. Multiplying before dividing keeps
        // precision in long arithmetic, and the result is narrowed to int. Otherwise the given
        // value is kept as is.
        if ((size > 0) && (durationMs > 0)) {
            this.bytesPerSec = (int) (size * 1000 / durationMs);// bytes / ms -> bytes / sec;
        } else {
            this.bytesPerSec = bytesPerSec;
        }
        this.isSupportedByteSeek = isSupportedByteSeek;
        this.isSupportedTimeSeek = isSupportedTimeSeek;
        this.isAvailableConnectionStalling = isAvailableConnectionStalling;
        this.pnParam = pnParam;
    }

    public int getBytesPerSec() {
        return bytesPerSec;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPNParam() {
        return pnParam;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isAvailableConnectionStalling() {
        return isAvailableConnectionStalling;
    }

    public boolean isSupportedByteSeek() {
        return isSupportedByteSeek;
    }

    public boolean isSupportedTimeSeek() {
        return isSupportedTimeSeek;
    }

}
