package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtil {
    /**
     * Draws a frame of the given colour along the edges of a mutable bitmap, 1/50 of its shorter
     * side wide (at least 1 pixel).
     */
    public static void drawAlbumArtFrame(Bitmap bitmap, int color) {
        int width = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 50);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        float inset = width / 2f;
        new Canvas(bitmap).drawRect(inset, inset, bitmap.getWidth() - inset, bitmap.getHeight() - inset, paint);
    }
}
