/*
 * Contract for loading a Bitmap, where load may fail with IOException and cancel stops the load.
 */
package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 画像読み込みインターフェース
 */
public interface BitmapLoader {
    Bitmap load() throws IOException;
    void cancel();
}
