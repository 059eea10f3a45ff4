// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter (GPUImage library, OpenGL): the "Color"
// blend mode on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Hue and saturation from the second input (the overlay), luminosity from the base image; the base alpha is kept.
 */
public class GPUImageColorBlendFilter extends GPUImageTwoInputFilter {

    @Override
    public Bitmap filterBitmap(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] base = new int[w * h], over = new int[w * h];
        src.getPixels(base, 0, w, 0, 0, w, h);
        secondBitmap.getPixels(over, 0, w, 0, 0, w, h);
        float[] c = new float[3];
        for (int i = 0; i < base.length; i++) {
            int b = base[i], o = over[i];
            c[0] = Color.red(o) / 255f;
            c[1] = Color.green(o) / 255f;
            c[2] = Color.blue(o) / 255f;
            setLum(c, lum(Color.red(b) / 255f, Color.green(b) / 255f, Color.blue(b) / 255f));
            // The overlay alpha is ignored here; the library's shader weighs this result against
            // the base colour by that alpha.
            base[i] = Color.argb(Color.alpha(b), to255(c[0]), to255(c[1]), to255(c[2]));
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(base, 0, w, 0, 0, w, h);
        return out;
    }

    private static float lum(float r, float g, float b) {
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    /** Gives c the luminosity l, then pulls channels outside 0..1 back towards l, keeping l. */
    private static void setLum(float[] c, float l) {
        float d = l - lum(c[0], c[1], c[2]);
        float n = 1, x = 0;
        for (int k = 0; k < 3; k++) {
            c[k] += d;
            n = Math.min(n, c[k]);
            x = Math.max(x, c[k]);
        }
        for (int k = 0; k < 3; k++) {
            if (n < 0) {
                c[k] = l + (c[k] - l) * l / (l - n);
            } else if (x > 1) {
                c[k] = l + (c[k] - l) * (1 - l) / (x - l);
            }
        }
    }

    private static int to255(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }
}
