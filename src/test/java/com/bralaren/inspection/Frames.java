package com.bralaren.inspection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** End-face frames for tests: the demo images the app ships. */
public final class Frames {
    private Frames() { }

    public static Bitmap asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demo/" + name)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
