/*
 * Runs the fiber-inspection analysis on a bitmap through a native library and maps the result into
 * a FiberInspection.Result, or uses the pure-Java FiberInspection engine when the library is
 * unavailable or the call throws. The library loads once when the class initializes, and the
 * AVAILABLE flag it sets decides which path every later call takes. Data crosses the JNI boundary
 * as flat arrays: a float array at fixed S_ slots, D_STRIDE floats per defect, O_STRIDE floats per
 * overlay, and a String array for reasons. These offsets must match the native layout exactly.
 * buildRecordJson packs a finished Result in that same layout so the native side can write the
 * record JSON.
 */
package com.bralaren.inspection;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * The native front of the inspection pipeline. The CLASS NAME MUST STAY, the native functions bind
 * by it.
 *
 * <p>If the library will not load, or the native call fails, analysis falls back to the pure-Java
 * engine. {@link #isNative()} tells which engine is running and every fallback is logged.
 */
public final class NativeFiberEngine {

  private static final String TAG = "NativeFiberEngine";

  /**
   * Set exactly once by the static initializer and never changed afterwards, so every method sees
   * the same engine choice for the life of the process.
   */
  private static final boolean AVAILABLE;

  static {
    boolean ok;
    try {
      // UnsatisfiedLinkError is an Error, not an Exception, which is why the catch takes
      // Throwable; a narrower catch would let a missing library fail class initialization.
      System.loadLibrary("fiberengine");
      ok = true;
    } catch (Throwable t) {
      Log.e(TAG, "native engine unavailable, Java fallback will be used", t);
      ok = false;
    }
    // Assigned through the local because a static final field may not be assigned in both the try
    // and the catch branch.
    AVAILABLE = ok;
  }

  /**
   * No instances; every member is static.
   */
  private NativeFiberEngine() {
  }

  public static boolean isNative() {
    return AVAILABLE;
  }

  /**
   * Run the whole pipeline on an ARGB bitmap. Failures come back as an {@code ok == false} Result
   * carrying a readable message.
   */
  public static FiberInspection.Result analyze(Bitmap bitmap, FiberInspection.SmTable table) {
    // A null profile means no forced profile, and the native side receives it as -1.
    return analyze(bitmap, table, null);
  }

  /**
   * A null profile is passed to the native side as -1. Falls back to the pure-Java engine if the
   * native call throws, and logs that it did.
   */
  public static FiberInspection.Result analyze(Bitmap bitmap, FiberInspection.SmTable table, FiberInspection.Profile forcedProfile) {
    // Checked first so that a missing library costs no JNI attempt and is logged with its own
    // message.
    if (!AVAILABLE) {
      Log.e(TAG, "analysis ran on the JAVA FALLBACK - native library missing");
      return FiberInspection.analyze(bitmap, table, forcedProfile);
    }
    // A non-zero native status does not throw. It comes back as an ok == false Result, so only
    // exceptions reach the Java fallback, for example a bad profile ordinal while unpacking.
    try {
      FiberInspection.Result native_ = analyzeNative(bitmap, table, forcedProfile);
      // The cross-check runs the full Java analysis a second time on the same frame, so it doubles
      // the cost, and only while FiberDebug.enabled() is true.
      if (FiberDebug.enabled()) {
        crossCheck(native_, bitmap, table, forcedProfile);
      }
      return native_;
    } catch (Throwable t) {
      Log.e(TAG, "analysis ran on the JAVA FALLBACK - native call failed", t);
      return FiberInspection.analyze(bitmap, table, forcedProfile);
    }
  }

  /**
   * Debug-only: run the Java port against the same bitmap and complain loudly if the two disagree.
   */
  private static void crossCheck(FiberInspection.Result native_, Bitmap bitmap, FiberInspection.SmTable table, FiberInspection.Profile forcedProfile) {
    // Wrapped in its own try so that a failure in the Java run is only logged and the native
    // result is still returned.
    try {
      FiberInspection.Result java = FiberInspection.analyze(bitmap, table, forcedProfile);
      StringBuilder diff = new StringBuilder();
      if (native_.ok != java.ok) {
        diff.append("ok ").append(native_.ok).append("/").append(java.ok).append(' ');
      }
      if (native_.passed != java.passed) {
        diff.append("passed ");
      }
      if (native_.zoneAPassed != java.zoneAPassed) {
        diff.append("zoneA ");
      }
      if (native_.zoneBPassed != java.zoneBPassed) {
        diff.append("zoneB ");
      }
      if (native_.profile != java.profile) {
        diff.append("profile ");
      }
      // Comparing raw bits flags any difference in the last bit, treats two NaNs with the same
      // bits as equal, and treats 0.0 and -0.0 as different.
      if (Float.floatToIntBits(native_.centerX) != Float.floatToIntBits(java.centerX) || Float.floatToIntBits(native_.centerY) != Float.floatToIntBits(java.centerY)) {
        diff.append("centre ");
      }
      if (Float.floatToIntBits(native_.claddingRadiusPx) != Float.floatToIntBits(java.claddingRadiusPx)) {
        diff.append("radius ");
      }
      if (Float.floatToIntBits(native_.measuredCoreUm) != Float.floatToIntBits(java.measuredCoreUm)) {
        diff.append("core ");
      }
      // Only the defect counts are compared, not the fields of each defect.
      if (native_.defects.size() != java.defects.size()) {
        diff.append("defects ").append(native_.defects.size()).append("/").append(java.defects.size()).append(' ');
      }
      if (!native_.reasons.equals(java.reasons)) {
        diff.append("reasons ");
      }
      if (native_.statDefCounted != java.statDefCounted || native_.statDefOver != java.statDefOver || native_.statScrCounted != java.statScrCounted || native_.statScrOver != java.statScrOver || native_.statBOver != java.statBOver) {
        diff.append("stats ");
      }
      // Each mismatch adds a word followed by a space, for example "passed zoneB ", so an empty
      // builder means the two engines agreed.
      if (diff.length() > 0) {
        Log.e(TAG, "ENGINE DIVERGENCE - native and Java disagree on: " + diff + "- record this frame and file it, this is the drift the shared engine exists to prevent");
      }
    } catch (Throwable t) {
      Log.e(TAG, "cross-check itself failed", t);
    }
  }

  private static FiberInspection.Result analyzeNative(Bitmap bitmap, FiberInspection.SmTable table, FiberInspection.Profile forcedProfile) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // One ARGB int per pixel with row stride w, packed row by row; for example, 640x480 gives
    // 307200 ints.
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    // The native side writes into these caller-allocated arrays, and their sizes come from the
    // constants below, which bound what it may write.
    float[] scalars = new float[S_COUNT];
    float[] defects = new float[MAX_DEFECTS * D_STRIDE];
    float[] overlays = new float[MAX_OVERLAYS * O_STRIDE];
    String[] reasons = new String[MAX_REASONS];

    // Returns 0 on success; any other value is a status code for messageForStatus.
    int status = nativeAnalyze(pixels, w, h, table.ordinal(), forcedProfile == null ? -1 : forcedProfile.ordinal(), scalars, defects, overlays, reasons);

    FiberInspection.Result r = new FiberInspection.Result();
    // On failure nothing else is read from the arrays, and the Result carries only ok and error.
    if (status != 0) {
      r.ok = false;
      r.error = messageForStatus(status);
      return r;
    }

    r.centerX = scalars[S_CENTER_X];
    r.centerY = scalars[S_CENTER_Y];
    r.claddingRadiusPx = scalars[S_CLADDING_RADIUS_PX];
    r.pxPerUm = scalars[S_PX_PER_UM];
    r.measuredCoreUm = scalars[S_MEASURED_CORE_UM];
    // The profile ordinal travels as a float; an index outside values() throws, and analyze then
    // falls back to Java.
    r.profile = FiberInspection.Profile.values()[(int) scalars[S_PROFILE]];
    // Booleans are encoded as floats, and any non-zero value reads as true.
    r.passed = scalars[S_PASSED] != 0;
    r.zoneAPassed = scalars[S_ZONE_A_PASSED] != 0;
    r.zoneBPassed = scalars[S_ZONE_B_PASSED] != 0;
    r.statDefCounted = (int) scalars[S_STAT_DEF_COUNTED];
    r.statDefOver = (int) scalars[S_STAT_DEF_OVER];
    r.statScrCounted = (int) scalars[S_STAT_SCR_COUNTED];
    r.statScrOver = (int) scalars[S_STAT_SCR_OVER];
    r.statBOver = (int) scalars[S_STAT_B_OVER];
    r.limDefCount = (int) scalars[S_LIM_DEF_COUNT];
    r.limScrCount = (int) scalars[S_LIM_SCR_COUNT];
    r.defBandHi = scalars[S_DEF_BAND_HI];
    r.contactInfoCount = (int) scalars[S_CONTACT_INFO_COUNT];
    r.zoneBMarkedCount = (int) scalars[S_ZONE_B_MARKED];
    r.zoneBAdvisoryCount = (int) scalars[S_ZONE_B_ADVISORY_COUNT];
    r.zoneBAdvisory = scalars[S_ZONE_B_ADVISORY] != 0;
    r.contactZoneFullyVisible = scalars[S_CONTACT_FULLY_VISIBLE] != 0;

    // Defect i starts at i * D_STRIDE, so defect 2 starts at 34 and its cy is at 35. A count above
    // MAX_DEFECTS indexes past the array and throws, which sends analyze to the fallback.
    int defectCount = (int) scalars[S_DEFECT_COUNT];
    for (int i = 0; i < defectCount; i++) {
      int o = i * D_STRIDE;
      FiberInspection.Defect d = new FiberInspection.Defect();
      d.cx = defects[o + D_CX];
      d.cy = defects[o + D_CY];
      d.areaPx = (int) defects[o + D_AREA_PX];
      d.lengthUm = defects[o + D_LENGTH_UM];
      d.widthUm = defects[o + D_WIDTH_UM];
      d.isScratch = defects[o + D_IS_SCRATCH] != 0;
      // Three zones: sizes at offsets 6 to 8, pixel areas at 9 to 11.
      for (int zi = 0; zi < 3; zi++) {
        d.zoneSizeUm[zi] = defects[o + D_ZONE_SIZE_0 + zi];
        d.zoneAreaPx[zi] = (int) defects[o + D_ZONE_AREA_0 + zi];
      }
      d.markRadiusPx = defects[o + D_MARK_RADIUS_PX];
      d.fails = defects[o + D_FAILS] != 0;
      d.counted = defects[o + D_COUNTED] != 0;
      d.infoOnly = defects[o + D_INFO_ONLY] != 0;
      d.zoneBOk = defects[o + D_ZONE_B_OK] != 0;
      r.defects.add(d);
    }

    int reasonCount = (int) scalars[S_REASON_COUNT];
    // Stops at the reported count or at the first null entry, whichever comes first.
    for (int i = 0; i < reasonCount && reasons[i] != null; i++) {
      r.reasons.add(reasons[i]);
    }

    // These text and image fields are produced in Java even on the native path, from the values
    // just unpacked. The four ring radii and the analysis radius are taken from the scalars only
    // for annotation and are not stored in the Result.
    r.fiberTypeNote = FiberInspection.typeNoteFor(r.measuredCoreUm, table, forcedProfile);
    if (r.zoneBAdvisory) {
      r.advisoryMessage = FiberInspection.advisoryMessageFor(r.zoneBAdvisoryCount);
    }
    r.annotated = FiberInspection.annotateFor(bitmap, r, scalars[S_R_A], scalars[S_R_B], scalars[S_R_CIN], scalars[S_R_COUT], (int) scalars[S_ANALYSIS_R]);

    // Runs after every other field is filled because the summary is built from r.
    r.summary = FiberInspection.buildSummaryFor(r, r.profile);
    // ok is set last, once every field has been filled.
    r.ok = true;
    return r;
  }

  /**
   * Turns a native status code into user-facing text, preferring the wording the native side
   * supplies.
   */
  private static String messageForStatus(int status) {
    try {
      // Guarded so that no native call is attempted without the library; any throw here is
      // swallowed and the fixed table below is used.
      if (AVAILABLE) {
        String msg = nativeStatusMessage(status);
        // A null or empty string falls through to the built-in wording.
        if (msg != null && !msg.isEmpty()) {
          return msg;
        }
      }
    } catch (Throwable ignored) {
    }
    // Reached when the native side gives no message. Kept so the screen never shows a number
    // instead of a sentence.
    switch (status) {
      case 1:
        return "Image too small for analysis";
      case 2:
        return "Image too dark / low contrast to analyze (underexposed)";
      case 3:
        return "Image overexposed - too bright to detect the cladding ring";
      case 4:
        return "Fiber cladding not found. Please center the dark fiber circle in the image and adjust the focus. For different connector types, such as APC connectors, please use the appropriate probe tip to ensure proper alignment and clear imaging.";
      case 5:
        return "Fiber circle too close to the image edge";
      case 6:
        return "No dark cladding ring detected - check focus/centering";
      case 7:
        return "Cladding circle could not be measured reliably";
      case 8:
        return "Image too blurred / out of focus for reliable defect detection";
      // Unknown codes still give a sentence, for example status 9 gives "Analysis failed (native
      // status 9)".
      default:
        return "Analysis failed (native status " + status + ")";
    }
  }

  // The JNI symbol is derived from the class name and package, do not rename either.
  static native int nativeAnalyze(int[] pixels, int w, int h, int tableOrdinal, int forcedProfileOrdinal, float[] scalars, float[] defects, float[] overlays, String[] reasons);

  static native String nativeStatusMessage(int status);

  // Slots in the scalar array exchanged with the native side.
  private static final int S_STATUS = 0;
  private static final int S_CENTER_X = 1;
  private static final int S_CENTER_Y = 2;
  private static final int S_CLADDING_RADIUS_PX = 3;
  private static final int S_PX_PER_UM = 4;
  private static final int S_MEASURED_CORE_UM = 5;
  private static final int S_PROFILE = 6;
  private static final int S_PASSED = 7;
  private static final int S_ZONE_A_PASSED = 8;
  private static final int S_ZONE_B_PASSED = 9;
  private static final int S_STAT_DEF_COUNTED = 10;
  private static final int S_STAT_DEF_OVER = 11;
  private static final int S_STAT_SCR_COUNTED = 12;
  private static final int S_STAT_SCR_OVER = 13;
  private static final int S_STAT_B_OVER = 14;
  private static final int S_LIM_DEF_COUNT = 15;
  private static final int S_LIM_SCR_COUNT = 16;
  private static final int S_DEF_BAND_HI = 17;
  private static final int S_CONTACT_INFO_COUNT = 18;
  private static final int S_ZONE_B_MARKED = 19;
  private static final int S_ZONE_B_ADVISORY_COUNT = 20;
  private static final int S_ZONE_B_ADVISORY = 21;
  private static final int S_CONTACT_FULLY_VISIBLE = 22;
  private static final int S_R_A = 23;
  private static final int S_R_B = 24;
  private static final int S_R_CIN = 25;
  private static final int S_R_COUT = 26;
  private static final int S_ANALYSIS_R = 27;
  private static final int S_DEFECT_COUNT = 28;
  private static final int S_OVERLAY_COUNT = 29;
  private static final int S_REASON_COUNT = 30;
  /**
   * The array length is one past the last slot, 30; a new slot needs this raised and the native
   * layout changed to match.
   */
  private static final int S_COUNT = 31;

  // Field offsets within one defect, D_STRIDE floats per defect.
  private static final int D_CX = 0;
  private static final int D_CY = 1;
  private static final int D_AREA_PX = 2;
  private static final int D_LENGTH_UM = 3;
  private static final int D_WIDTH_UM = 4;
  private static final int D_IS_SCRATCH = 5;
  /**
   * Three consecutive floats each: zone sizes at 6, 7, 8 and zone areas at 9, 10, 11.
   */
  private static final int D_ZONE_SIZE_0 = 6;
  private static final int D_ZONE_AREA_0 = 9;
  private static final int D_MARK_RADIUS_PX = 12;
  private static final int D_FAILS = 13;
  private static final int D_COUNTED = 14;
  private static final int D_INFO_ONLY = 15;
  private static final int D_ZONE_B_OK = 16;
  /**
   * One past the last offset, 16, and it must equal the native per-defect width.
   */
  private static final int D_STRIDE = 17;

  /**
   * Preallocates 400 × 17 = 6800 floats per native analysis.
   */
  private static final int MAX_DEFECTS = 400;
  private static final int MAX_REASONS = 64;

  /** Whether the native record builder can be used. */
  static boolean recordBuilderAvailable() {
    // Same flag as isNative(); the record builder needs the same library.
    return AVAILABLE;
  }

  /**
   * Packs the result into float arrays and has the native side build the record JSON.
   */
  static String buildRecordJson(FiberInspection.Result r, int fiberNo, int fiberEnd, String probeSsid, long timestampMs, float viewDiameterUm, String imageFormat, int imageWidth,
      int imageHeight, String imageData) {
    float[] s = new float[S_COUNT];
    // Only success or failure is packed here, as 0 or 1, not the original native status code.
    s[S_STATUS] = r.ok ? 0 : 1;
    s[S_CENTER_X] = r.centerX;
    s[S_CENTER_Y] = r.centerY;
    s[S_CLADDING_RADIUS_PX] = r.claddingRadiusPx;
    s[S_PX_PER_UM] = r.pxPerUm;
    s[S_MEASURED_CORE_UM] = r.measuredCoreUm;
    // A null profile packs as 0, the same as the first constant, so the two cannot be told apart
    // on the native side.
    s[S_PROFILE] = r.profile == null ? 0 : r.profile.ordinal();
    s[S_PASSED] = r.passed ? 1 : 0;
    s[S_ZONE_A_PASSED] = r.zoneAPassed ? 1 : 0;
    s[S_ZONE_B_PASSED] = r.zoneBPassed ? 1 : 0;
    s[S_STAT_DEF_COUNTED] = r.statDefCounted;
    s[S_STAT_DEF_OVER] = r.statDefOver;
    s[S_STAT_SCR_COUNTED] = r.statScrCounted;
    s[S_STAT_SCR_OVER] = r.statScrOver;
    s[S_STAT_B_OVER] = r.statBOver;
    s[S_LIM_DEF_COUNT] = r.limDefCount;
    s[S_LIM_SCR_COUNT] = r.limScrCount;
    s[S_DEF_BAND_HI] = r.defBandHi;
    s[S_CONTACT_INFO_COUNT] = r.contactInfoCount;
    s[S_ZONE_B_MARKED] = r.zoneBMarkedCount;
    s[S_ZONE_B_ADVISORY_COUNT] = r.zoneBAdvisoryCount;
    s[S_ZONE_B_ADVISORY] = r.zoneBAdvisory ? 1 : 0;
    s[S_CONTACT_FULLY_VISIBLE] = r.contactZoneFullyVisible ? 1 : 0;
    s[S_DEFECT_COUNT] = r.defects.size();
    s[S_OVERLAY_COUNT] = r.overlays.size();
    s[S_REASON_COUNT] = r.reasons.size();

    // At least one stride is allocated so the array is never empty; with no defects it is 17
    // zeros, and the count slot tells the native side that none are valid.
    float[] defects = new float[Math.max(1, r.defects.size()) * D_STRIDE];
    for (int i = 0; i < r.defects.size(); i++) {
      FiberInspection.Defect d = r.defects.get(i);
      int o = i * D_STRIDE;
      defects[o + D_CX] = d.cx;
      defects[o + D_CY] = d.cy;
      defects[o + D_AREA_PX] = d.areaPx;
      defects[o + D_LENGTH_UM] = d.lengthUm;
      defects[o + D_WIDTH_UM] = d.widthUm;
      defects[o + D_IS_SCRATCH] = d.isScratch ? 1 : 0;
      for (int zi = 0; zi < 3; zi++) {
        defects[o + D_ZONE_SIZE_0 + zi] = d.zoneSizeUm[zi];
        defects[o + D_ZONE_AREA_0 + zi] = d.zoneAreaPx[zi];
      }
      defects[o + D_MARK_RADIUS_PX] = d.markRadiusPx;
      defects[o + D_FAILS] = d.fails ? 1 : 0;
      defects[o + D_COUNTED] = d.counted ? 1 : 0;
      defects[o + D_INFO_ONLY] = d.infoOnly ? 1 : 0;
      defects[o + D_ZONE_B_OK] = d.zoneBOk ? 1 : 0;
    }

    // Per overlay: role, cx, cy, radius, colour bits, stroke width, dashed, dash on, dash off.
    float[] overlays = new float[Math.max(1, r.overlays.size()) * O_STRIDE];
    for (int i = 0; i < r.overlays.size(); i++) {
      FiberInspection.Overlay ov = r.overlays.get(i);
      int o = i * O_STRIDE;
      overlays[o] = roleIndex(ov.role);
      overlays[o + 1] = ov.cx;
      overlays[o + 2] = ov.cy;
      overlays[o + 3] = ov.radiusPx;
      // The ARGB int is reinterpreted bit for bit rather than converted numerically, which would
      // lose precision for colours above 2^24. The native side must read the bits back the same
      // way.
      overlays[o + 4] = Float.intBitsToFloat(ov.colorArgb);
      overlays[o + 5] = ov.strokeWidthPx;
      overlays[o + 6] = ov.dashed ? 1 : 0;
      overlays[o + 7] = ov.dashOnPx;
      overlays[o + 8] = ov.dashOffPx;
    }

    // The error text is sent only for a failed Result and is null otherwise.
    String json = nativeBuildRecord(s, defects, overlays, r.reasons.toArray(new String[0]), fiberNo, fiberEnd, probeSsid, timestampMs, viewDiameterUm, imageFormat, imageWidth, imageHeight, imageData,
        r.ok ? null : r.error);
    // A null return is turned into an exception for the caller. This path has no Java fallback.
    if (json == null) {
      throw new IllegalStateException("native record builder returned nothing");
    }
    return json;
  }

  // Overlay roles by stable index for the JNI hop.
  private static final String[] ROLES = {
      "zoneA", "zoneB", "contact", "cladding", "defect"
  };

  /**
   * Nine floats per overlay, matching the field list commented above the packing loop.
   */
  private static final int O_STRIDE = 9;

  /**
   * Room for one overlay per defect plus eight more, 408 in all.
   */
  private static final int MAX_OVERLAYS = MAX_DEFECTS + 8;

  /**
   * Linear lookup of the role's position in ROLES; the index is the value sent to the native side.
   */
  private static int roleIndex(String role) {
    for (int i = 0; i < ROLES.length; i++) {
      if (ROLES[i].equals(role)) {
        return i;
      }
    }
    // Any role not in ROLES, including null, maps to 4, the same index as "defect".
    return 4;
  }

  /**
   * Takes arrays in the packed layout of buildRecordJson and returns the record JSON, or null,
   * which buildRecordJson rejects.
   */
  static native String nativeBuildRecord(
      float[] scalars,
      float[] defects,
      float[] overlays,
      String[] reasons,
      int fiberNo,
      int fiberEnd,
      String probeSsid,
      long timestampMs,
      float viewDiameterUm,
      String imageFormat,
      int imageWidth,
      int imageHeight,
      String imageData,
      String error);
}
