package com.bralaren.inspection;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps fullscreen (edge-to-edge) activities clear of the status bar / camera
 * hole-punch, gesture pill and side window insets, without hiding the system
 * bars. Apply once after binding the view.
 */
final class SystemBars {

    private SystemBars() {}

    /** Pad the view by the current system-bar + cutout insets. */
    static void applyAsPadding(View root) {
        // Reapplies on every insets change, for example rotation or a cutout moving sides.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming stops child views from padding for the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces a dispatch so padding is applied even if insets were already delivered.
        ViewCompat.requestApplyInsets(root);
    }
}
