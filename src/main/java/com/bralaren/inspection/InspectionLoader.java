/*
 * Parses an inspection JSON document into per-fiber-end records and rebuilds a displayable result
 * for one chosen record. Both records() and shared() parse the text and give up unless the
 * checksum check passes, then work from the inspection set. load() takes a Record from records(),
 * decodes the stored original image, fills a FiberInspection.Result from the verdict, standard,
 * fiber and details sections, and redraws circle overlays onto a copy of the image. Bad input
 * yields an empty list or null rather than an exception.
 */
package com.bralaren.inspection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads recorded inspection shots from a JSON inspection file. */
final class InspectionLoader {
    /**
     * One fiber end's JSON block; key is its lookup key in the inspection set, and
     * fiberNo/fiberEnd come from the block or fall back to the loop position that found it.
     */
    static class Record {
        String key;
        int fiberNo;
        int fiberEnd;
        JSONObject data;
        /**
         * Two-line tab text, e.g. fiber 2, end 1 gives "Fiber 2", a newline, then "End 1".
         */
        String tabLabel() { return "Fiber " + fiberNo + "\nEnd " + fiberEnd; }
    }

    /**
     * Pairs the decoded original frame with its result; result.annotated is either that same frame
     * or an overlaid copy of it.
     */
    static class Loaded {
        Bitmap frame;
        FiberInspection.Result result;
    }

    private InspectionLoader() {}

    /**
     * Scans a fixed grid of two fibers by two ends, so it returns at most four records, ordered
     * fiber 1 end 1, fiber 1 end 2, fiber 2 end 1, fiber 2 end 2; absent keys are skipped, and any
     * exception returns the list as built so far.
     */
    static List<Record> records(String json) {
        List<Record> out = new ArrayList<Record>();
        try {
            JSONObject root = new JSONObject(json);
            if (!InspectionJson.hasValidInspectionChecksum(root)) return out;
            JSONObject inspection = InspectionJson.inspectionSet(root);
            if (inspection == null) return out;
            for (int fiber = 1; fiber <= 2; fiber++) {
                for (int end = 1; end <= 2; end++) {
                    String key = InspectionJson.recordKey(fiber, end);
                    JSONObject data = inspection.optJSONObject(key);
                    if (data == null) continue;
                    Record rec = new Record();
                    rec.key = key;
                    // The block's own numbers win; the loop values are used only when the field is
                    // missing.
                    rec.fiberNo = data.optInt("FiberNo", fiber);
                    rec.fiberEnd = data.optInt("FiberEnd", end);
                    rec.data = data;
                    out.add(rec);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Returns the whole inspection set, or null when the text is not JSON or the checksum check
     * fails.
     */
    static JSONObject shared(String json) {
        try {
            JSONObject root = new JSONObject(json);
            return InspectionJson.hasValidInspectionChecksum(root)
                ? InspectionJson.inspectionSet(root)
                : null;
        } catch (Exception e) { return null; }
    }

    static JSONObject jobOf(String json) {
        JSONObject inspection = shared(json);
        return inspection == null ? null : inspection.optJSONObject("job");
    }

    /**
     * Reparses the text; true only when a checksum-valid file holds at least one of the four
     * fiber-end blocks.
     */
    static boolean hasInspectionData(String json) {
        return !records(json).isEmpty();
    }

    /**
     * Returns null when no original image decodes, so callers must handle null before using the
     * result.
     */
    static Loaded load(Record rec) {
        Loaded loaded = new Loaded();
        FiberInspection.Result result = new FiberInspection.Result();
        loaded.result = result;
        JSONObject d = rec.data;
        loaded.frame = decode(d.optJSONObject("images"));
        if (loaded.frame == null) return null;

        // A missing verdict or missing overall field counts as INFO; that path sets ok false,
        // takes the error from infoReason, and shows the bare frame with no measurements or
        // overlays.
        JSONObject verdict = d.optJSONObject("verdict");
        String overall = verdict == null ? "INFO" : verdict.optString("overall", "INFO");
        boolean info = "INFO".equals(overall);
        if (info) {
            result.ok = false;
            result.error = verdict == null ? "" : verdict.optString("infoReason", "");
            result.annotated = loaded.frame;
            return loaded;
        }
        // Verdict is non-null here because a null verdict took the INFO path; passed needs exactly
        // PASS, while a zone fails only on an explicit FAIL, so a missing zone field counts as
        // passed.
        result.ok = true;
        result.passed = "PASS".equals(overall);
        result.zoneAPassed = !"FAIL".equals(verdict.optString("zoneA", "PASS"));
        result.zoneBPassed = !"FAIL".equals(verdict.optString("zoneB", "PASS"));
        JSONArray reasons = verdict.optJSONArray("reasons");
        if (reasons != null) for (int i = 0; i < reasons.length(); i++)
            result.reasons.add(reasons.optString(i));

        // An unknown or missing table falls back to SM_PC_26 in profileFor, so profile is set for
        // every non-INFO record.
        JSONObject standard = d.optJSONObject("standard");
        String table = standard == null ? "" : standard.optString("table", "");
        result.profile = profileFor(table);

        JSONObject fiber = d.optJSONObject("fiber");
        if (fiber != null) {
            // Missing fields default to -1 for core size, 0 for center and radius, and 1 pixel per
            // micron.
            result.measuredCoreUm = (float) fiber.optDouble("measuredCoreUm", -1);
            JSONObject center = fiber.optJSONObject("centerPx");
            if (center != null) {
                result.centerX = (float) center.optDouble("x", 0);
                result.centerY = (float) center.optDouble("y", 0);
            }
            result.claddingRadiusPx = (float) fiber.optDouble("claddingRadiusPx", 0);
            result.pxPerUm = (float) fiber.optDouble("pxPerUm", 1);
            result.contactZoneFullyVisible = fiber.optBoolean("contactZoneFullyVisible", false);
        }
        // Upper defect band is 5 for multimode and 3 for every single-mode profile.
        result.defBandHi = result.profile == FiberInspection.Profile.MULTIMODE ? 5f : 3f;
        result.fiberTypeNote = result.profile == null ? "" : result.profile.label;

        JSONObject details = d.optJSONObject("details");
        if (details != null) {
            JSONArray zoneTable = details.optJSONArray("zoneTable");
            // Rows are read by position: rows 0 and 2 give count and limit, rows 1, 3 and 4 give
            // count only; with fewer than five rows the stats keep their defaults.
            if (zoneTable != null && zoneTable.length() >= 5) {
                result.statDefCounted = zoneTable.optJSONObject(0).optInt("count");
                result.limDefCount = zoneTable.optJSONObject(0).optInt("limit");
                result.statDefOver = zoneTable.optJSONObject(1).optInt("count");
                result.statScrCounted = zoneTable.optJSONObject(2).optInt("count");
                result.limScrCount = zoneTable.optJSONObject(2).optInt("limit");
                result.statScrOver = zoneTable.optJSONObject(3).optInt("count");
                result.statBOver = zoneTable.optJSONObject(4).optInt("count");
            }
            // Zone B rows set the advisory count and zone D rows the contact count; other zones
            // are ignored, and if a zone repeats the last row wins.
            JSONArray extra = details.optJSONArray("additionalInfo");
            if (extra != null) {
                for (int i = 0; i < extra.length(); i++) {
                    JSONObject defect = extra.optJSONObject(i);
                    if (defect == null) continue;
                    if ("B".equals(defect.optString("zone"))) {
                        result.zoneBAdvisoryCount = defect.optInt("count");
                    } else if ("D".equals(defect.optString("zone"))) {
                        result.contactInfoCount = defect.optInt("count");
                    }
                }
            }
        }

        // Redraw the overlays vector data on top of the stored original.
        result.annotated = redrawOverlays(loaded.frame, d.optJSONArray("overlays"));
        return loaded;
    }

    /**
     * Reads images.original.data as Base64 JPEG bytes; returns null when the entry is missing, the
     * Base64 throws, or BitmapFactory cannot decode the bytes.
     */
    private static Bitmap decode(JSONObject images) {
        if (images == null) return null;
        JSONObject original = images.optJSONObject("original");
        if (original == null) return null;
        try {
            byte[] jpeg = Base64.decode(original.optString("data", ""), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the base bitmap itself when there are no overlays; otherwise draws on a mutable
     * ARGB_8888 copy so the stored frame stays unchanged, skipping entries without centerPx.
     */
    private static Bitmap redrawOverlays(Bitmap base, JSONArray overlays) {
        if (base == null) return null;
        if (overlays == null || overlays.length() == 0) return base;
        Bitmap bmp = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < overlays.length(); i++) {
            JSONObject ov = overlays.optJSONObject(i);
            if (ov == null) continue;
            JSONObject center = ov.optJSONObject("centerPx");
            if (center == null) continue;
            float cx = (float) center.optDouble("x", 0);
            float cy = (float) center.optDouble("y", 0);
            float r = (float) ov.optDouble("radiusPx", 0);
            float sw = (float) ov.optDouble("strokeWidthPx", 2);
            // One Paint is reused, so stroke, color and path effect are reset per overlay;
            // clearing the path effect keeps a dashed style from leaking into the next solid
            // circle.
            p.setStrokeWidth(sw);
            p.setColor(parseArgb(ov.optString("color", "#FFFFFFFF")));
            if (ov.optBoolean("dashed", false)) {
                // Dash lengths default to four times the stroke width, e.g. stroke 2 gives 8 on
                // and 8 off.
                float on = (float) ov.optDouble("dashOnPx", sw * 4);
                float off = (float) ov.optDouble("dashOffPx", sw * 4);
                p.setPathEffect(new DashPathEffect(new float[]{on, off}, 0));
            } else {
                p.setPathEffect(null);
            }
            cv.drawCircle(cx, cy, r, p);
        }
        return bmp;
    }

    /**
     * Strips a leading # and parses as a long, since values like FF00FF00 exceed int range, then
     * truncates to int, giving opaque green for "#FF00FF00"; unparseable text gives white.
     */
    private static int parseArgb(String s) {
        try {
            String hex = s.startsWith("#") ? s.substring(1) : s;
            return (int) Long.parseLong(hex, 16);
        } catch (Exception e) { return android.graphics.Color.WHITE; }
    }

    /**
     * Maps standard table ids A.1 to A.5 to profiles; anything else, including the empty string,
     * yields SM_PC_26.
     */
    private static FiberInspection.Profile profileFor(String table) {
        if ("A.1".equals(table)) return FiberInspection.Profile.MULTIMODE;
        if ("A.2".equals(table)) return FiberInspection.Profile.SM_PC_26;
        if ("A.3".equals(table)) return FiberInspection.Profile.SM_PC_35;
        if ("A.4".equals(table)) return FiberInspection.Profile.SM_PC_45;
        if ("A.5".equals(table)) return FiberInspection.Profile.SM_APC;
        return FiberInspection.Profile.SM_PC_26;
    }
}
