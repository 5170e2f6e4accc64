package com.bralaren.inspection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Public entry points of the inspection module.
 */
public final class InspectionApi {

    /**
     * READ_ERROR also covers failed launches, and in showDetails a context that is not an
     * Activity.
     */
    public enum OpenResult {
        OK,
        FILE_NOT_FOUND,
        NO_INSPECTION_DATA,
        READ_ERROR,
        STORAGE_UNAVAILABLE
    }

    /**
     * READ_ERROR also covers any exception raised while merging.
     */
    public enum MergeResult {
        MERGED,
        NOTHING_TO_MERGE,
        FILE_NOT_FOUND,
        READ_ERROR,
        WRITE_ERROR,
        STORAGE_UNAVAILABLE
    }

    public static final int API_VERSION = 1;

    /** Matches an existing "Data_n_m" record key. */
    private static final Pattern RECORD_KEY = Pattern.compile("\"Data_[12]_[12]\" *:");

    private static final String TAG = "InspectionApi";

    private InspectionApi() {
    }

    /**
     * Starts the inspect flow described by {@code params}. Project and job are required.
     *
     * @return true when TestActivity was launched
     */
    public static boolean startTest(Context context, InspectionParams params) {
        // A null context or null params returns false without logging.
        if (context == null || params == null) return false;
        // InspectionParams keeps a blank field as UNSET, so that counts as blank too.
        if (isBlank(params.getProject()) || isBlank(params.getJob())
                || InspectionParams.UNSET.equals(params.getProject())
                || InspectionParams.UNSET.equals(params.getJob())) {
            Log.w(TAG, "startTest: project and job are required");
            return false;
        }
        try {
            Intent intent = params.writeTo(new Intent(context, TestActivity.class));
            // Android requires NEW_TASK when an activity is started from a non-Activity context.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startTest could not launch TestActivity - check that the inspection module's manifest merged into the host", e);
            return false;
        }
    }

    /**
     * Opens Result mode on a fiber-result file already on this device.
     *
     * <pre>{@code
     * OpenResult result = InspectionApi.openResult(context, project, job, saved.getName());
     * if (result != OpenResult.OK) {
     *     // fileNotFound/noInspectionData/readError/storageUnavailable
     * }
     * }</pre>
     */
    public static OpenResult openResult(Context context, String project, String job, String fileName) {
        // Invalid arguments are reported as FILE_NOT_FOUND, not as a separate value.
        if (context == null || isBlank(project) || isBlank(job) || isBlank(fileName))
            return OpenResult.FILE_NOT_FOUND;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return OpenResult.STORAGE_UNAVAILABLE;
        StorageLayout.Location file = dir.child(withJsonExtension(fileName));
        if (file == null || !file.exists(context)) return OpenResult.FILE_NOT_FOUND;
        String json = file.read(context);
        if (json == null) return OpenResult.READ_ERROR;
        // Checking before the launch gives the caller NO_INSPECTION_DATA instead of an empty
        // Result screen.
        if (!InspectionLoader.hasInspectionData(json)) return OpenResult.NO_INSPECTION_DATA;
        try {
            Intent intent = new Intent(context, ResultActivity.class);
            file.writeTo(intent);
            intent.putExtra(ResultActivity.EXTRA_LOADED_MODE, true);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return OpenResult.OK;
        } catch (Exception e) {
            Log.w(TAG, "openResult failed", e);
            return OpenResult.READ_ERROR;
        }
    }

    /**
     * Returns the fiber-result JSON without its top-level InspectionData, the companion to {@link
     * #readInspectionSummary}.
     *
     * <p>When the inspection sits inside "Data", or the truncated document does not parse or lacks
     * "Data" and "Checksum", the document is returned whole. Returns {@code null} on invalid
     * arguments, unresolvable storage, a missing file or a read failure.
     */
    public static String readFiberResult(Context context, String project, String job, String fileName) {
        if (context == null || isBlank(project) || isBlank(job) || isBlank(fileName)) return null;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return null;
        StorageLayout.Location file = dir.child(withJsonExtension(fileName));
        if (file == null || !file.exists(context)) return null;
        String json = file.read(context);
        if (json == null) return null;

        // Inspection held inside "Data": nothing to strip at the top level.
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("Data");
            // InspectionProbe counts the same as InspectionData here. Either one inside "Data"
            // means the top-level cut must not run.
            if (data != null && (data.has("InspectionData") || data.has("InspectionProbe")))
                return json;
        } catch (Exception ignored) { /* the lean path below decides */ }

        // Cut the document at the last top-level InspectionData key and close the object.
        int idx = json.lastIndexOf(",\"InspectionData\":");
        // Without that exact key there is nothing to strip, so the document is returned as read.
        if (idx < 0) return json;
        // Only a compact ",\"InspectionData\":" key matches the cut. Example:
        // {"Data":{…},"Checksum":"c","InspectionData":{…}} becomes {"Data":{…},"Checksum":"c"}.
        // Anything written after the key is dropped along with it.
        String lean = json.substring(0, idx) + "}";
        try {
            JSONObject check = new JSONObject(lean);
            // A cut that leaves no Data or no Checksum, or that does not parse, means the key was
            // not where the cut expects it, so the untouched document is returned instead.
            if (!check.has("Data") || !check.has("Checksum")) {
                return json;
            }
        } catch (Exception e) {
            Log.w(TAG, "lean result did not parse; returning the document whole", e);
            return json;
        }
        return lean;
    }

    /**
     * Returns the inspection-set JSON ({@code {"Data_n_m": …}}, one entry per end) with the image
     * pixels removed.
     *
     * <p>This read never merges or modifies the fiber-result file. Only
     * {@code images.original.data} is removed; all other record fields remain.
     */
    public static String readInspectionSummary(Context context, String project, String job,
                                               String fileName) {
        JSONObject set = readInspectionSet(context, project, job, fileName);
        if (set == null) return null;
        try {
            for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
                JSONObject record = set.optJSONObject(keys.next());
                JSONObject images = record == null ? null : record.optJSONObject("images");
                JSONObject original = images == null ? null : images.optJSONObject("original");
                // Only the parsed copy is changed. The set was built from the string read, so the
                // file stays as it is.
                if (original != null) original.remove("data");
            }
            return set.toString();
        } catch (Exception e) {
            Log.w(TAG, "readInspectionSummary failed", e);
            return null;
        }
    }

    /**
     * Returns one fiber end's original image data, or {@code null} when there is none.
     */
    public static String readInspectionImage(Context context, String project, String job,
                                             String fileName, int fiberNo, int fiberEnd) {
        JSONObject set = readInspectionSet(context, project, job, fileName);
        if (set == null) return null;
        try {
            String key = InspectionJson.recordKey(fiberNo, fiberEnd);
            JSONObject record = set.optJSONObject(key);
            JSONObject images = record == null ? null : record.optJSONObject("images");
            JSONObject original = images == null ? null : images.optJSONObject("original");
            if (original == null) return null;
            // The data is returned only when present and non-empty. An empty string is reported as
            // no image.
            String data = original.optString("data", null);
            return data == null || data.isEmpty() ? null : data;
        } catch (Exception e) {
            Log.w(TAG, "readInspectionImage failed", e);
            return null;
        }
    }

    /**
     * This is the shared read path for the summary and image readers. Any argument, storage, parse
     * or checksum failure collapses to null.
     */
    private static JSONObject readInspectionSet(Context context, String project, String job,
                                                String fileName) {
        if (context == null || isBlank(project) || isBlank(job) || isBlank(fileName)) return null;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return null;
        StorageLayout.Location file = dir.child(withJsonExtension(fileName));
        if (file == null || !file.exists(context)) return null;
        String json = file.read(context);
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            // A checksum mismatch yields null, so the summary and image readers report nothing
            // rather than unverified content.
            if (!InspectionJson.hasValidInspectionChecksum(root)) return null;
            return InspectionJson.inspectionSet(root);
        } catch (Exception e) {
            Log.w(TAG, "readInspectionSet failed", e);
            return null;
        }
    }

    /**
     * Reads one pending standalone scan by its label.
     *
     * <p>This method does not consume, merge, or delete the pending file. Use
     * {@link #mergeSavedInspection} to attach it to the fiber result.
     */
    public static String readStandaloneInspection(Context context, String project, String job,
                                                  String actLabel) {
        if (context == null || isBlank(project) || isBlank(job) || isBlank(actLabel)) return null;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return null;
        ResultStore.Existing pending = ResultStore.findStandaloneByLabel(context, dir, actLabel);
        if (pending == null || pending.json == null) return null;
        try {
            JSONObject root = new JSONObject(pending.json);
            if (!InspectionJson.hasValidInspectionChecksum(root)) return null;
            JSONObject inspection = InspectionJson.inspectionSet(root);
            // A checksum-valid set with no record still counts as no pending scan.
            if (inspection == null || !InspectionJson.hasAnyRecord(inspection)) return null;
            return inspection.toString();
        } catch (Exception e) {
            Log.w(TAG, "readStandaloneInspection failed", e);
            return null;
        }
    }

    /**
     * Deletes the pending standalone scan for one {@code actLabel}. A missing file succeeds because
     * the desired state has been reached. It never modifies a fiber-result file.
     */
    public static boolean discardStandaloneInspection(Context context, String project, String job,
                                                      String actLabel) {
        if (context == null || isBlank(project) || isBlank(job) || isBlank(actLabel)) return false;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return false;
        ResultStore.Existing pending = ResultStore.findStandaloneByLabel(context, dir, actLabel);
        // A pending file that is already gone counts as success, which makes repeated discards
        // harmless.
        if (pending == null) return true;
        boolean deleted = pending.location.delete(context);
        if (!deleted) Log.w(TAG, "could not delete " + pending.name);
        return deleted;
    }

    /**
     * Merges a saved standalone file's InspectionData into its paired single-fiber result, in place.
     * The pending file is found by the label taken from {@code fileName}.
     *
     * <pre>{@code
     * MergeResult merged = InspectionApi.mergeSavedInspection(context, project, job, saved.getName());
     * if (merged == MergeResult.MERGED) {
     *     // The pending copy was consumed after the fiber write landed.
     * }
     * }</pre>
     *
     * @param fileName the single-fiber result, extension optional
     */
    public static MergeResult mergeSavedInspection(Context context, String project, String job,
                                                   String fileName) {
        // Invalid arguments are reported as FILE_NOT_FOUND.
        if (context == null || isBlank(project) || isBlank(job) || isBlank(fileName))
            return MergeResult.FILE_NOT_FOUND;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return MergeResult.STORAGE_UNAVAILABLE;

        // The label comes from the result's name. A name without a label has nothing to pair with.
        String label = ResultStore.labelIn(fileName);
        if (isBlank(label)) return MergeResult.NOTHING_TO_MERGE;
        ResultStore.Existing pending = ResultStore.findStandaloneBySafeLabel(context, dir, label);
        // The pending file is checked before the result file. When both are missing, the answer is
        // NOTHING_TO_MERGE, not FILE_NOT_FOUND.
        if (pending == null) return MergeResult.NOTHING_TO_MERGE;

        StorageLayout.Location result = dir.child(withJsonExtension(fileName));
        if (result == null || !result.exists(context)) return MergeResult.FILE_NOT_FOUND;
        String resultJson = result.read(context);
        if (resultJson == null) return MergeResult.READ_ERROR;

        try {
            String merged = InspectionJson.mergeStandaloneIntoFiberResult(resultJson, pending.json);
            if (merged == null) {
                // The content may already be in the result; then the pending copy is consumed.
                if (InspectionJson.standaloneIsRedundant(resultJson, pending.json)
                        && pending.location.delete(context))
                    return MergeResult.MERGED;
                return MergeResult.NOTHING_TO_MERGE;
            }
            // The write happens before the delete, so a failed write keeps the pending file for a
            // retry.
            if (!result.write(context, merged)) return MergeResult.WRITE_ERROR;
            // The merge has landed; only now consume the pending file.
            if (!pending.location.delete(context)) Log.w(TAG, "merged but could not delete " + pending.name);
            return MergeResult.MERGED;
        } catch (Exception e) {
            Log.w(TAG, "mergeSavedInspection failed", e);
            return MergeResult.READ_ERROR;
        }
    }

    /** True when the saved file carries a checksum-valid InspectionData with at least one record. */
    public static boolean hasInspection(Context context, String project, String job, String fileName) {
        if (context == null || isBlank(project) || isBlank(job) || isBlank(fileName)) return false;
        // Storage failures are treated as "no inspection".
        try {
            StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
            if (dir == null) return false;
            StorageLayout.Location file = dir.child(withJsonExtension(fileName));
            if (file == null || !file.exists(context)) return false;
            String json = file.read(context);
            // This cheap text test skips parsing the whole document when the key is absent.
            if (json == null || json.indexOf("\"InspectionData\"") < 0) return false;
            JSONObject root = new JSONObject(json);
            if (!InspectionJson.hasValidInspectionChecksum(root)) return false;
            // A set without any Data_n_m entry does not count as an inspection.
            return RECORD_KEY.matcher(json).find();
        } catch (Exception e) {
            Log.w(TAG, "hasInspection failed", e);
            return false;
        }
    }

    /**
     * Renders the detail dialog for one fiber end. Requires an Activity context because the dialog
     * is activity-scoped.
     */
    public static OpenResult showDetails(Context context, String project, String job, String fileName,
                                         int fiberNo, int fiberEnd) {
        // A null or non-Activity context fails first with READ_ERROR, before the other arguments
        // are checked.
        if (!(context instanceof Activity)) return OpenResult.READ_ERROR;
        if (isBlank(project) || isBlank(job) || isBlank(fileName)) return OpenResult.FILE_NOT_FOUND;
        StorageLayout.Location dir = StorageLayout.resolveTestResultsDir(context, project, job, false);
        if (dir == null) return OpenResult.STORAGE_UNAVAILABLE;
        StorageLayout.Location file = dir.child(withJsonExtension(fileName));
        if (file == null || !file.exists(context)) return OpenResult.FILE_NOT_FOUND;
        String json = file.read(context);
        if (json == null) return OpenResult.READ_ERROR;
        try {
            // The first record matching both fiber number and end is shown. Later duplicates are
            // ignored.
            for (InspectionLoader.Record record : InspectionLoader.records(json)) {
                if (record.fiberNo == fiberNo && record.fiberEnd == fiberEnd) {
                    InspectionLoader.Loaded loaded = InspectionLoader.load(record);
                    if (loaded == null || loaded.result == null) return OpenResult.READ_ERROR;
                    DetailDialog.show((Activity) context, loaded.result, null);
                    return OpenResult.OK;
                }
            }
            // The file was readable, but it has no record for this fiber end.
            return OpenResult.NO_INSPECTION_DATA;
        } catch (Exception e) {
            Log.w(TAG, "showDetails failed", e);
            return OpenResult.READ_ERROR;
        }
    }

    private static String withJsonExtension(String fileName) {
        // The check is case-sensitive, so "a.JSON" becomes "a.JSON.json".
        return fileName.endsWith(".json") ? fileName : fileName + ".json";
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, the same as null.
        return value == null || value.trim().isEmpty();
    }
}
