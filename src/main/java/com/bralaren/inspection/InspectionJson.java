/*
 * Turns one fiber-end inspection result into a JSON test record and merges such records into an
 * inspection set inside a result file, where each record sits under a Data_<fiber>_<end> key next
 * to a shared job object. buildRecord prefers the native record builder and falls back to
 * buildRecordJava, which assembles verdict, standard, fiber, details, defects, overlays and
 * display sections from the result. Every merge method finds the set through inspectionSet and
 * stores it through writeInspectionSet as its last change, so the stored MD5 checksum matches the
 * final set. aggregateVerdict and standaloneIsRedundant read those sets back without modifying
 * them.
 */
package com.bralaren.inspection;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the per-test inspection record and merges it into the inspection set of a
 * result file, keeping the set's checksum up to date.
 */
final class InspectionJson {

    /**
     * Stamped as "Version" on every file that mergeRecord writes, together with TYPE.
     */
    static final int VERSION = 2;
    static final String TYPE = "Inspection Test Result";
    static final String RECORD_PREFIX = "Data_";
    private static final String INSPECTION_SET = "InspectionData";
    private static final String INSPECTION_SET_CHECKSUM = "inspectionChecksum";
    /**
     * Prepended to the set's text before hashing, so changing it makes every previously stored
     * checksum fail hasValidInspectionChecksum.
     */
    private static final String ENCRYPT_KEY = "CHECKSUM_KEY_PLACEHOLDER";
    private static final int JPEG_QUALITY = 80;

    private InspectionJson() {}

    /**
     * Lookup order is top-level InspectionData, then Data.InspectionData, then
     * Data.InspectionProbe; a null root or a file with none of these gives null, which callers
     * treat as an empty set.
     */
    static JSONObject inspectionSet(JSONObject root) {
        if (root == null) return null;
        JSONObject set = root.optJSONObject(INSPECTION_SET);
        if (set != null) return set;
        // Also accept the set nested under "Data", as InspectionData or InspectionProbe.
        JSONObject outerData = root.optJSONObject("Data");
        set = outerData == null ? null : outerData.optJSONObject(INSPECTION_SET);
        if (set == null && outerData != null) set = outerData.optJSONObject("InspectionProbe");
        if (set != null) return set;
        return root.optJSONObject(INSPECTION_SET);
    }

    /**
     * Always stores the set at the top level, even when it was read from under "Data", and
     * recomputes the checksum afterwards, so any edit to the set must happen before this call.
     */
    private static void writeInspectionSet(JSONObject root, JSONObject set) throws Exception {
        root.put(INSPECTION_SET, set);
        root.put(INSPECTION_SET_CHECKSUM, md5InspectionSet(set));
    }

    /**
     * The digest covers the exact serialized text of the set, so any change in its keys, values or
     * their order yields a different checksum.
     */
    private static String md5InspectionSet(JSONObject set) throws Exception {
        String input = ENCRYPT_KEY + set.toString();
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(digest.length * 2);
        // Masking with 0xff makes negative bytes print as two digits, for example -1 becomes "ff",
        // so the 16-byte digest always gives 32 hex characters.
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    static boolean hasValidInspectionChecksum(JSONObject root) {
        // Files without a checksum key are accepted as valid; only a stored checksum is ever
        // checked.
        if (root == null || !root.has(INSPECTION_SET_CHECKSUM)) return true;
        JSONObject set = inspectionSet(root);
        // A checksum with no set to match it counts as invalid.
        if (set == null) return false;
        try {
            return md5InspectionSet(set)
                    .equals(root.optString(INSPECTION_SET_CHECKSUM));
        } catch (Exception e) {
            return false;
        }
    }

    /** Capture and job information written alongside a test record. */
    static class Meta {
        /** Probe SSID the frame was captured from; demo mode writes "Demo". */
        String probeSsid;
        String project;
        String job;
        String label;
        boolean demoMode;
        /**
         * Fiber and end numbers start at 1 and feed recordKey, so a Meta left at its defaults
         * writes Data_1_1.
         */
        int fiberNo = 1;
        int fiberEnd = 1;
        long timestampMs;
        /**
         * Multiplied by pixels per micron in display() to size the crop square.
         */
        float viewDiameterUm;
    }

    /**
     * Builds the per-test record through the native record builder. When the builder
     * is unavailable or fails, the record is built field by field in buildRecordJava()
     * and the fallback is logged.
     */
    static JSONObject buildRecord(FiberInspection.Result r, Bitmap original, Meta meta) throws Exception {
        // The image is encoded once and reused by both the native builder and the Java fallback,
        // so both records carry the same JPEG data.
        JSONObject image = encode(original);
        String probe = meta.demoMode ? "Demo" : meta.probeSsid;
        if (NativeFiberEngine.recordBuilderAvailable()) {
            // Any failure of the native builder falls back to the Java record.
            try {
                // Catching Throwable also covers errors raised while calling into the native
                // library, so any native failure ends in the Java record below.
                JSONObject record = new JSONObject(NativeFiberEngine.buildRecordJson(
                        r, meta.fiberNo, meta.fiberEnd, probe, meta.timestampMs,
                        meta.viewDiameterUm,
                        image.getString("format"), image.getInt("width"),
                        image.getInt("height"), image.getString("data")));
                // With debugging enabled, compare the native record with the Java one.
                if (FiberDebug.enabled()
                        && !sameJson(record, buildRecordJava(r, image, meta))) {
                    Log.e("InspectionJson",
                            "RECORD DIVERGENCE - the shared serializer and the Java " +
                            "fallback disagree; keep this frame and file it");
                }
                return record;
            } catch (Throwable t) {
                Log.e("InspectionJson", "record built by the JAVA FALLBACK - native builder failed", t);
            }
        } else {
            Log.e("InspectionJson", "record built by the JAVA FALLBACK - native library missing");
        }
        return buildRecordJava(r, image, meta);
    }

    // Structural JSON equality; numbers are compared by value.
    private static boolean sameJson(Object a, Object b) {
        // Key order in objects does not matter, but array order does; any exception while reading
        // values counts as unequal.
        try {
            if (a instanceof JSONObject && b instanceof JSONObject) {
                JSONObject x = (JSONObject) a, y = (JSONObject) b;
                if (x.length() != y.length()) return false;
                Iterator<String> it = x.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (!y.has(k) || !sameJson(x.get(k), y.get(k))) return false;
                }
                return true;
            }
            if (a instanceof JSONArray && b instanceof JSONArray) {
                JSONArray x = (JSONArray) a, y = (JSONArray) b;
                if (x.length() != y.length()) return false;
                for (int i = 0; i < x.length(); i++) {
                    if (!sameJson(x.get(i), y.get(i))) return false;
                }
                return true;
            }
            if (a instanceof Number && b instanceof Number) {
                // Comparing as doubles lets an integer 1 from one builder equal a 1.0 from the
                // other.
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return a.equals(b);
        } catch (Exception e) {
            return false;
        }
    }

    /** Java version of the record builder, used when the native builder is unavailable
     *  or fails, and for comparison in debug builds. */
    private static JSONObject buildRecordJava(FiberInspection.Result r, JSONObject image, Meta meta)
            throws Exception {
        // Key names and value forms here must stay identical to the native builder's, otherwise
        // debug builds report a divergence on every frame.
        JSONObject rec = new JSONObject();
        rec.put("timestamp", meta.timestampMs);
        rec.put("FiberNo", meta.fiberNo);
        rec.put("FiberEnd", meta.fiberEnd);
        // JSONObject.NULL keeps the probeSsid key present with a JSON null instead of dropping it
        // when no SSID is known.
        rec.put("probeSsid", meta.demoMode ? "Demo"
                : meta.probeSsid == null ? JSONObject.NULL : meta.probeSsid);

        JSONObject verdict = new JSONObject();
        // r.ok false means the test did not complete; the verdict then carries r.error as
        // infoReason and no zone results.
        if (!r.ok) {
            // A test that did not complete reads INFO, not a failure.
            verdict.put("overall", "INFO");
            verdict.put("zoneA", JSONObject.NULL);
            verdict.put("zoneB", JSONObject.NULL);
            verdict.put("infoReason", r.error);
            verdict.put("reasons", new JSONArray());
        } else {
            verdict.put("overall", r.passed ? "PASS" : "FAIL");
            verdict.put("zoneA", r.zoneAPassed ? "PASS" : "FAIL");
            verdict.put("zoneB", r.zoneBPassed ? "PASS" : "FAIL");
            verdict.put("infoReason", JSONObject.NULL);
            verdict.put("reasons", new JSONArray(r.reasons));
        }
        rec.put("verdict", verdict);

        JSONObject images = new JSONObject();
        images.put("original", image);
        rec.put("images", images);

        // Only completed tests get measurement sections; the else branch writes the same keys as
        // nulls or empty arrays so every record has the same shape.
        if (r.ok) {
            JSONObject standard = new JSONObject();
            standard.put("name", "IEC 61300-3-35");
            standard.put("edition", "2022");
            standard.put("limitProfile", r.profile.label);
            // tableFor maps the limit profile to a table name, for example SM_PC_35 gives "A.3"
            // and MULTIMODE gives "A.1".
            standard.put("table", tableFor(r.profile));
            rec.put("standard", standard);

            JSONObject fiber = new JSONObject();
            fiber.put("type",
                    r.profile == FiberInspection.Profile.MULTIMODE ? "MULTIMODE" : "SINGLE-MODE");
            fiber.put("measuredCoreUm", round(r.measuredCoreUm, 2));
            fiber.put("centerPx", xy(r.centerX, r.centerY));
            fiber.put("claddingRadiusPx", round(r.claddingRadiusPx, 2));
            fiber.put("pxPerUm", round(r.pxPerUm, 4));
            fiber.put("contactZoneFullyVisible", r.contactZoneFullyVisible);
            rec.put("fiber", fiber);

            rec.put("details", details(r));
            rec.put("defects", defects(r));
            // Together with the defects array, this count accounts for every entry in r.defects,
            // since defects() keeps exactly those that omittedCount skips.
            rec.put("defectsOmitted", omittedCount(r));
            rec.put("overlays", overlays(r.overlays));
            rec.put("display", display(r, meta));
        } else {
            // Tests that did not complete carry no measurement objects.
            rec.put("standard", JSONObject.NULL);
            rec.put("fiber", JSONObject.NULL);
            rec.put("details", JSONObject.NULL);
            rec.put("defects", new JSONArray());
            rec.put("overlays", new JSONArray());
            rec.put("display", JSONObject.NULL);
        }
        return rec;
    }

    /** Writes the shared job fields into the inspection set. */
    private static void putShared(JSONObject map, Meta meta) throws Exception {
        // The whole job object is replaced on each merge, so the most recent Meta's project, job
        // and label win for the whole set.
        JSONObject shared = new JSONObject();
        shared.put("project", meta.project);
        shared.put("job", meta.job);
        shared.put("label", meta.label);
        map.put("job", shared);
    }

    /**
     * For example fiber 2, end 1 gives "Data_2_1".
     */
    static String recordKey(int fiberNo, int fiberEnd) {
        return RECORD_PREFIX + fiberNo + "_" + fiberEnd;
    }

    static boolean hasAnyRecord(JSONObject root) {
        if (root == null) return false;
        // Checks only the four keys for fibers 1–2 and ends 1–2, and looks for them directly on
        // the object passed in.
        for (int fiber = 1; fiber <= 2; fiber++) {
            for (int end = 1; end <= 2; end++) {
                if (root.has(recordKey(fiber, end))) return true;
            }
        }
        return false;
    }

    static String mergeIntoFiberResult(String fiberJson, String key, JSONObject inspectionTest, Meta meta)
            throws Exception {
        // Unlike mergeRecord, this parses fiberJson as is (so it must be valid JSON) and adds no
        // Version/Type envelope.
        JSONObject root = new JSONObject(fiberJson);
        JSONObject map = inspectionSet(root);
        if (map == null) map = new JSONObject();
        // The shared job fields are written before the record and before the checksum, so both are
        // covered by the new digest.
        putShared(map, meta);
        map.put(key, inspectionTest);
        writeInspectionSet(root, map);
        return root.toString();
    }

    /** Copy standalone inspection records into an existing fiber record, skipping keys
     *  already present there. Returns null when no record was added. */
    static String mergeStandaloneIntoFiberResult(String fiberJson, String standaloneJson) throws Exception {
        JSONObject standaloneRoot = new JSONObject(standaloneJson);
        JSONObject standaloneMap = inspectionSet(standaloneRoot);
        // An empty or missing standalone set adds nothing, reported as null just like a merge with
        // nothing new.
        if (standaloneMap == null || standaloneMap.length() == 0) return null;

        JSONObject root = new JSONObject(fiberJson);
        JSONObject map = inspectionSet(root);
        if (map == null) map = new JSONObject();
        boolean added = false;
        Iterator<String> keys = standaloneMap.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already in the fiber set keep the fiber's version; a standalone record never
            // overwrites one.
            if (map.has(key)) continue;
            map.put(key, standaloneMap.get(key));
            // Only new Data_ records count as an addition; non-record keys such as job are still
            // copied when absent but alone do not cause a write.
            if (key.startsWith(RECORD_PREFIX)) added = true;
        }
        // Returning null here leaves the fiber file untouched and its checksum unchanged.
        if (!added) return null;
        writeInspectionSet(root, map);
        return root.toString();
    }

    /** True when the standalone file has at least one recorded test and every one of
     *  them is already present in the fiber record. */
    static boolean standaloneIsRedundant(String fiberJson, String standaloneJson) {
        try {
            // Only key presence is compared, not record content, and any parse error reads as not
            // redundant.
            JSONObject standaloneMap = inspectionSet(new JSONObject(standaloneJson));
            if (standaloneMap == null) return false;
            JSONObject fiberMap = inspectionSet(new JSONObject(fiberJson));
            boolean sawRecord = false;
            Iterator<String> keys = standaloneMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.startsWith(RECORD_PREFIX)) continue;
                sawRecord = true;
                if (fiberMap == null || !fiberMap.has(key)) return false;
            }
            // A standalone set with no Data_ keys is never redundant.
            return sawRecord;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Upserts one test record into an inspection-set file, creating the Version/Type
     * envelope when the file is empty.
     */
    static String mergeRecord(String existingJson, String key, JSONObject inspectionTest, Meta meta) throws Exception {
        JSONObject root;
        JSONObject map;
        // A null or blank input starts a fresh file with the Version/Type envelope and an empty
        // set.
        if (existingJson == null || existingJson.trim().isEmpty()) {
            root = new JSONObject();
            root.put("Version", VERSION);
            root.put("Type", TYPE);
            map = new JSONObject();
        } else {
            // Re-stamp Version/Type on every upsert, in case the existing file lacks them.
            root = new JSONObject(existingJson);
            root.put("Version", VERSION);
            root.put("Type", TYPE);
            map = inspectionSet(root);
            if (map == null) map = new JSONObject();
        }
        // Shared fields and the record go in before writeInspectionSet so the checksum reflects
        // both; a record under the same key is replaced.
        putShared(map, meta);
        map.put(key, inspectionTest);
        writeInspectionSet(root, map);
        return root.toString();
    }

    /**
     * Aggregate fiber-level verdict across every Data_<Fiber>_<End> record in a
     * container: "Fail" if any test failed, else "Info" if any test carried an INFO
     * verdict, else "Pass". An empty/unparseable container, or one with no recorded
     * tests, reads "Info".
     */
    static String aggregateVerdict(String containerJson) {
        try {
            JSONObject root = new JSONObject(containerJson);
            JSONObject map = inspectionSet(root);
            if (map == null) return "Info";
            boolean anyFail = false;
            boolean anyInfo = false;
            boolean anyPass = false;
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.startsWith(RECORD_PREFIX)) continue;
                // Entries under Data_ keys that are not objects, or whose overall verdict is
                // missing or unrecognised, are skipped and affect nothing.
                JSONObject test = map.optJSONObject(key);
                if (test == null) continue;
                JSONObject verdict = test.optJSONObject("verdict");
                String overall = verdict == null ? "" : verdict.optString("overall", "");
                if ("FAIL".equals(overall)) anyFail = true;
                else if ("INFO".equals(overall)) anyInfo = true;
                else if ("PASS".equals(overall)) anyPass = true;
            }
            // Precedence is FAIL over INFO over PASS: records PASS and INFO give "Info", PASS and
            // FAIL give "Fail", and a set where nothing is recognised gives "Info".
            if (anyFail) return "Fail";
            if (anyInfo) return "Info";
            if (anyPass) return "Pass";
            return "Info";
        } catch (Exception e) {
            return "Info";
        }
    }

    // ---- Details panel ----

    private static JSONObject details(FiberInspection.Result r) throws Exception {
        // criteriaLabels must return at least five labels; indexes 0–3 label the zone A rows and
        // index 4 the zone B row.
        String[] labels = FiberInspection.criteriaLabels(r);
        JSONArray zoneTable = new JSONArray();
        zoneTable.put(row("A", labels[0], r.statDefCounted, r.limDefCount, r.statDefCounted <= r.limDefCount));
        // A limit of 0 means any defect in this category fails the row.
        zoneTable.put(row("A", labels[1], r.statDefOver, 0, r.statDefOver == 0));
        zoneTable.put(row("A", labels[2], r.statScrCounted, r.limScrCount, r.statScrCounted <= r.limScrCount));
        zoneTable.put(row("A", labels[3], r.statScrOver, 0, r.statScrOver == 0));
        zoneTable.put(row("B", labels[4], r.statBOver, 0, r.statBOver == 0));

        JSONArray additional = new JSONArray();
        // Advisory rows carry only counts and have no pass or fail result.
        additional.put(new JSONObject().put("zone", "B").put("particle", "5 to 25\u00B5m")
                .put("count", r.zoneBAdvisoryCount));
        additional.put(new JSONObject().put("zone", "D").put("particle", "> 5\u00B5m")
                .put("count", r.contactInfoCount));

        JSONObject d = new JSONObject();
        d.put("title", "Inspection Details");
        d.put("standardLine", "(IEC 61300-3-35:2022)");
        d.put("limitLine", "Limit: " + r.profile.label);
        d.put("zoneTable", zoneTable);
        d.put("additionalInfo", additional);
        return d;
    }

    private static JSONObject row(String zone, String criteria, int count, int limit, boolean pass)
            throws Exception {
        return new JSONObject().put("zone", zone).put("criteria", criteria)
                .put("count", count).put("limit", limit).put("result", pass ? "PASS" : "FAIL");
    }

    // ---- Defects / overlays ----

    /** A defect is recorded only when it fails or is counted. */
    private static boolean isRecordable(FiberInspection.Defect d) {
        // Defects that neither fail nor count are left out of the record and reported only through
        // defectsOmitted.
        return d.fails || d.counted;
    }

    private static int omittedCount(FiberInspection.Result r) {
        int omitted = 0;
        for (FiberInspection.Defect d : r.defects) if (!isRecordable(d)) omitted++;
        return omitted;
    }

    private static JSONArray defects(FiberInspection.Result r) throws Exception {
        JSONArray arr = new JSONArray();
        for (FiberInspection.Defect d : r.defects) {
            if (!isRecordable(d)) continue;
            arr.put(new JSONObject()
                    .put("centerPx", xy(d.cx, d.cy))
                    .put("lengthUm", round(d.lengthUm, 2))
                    .put("widthUm", round(d.widthUm, 2))
                    .put("isScratch", d.isScratch)
                    .put("fails", d.fails)
                    .put("counted", d.counted)
                    .put("markRadiusPx", round(d.markRadiusPx, 2)));
        }
        return arr;
    }

    private static JSONArray overlays(List<FiberInspection.Overlay> ovs) throws Exception {
        JSONArray arr = new JSONArray();
        for (FiberInspection.Overlay o : ovs) {
            JSONObject ov = new JSONObject();
            ov.put("role", o.role);
            ov.put("centerPx", xy(o.cx, o.cy));
            ov.put("radiusPx", round(o.radiusPx, 2));
            // Color is written as eight uppercase hex digits with alpha first, for example an
            // opaque red 0xFFFF0000 gives "#FFFF0000".
            ov.put("color", String.format(Locale.US, "#%08X", o.colorArgb));
            ov.put("strokeWidthPx", round(o.strokeWidthPx, 2));
            ov.put("dashed", o.dashed);
            // Dash lengths are written only for dashed overlays, so readers must not expect those
            // keys on solid ones.
            if (o.dashed) {
                ov.put("dashOnPx", round(o.dashOnPx, 2));
                ov.put("dashOffPx", round(o.dashOffPx, 2));
            }
            arr.put(ov);
        }
        return arr;
    }

    private static JSONObject display(FiberInspection.Result r, Meta meta) throws Exception {
        // The crop is a square of the view diameter in pixels with a floor of 16; for example 250
        // µm at 2.0 px/µm gives 500, while anything under 16 becomes 16.
        int size = Math.max(16, Math.round(meta.viewDiameterUm * r.pxPerUm));
        JSONObject crop = new JSONObject();
        // The square is centred on the rounded fiber centre, for example centre x 640.4 with size
        // 500 gives left 390; integer halving shifts odd sizes by half a pixel.
        crop.put("left", Math.round(r.centerX) - size / 2);
        crop.put("top", Math.round(r.centerY) - size / 2);
        crop.put("width", size);
        crop.put("height", size);
        crop.put("outsideFill", "#FF000000");
        JSONObject disp = new JSONObject();
        disp.put("crop", crop);
        disp.put("viewDiameterUm", round(meta.viewDiameterUm, 2));
        return disp;
    }

    // ---- Images ----

    private static JSONObject encode(Bitmap bm) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG keeps the bitmap's full width and height, which are recorded below, so pixel
        // coordinates in the record refer to this image.
        bm.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
        JSONObject img = new JSONObject();
        img.put("format", "jpeg");
        img.put("width", bm.getWidth());
        img.put("height", bm.getHeight());
        // NO_WRAP keeps the Base64 text on one line with no embedded line breaks.
        img.put("data", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
        return img;
    }

    // ---- Helpers ----

    private static JSONObject xy(float x, float y) throws Exception {
        return new JSONObject().put("x", round(x, 2)).put("y", round(y, 2));
    }

    /** Rounds to a fixed number of decimals so values don't carry full float precision
     *  into the record. */
    private static double round(float v, int decimals) {
        // For example 12.3456 with 2 decimals scales to 1234.56, rounds to 1235 and divides back
        // to 12.35.
        double scale = Math.pow(10, decimals);
        return Math.round(v * scale) / scale;
    }

    private static String tableFor(FiberInspection.Profile p) {
        // MULTIMODE is handled before the switch; every single-mode profile not listed below falls
        // to "A.5".
        if (p == FiberInspection.Profile.MULTIMODE) return "A.1";
        switch (p) {
            case SM_PC_26: return "A.2";
            case SM_PC_35: return "A.3";
            case SM_PC_45: return "A.4";
            default: return "A.5";
        }
    }
}
