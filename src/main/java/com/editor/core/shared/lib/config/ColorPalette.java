/*
 * Holds one shared, mutable array of ARGB colour ints; callers index it directly, so its order is
 * the order they show.
 */
package com.editor.core.shared.lib.config;

/** The colours offered for hair colouring and as plain backgrounds. */
public class ColorPalette {
    public static int[] colors = {0xFF000000, 0xFFFFFFFF, 0xFF5D4037, 0xFFA1887F, 0xFFFFD54F, 0xFFFF7043,
            0xFFE53935, 0xFFEC407A, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5, 0xFF43A047};
}
