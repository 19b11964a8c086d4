/*
 * Darkens a color by scaling its HSV value to 80%, keeping hue and saturation.
 */
package com.solletro.desire;

import android.graphics.Color;

public class Utils {

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        // HSVToColor without an alpha argument returns a fully opaque color.
        return Color.HSVToColor(hsv);
    }
}
