/*
 * settings is what the user is editing, and applied is what Apply last committed. Every filter tap
 * or seek bar move writes settings and calls update, which renders a new bitmap, refreshes the
 * views and passes the bitmap to the bitmap listener. sync pushes the fields into the views only
 * while root exists, so all state lives in fields and a view created later shows it. Apply hands
 * the rendered bitmap on, and Cancel drops settings back to applied.
 */
package com.editor.core.shared.lib.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import bigolive.filters.R;

/**
 * Colour filters (tab 0), tints (tab 1) and brightness / contrast / saturation (adjust panel,
 * flipper child 1) applied with a ColorMatrix. Its buttons call the activity's myClickHandler,
 * which forwards their ids to handleClick. Every setter works before and after the view exists.
 */
public class EffectFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    public interface EffectBitmapListener {
        void onBitmapReady(Bitmap b);
    }

    public interface EffectListener {
        void onEffectApplied(Bitmap bitmap, EffectSettings settings);

        void onEffectCancelled();
    }

    /** Filter buttons; the position is the filterIndex. 6.. are the tints of TINTS. */
    private static final int[] FILTER_IDS = {R.id.effect_filter_0, R.id.effect_filter_1, R.id.effect_filter_2,
            R.id.effect_filter_3, R.id.effect_filter_4, R.id.effect_filter_5, R.id.effect_filter_6, R.id.effect_filter_7,
            R.id.effect_filter_8, R.id.effect_filter_9, R.id.effect_filter_10, R.id.effect_filter_11};
    /**
     * Tint colours for filterIndex 6 to 11, in FILTER_IDS order.
     */
    private static final int[] TINTS = {0xFFFF4081, 0xFFB2FF59, 0xFF40C4FF, 0xFFFFD740, 0xFF7C4DFF, 0xFF1DE9B6};

    private Bitmap source, result;
    private EffectSettings settings = new EffectSettings();
    /** The settings last applied (or loaded); Cancel returns to them. */
    private EffectSettings applied = new EffectSettings();
    private EffectBitmapListener bitmapListener;
    private EffectListener effectListener;
    /**
     * syncing is true while sync writes the seek bars, so their change callbacks are ignored and
     * do not render again.
     */
    private boolean embedded, showToolbar = true, syncing;
    private int tab, child;
    private View root;
    private SeekBar[] bars;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.effect_fragment, container, false);
        bars = new SeekBar[]{root.findViewById(R.id.effect_brightness),
                root.findViewById(R.id.effect_contrast), root.findViewById(R.id.effect_saturation)};
        for (SeekBar bar : bars) {
            bar.setOnSeekBarChangeListener(this);
        }
        // Pushes state that was set before the view existed into the new views.
        sync();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With root null, later setters only update fields until a new view is created.
        root = null;
    }

    /** Embedded: the host shows the result, so the fragment's own preview is hidden. */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
        sync();
    }

    /** Whether the tab row (filters, tints, adjust) shows; a host with its own tab buttons hides it. */
    public void setShowToolbar(boolean show) {
        showToolbar = show;
        sync();
    }

    /** The source bitmap; refresh() recomputes the result from it. */
    public void setBitmap(Bitmap bitmap) {
        // Nothing is rendered here; the preview keeps its old result until refresh or another
        // change.
        source = bitmap;
    }

    /** Source and starting settings (copied). */
    public void loadImage(Bitmap bitmap, EffectSettings start) {
        source = bitmap;
        settings = start == null ? new EffectSettings() : new EffectSettings(start);
        // applied gets its own copy, so editing settings does not change what Cancel restores.
        applied = new EffectSettings(settings);
        update();
    }

    public void setEffectBitmapListener(EffectBitmapListener listener) {
        bitmapListener = listener;
    }

    public void setEffectListener(EffectListener listener) {
        effectListener = listener;
    }

    /** Recomputes the result from the current source and settings and hands it on. */
    public void refresh() {
        update();
    }

    /** Shows the main panel with tab 0 (filters) or 1 (tints). */
    public void setSelectedTab(int tab) {
        this.tab = tab;
        // Choosing a tab always returns to the main panel.
        child = 0;
        sync();
    }

    public void showAdjustPanel() {
        child = 1;
        sync();
    }

    /** 0 = main panel, 1 = adjust panel. */
    public int getDisplayedChild() {
        return child;
    }

    /** Back from the adjust panel to the main panel; false when already on the main panel. */
    public boolean handleBackPress() {
        if (child == 0) {
            return false;
        }
        child = 0;
        sync();
        return true;
    }

    /** Ids that are not the fragment's are ignored. */
    public void handleClick(int id) {
        for (int i = 0; i < FILTER_IDS.length; i++) {
            if (id == FILTER_IDS[i]) {
                // Index 0 has no filter branch in render, so it leaves colours unchanged apart
                // from the adjustments.
                settings.filterIndex = i;
                update();
                return;
            }
        }
        if (id == R.id.effect_tab_filters) {
            setSelectedTab(0);
        } else if (id == R.id.effect_tab_tints) {
            setSelectedTab(1);
        } else if (id == R.id.effect_adjust) {
            showAdjustPanel();
        } else if (id == R.id.button_apply_filter) {
            // Apply renders again from source rather than reusing result; with no source the
            // listener gets null.
            child = 0;
            sync();
            applied = new EffectSettings(settings);
            Bitmap b = source == null ? null : render();
            if (effectListener != null) {
                // The effect listener takes precedence; the bitmap listener hears of Apply only
                // when there is no effect listener.
                effectListener.onEffectApplied(b, new EffectSettings(settings));
            } else if (bitmapListener != null) {
                bitmapListener.onBitmapReady(b);
            }
        } else if (id == R.id.button_lib_cancel) {
            // Only the change not applied yet is dropped; a bitmap listener gets the applied result.
            settings = new EffectSettings(applied);
            // Cleared so that the preview shows the source until the next update.
            result = null;
            child = 0;
            sync();
            if (effectListener != null) {
                effectListener.onEffectCancelled();
            } else {
                // Without an effect listener, the result is rendered again from the applied
                // settings and sent to the bitmap listener.
                update();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (syncing) {
            return;
        }
        // All three bars are read together, whichever one moved; progress minus 100 gives a value
        // centred on 0, so progress 150 is +50.
        settings.brightness = bars[0].getProgress() - 100;
        settings.contrast = bars[1].getProgress() - 100;
        settings.saturation = bars[2].getProgress() - 100;
        update();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void update() {
        // Without a source nothing renders and the listener is not called.
        if (source == null) {
            return;
        }
        result = render();
        sync();
        if (bitmapListener != null) {
            bitmapListener.onBitmapReady(result);
        }
    }

    /** Puts the state into the views, if they exist. */
    private void sync() {
        if (root == null) {
            return;
        }
        syncing = true;
        ((ViewFlipper) root.findViewById(R.id.effect_flipper)).setDisplayedChild(child);
        root.findViewById(R.id.effect_list_filters).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.effect_list_tints).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.effect_toolbar).setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        ImageView preview = root.findViewById(R.id.effect_preview);
        preview.setVisibility(embedded ? View.GONE : View.VISIBLE);
        // Shows the source until a result exists.
        preview.setImageBitmap(result != null ? result : source);
        // Progress is value + 100, the inverse of onProgressChanged.
        bars[0].setProgress(settings.brightness + 100);
        bars[1].setProgress(settings.contrast + 100);
        bars[2].setProgress(settings.saturation + 100);
        syncing = false;
    }

    /** A new bitmap of the source's size: filter, then saturation, contrast and brightness. */
    private Bitmap render() {
        ColorMatrix m = new ColorMatrix(), t = new ColorMatrix();
        int f = settings.filterIndex;
        // filterIndex 0 leaves m as the identity.
        if (f == 1) {
            m.setSaturation(0);
        } else if (f == 2) {
            // Each output colour channel is a fixed weighted sum of the input red, green and blue;
            // alpha is kept.
            m.set(new float[]{.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0});
        } else if (f == 3) {
            // Maps each colour channel c to 255 - c and keeps alpha.
            m.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
        } else if (f == 4) {
            // Multiplies red by 1.15 and blue by 0.85; filter 5 does the reverse.
            m.setScale(1.15f, 1, .85f, 1);
        } else if (f == 5) {
            m.setScale(.85f, 1, 1.15f, 1);
        } else if (f > 5) {
            // 60 % photo, 40 % tint colour
            int tint = TINTS[f - 6];
            // E.g. a red channel of 100 with a tint red of 255 becomes 60 + 102 = 162.
            m.set(new float[]{.6f, 0, 0, 0, .4f * Color.red(tint), 0, .6f, 0, 0, .4f * Color.green(tint),
                    0, 0, .6f, 0, .4f * Color.blue(tint), 0, 0, 0, 1, 0});
        }
        // Saturation -100 gives a factor of 0 (grey); +100 gives 2.
        t.setSaturation(1 + settings.saturation / 100f);
        // postConcat applies t after the filter.
        m.postConcat(t);
        // Contrast scales around 128 and brightness adds up to ±128. Contrast 50 gives c 1.5 and o
        // -64, so 200 becomes 236 and 128 stays 128.
        float c = 1 + settings.contrast / 100f, o = 128 * (1 - c) + settings.brightness * 1.28f;
        t.set(new float[]{c, 0, 0, 0, o, 0, c, 0, 0, o, 0, 0, c, 0, o, 0, 0, 0, 1, 0});
        m.postConcat(t);
        // The source is left unchanged; every render makes a new bitmap.
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }
}
