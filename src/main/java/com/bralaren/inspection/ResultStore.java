package com.bralaren.inspection;

import android.content.Context;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * Names and finds result files by the label carried in their NAMES:
 *
 *   individual:  I1$&<label>$&<type>$&<millis>.json
 *   fiber:       F1$&<label>$&…
 *   combined:    FI1$&<label>$&…   (same fields as the F1 name it comes from)
 */
final class ResultStore {
    private static final String TAG = "ResultStore";
    private static final String SEP = "$&";
    private static final String INSPECTION_PREFIX = "I1";
    private static final String FIBER_PREFIX = "F1";
    private static final String COMBINED_PREFIX = "FI1";

    private ResultStore() { }

    /** Individual result file: {@code I1$&label$&type$&millis.json}. */
    static String fileName(String label, String type, long millis) {
        // Example: label "a/b_c", type "Pass", millis 42 gives "I1$&a_2Fb_Uc$&Pass$&42.json".
        return INSPECTION_PREFIX + SEP + safeLabel(label) + SEP + type + SEP + millis + ".json";
    }

    /** Combined name for a fiber result — {@code F1$&A$&B…} → {@code FI1$&A$&B…}. */
    static String combinedName(String individualName) {
        // Only F1 names map to a combined name; I1, FI1 and malformed names give null.
        if (individualName == null) return null;
        String[] f = fields(individualName);
        if (f.length < 2 || !FIBER_PREFIX.equals(f[0])) return null;
        StringBuilder sb = new StringBuilder(COMBINED_PREFIX);
        // Every field after the prefix is copied unchanged, so "F1$&A$&B.json" becomes
        // "FI1$&A$&B.json".
        for (int i = 1; i < f.length; i++) sb.append(SEP).append(f[i]);
        return sb.append(".json").toString();
    }

    /** Any fiber result file — an F1 or a combined FI1. */
    static boolean isFiberResultName(String fileName) {
        String type = typeOf(fileName);
        return FIBER_PREFIX.equals(type) || COMBINED_PREFIX.equals(type);
    }

    /** A blank label becomes "result"; '_' and characters not allowed in
     *  file names are escaped as '_' followed by their hex code. */
    private static String safeLabel(String label) {
        // The label is trimmed first, so "  " and null both become "result".
        String l = label == null ? "" : label.trim();
        if (l.isEmpty()) return "result";
        StringBuilder out = new StringBuilder(l.length());
        for (char c : l.toCharArray()) {
            if (c == '_') {
                out.append("_U");                  // '_' starts an escape, so it is escaped too
            } else if ("%\\/:*?\"<>|#".indexOf(c) >= 0) {
                // The hex code is uppercased, so ':' becomes "_3A".
                out.append('_').append(Integer.toHexString(c).toUpperCase());
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Fields are separated by the separator: {@code I1 / label / type / millis}. */
    private static String[] fields(String fileName) {
        if (fileName == null) return new String[0];
        // Only the ".json" suffix is stripped; any other extension stays part of the last field.
        String base = fileName.endsWith(".json")
                ? fileName.substring(0, fileName.length() - 5) : fileName;
        // Pattern.quote is needed because '$' is special in a regex. The -1 limit keeps trailing
        // empty fields, so field positions stay fixed.
        return base.split(Pattern.quote(SEP), -1);
    }

    private static String typeOf(String fileName) {
        String[] f = fields(fileName);
        // A name with no separator has no type, so a single-field name never matches any prefix.
        return f.length >= 2 ? f[0] : null;
    }

    private static String labelOf(String fileName) {
        String[] f = fields(fileName);
        return f.length >= 2 ? f[1] : null;
    }

    static String labelIn(String fileName) { return labelOf(fileName); }

    /** Verdict word: Pass or Fail, or Info when there is no valid result. */
    static String verdictWord(FiberInspection.Result r) {
        return (r == null || !r.ok) ? "Info" : (r.passed ? "Pass" : "Fail");
    }

    static class Existing {
        StorageLayout.Location location;
        String name;
        boolean isFiberResult;
        boolean isCombined;   // true ⇒ FI1, not F1
        String json;
    }

    /**
     * Finds the existing result carrying {@code label}. The first fiber
     * result (F1 or FI1) is preferred; otherwise the first standalone I1
     * one is taken. Returns null when nothing matches or its content
     * cannot be read.
     */
    static Existing findByLabel(Context ctx, StorageLayout.Location folder, String label) {
        if (folder == null) return null;
        // File names hold the escaped label, so the search label is escaped the same way before
        // comparing.
        String want = safeLabel(label);
        Existing standalone = null;
        Existing fiberResult = null;
        try {
            for (StorageLayout.Location f : folder.listChildren(ctx)) {
                String name = f.name;
                if (name == null || !name.endsWith(".json")) continue;
                String type = typeOf(name);
                boolean isFiber = FIBER_PREFIX.equals(type);
                boolean isCombined = COMBINED_PREFIX.equals(type);
                boolean isStandalone = INSPECTION_PREFIX.equals(type);
                if (!(isFiber || isCombined || isStandalone)) continue;
                // The label is compared exactly, so case and escaping must match.
                if (!want.equals(labelOf(name))) continue;
                Existing e = new Existing();
                e.location = f; e.name = name;
                e.isFiberResult = isFiber || isCombined; e.isCombined = isCombined;
                if (e.isFiberResult) {
                    fiberResult = e;
                    // The first fiber result ends the scan; a standalone match only counts when no
                    // fiber result is found anywhere in the folder.
                    break;
                }
                if (standalone == null) standalone = e;
            }
        } catch (Exception e) {
            // A listing error keeps whatever match was found before it.
            Log.w(TAG, "findByLabel failed", e);
        }
        Existing found = fiberResult != null ? fiberResult : standalone;
        if (found == null) return null;
        // Only the chosen file is read. If it is unreadable the result is null, even when another
        // candidate exists.
        found.json = found.location.read(ctx);
        return found.json == null ? null : found;
    }

    /**
     * Finds the first standalone I1 result carrying {@code label} whose
     * content can be read; fiber results are ignored.
     */
    static Existing findStandaloneByLabel(Context ctx, StorageLayout.Location folder, String label) {
        return findStandaloneBySafeLabel(ctx, folder, safeLabel(label));
    }

    /** The same search for a label already escaped as in a file name, as {@link #labelIn} gives it. */
    static Existing findStandaloneBySafeLabel(Context ctx, StorageLayout.Location folder, String want) {
        if (folder == null) return null;
        try {
            for (StorageLayout.Location f : folder.listChildren(ctx)) {
                String name = f.name;
                if (name == null || !name.endsWith(".json")) continue;
                if (!INSPECTION_PREFIX.equals(typeOf(name))) continue;
                if (!want.equals(labelOf(name))) continue;
                Existing e = new Existing();
                e.location = f; e.name = name; e.isFiberResult = false;
                e.json = f.read(ctx);
                // An unreadable match is skipped and the scan goes on to the next one.
                if (e.json != null) return e;
            }
        } catch (Exception e) {
            Log.w(TAG, "findStandaloneByLabel failed", e);
        }
        return null;
    }

    /** Overwrites the existing file (renamed first when the name changed),
     *  otherwise writes a fresh file. */
    static boolean save(Context ctx, StorageLayout.Location folder,
                        Existing existing, String newName, String json) {
        try {
            StorageLayout.Location target;
            if (existing != null && existing.location != null) {
                target = existing.location;
                // The existing file is reused. It is renamed only when the name differs, then its
                // content is replaced in place.
                if (!newName.equals(existing.name)) target.rename(ctx, newName);
            } else {
                target = StorageLayout.createFile(ctx, folder, newName);
                // A null from createFile counts as a failed save.
                if (target == null) return false;
            }
            return target.write(ctx, json);
        } catch (Exception e) {
            Log.w(TAG, "save failed", e);
            return false;
        }
    }

    /**
     * Writes the new file FIRST; only once that write succeeded is the
     * superseded file deleted, so a failed write never loses the old one.
     * Returns whether the new file was written — a superseded file that
     * cannot be deleted is logged and otherwise left alone.
     */
    static boolean saveAsNew(Context ctx, StorageLayout.Location folder,
                             Existing superseded, String newName, String json) {
        try {
            StorageLayout.Location target = StorageLayout.createFile(ctx, folder, newName);
            if (target == null) return false;
            // A failed write returns before anything is deleted, so the superseded file survives.
            if (!target.write(ctx, json)) return false;
            if (superseded != null && superseded.location != null
                    && !superseded.location.delete(ctx)) {
                Log.w(TAG, "combined file written but the superseded one remains: "
                        + superseded.name);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "saveAsNew failed", e);
            return false;
        }
    }
}
