/*
 * blur copies the pixels into reused arrays, premultiplies them, runs two pairs of passes, then
 * undoes the premultiply before writing a new bitmap. Each pass blurs rows and writes them
 * transposed, so the second pass of a pair blurs the original columns and returns the data to its
 * first layout. The arrays persist between calls of the same pixel count until release.
 */
package com.editor.core.shared.lib.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Pure Java blur: two box blurs in each direction (running sums, cost independent of the
 * radius), which together reach about `level` pixels.
 */
public class BlurProcessor {
    private int level;
    private int[] pixels, temp;

    /** Returns a new ARGB_8888 bitmap of src's size blurred with radius level (clamped 0..25). */
    public Bitmap blur(Context context, Bitmap src, int level) {
        // The parameter is reassigned to the clamped value.
        this.level = level = Math.max(0, Math.min(25, level));
        int w = src.getWidth(), h = src.getHeight(), n = w * h;
        // The arrays are kept while the pixel count matches, e.g. 100 x 200 after 200 x 100.
        if (pixels == null || pixels.length != n) {
            pixels = new int[n];
            temp = new int[n];
        }
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // Box radius: level 5 gives r 3, a 7-pixel window; level 0 skips blurring and only copies
        // the pixels.
        int r = (level + 1) / 2;
        if (r > 0) {
            // Colours are blurred premultiplied by alpha, so clear pixels bring no dark fringe.
            for (int i = 0; i < n; i++) pixels[i] = scale(pixels[i], pixels[i] >>> 24, 255);
            // Two box blurs in each direction approximate a smoother, tent-shaped weighting.
            for (int i = 0; i < 2; i++) {
                pass(pixels, temp, w, h, r);
                pass(temp, pixels, h, w, r);
            }
            // Divides the colours by alpha again; max(1, …) avoids a division by zero where alpha
            // is 0. E.g. alpha 128 with red 200 premultiplies to 100 and comes back as 199.
            for (int i = 0; i < n; i++) pixels[i] = scale(pixels[i], 255, Math.max(1, pixels[i] >>> 24));
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Box-blurs each row of in (w x h) and writes the result transposed (h x w) into out. */
    private static void pass(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w, a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                // Indices outside the row repeat its first or last pixel.
                int p = in[row + Math.min(w - 1, Math.max(i, 0))];
                a += p >>> 24;
                red += (p >> 16) & 255;
                g += (p >> 8) & 255;
                b += p & 255;
            }
            for (int x = 0; x < w; x++) {
                // Integer division truncates each channel's average.
                out[x * h + y] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
                // Slides the window: add the pixel entering at x + r + 1 and remove the one
                // leaving at x - r, both clamped to the row.
                int p1 = in[row + Math.min(w - 1, x + r + 1)], p0 = in[row + Math.max(0, x - r)];
                a += (p1 >>> 24) - (p0 >>> 24);
                red += ((p1 >> 16) & 255) - ((p0 >> 16) & 255);
                g += ((p1 >> 8) & 255) - ((p0 >> 8) & 255);
                b += (p1 & 255) - (p0 & 255);
            }
        }
    }

    /** The pixel with its colour channels times num / den (at most 255), alpha kept. */
    private static int scale(int p, int num, int den) {
        int red = Math.min(255, ((p >> 16) & 255) * num / den), g = Math.min(255, ((p >> 8) & 255) * num / den);
        return (p & 0xff000000) | red << 16 | g << 8 | Math.min(255, (p & 255) * num / den);
    }

    /** The level of the last blur. */
    public int getBlurLevel() {
        return level;
    }

    public void release() {
        pixels = null;
        temp = null;
    }

    /** A new w x h bitmap holding src's region starting at x, y; parts outside src stay clear. */
    public static Bitmap createBitmapCompat(Bitmap src, int x, int y, int w, int h, boolean filter) {
        // A new ARGB bitmap starts fully transparent, so areas not covered by src stay clear.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        new Canvas(out).drawBitmap(src, -x, -y, paint);
        return out;
    }
}
