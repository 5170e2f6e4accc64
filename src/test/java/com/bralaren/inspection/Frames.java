/*
 * Supplies test frames. asset decodes a bundled demo image from the app's assets. dustyCladding
 * paints particles onto a copy of the clean frame, at positions computed from that frame's own
 * analysis.
 */
package com.bralaren.inspection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** End-face frames for tests: the demo images the app ships, and one drawn on. */
public final class Frames {
    private Frames() { }

    public static Bitmap asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demo/" + name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The clean single-mode end face with twelve 8 um particles in the cladding zone B. */
    public static Bitmap dustyCladding() throws Exception {
        // Copied as a mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable
        // bitmap; the clean analysis runs before any drawing, so its centre and scale come from
        // the unmarked frame.
        Bitmap frame = asset("pass_sm_clean.jpg").copy(Bitmap.Config.ARGB_8888, true);
        FiberInspection.Result clean = FiberInspection.analyze(frame, FiberInspection.SmTable.A2_RL26);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        for (int i = 0; i < 12; i++) {
            // Twelve points 30 degrees apart, at radii alternating between 28 and 45 um. For
            // example, i = 3 gives a = pi/2 and 45 um, which puts the circle directly below the
            // centre in image coordinates; each circle's radius is 4 um in pixels.
            double a = i * Math.PI / 6, um = i % 2 == 0 ? 28 : 45;
            canvas.drawCircle(clean.centerX + (float) (um * clean.pxPerUm * Math.cos(a)),
                    clean.centerY + (float) (um * clean.pxPerUm * Math.sin(a)), 4 * clean.pxPerUm, paint);
        }
        return frame;
    }
}
