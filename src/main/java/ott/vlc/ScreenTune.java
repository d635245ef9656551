/*
 * Computes a scale factor for dialogs from the screen's smallest side in dp.
 */
package ott.vlc;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scales dialog text and rows with the size of the screen.
 */
final class ScreenTune {

    private ScreenTune() {}

    /**
     * 1 up to a 360dp smallest width, then growing linearly to 1.25 at 720dp and above.
     */
    static float dialogScale() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Density is floored at 0.1, so a zero value cannot cause a divide by zero.
        float smallest = Math.min(metrics.widthPixels, metrics.heightPixels) / Math.max(0.1f, metrics.density);
        // Example: a smallest side of 540dp gives 1 + 180/360 × 0.25 = 1.125.
        return Math.max(1f, Math.min(1.25f, 1f + (smallest - 360f) / 360f * 0.25f));
    }
}
