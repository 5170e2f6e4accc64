/*
 * Offers static methods that return JSON strings: one picks a bundled demo image, one grabs the
 * live frame from the runtime, and one analyses a base64 image into an inspection record. Both
 * capture methods encode as JPEG at quality 95 and base64 without line breaks, which is the form
 * analyzeFrame decodes. Expected failures come back as ok false with an error code, while JSON,
 * asset and decoding exceptions propagate. The only shared state is the last demo index, touched
 * solely inside the synchronized demo method.
 */
package com.bralaren.inspection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

/** Small JSON surface for React Native modules. */
public final class ReactInspectionApi {
    private static final Random DEMO_RANDOM = new Random();
    /**
     * Index, in sorted order, of the demo image returned last time; -1 until the first pick.
     */
    private static int lastDemoIndex = -1;

    private ReactInspectionApi() { }

    public static synchronized String captureDemoFrame(Context context) throws Exception {
        String[] names = context.getAssets().list("demo");
        if (names == null || names.length == 0) {
            return new JSONObject().put("ok", false).put("error", "DEMO_IMAGES_MISSING").toString();
        }
        // Sorting keeps the stored index naming the same file on each call, whatever order list
        // returns.
        Arrays.sort(names);
        int selectedIndex = DEMO_RANDOM.nextInt(names.length);
        // Avoids giving the same image twice running: with three names and a last index of 2, a
        // draw of 2 becomes 0. With a single image, repeats are allowed.
        if (names.length > 1 && selectedIndex == lastDemoIndex) {
            selectedIndex = (selectedIndex + 1) % names.length;
        }
        lastDemoIndex = selectedIndex;
        String selectedName = names[selectedIndex];
        try (InputStream in = context.getAssets().open("demo/" + selectedName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return new JSONObject().put("ok", false).put("error", "DEMO_IMAGE_INVALID").toString();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            JSONObject result = new JSONObject().put("ok", true)
                    .put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                    .put("width", bitmap.getWidth()).put("height", bitmap.getHeight()).put("demoImage", selectedName);
            // Width and height were already read into the result, so the bitmap can be freed here.
            bitmap.recycle();
            return result.toString();
        }
    }

    public static String captureFrame() throws Exception {
        Bitmap bitmap = BralaRenRuntime.get().frame();
        if (bitmap == null) return new JSONObject().put("ok", false).put("error", "NO_FRAME").toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return new JSONObject().put("ok", true)
            .put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
            .put("width", bitmap.getWidth()).put("height", bitmap.getHeight()).toString();
    }

    public static String analyzeFrame(String base64, int smIndex, int profileIndex, int fiberNo,
                                      int fiberEnd, String project, String job, String label, String probeSsid) throws Exception {
        // Malformed base64 throws IllegalArgumentException, while valid base64 that is not an
        // image gives a null bitmap and the NO_IMAGE reply.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) return new JSONObject().put("ok", false).put("error", "NO_IMAGE").toString();
        // An out-of-range smIndex is clamped into the table. With four values, 7 becomes 3 and -1
        // becomes 0.
        FiberInspection.SmTable sm = FiberInspection.SmTable.values()
            [Math.max(0, Math.min(smIndex, FiberInspection.SmTable.values().length - 1))];
        // A negative index means no profile, so null reaches the engine; an index past the end
        // becomes the last profile.
        FiberInspection.Profile profile = profileIndex < 0 ? null
            : FiberInspection.Profile.values()[Math.min(profileIndex, FiberInspection.Profile.values().length - 1)];
        FiberInspection.Result result = NativeFiberEngine.analyze(bitmap, sm, profile);
        InspectionJson.Meta meta = new InspectionJson.Meta();
        meta.project = project;
        meta.job = job;
        meta.label = label;
        meta.probeSsid = probeSsid;
        meta.fiberNo = fiberNo;
        meta.fiberEnd = fiberEnd;
        meta.timestampMs = System.currentTimeMillis();
        meta.viewDiameterUm = 300f;
        JSONObject json = InspectionJson.buildRecord(result, bitmap, meta);
        // The ok flag mirrors the analysis result, and a missing advisory becomes JSON null so the
        // key is always present.
        JSONObject response = new JSONObject().put("ok", result.ok).put("record", json)
            .put("advisory", result.advisoryMessage == null ? JSONObject.NULL : result.advisoryMessage);
        // Recycled only after buildRecord has finished using the bitmap.
        bitmap.recycle();
        return response.toString();
    }
}
