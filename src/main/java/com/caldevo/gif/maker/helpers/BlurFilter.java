package com.caldevo.gif.maker.helpers;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur in plain Java, a pass along the rows and one along the columns, so it runs the same on
 * every device and on the JVM.
 */
public class BlurFilter {

    public static Bitmap blur(Context context, Bitmap image, int radius) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        int[] rowsBlurred = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, rowsBlurred, w, h, 1, w, radius);
        boxBlur(rowsBlurred, pixels, h, w, w, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each pixel with the radius pixels on either side of it along its line; pixels past
     * the edge count as the edge pixel. step is the distance between neighbours in a line,
     * lineStep the distance between the starts of two lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep,
                                int radius) {
        int n = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = i - radius; k <= i + radius; k++) {
                    int p = in[start + Math.min(length - 1, Math.max(0, k)) * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
