package com.bralaren.inspection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fiber end-face inspection against IEC 61300-3-35 Annex A style limits.
 *
 * <p>Finds the cladding in a grayscale version of the image, maps the core,
 * cladding and contact zones, detects defects as deviations from the radial
 * brightness profile and applies per-profile size and count limits.
 */
public final class FiberInspection {

    /**
     * Single-mode limit table. Selects the single-mode profile used when the
     * fiber is not detected as multimode.
     */
    public enum SmTable {
        /** SM-PC, RL &ge; 26 dB. */
        A2_RL26,
        /** SM-PC, RL &ge; 35 dB. */
        A3_RL35,
        /** SM-PC, RL &ge; 45 dB. */
        A4_RL45,
        /** SM-APC. */
        A5_APC
    }

    /**
     * Limit profile; sets the core zone A diameter (cladding is always 125 &micro;m).
     */
    public enum Profile {
        /** Multimode: 65 &micro;m zone A. */
        MULTIMODE("MM-PC/APC", 65f),
        /** SM-PC RL&ge;26. */
        SM_PC_26("SM-PC (RL \u2265 26 dB)", 25f),
        /** SM-PC RL&ge;35. */
        SM_PC_35("SM-PC (RL \u2265 35 dB)", 25f),
        /** SM-PC RL&ge;45. */
        SM_PC_45("SM-PC (RL \u2265 45 dB)", 25f),
        /** SM-APC. */
        SM_APC("SM-APC", 25f);

        /** Human-readable profile label shown in the result. */
        public final String label;
        /** Diameter of core zone A in micrometres for this profile. */
        public final float coreZoneDiamUm;

        /** Create a profile with the given label and core-zone diameter. */
        Profile(String label, float coreZoneDiamUm) {
            this.label = label;
            this.coreZoneDiamUm = coreZoneDiamUm;
        }
    }

    // Overlay colours: zone A cyan, zone B yellow, contact zone D in
    // ZONE_D_CIRCLE_COLOR (drawn only when the whole zone is inside the
    // image), cladding green.
    /** Number of zone-B defects larger than 5 &micro;m above which a passing inspection gets a cleaning advisory. Informational only; set to 0 to show the advisory for any such defect. */
    public static int ZONE_B_ADVISORY_LIMIT = 10;
    /** Marker colour for informational zone-B and contact-zone defects (semi-transparent gray). */
    public static int INFO_MARK_COLOR = 0xE04A4A4A;
    /** Stroke colour of the zone-D 250 &micro;m contact circle, drawn only when that circle fits inside the image (dark gray). */
    public static int ZONE_D_CIRCLE_COLOR = 0xFF4A4A4A;
    /** Fraction of the rim-to-base contrast that defines the dome shoulder. */
    private static final float DOME_SHOULDER_FRAC = 0.18f;

    // --- Core detection ---
    // End faces may show a concentric dome around the core. The profile shape
    // decides whether the half-fall level or the dome shoulder gives the core
    // diameter.
    /** Contrast between rim and core above which the end face is treated as a dome/plateau. */
    private static final float CORE_CONTRAST_LEVELS = 25f;

    /** Minimum core-vs-cladding contrast (levels) below which no usable core is detectable. */
    private static final float CORE_CONTRAST_MIN_LEVELS = 8f;
    /** Measured core diameter (micrometres) at or above which the fiber is classified as multimode. */
    private static final float MM_CORE_THRESHOLD_UM = 30f;

    /** Smallest core diameter accepted from a low-contrast profile (micrometres). */
    private static final float FALLBACK_MIN_CORE_UM = 33f;

    /** Largest plausible core diameter in micrometres. */
    private static final float MAX_PLAUSIBLE_CORE_UM = 70f;

    /** Fraction of the base-to-background contrast the core contrast must reach on low-contrast profiles. */
    private static final float CORE_CONTRAST_FRAC = 0.12f;

    /** Zone identifiers: A core, B cladding, D contact, NONE out of bounds. */
    public static final int ZONE_A = 0, ZONE_B = 1, ZONE_CONTACT = 2, ZONE_NONE = 3;

    /** One connected dirt region with geometry measured in both pixels and &micro;m. */
    public static class Defect {
        /** Centroid x of the defect in image pixels. */
        public float cx, cy;          // centroid (px)
        /** Area of the defect in pixels. */
        public int areaPx;
        // longest projection ~lengthUm, width ~ area / length
        /** Characteristic length and width in micrometres. */
        public float lengthUm, widthUm;
        /** {@code true} if the defect is classified as a scratch rather than a round particle. */
        public boolean isScratch;
        /** Bounding radius for drawing the defect marker. */
        public float markRadiusPx;
        // per-zone characteristic size (largest oriented extent inside that zone)
        public final float[] zoneSizeUm = new float[3];
        /** Defect area in each of the three zones (A, B, contact), in pixels. */
        public final int[] zoneAreaPx = new int[3];
        // verdict
        /** {@code true} when this defect fails the current limits. */
        public boolean fails;
        /** Human-readable failure reason, or {@code null} when not failing. */
        public String failReason;
        /** {@code true} when the defect consumes a Zone-A count allowance. */
        public boolean counted;
        /** Zone-B dirt that IS marked on the image (15-25 &micro;m) but does NOT cause
         *  FAIL and does NOT add to the count - drawn in INFO_MARK_COLOR. */
        public boolean zoneBOk;
        /** Informational marking: contact-zone (Zone-D) dust over 25 um.
         *  Drawn with the single INFO_MARK_COLOR; never affects PASS/FAIL. */
        public boolean infoOnly;
    }

    /**
     * One overlay circle (zone boundary, cladding or defect marker) with the
     * geometry and style used on the annotated bitmap, so callers can draw the
     * same geometry themselves.
     */
    public static class Overlay {
        /** Overlay role: {@code "zoneA"}, {@code "zoneB"}, {@code "contact"}, {@code "cladding"}, {@code "defect"}. */
        public String role;
        /** Centre x of this overlay's circle. */
        public float cx, cy;         // centre (image px)
        /** Radius of this overlay's circle in image pixels. */
        public float radiusPx;
        /** Stroke colour as ARGB-8888. */
        public int colorArgb;        // 0xAARRGGBB
        /** Stroke width in image pixels. */
        public float strokeWidthPx;
        /** Whether the stroke is dashed. */
        public boolean dashed;
        /** Dash on-length in pixels. */
        public float dashOnPx;
        /** Dash off-length in pixels. */
        public float dashOffPx;

        Overlay(String role, float cx, float cy, float radiusPx, int colorArgb,
                float strokeWidthPx, boolean dashed, float dashOnPx, float dashOffPx) {
            this.role = role;
            this.cx = cx;
            this.cy = cy;
            this.radiusPx = radiusPx;
            this.colorArgb = colorArgb;
            this.strokeWidthPx = strokeWidthPx;
            this.dashed = dashed;
            this.dashOnPx = dashOnPx;
            this.dashOffPx = dashOffPx;
        }
    }

    /** Aggregate analysis result. */
    public static class Result {
        /** {@code true} when the analysis completed. */
        public boolean ok;
        /** Error message when the input image cannot be analysed. */
        public String error;
        /** Whether the inspection passes the applied profile's pass/fail rules. */
        public boolean passed;
        /** Failure reasons collected during analysis. */
        public final List<String> reasons = new ArrayList<>();
        /** Profile whose limits were applied. */
        public Profile profile;
        /** Core detection note shown in the summary. */
        public String fiberTypeNote;
        /** Copy of the input with zone rings and defect markers. */
        public Bitmap annotated;
        /** Multi-line text summary of the analysis. */
        public String summary;
        /** Detected defects. */
        public final List<Defect> defects = new ArrayList<>();
        // statistics for the message/report - counts + limits (for the criteria table)
        /** Number of counted Zone-A defects and scratches. */
        public int statDefCounted, statScrCounted; // counted within the allowance
        /** Number of defects above the size limits. */
        public int statDefOver, statScrOver, statBOver;  // instances over the size limit (fail)
        /** Count limits that were applied for defects and scratches. */
        public int limDefCount, limScrCount;
        /** Upper bound (&micro;m) of the counted defect band: 3 for single-mode, 5 for multimode. */
        public float defBandHi;
        /** Whether zone A and zone B pass the applied profile. */
        public boolean zoneAPassed = true, zoneBPassed = true;
        // core detection: -1 => couldn't be measured, profile default applies
        /** Detected core diameter in micrometres, or {@code -1} when detection failed. */
        public float measuredCoreUm;
        // geometry/scale of the fiber circle detected in the image (in pixels)
        /** Detected cladding centre coordinates. */
        public float centerX, centerY;
        /** Detected cladding radius in pixels. */
        public float claddingRadiusPx;
        /** Image scale in pixels per micrometre. */
        public float pxPerUm;
        /** Whether the 250 &micro;m contact zone fits inside the image. */
        public boolean contactZoneFullyVisible;
        // zone B ADVISORY: when the end face passes but has many zone-B defects
        // larger than 5 um, suggest cleaning (informational only, never changes the verdict).
        /** Zone-B defects marked (15-25 &micro;m) and zone-B defects larger than 5 &micro;m counted for the advisory. */
        public int zoneBMarkedCount, zoneBAdvisoryCount;
        /** Zone-B advisory state for excessive contamination without forcing a failure. */
        public boolean zoneBAdvisory;
        /** Human-readable advisory message describing the Zone-B observation. */
        public String advisoryMessage;
        // contact zone D (250 um): informative dust reporting (no pass/fail requirement)
        /** Number of contact-zone defects reported as informational. */
        public int contactInfoCount;
        /** Geometric overlays drawn on top of the photo. */
        public final List<Overlay> overlays = new ArrayList<>();
    }

    /**
     * Only static methods; no instances.
     */
    private FiberInspection() {}

    /**
     * Analyse one end-face image.
     *
     * @param src          image of the end face, at least 100x100 pixels
     * @param smTable      single-mode table used when the fiber is not
     *                     detected as multimode
     * @param userOverride profile whose limits are applied instead of the
     *                     detected one, or {@code null} for automatic detection
     */
    public static Result analyze(Bitmap src, SmTable smTable, Profile userOverride) {
        // Failures inside analyzeInner never escape; the caller always gets a Result with ok false
        // and error set.
        Result r = new Result();
        try {
            analyzeInner(src, smTable, userOverride, r);
        } catch (Throwable t) { // never let an analysis error escape
            r.ok = false;
            r.error = "Analysis failed: " + t;
        }
        return r;
    }

    /** Convenience overload: automatic Zone A profile detection. */
    public static Result analyze(Bitmap src, SmTable smTable) {
        Result r = new Result();
        try {
            analyzeInner(src, smTable, null, r);
        } catch (Throwable t) {
            r.ok = false;
            r.error = "Analysis error: " + t;
        }
        return r;
    }

    /**
     * Any core of 30 µm or more is multimode regardless of the table.
     */
    static Profile detectedProfileFor(float coreUm, SmTable t) {
        if (coreUm >= MM_CORE_THRESHOLD_UM) return Profile.MULTIMODE;
        switch (t) {
            case A2_RL26: return Profile.SM_PC_26;
            case A3_RL35: return Profile.SM_PC_35;
            case A4_RL45: return Profile.SM_PC_45;
            case A5_APC:  return Profile.SM_APC;
            default:      return Profile.SM_APC;
        }
    }

    static String typeNoteFor(float coreUm, SmTable table, Profile used) {
        Profile det = detectedProfileFor(coreUm, table);
        String note;
        // A core of 0 or less means no core was measured.
        if (det == Profile.MULTIMODE)
            note = String.format(Locale.US,
                "Detected: MULTIMODE (core \u2248 %.0f \u00b5m) \u2192 %s",
                coreUm, det.label);
        else if (coreUm > 0)
            note = String.format(Locale.US,
                "Detected: SINGLE-MODE (core \u2248 %.0f \u00b5m) \u2192 %s",
                coreUm, det.label);
        else
            note = "Core not clearly visible \u2192 assumed SINGLE-MODE ("
                + det.label + ", stricter limits)";
        // The override line appears only when it differs from the detected profile.
        if (used != null && used != det)
            note += "\nLimit applied: " + used.label + " (selected)";
        return note;
    }

    static String advisoryMessageFor(int n) {
        return String.format(Locale.US,
            "Advisory: although the inspection has passed, its contamination level is relatively high (%d defects > 5 \u00b5m). "
            + "Cleaning and re-inspection are recommended before mating.", n);
    }

    /** Package-private access to the annotation step. */
    static Bitmap annotateFor(Bitmap src, Result r, float coreR, float zoneBR, float bIn, float dIn, int dVisR) {
        return annotate(src, r, coreR, zoneBR, bIn, dIn, dVisR);
    }

    static String buildSummaryFor(Result r, Profile used) {
        return buildSummary(r, used);
    }

    private static void analyzeInner(Bitmap src, SmTable table, Profile override, Result r) {
        final int w = src.getWidth(), h = src.getHeight();
        if (w < 100 || h < 100) {
            // On every early return, ok stays false and error holds the message.
            r.error = "Image too small for analysis";
            return;
        }

        // --- 1. Grayscale using BT.601 luma weighting. ---
        int[] argb = new int[w * h];
        src.getPixels(argb, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        for (int i = 0; i < gray.length; i++) {
            int c = argb[i];
            // Alpha is ignored.
            int rr = (c >> 16) & 0xff, gg = (c >> 8) & 0xff, bb = c & 0xff;
            // The weights sum to 1000, so gray stays within 0 to 255 and can index the 256-bin
            // histograms.
            gray[i] = (rr * 299 + gg * 587 + bb * 114) / 1000;
        }

        // --- 2. Global levels: background, dirt threshold. ---
        int[] hist = new int[256];
        for (int g : gray) hist[g]++;
        int med = percentile(hist, gray.length, 0.50f); // background
        // Example: a median of 180 gives 180 - max(35, 60) = 120; a median of 90 gives 90 - 35 =
        // 55. A median below 43 always rejects the image.
        int dirtThr = med - Math.max(35, med / 3);
        if (dirtThr < 8) {
            r.error = "Image too dark / low contrast to analyze (underexposed)";
            return;
        }
        int bright = 0;
        for (int k = 245; k < 256; k++) bright += hist[k];
        // More than 85% of pixels in levels 245 to 255 rejects the image.
        if (bright > gray.length * 0.85f) {
            r.error = "Image overexposed - too bright to detect the cladding ring";
            return;
        }

        // --- 3. Cladding: the largest dark region gives a first centre estimate. ---
        float[] center = findDarkCenter(gray, w, h, dirtThr);
        if (center == null) {
            r.error = "Fiber cladding not found. Please center the dark fiber circle in the image and adjust the focus. "
                    + "For different connector types, such as APC connectors, please use the appropriate probe tip to ensure "
                    + "proper alignment and clear imaging.";
            return;
        }
        float ccx = center[0], ccy = center[1];

        // --- 4. Radial profile from the center + cladding edge. ---
        RadialProfile rp = computeRadialProfile(gray, w, h, ccx, ccy, med);
        if (rp == null) {
            r.error = "Fiber circle too close to the image edge";
            return;
        }
        int[] edge = findCladding(rp, med, dirtThr);
        if (edge == null) {
            r.error = "No dark cladding ring detected - check focus/centering";
            return;
        }
        int rinMax = edge[0], rCladding = edge[1];
        // Step 4b: improve the cladding center by fitting the cladding-edge
        // contour and repeat the profile + edge search.
        float[] refined = refineCenterByEdge(gray, w, h, ccx, ccy, rCladding,
            rp.prof[rinMax], med);
        // The refined centre is adopted only if it moves more than 1.5 px; if the new profile or
        // edge search fails, the first estimate and its profile are kept. The raw profile level at
        // the darkest radius is passed as the dark level for the rim crossings.
        if (refined != null && (float) Math.hypot(refined[0] - ccx, refined[1] - ccy) > 1.5f) {
            ccx = refined[0]; ccy = refined[1];
            RadialProfile rp2 = computeRadialProfile(gray, w, h, ccx, ccy, med);
            if (rp2 != null) {
                int[] edge2 = findCladding(rp2, med, dirtThr);
                if (edge2 != null) {
                    rp = rp2; rCladding = edge2[1]; rinMax = edge2[0];
                }
            }
        }

        final int rMax = rp.rMax;
        final float[] prof = rp.prof, sig = rp.sigma, ps = rp.ps;
        if (rCladding < 15) {
            r.error = "Cladding circle could not be measured reliably";
            return;
        }

        // --- 4c. Blur gate: the radial edge's 10-90% rise width must be small
        // relative to the cladding radius; blur spreads it. ---
        {
            // Example: base 30 and background 180 put the 10% level at 45 and the 90% level at
            // 165. With a 200 px cladding radius, a rise wider than 44 px rejects the image.
            float base = ps[rinMax], top = med;
            float lo10 = base + 0.1f * (top - base), hi90 = base + 0.9f * (top - base);
            int r10 = -1, r90 = -1;
            for (int rad = rinMax; rad <= rMax; rad++) {
                if (r10 < 0 && ps[rad] >= lo10) r10 = rad;
                if (ps[rad] >= hi90) { r90 = rad; break; }
            }
            if (r10 >= 0 && r90 > r10
                    && (r90 - r10) > 0.22f * rCladding) {
                r.error = "Image too blurred / out of focus for reliable defect detection";
                return;
            }
        }

        // Example: a 200 px cladding radius gives 400 / 125 = 3.2 px/µm, which every µm limit
        // below depends on.
        float pxPerUm = 2f * rCladding / 125.0f; // cladding = 125 um
        r.centerX = ccx;
        r.centerY = ccy;
        r.claddingRadiusPx = rCladding;
        r.pxPerUm = pxPerUm;

        // --- 5. Core detection by exit from a bright plateau (contrast gate). ---
        float coreRim = 0f;
        // The core rim is the brightest smoothed level at radii 2 to 8, but never beyond the
        // darkest radius.
        for (int rad = 2; rad <= Math.min(8, rinMax); rad++) coreRim = Math.max(coreRim, ps[rad]);
        r.measuredCoreUm = -1f;
        // Without enough contrast between the centre and the darkest ring no
        // core is detected and the profile defaults apply.
        float coreBase = ps[rinMax];
        float coreContrast = coreRim - coreBase;
        // Above this contrast the profile is treated as a dome. The half-fall diameter is taken
        // first and may only be widened.
        if (coreContrast > CORE_CONTRAST_LEVELS) {
            // Domed end face: half-fall diameter, widened to the dome shoulder
            // when the half-fall result is below the multimode threshold.
            float dHalf = halfFallCoreUm(ps, rinMax, pxPerUm, coreRim, coreBase);
            if (dHalf > 0 && dHalf < MM_CORE_THRESHOLD_UM) {
                float dShould = shoulderCoreUm(ps, rinMax, pxPerUm, coreRim, coreBase);
                // The shoulder replaces the half-fall diameter only when it is larger and at most
                // 70 µm. This can lift a single-mode reading into multimode.
                if (dShould > dHalf && dShould <= MAX_PLAUSIBLE_CORE_UM) dHalf = dShould;
            }
            r.measuredCoreUm = dHalf;
        } else if (coreContrast >= Math.max(CORE_CONTRAST_MIN_LEVELS, CORE_CONTRAST_FRAC * (med - coreBase))) {
            // Low contrast: accept only a half-fall diameter within the
            // plausible multimode range.
            float dHalf = halfFallCoreUm(ps, rinMax, pxPerUm, coreRim, coreBase);
            // Outside 33 to 70 µm, the measurement stays -1 and the fiber is treated as
            // single-mode.
            if (dHalf >= FALLBACK_MIN_CORE_UM && dHalf <= MAX_PLAUSIBLE_CORE_UM)
                r.measuredCoreUm = dHalf;
        }
        // A core of -1 is below the multimode threshold, so the single-mode table applies.
        Profile detected = detectedProfileFor(r.measuredCoreUm, table);
        r.fiberTypeNote = typeNoteFor(r.measuredCoreUm, table, override);
        // The override changes only the limits applied; the detection note still reports the
        // measured core.
        Profile used = (override != null) ? override : detected;
        r.profile = used;

        // --- 6. Zone radii in pixels. ---
        final float rCoreZA = (used.coreZoneDiamUm / 2.0f) * pxPerUm;
        final float rB = (110.0f / 2.0f) * pxPerUm;
        final float rBouter = (135.0f / 2.0f) * pxPerUm; // zone D starts here
        final float rContact = (250.0f / 2.0f) * pxPerUm;
        // This caps detection at the largest ring fully inside the image.
        int detectR = (int) Math.min(rContact, rMax);
        r.contactZoneFullyVisible = (detectR >= (int) rContact);

        // --- 7. Radii near steep profile edges (and the very centre) are
        // excluded from defect detection. ---
        final float maxDiff = 2.2f;
        boolean[] edgeRaw = new boolean[rMax + 1];
        for (int i = 2; i < (rMax - 1); i++) {
            float dprof = Math.abs(ps[i + 1] - ps[i - 1]) / 2f;
            if (dprof > maxDiff) edgeRaw[i] = true;
        }
        // Each steep radius is widened by ±2 radii. Radii 0 to 2 are always excluded because the
        // central rings hold too few pixels for a stable median.
        boolean[] edgeNear = new boolean[rMax + 1];
        for (int i = 0; i <= rMax; i++) {
            if (i < 3) edgeNear[i] = true;
            else {
                boolean any = false;
                for (int j = -2; j <= 2; j++) {
                    int k = Math.min(rMax, Math.max(0, i + j));
                    if (edgeRaw[k]) { any = true; break; }
                }
                edgeNear[i] = any;
            }
        }

        // --- 8. Defect mask: significant deviation from the radial profile. ---
        final float floor = 16.0f, kSigma = 4.0f;
        boolean[] dmask = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            float dy = y - ccy;
            for (int x = 0; x < w; x++) {
                float dx = x - ccx;
                // The distance is truncated to an integer ring, the same way computeRadialProfile
                // bins pixels, so prof and sig index the matching ring.
                int rad = (int) (float) Math.sqrt(dx * dx + dy * dy);
                // Pixels beyond detectR are never checked, so the contact zone is only partly
                // searched when it leaves the image.
                if (rad > detectR) continue;
                if (edgeNear[rad]) continue;
                // Example: sigma 3 gives threshold 16 (the floor); sigma 6 gives 24.
                float thr = Math.max(floor, kSigma * sig[rad]);
                if (Math.abs(gray[y * w + x] - prof[rad]) > thr) dmask[y * w + x] = true;
            }
        }

        // --- 9. Connected components -> defects with oriented dimensions. ---
        int minArea = Math.max(4, (int) (Math.pow(pxPerUm * 0.9f, 2) * Math.PI));
        List<int[]> comps = connectedComponents(dmask, w, h, minArea, 400);
        for (int[] comp : comps) {
            Defect d = new Defect();
            d.areaPx = comp.length;
            // Eight directions over 0 to 157.5° are enough, because the extent along an angle
            // equals the extent along the opposite angle.
            final int A = 8; // projection directions, 22.5 deg apart
            // Row 0 holds the whole defect's min/max projections; rows 1 to 3 hold the pixels that
            // fall in zones A, B and contact.
            float[][] pmn = new float[4][A], pmx = new float[4][A];
            for (float[] row : pmn) Arrays.fill(row, Float.MAX_VALUE);
            for (float[] row : pmx) Arrays.fill(row, -Float.MAX_VALUE);
            int[] zAreaPx = new int[3];
            double sx = 0, sy = 0;
            for (int idx : comp) {
                int px = idx % w, py = idx / w;
                sx += px; sy += py;
                float dx = px - ccx, dy = py - ccy;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // Pixels between 110 and 135 µm diameter, and beyond the contact zone, are
                // ZONE_NONE. They count toward the whole-defect size but toward no zone. Example
                // at 3.2 px/µm and 25 µm zone A: A ≤ 40 px, B ≤ 176 px, contact 216 to 400 px.
                int z = (dist <= rCoreZA) ? ZONE_A : (dist <= rB) ? ZONE_B
                    : (dist > rBouter && dist <= rContact) ? ZONE_CONTACT : ZONE_NONE;
                for (int a = 0; a < A; a++) {
                    double th = a * Math.PI / A;
                    float proj = (float) (px * Math.cos(th) + py * Math.sin(th));
                    if (proj < pmn[0][a]) pmn[0][a] = proj;
                    if (proj > pmx[0][a]) pmx[0][a] = proj;
                    if (z < ZONE_NONE) {
                        if (proj < pmn[z + 1][a]) pmn[z + 1][a] = proj;
                        if (proj > pmx[z + 1][a]) pmx[z + 1][a] = proj;
                    }
                }
                if (z < ZONE_NONE) zAreaPx[z]++;
            }
            d.cx = (float) (sx / comp.length);
            d.cy = (float) (sy / comp.length);
            float lenPx = extent(pmn[0], pmx[0]);  // characteristic length = longest projection
            d.lengthUm = lenPx / pxPerUm;
            // Example: 60 px area and 30 px length give a 2 px width. That is at most 30/5, so the
            // defect is a scratch if 30 px is at least 4 µm.
            float widthPx = Math.max(1f, d.areaPx / Math.max(1f, lenPx)); // width ~ area / length (slender defect)
            d.widthUm = widthPx / pxPerUm;
            // scratch = slender (width <= length / 5) and at least 4 um long
            d.isScratch = (widthPx <= lenPx / 5f) && (d.lengthUm >= 4f);
            // The marker clears the defect by at least 6 px or 3 µm, whichever is larger.
            d.markRadiusPx = lenPx / 2f + Math.max(6f, pxPerUm * 3f);
            for (int z = 0; z < 3; z++) {
                d.zoneAreaPx[z] = zAreaPx[z];
                // The zone size is measured only over the pixels inside that zone, and is 0 when
                // none are.
                d.zoneSizeUm[z] = (zAreaPx[z] == 0) ? 0 : extent(pmn[z + 1], pmx[z + 1]) / pxPerUm;
            }
            r.defects.add(d);
        }

        // --- 10. Pass/fail rules, annotation, summary. ---
        applyRules(r, used);
        r.annotated = annotate(src, r, rCoreZA, rB, rBouter, rContact, detectR);
        r.summary = buildSummary(r, used);
        r.ok = true;
    }

    // Size-based rules per profile:
    //  fail = a defect over the size limit in zone A or over 25 um in zone B,
    //  or a scratch wider than 4 um in zone A; too many counted small
    //  defects/scratches in zone A also fail. Zone-B and contact-zone dust
    //  below the limits is only reported.
    private static void applyRules(Result r, Profile p) {
        float defBandHi = 3f, defSizeLim = 3f, scrSizeLim = 4f;
        // These defaults apply where a case leaves them unset: SM_PC_35 allows 1 defect and 1
        // scratch, and SM_PC_26 allows 1 defect.
        int defCount = 1, scrCount = 1;
        switch (p) {
            case MULTIMODE: defBandHi = 5f; defSizeLim = 5f; defCount = 4; scrCount = 4; break; // multimode limits
            case SM_PC_26: defBandHi = 3f; defSizeLim = 3f; scrCount = 2; break;
            case SM_PC_35: defBandHi = 3f; defSizeLim = 3f; break;
            case SM_PC_45: defBandHi = 3f; defSizeLim = 3f; scrCount = 0; break; // no counted scratches allowed
            case SM_APC:   defBandHi = 3f; defSizeLim = 3f; scrCount = 4; break;
            default: break;
        }

        List<Defect> bandDef = new ArrayList<>(), bandScr = new ArrayList<>();
        int smallDef = 0, smallScr = 0;
        int contactInfo = 0; // informative: defects in the 250 um contact zone (no pass/fail)
        for (Defect d : r.defects) {
            // Zone-A rules run before the zone-B and contact checks, so by then fails and counted
            // are final for zone A. This keeps a defect spanning several zones from also being
            // reported as informational.
            if (d.zoneAreaPx[ZONE_A] > 0) { // touches zone A
                float sz = d.zoneSizeUm[ZONE_A];
                boolean isScr = d.isScratch;
                // Scratch limits use the whole-defect width, not the zone-A extent. Scratches
                // under 3 µm wide are neither counted nor failed.
                if (isScr) {
                    if (d.widthUm > scrSizeLim) {
                        fail(r, d, String.format(Locale.US, "Scratch %.1f \u00b5m wide in core zone A (limit %.0f \u00b5m)", d.widthUm, scrSizeLim));
                        r.zoneAPassed = false; r.statScrOver++;
                    } else if (d.widthUm >= 3f) { // within the size limit: counted
                        smallScr++; bandScr.add(d); d.counted = true;
                    }
                } else if (sz > defSizeLim) {
                    fail(r, d, String.format(Locale.US, "Defect %.1f \u00b5m in core zone A (limit %.0f \u00b5m)", sz, defSizeLim));
                    r.zoneAPassed = false; r.statDefOver++;
                } else if (sz >= 2f) { // within the size limit: counted from 2 um
                    smallDef++; bandDef.add(d); d.counted = true;
                }
            }
            // Scratches are skipped in zone B entirely. A defect that already failed in zone A can
            // still fail here and add a second reason.
            if (d.zoneAreaPx[ZONE_B] > 0 && !d.isScratch) {
                float szB = d.zoneSizeUm[ZONE_B];
                if (szB > 25f) {            // absolute out-of-size ceiling: FAIL
                    fail(r, d, String.format(Locale.US, "Defect %.1f \u00b5m in cladding zone B (limit 25 \u00b5m)", szB));
                    r.zoneBPassed = false; r.statBOver++;
                } else if (!d.fails && !d.counted) {
                    // informational: > 5 um counts toward the advisory, 15-25 um is marked
                    if (szB > 5f) r.zoneBAdvisoryCount++;
                    if (szB > 15f) { d.zoneBOk = true; r.zoneBMarkedCount++; }
                }
            }
            // Size 5 µm or more counts as informative dust; only sizes over 25 µm get a gray
            // marker.
            if (d.zoneAreaPx[ZONE_CONTACT] > 0 && !d.fails && !d.counted) { // zone D 250 um - informative only
                float szD = d.zoneSizeUm[ZONE_CONTACT];
                if (szD >= 5f) contactInfo++;     // informative dust
                if (szD > 25f) d.infoOnly = true; // marked only above 25 um
            }
        }
        // Count allowance: too many small-band defects/scratches in zone A -> fail (RED).
        if (smallDef > defCount) {
            for (Defect d : bandDef) fail(r, d, null);
            r.reasons.add(String.format(Locale.US, "Too many defects %.0f-%.0f \u00b5m in core zone A: %d (max %d)", 2f, defBandHi, smallDef, defCount));
            r.zoneAPassed = false;
        }
        if (smallScr > scrCount) {
            for (Defect d : bandScr) fail(r, d, null);
            r.reasons.add(String.format(Locale.US, "Too many scratches %.0f-%.0f \u00b5m wide in core zone A: %d (max %d)", 3f, scrSizeLim, smallScr, scrCount));
            r.zoneAPassed = false;
        }
        r.statDefCounted = smallDef; r.statScrCounted = smallScr;
        r.limDefCount = defCount; r.limScrCount = scrCount;
        // defBandHi: per-profile upper bound of the counted "small defect" band
        r.defBandHi = defBandHi;
        r.contactInfoCount = contactInfo;

        // The verdict depends only on reasons, so any failure must go through fail() with a reason
        // or add one here. zoneAPassed and zoneBPassed are report flags only.
        r.passed = r.reasons.isEmpty();
        // advisory recommendation: fibre passes AND more than the limit of zone-B defects > 5 um
        r.zoneBAdvisory = r.passed && r.zoneBAdvisoryCount > ZONE_B_ADVISORY_LIMIT;
        if (r.zoneBAdvisory) r.advisoryMessage = advisoryMessageFor(r.zoneBAdvisoryCount);
    }

    /**
     * A null reason marks the defect as failing without adding a summary reason.
     */
    private static void fail(Result r, Defect d, String reason) {
        d.fails = true;
        if (reason != null) { d.failReason = reason; r.reasons.add(reason); }
    }

    /**
     * Core diameter from the first radius (starting at 2) where the smoothed
     * profile falls to halfway between {@code top} and {@code base}, or
     * {@code -1} when it never does up to {@code rinMax}.
     */
    private static float halfFallCoreUm(float[] ps, int rinMax, float pxPerUm, float top, float base) {
        // Example: with top 120 and base 40 the half level is 80. Crossing at radius 80 px at 3.2
        // px/µm gives 2 × 80 / 3.2 = 50 µm.
        float half = (top + base) / 2;
        for (int r = 2; r <= rinMax; r++)
            if (ps[r] <= half) return (2.0f * r) / pxPerUm;
        return -1f;
    }

    /**
     * Core diameter from the dome shoulder: the outermost radius whose value
     * is still above {@code base} plus a fraction of the dome height (at least
     * 3 levels), or {@code -1} when no such radius exists.
     */
    private static float shoulderCoreUm(float[] ps, int rinMax, float pxPerUm, float top, float base) {
        // Example: top 120 and base 40 give level 40 + max(3, 14.4) = 54.4.
        float level = base + Math.max(3f, DOME_SHOULDER_FRAC * (top - base));
        int outer = -1;
        for (int r = 2; r <= rinMax; r++)
            if (ps[r] > level) outer = r;   // outermost point above the shoulder
        // outer + 1 counts the last bright ring fully. No radius above the level gives -1.
        return (outer > 0) ? (2f * (outer + 1)) / pxPerUm : -1f;
    }

    // --- Annotation: rings + markers over the image (on a copy). ---
    // Zone A cyan, zone B yellow, contact zone D in ZONE_D_CIRCLE_COLOR (only
    // when fully inside the image), cladding green; defects red (fail),
    // orange (counted) or INFO_MARK_COLOR (informational).
    private static Bitmap annotate(Bitmap src, Result r, float cA, float cB, float bIn, float dIn, int dVisR) {
        // Drawing goes on a mutable ARGB_8888 copy; src is never drawn on.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(out);
        // The line width scales with the image: a 2000 px wide image gives 4 px, with a minimum of
        // 2 px.
        float lw = Math.max(2f, out.getWidth() / 500f);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(lw);
        ring.setPathEffect(new DashPathEffect(new float[]{lw * 4, lw * 4}, 0));
        // overlay list mirrors what is drawn on the bitmap
        r.overlays.clear();
        ring.setColor(0xFF00FFFF); // zone A - cyan
        cv.drawCircle(r.centerX, r.centerY, cA, ring);
        r.overlays.add(new Overlay("zoneA", r.centerX, r.centerY, cA, 0xFF00FFFF, lw, true, lw * 4, lw * 4));
        ring.setColor(0xFFFFFF00); // zone B - yellow
        cv.drawCircle(r.centerX, r.centerY, cB, ring);
        r.overlays.add(new Overlay("zoneB", r.centerX, r.centerY, cB, 0xFFFFFF00, lw, true, lw * 4, lw * 4));
        if (r.contactZoneFullyVisible) {     // zone D 250 um - colour ZONE_D_CIRCLE_COLOR
            ring.setColor(ZONE_D_CIRCLE_COLOR);
            cv.drawCircle(r.centerX, r.centerY, dIn, ring);
            r.overlays.add(new Overlay("contact", r.centerX, r.centerY, dIn, ZONE_D_CIRCLE_COLOR, lw, true, lw * 4, lw * 4));
        }
        Paint fib = new Paint(Paint.ANTI_ALIAS_FLAG);
        fib.setStyle(Paint.Style.STROKE);
        fib.setStrokeWidth(lw * 1.5f);
        fib.setColor(0xFF00FF00); // bright green - cladding (solid)
        cv.drawCircle(r.centerX, r.centerY, r.claddingRadiusPx, fib);
        r.overlays.add(new Overlay("cladding", r.centerX, r.centerY, r.claddingRadiusPx, 0xFF00FF00, lw * 1.5f, false, 0, 0));
        Paint mk = new Paint(Paint.ANTI_ALIAS_FLAG);
        mk.setStyle(Paint.Style.STROKE);
        mk.setStrokeWidth(lw * 1.5f);
        // Marker priority is failing (red), then counted (orange), then informational (gray). Each
        // defect gets at most one marker.
        for (Defect d : r.defects) {
            if (d.fails) { mk.setColor(0xFFFF0000); cv.drawCircle(d.cx, d.cy, d.markRadiusPx, mk); r.overlays.add(new Overlay("defect", d.cx, d.cy, d.markRadiusPx, 0xFFFF0000, lw * 1.5f, false, 0, 0)); }
            else if (d.counted) { mk.setColor(0xFFFFA500); cv.drawCircle(d.cx, d.cy, d.markRadiusPx, mk); r.overlays.add(new Overlay("defect", d.cx, d.cy, d.markRadiusPx, 0xFFFFA500, lw * 1.5f, false, 0, 0)); }
            else if (d.zoneBOk || d.infoOnly) { // informational marking - single colour, thinner stroke
                mk.setColor(INFO_MARK_COLOR); mk.setStrokeWidth(lw);
                cv.drawCircle(d.cx, d.cy, d.markRadiusPx, mk);
                r.overlays.add(new Overlay("defect", d.cx, d.cy, d.markRadiusPx, INFO_MARK_COLOR, lw, false, 0, 0));
                // The paint is shared, so the thicker stroke is restored for the next defect.
                mk.setStrokeWidth(lw * 1.5f);
            }
            // pass & in limits => no marker (shown as statistic only)
        }
        return out;
    }

    private static String buildSummary(Result r, Profile used) {
        StringBuilder sb = new StringBuilder();
        // always on top: what was detected from the core + the limits used
        sb.append(r.fiberTypeNote).append("\nApplied limits: ")
          .append(used.label).append('\n');
        sb.append(String.format(Locale.US, "Scale: %.2f px/\u00b5m (cladding \u2300 125 \u00b5m = %.0f px)\n", r.pxPerUm, 2f * r.claddingRadiusPx));
        sb.append(String.format(Locale.US,
            "Zones: A core \u2300 %.0f \u00b5m (cyan) | B to \u2300 110 \u00b5m (yellow) | cladding (green)\n", used.coreZoneDiamUm));
        if (!r.contactZoneFullyVisible) sb.append("Note: 250 \u00b5m contact zone only partially visible in image\n");
        int nf = 0, nc = 0;
        for (Defect d : r.defects) { if (d.fails) nf++; else if (d.counted) nc++; }
        sb.append(String.format(Locale.US, "Features detected: %d (fail: %d, counted within limits: %d)\n",
            r.defects.size(), nf, nc));
        if (r.zoneBMarkedCount > 0)
            sb.append(String.format(Locale.US,
                "Zone B defects 15-25 \u00b5m: %d (marked gray) - within limits, no count limit applies\n", r.zoneBMarkedCount));
        if (r.zoneBAdvisory)
            sb.append(r.advisoryMessage).append(" Informational only - does not affect PASS/FAIL.\n");
        if (r.contactInfoCount > 0)
            sb.append(String.format(Locale.US,
                "Informative: %d particle(s) \u2265 5 \u00b5m in contact zone (those >25 \u00b5m marked gray) - no pass/fail requirement in IEC 61300-3-35:2022\n",
                r.contactInfoCount));
        if (r.passed) {
            sb.append("\nAll IEC 61300-3-35 Annex A criteria met.");
        } else {
            sb.append("\nFailure reasons:\n");
            for (String reason : r.reasons) sb.append("  \u2022 ").append(reason).append('\n');
            sb.append("\nFailing features (red):\n");
            for (Defect d : r.defects) {
                if (!d.fails) continue;
                // The distance is measured from the defect centroid, not its nearest pixel.
                float distUm = (float) Math.hypot(d.cx - r.centerX, d.cy - r.centerY) / r.pxPerUm;
                sb.append(String.format(Locale.US, "  \u2022 %s %.1f \u00b5m at %.0f \u00b5m from center\n",
                    d.isScratch ? "scratch" : "defect", d.lengthUm, distUm));
            }
        }
        return sb.toString();
    }

    /** Criteria table labels for GUI/report: 5 rows. */
    public static String[] criteriaLabels(Result r) {
        // defBandHi is 3 or 5, so the labels read 2-3 µm or 2-5 µm.
        int hi = Math.round(r.defBandHi);
        return new String[] {
            String.format(Locale.US, "2-%d\u00b5m defects:\n%s", hi, allow(r.limDefCount)),
            String.format(Locale.US, ">%d\u00b5m defects:\nnone", hi),
            String.format(Locale.US, "3-4\u00b5m scratches:\n%s", allow(r.limScrCount)),
            ">4\u00b5m scratches:\nnone",
            ">25\u00b5m defects:\nnone",
        };
    }

    private static String allow(int n) {
        // A limit of 0 reads "none", as for SM_PC_45 scratches.
        return (n <= 0) ? "none" : ("max " + n);
    }

    // --- Radial profile: median intensity + robust spread per radius, plus smoothed profile. ---
    private static class RadialProfile {
        int rMax;
        float[] prof, ps, sigma;
    }

    /**
     * Median brightness and IQR-based spread per integer radius from the
     * centre, using a 256-bin histogram per radius. Returns {@code null} when
     * the usable radius is below 30 px.
     */
    private static RadialProfile computeRadialProfile(int[] gray, int w, int h,
                                                      float ccx, float ccy, int med) {
        // rMax is the distance to the nearest border minus 2, so every ring up to rMax lies wholly
        // inside the image and its histogram is complete.
        int rMax = (int) Math.min(Math.min(ccx, w - 1 - ccx), Math.min(ccy, h - 1 - ccy)) - 2;
        if (rMax < 30) return null;
        int[][] hist = new int[rMax + 1][256];
        int[] cnt = new int[rMax + 1];
        for (int y = 0; y < h; y++) {
            float dy = y - ccy;
            for (int x = 0; x < w; x++) {
                float dx = x - ccx;
                int r = (int) Math.sqrt(dx * dx + dy * dy);
                if (r > rMax) continue;
                hist[r][gray[y * w + x]]++;
                cnt[r]++;
            }
        }
        RadialProfile rp = new RadialProfile();
        rp.rMax = rMax;
        rp.prof = new float[rMax + 1];
        rp.sigma = new float[rMax + 1];
        for (int r = 0; r <= rMax; r++) {
            if (cnt[r] == 0) { // empty ring: repeat the previous value
                // An empty ring copies its inner neighbour, or the background at radius 0, with a
                // neutral spread of 8.
                rp.prof[r] = r > 0 ? rp.prof[r - 1] : med;
                rp.sigma[r] = 8f;
                continue;
            }
            rp.prof[r] = percentile(hist[r], cnt[r], 0.50f);
            int q25 = percentile(hist[r], cnt[r], 0.25f), q75 = percentile(hist[r], cnt[r], 0.75f);
            // IQR / 1.349 is the standard deviation of a normal distribution with that IQR. The
            // floor of 2 keeps very flat rings from producing tiny thresholds.
            rp.sigma[r] = Math.max(2f, (q75 - q25) / 1.349f);
        }
        rp.ps = smooth(rp.prof, 2);
        return rp;
    }

    /**
     * Cladding edge on the radial profile: the darkest radius within 4/5 of
     * the range, then the first radius where the profile climbs halfway back
     * to the background.
     *
     * @return {rinMax, rCladding} on success, or {@code null}.
     */
    private static int[] findCladding(RadialProfile rp, int med, int dirtLevel) {
        float[] ps = rp.ps;
        int rinMax = 5;
        // The search stops at 4/5 of rMax, leaving room outside the dark ring to find the climb
        // back to the background.
        for (int r = 5; r <= rp.rMax * 4 / 5; r++) if (ps[r] < ps[rinMax]) rinMax = r;
        // A darkest level above the dirt threshold means no dark cladding ring is present.
        if (ps[rinMax] > dirtLevel) return null;
        // Example: dark level 30 and background 180 give a crossing level of 105.
        float halfL = (ps[rinMax] + med) / 2f;
        int rCladding = -1;
        for (int r = rinMax; r <= rp.rMax; r++)
            if (ps[r] >= halfL) { rCladding = r; break; }
        if (rCladding < 0) return null;
        return new int[]{rinMax, rCladding};
    }

    /**
     * Refines the cladding centre by fitting a circle to the rim crossings
     * (halfway between the dark ring level and the background) along 72 rays,
     * twice. Crossings far from the median radius are dropped.
     *
     * @return {x, y, radius}, or {@code null} when the fit is unreliable.
     */
    private static float[] refineCenterByEdge(int[] gray, int w, int h, float ccx, float ccy,
                                              float rCladding, float rinMax, int med) {
        float ccr = rCladding;
        // The parameter named rinMax carries a gray level here, not a radius.
        float halfL = (rinMax + med) / 2f;
        for (int iter = 0; iter < 2; iter++) {
            final int DIRS = 72;
            float[] rim = new float[DIRS];
            int n = 0;
            for (int d = 0; d < DIRS; d++) {
                double a = d * 2 * Math.PI / DIRS;
                float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
                rim[d] = Float.NaN;
                // Rays scan from 0.72 to 1.35 times the current radius, looking only for a
                // dark-to-bright crossing near the rim.
                float r0 = 0.72f * ccr, rEnd = 1.35f * ccr;
                float prev = sample(gray, w, h, ccx + ux * r0, ccy + uy * r0);
                for (float s = r0 + 1; s <= rEnd; s += 1f) {
                    float cur = sample(gray, w, h, ccx + ux * s, ccy + uy * s);
                    if (prev < halfL && cur >= halfL) { rim[d] = s - 0.5f; n++; break; }
                    prev = cur;
                }
            }
            // At least 36 of 72 rays must find a crossing.
            if (n < DIRS / 2) return null;
            // outlier filter: drop crossings more than 12 % from the median radius
            float[] tmp = new float[n];
            int t = 0;
            for (float v : rim) if (!Float.isNaN(v)) tmp[t++] = v;
            Arrays.sort(tmp);
            float med2 = tmp[n / 2];
            double Sxx = 0, Sxy = 0, Syy = 0, Sx = 0, Sy = 0, Sxz = 0, Syz = 0, Sz = 0;
            int m = 0;
            for (int d = 0; d < DIRS; d++) {
                // Example: a median of 200 px keeps crossings from 176 to 224 px.
                if (Float.isNaN(rim[d]) || Math.abs(rim[d] - med2) > 0.12f * med2) continue;
                double a = d * 2 * Math.PI / DIRS;
                double x = ccx + rim[d] * Math.cos(a), y = ccy + rim[d] * Math.sin(a);
                double z = x * x + y * y;
                Sxx += x * x; Sxy += x * y; Syy += y * y; Sx += x; Sy += y;
                Sxz += x * z; Syz += y * z; Sz += z; m++;
            }
            // At least 24 inliers are required for the fit.
            if (m < DIRS / 3) return null;
            // algebraic circle fit: x^2+y^2 = D*x + E*y + F -> centre a=D/2, b=E/2, radius sqrt(F+a^2+b^2)
            double[][] AM = {{Sxx, Sxy, Sx}, {Sxy, Syy, Sy}, {Sx, Sy, m}};
            double[] rhs = {Sxz, Syz, Sz};
            double[] sol = solve3(AM, rhs);
            if (sol == null) return null;
            float nx = (float) (sol[0] / 2), ny = (float) (sol[1] / 2);
            float nr = (float) Math.sqrt(sol[2] + nx * nx + ny * ny);
            // guard: reject implausible radius changes or a centre at the image border
            if (nr < 0.6f * ccr || nr > 1.5f * ccr
                    || nx < 2 || ny < 2 || nx > w - 3 || ny > h - 3) return null;
            ccx = nx; ccy = ny; ccr = nr;
        }
        return new float[]{ccx, ccy, ccr};
    }

    private static float sample(int[] g, int w, int h, float x, float y) {
        // 3x3 box mean around the nearest pixel; 255 outside the usable area
        int x0 = Math.round(x), y0 = Math.round(y);
        // Out-of-range samples read as 255, so a ray that reaches the border counts as bright.
        if (x0 < 1 || y0 < 1 || x0 >= w - 1 || y0 >= h - 1) return 255f;
        int s = 0;
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) s += g[(y0 + j) * w + (x0 + i)];
        return s / 9f;
    }

    /**
     * A and b are modified in place. Null means a pivot below 1e-9, i.e. the rim points are
     * collinear or too few.
     */
    private static double[] solve3(double[][] A, double[] b) {
        int n = 3; // Gauss-Jordan elimination with partial pivoting; null when singular
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int i = c + 1; i < n; i++) if (Math.abs(A[i][c]) > Math.abs(A[p][c])) p = i;
            if (Math.abs(A[p][c]) < 1e-9) return null;
            double[] t = A[c]; A[c] = A[p]; A[p] = t;
            double bt = b[c]; b[c] = b[p]; b[p] = bt;
            for (int i = 0; i < n; i++) if (i != c) {
                double fct = A[i][c] / A[c][c];
                for (int j = c; j < n; j++) A[i][j] -= fct * A[c][j];
                b[i] -= fct * b[c];
            }
        }
        return new double[]{b[0] / A[0][0], b[1] / A[1][1], b[2] / A[2][2]};
    }

    private static int percentile(int[] hist, int n, float q) {
        // The result is the lowest level whose cumulative count reaches n × q (at least 1).
        // Example: n = 10 and q = 0.5 give target 5. An empty histogram returns 255.
        int target = Math.max(1, (int) (n * q));
        int s = 0;
        for (int v = 0; v < 256; v++) {
            s += hist[v];
            if (s >= target) return v;
        }
        return 255;
    }

    // 1-D mean filter of radius rad (for smoothing the radial profile).
    private static float[] smooth(float[] a, int rad) {
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            float s = 0; int c = 0;
            for (int j = -rad; j <= rad; j++) {
                int k = i + j;
                if (k < 0 || k >= a.length) continue;
                s += a[k]; c++;
            }
            out[i] = s / c;
        }
        return out;
    }

    // Maximal projection size (px) in one of the 8 directions -> characteristic defect length.
    private static float extent(float[] mn, float[] mx) {
        float best = 0;
        for (int a = 0; a < 8; a++) {
            // Directions with no pixels, where min still exceeds max, are skipped, so an empty set
            // gives 0.
            if (mx[a] < mn[a]) continue;
            // The +1 counts both end pixels; a single pixel has extent 1.
            float e = mx[a] - mn[a] + 1f;
            if (e > best) best = e;
        }
        return best;
    }

    // --- Centre of the largest dark connected region, searched at half resolution. ---
    private static float[] findDarkCenter(int[] gray, int w, int h, int dirtLimit) {
        // Only every second pixel is read, and only the inner 3/4 of each axis. Example: w = 640
        // gives hw = 320 and columns 40 to 279 at half resolution.
        int hw = w / 2, hh = h / 2;
        boolean[] dark = new boolean[hw * hh];
        for (int y = hh / 8; y < hh * 7 / 8; y++)
            for (int x = hw / 8; x < hw * 7 / 8; x++)
                if (gray[(y * 2) * w + x * 2] < dirtLimit) dark[y * hw + x] = true;
        int[] lab = new int[hw * hh];
        int[] stackBuf = new int[hw * hh];
        int lid = 0, bestSize = 0;
        double bestX = 0, bestY = 0;
        for (int i = 0; i < dark.length; i++) {
            if (!dark[i] || lab[i] != 0) continue;
            lid++;
            int sp = 0, sz = 0;
            double sxl = 0, syl = 0;
            stackBuf[sp++] = i;
            lab[i] = lid;
            while (sp > 0) {
                int idx = stackBuf[--sp];
                int cx = idx % hw, cy = idx / hw;
                sz++;
                sxl += cx;
                syl += cy;
                // This search is 4-connected, unlike the 8-connected defect components.
                for (int d = 0; d < 4; d++) {
                    int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (nx < 0 || ny < 0 || nx >= hw || ny >= hh) continue;
                    int ni = ny * hw + nx;
                    if (dark[ni] && lab[ni] == 0) {
                        lab[ni] = lid;
                        stackBuf[sp++] = ni;
                    }
                }
            }
            if (sz > bestSize) {
                bestSize = sz;
                bestX = sxl / sz;
                bestY = syl / sz;
            }
        }
        // The region needs at least 80 half-resolution pixels, about 320 full-resolution pixels.
        if (bestSize < 80) return null;
        return new float[]{(float) bestX * 2, (float) bestY * 2}; // half-res -> full-res
    }

    private static List<int[]> connectedComponents(boolean[] mask, int w, int h, int minSize, int maxCount) {
        List<int[]> out = new ArrayList<>();
        boolean[] vis = new boolean[mask.length];
        int[] stackBuf = new int[mask.length];
        List<Integer> comp = new ArrayList<>();
        for (int s = 0; s < mask.length; s++) {
            if (!mask[s] || vis[s]) continue;
            int sp = 0;
            comp.clear();
            stackBuf[sp++] = s;
            vis[s] = true;
            while (sp > 0) {
                int idx = stackBuf[--sp];
                comp.add(idx);
                int cx = idx % w, cy = idx / w;
                // This search is 8-connected, so diagonal pixels join one defect.
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int nx = cx + dx, ny = cy + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        int ni = ny * w + nx;
                        if (mask[ni] && !vis[ni]) {
                            vis[ni] = true;
                            if (sp < stackBuf.length) {
                                stackBuf[sp++] = ni;
                            }
                        }
                    }
            }
            // Components smaller than minSize are dropped, but their pixels stay visited.
            if (comp.size() >= minSize) {
                int[] arr = new int[comp.size()];
                for (int i = 0; i < arr.length; i++) arr[i] = comp.get(i);
                out.add(arr);
                if (out.size() >= maxCount) break;
            }
        }
        return out;
    }
}
