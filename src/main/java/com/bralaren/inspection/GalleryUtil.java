/*
 * Saves a bitmap as a JPEG into the shared image collection through MediaStore and reports the
 * outcome with a short toast. The file name comes from timestamp(), which is precise to the
 * second.
 */
package com.bralaren.inspection;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * System-gallery helpers (timestamps + saving a Bitmap into Pictures/BralaRen).
 */
final class GalleryUtil {
    private GalleryUtil() {}

    static String timestamp() {
        // Locale.US keeps the digits ASCII; two saves within the same second get the same display
        // name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    static void saveBitmapToGallery(Context ctx, Bitmap bitmap, String okMsg) {
        String fileName = "BralaRen_" + timestamp() + ".jpg";
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The subfolder path is set only on Android 10 and later; older versions insert
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/BralaRen");
            Uri uri = ctx.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result ends the save with a toast, and nothing is written.
            if (uri == null) { toast(ctx, "Could not create image"); return; }
            // try-with-resources closes the stream even if compress throws; any exception becomes
            // a toast carrying its message.
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            toast(ctx, okMsg);
        } catch (Exception e) {
            toast(ctx, "Save failed: " + e.getMessage());
        }
    }

    private static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
