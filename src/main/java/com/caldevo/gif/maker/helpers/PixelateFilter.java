package com.caldevo.gif.maker.helpers;

import android.graphics.Bitmap;

/**
 * Pixelates a bitmap: each pixelSize square takes one averaged colour.
 */
public class PixelateFilter {

    public static Bitmap changeToPixelate(Bitmap bitmap, int pixelSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / pixelSize),
                Math.max(1, h / pixelSize), true);
        return Bitmap.createScaledBitmap(small, w, h, false);
    }
}
