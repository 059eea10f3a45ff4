/*
 * Plain mutable holder of the effect panel's four integer values; the copy constructor duplicates
 * all four, so a snapshot stays unchanged while the original is edited.
 */
package com.editor.core.shared.lib.effect;

/**
 * State of the effect panel. filterIndex 0 is no filter; brightness, contrast and saturation
 * run from -100 to 100 with 0 neutral.
 */
public class EffectSettings {
    public int filterIndex, brightness, contrast, saturation;

    /**
     * The fields keep their default 0, which means no filter and all three adjustments neutral.
     */
    public EffectSettings() {
    }

    public EffectSettings(EffectSettings other) {
        filterIndex = other.filterIndex;
        brightness = other.brightness;
        contrast = other.contrast;
        saturation = other.saturation;
    }
}
