package com.bralaren.inspection;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bralaren.inspection.FiberInspection.Profile;
import com.bralaren.inspection.FiberInspection.Result;
import com.bralaren.inspection.FiberInspection.SmTable;
import com.bralaren.inspection.InspectionParams.JobType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the analysis result. Two sources: a fresh capture and an opened saved
 * result. Analysis runs natively on a background thread; everything is
 * rendered on the UI thread.
 */
public class ResultActivity extends AppCompatActivity {

    /** Intent extra: open a saved result document instead of a fresh capture. */
    static final String EXTRA_LOADED_MODE = "com.bralaren.inspection.LOADED_MODE";

    // The applied limit is remembered per phone for the current calendar day.
    private static final String PREFS = "fiber_prefs";
    private static final String PREF_SM_TABLE = "sm_table";
    private static final String PREF_LAST_LIMIT = "last_limit";
    private static final String PREF_LAST_LIMIT_DAY = "last_limit_day";

    /** Dropdown order. Index doubles as the persisted PREF_LAST_LIMIT value. */
    private static final Profile[] LIMITS = {
            Profile.MULTIMODE,
            Profile.SM_PC_26,
            Profile.SM_PC_35,
            Profile.SM_PC_45,
            Profile.SM_APC,
    };

    /** Diameter of the square view cropped around the fiber, in micrometres. */
    private static final float VIEW_DIAMETER_UM = 300;

    /** Set once a capture-mode inspection completed in this process - the only
     * time a previously applied limit may be carried over. False for the first
     * inspection after each restart, whatever the stored limit. */
    private static boolean inspectedThisSession = false;

    private SharedPreferences prefs;
    private SmTable smTable = SmTable.A2_RL26;

    /** Loaded-mode state. */
    private boolean loadedMode;
    private List<InspectionLoader.Record> loadedRecords = new ArrayList<>();
    private int loadedIndex = 0;
    private StorageLayout.Location loadedLocation;
    private String loadedDocumentJson;

    private Bitmap frame;
    private Result lastResult;
    /** Result of an analysis that produced no verdict, kept so it can still be saved. */
    private Result infoResult;
    private Bitmap croppedAnnotated;
    private Bitmap croppedOriginal;

    private boolean overlayHidden = false;
    private String detailText = "";

    // Job type of the logged-in job; decides whether a carried-over limit
    // conflicts. Resolved alongside smTable in onCreate.
    private JobType jobType = JobType.UNKNOWN;

    // Limit the screen is currently analyzed against / limit stored today.
    private Profile appliedLimit;
    private Profile sameDayLimit;
    /** Set once the first analysis of a capture session has run. */
    private boolean defaultResolved = false;
    /** Counts the analyses started, so that only the latest one is shown. */
    private int analysisRuns;

    // UI
    private TextView resultVerdict, advisoryText;
    private ImageView resultImage, overallStatusIcon, zoneAStatusIcon, zoneBStatusIcon,
            zoneDStatusIcon;
    private Spinner profileSpinner;
    /** The single limit label shown (no dropdown) when a saved result is loaded. */
    private TextView limitStaticText;
    private View limitDropdownArrow;
    private View zoneADashes, zoneBDashes, zoneDRow;
    private LinearLayout fiberTabs;
    private Button detailBtn, overlayBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fiber_activity_result);
        FiberDebug.init(this);

        // Pad the root for the system bars.
        View root = findViewById(R.id.resultRootLayout);
        SystemBars.applyAsPadding(root);

        if (InspectionParams.from(getIntent()).isDemoMode()) {
            root.setBackgroundResource(R.drawable.fiber_bg_demo_mode);
            // In demo mode the bars are made transparent so the demo background shows through.
            findViewById(R.id.resultControlsBar).setBackgroundColor(0x00000000);
            findViewById(R.id.jobHeader).setBackgroundColor(0x00000000);
        }

        resultVerdict = findViewById(R.id.resultVerdict);
        resultImage = findViewById(R.id.resultImage);
        profileSpinner = findViewById(R.id.profileSpinner);
        limitDropdownArrow = findViewById(R.id.limitDropdownArrow);
        zoneADashes = findViewById(R.id.zoneADashes);
        zoneBDashes = findViewById(R.id.zoneBDashes);
        zoneDRow = findViewById(R.id.zoneDRow);
        fiberTabs = findViewById(R.id.fiberTabs);
        zoneDStatusIcon = findViewById(R.id.zoneDStatusIcon);
        limitStaticText = findViewById(R.id.limitStaticText);
        overallStatusIcon = findViewById(R.id.overallStatusIcon);
        zoneAStatusIcon = findViewById(R.id.zoneAStatusIcon);
        zoneBStatusIcon = findViewById(R.id.zoneBStatusIcon);
        advisoryText = findViewById(R.id.advisoryText);
        detailBtn = findViewById(R.id.detailBtn);
        overlayBtn = findViewById(R.id.overlayBtn);

        // Job info, single-mode table and the same-day limit.
        InspectionParams params = InspectionParams.from(getIntent());
        setJobHeader(params.getProject(), params.getJob(), params.getLabel());
        jobType = params.getJobType();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A missing PREF_SM_TABLE value reads as 0, the first table.
        int saved = prefs.getInt(PREF_SM_TABLE, 0);
        SmTable[] tables = SmTable.values();
        // A stored table index outside the enum range falls back to the first table.
        smTable = (saved < 0 || saved >= tables.length) ? tables[0] : tables[saved];
        final int savedLimit = prefs.getInt(PREF_LAST_LIMIT, -1);
        final int savedLimitDay = prefs.getInt(PREF_LAST_LIMIT_DAY, -1);
        // A stored limit is used only if a capture inspection already ran in this process, the
        // stored index is within LIMITS, and it was stored today. A -1 default from missing prefs
        // fails the range check.
        if (inspectedThisSession && savedLimit >= 0 && savedLimit < LIMITS.length
                && savedLimitDay == today()) {
            sameDayLimit = LIMITS[savedLimit];
        }

        findViewById(R.id.navBackBtn).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.navHomeBtn).setOnClickListener(v -> goHome());
        findViewById(R.id.navSaveBtn).setOnClickListener(v -> saveResult());

        detailBtn.setOnClickListener(v -> showDetailDialog());
        overlayBtn.setOnClickListener(v -> toggleOverlay());
        // Tap the result image to toggle annotations.
        resultImage.setOnClickListener(v -> toggleOverlay());

        setupProfileSpinner();

        if (getIntent().getBooleanExtra(EXTRA_LOADED_MODE, false)) {
            loadedLocation = StorageLayout.Location.from(getIntent());
            // A missing location is handled like an unreadable file.
            String json = loadedLocation != null ? loadedLocation.read(this) : null;
            if (json == null) {
                toast(getString(R.string.fiber_open_load_failed));
                finish();
                return;
            }
            loadedDocumentJson = json;
            loadedMode = true;
            loadedRecords = InspectionLoader.records(json);
            if (loadedRecords.isEmpty()) {
                toast(getString(R.string.fiber_open_no_inspection_data));
                finish();
                return;
            }
            // Opened results are already saved - nothing to Save.
            findViewById(R.id.navSaveBtn).setVisibility(View.INVISIBLE);
            buildTabs();
            showLoaded(0);
        } else {
            // The captured frame is handed over through a static field, and a null frame ends the
            // screen.
            frame = PendingInspection.frame;
            if (frame == null) {
                toast("No captured image to analyze");
                finish();
                return;
            }
            runAnalysis(null);
        }
    }

    private void setJobHeader(String project, String job, String label) {
        ((TextView) findViewById(R.id.hdrProjectValue))
                .setText(getString(R.string.fiber_hdr_value_fmt, project));
        ((TextView) findViewById(R.id.hdrJobValue))
                .setText(getString(R.string.fiber_hdr_value_fmt, job));
        ((TextView) findViewById(R.id.hdrLabelValue))
                .setText(getString(R.string.fiber_hdr_value_fmt, label));
    }

    /** Builds and selects one equal-width tab per loaded record. */
    private void buildTabs() {
        fiberTabs.removeAllViews();
        fiberTabs.setVisibility(View.VISIBLE);
        for (int i = 0; i < loadedRecords.size(); i++) {
            TextView tab = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Margins and padding here are in raw pixels. The text size is in sp.
            lp.setMargins(2, 0, 2, 0);
            tab.setLayoutParams(lp);
            tab.setText(loadedRecords.get(i).tabLabel());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(12);
            tab.setPadding(4, 8, 4, 8);
            tab.setTextColor(0xFF194055);
            tab.setBackgroundResource(R.drawable.fiber_bg_fiber_tab);
            final int idx = i;
            tab.setOnClickListener(v -> showLoaded(idx));
            fiberTabs.addView(tab);
        }
        highlightTab(0);
    }

    private void highlightTab(int selected) {
        for (int i = 0; i < fiberTabs.getChildCount(); i++) {
            View child = fiberTabs.getChildAt(i);
            child.setSelected(i == selected);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(null,
                        i == selected ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    private void showLoaded(int index) {
        // Ignores indices outside the loaded records.
        if (index < 0 || index >= loadedRecords.size()) return;
        loadedIndex = index;
        highlightTab(index);
        InspectionLoader.Loaded loaded = InspectionLoader.load(loadedRecords.get(index));
        // On failure the new tab stays highlighted and loadedIndex is updated, but the previous
        // image and result remain on screen.
        if (loaded == null) {
            toast(getString(R.string.fiber_open_load_failed));
            return;
        }
        frame = loaded.frame;
        // Refresh job info from the loaded document.
        JSONObject job = InspectionLoader.jobOf(loadedDocumentJson);
        if (job != null) {
            setJobHeader(job.optString("project", InspectionParams.UNSET),
                    job.optString("job", InspectionParams.UNSET),
                    job.optString("label", InspectionParams.UNSET));
        }
        showResult(loaded.result);
    }

    private void goHome() {
        HostApp.returnToHome(this);
    }

    /** Calendar day as yyyyMMdd, used to expire the saved limit at midnight. */
    private static int today() {
        // Uses the device's default time zone. Calendar months are zero-based, hence the +1.
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 10000
                + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Spinner index for a limit, falling back to Multimode if absent. */
    private static int indexOfLimit(Profile profile) {
        // Any profile not in LIMITS maps to index 0, Multimode.
        for (int i = 0; i < LIMITS.length; i++) if (LIMITS[i] == profile) return i;
        return 0;
    }

    /** Points the dropdown at the given limit if it isn't selected already. */
    private void syncSpinner(Profile profile) {
        int idx = indexOfLimit(profile);
        if (profileSpinner.getSelectedItemPosition() != idx) {
            // Calls setSelection only on a change, without animation.
            profileSpinner.setSelection(idx, false);
        }
    }

    private void setupProfileSpinner() {
        String[] limitLabels = new String[LIMITS.length];
        for (int i = 0; i < LIMITS.length; i++) limitLabels[i] = LIMITS[i].label;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.fiber_spinner_item_limit, limitLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);

        // Starting point for the first analysis of a capture session;
        // overridden by the auto-fallback once the detected style is known.
        appliedLimit = sameDayLimit != null ? sameDayLimit : LIMITS[0];
        profileSpinner.setSelection(indexOfLimit(appliedLimit), false);

        // A selected limit that isn't applied yet is remembered and re-analyzed.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Profile chosen = LIMITS[position];
                // This fires for programmatic setSelection calls as well as user picks. Returning
                // when nothing changed keeps syncSpinner and the initial selection from starting a
                // second analysis.
                if (chosen == appliedLimit) return;
                appliedLimit = chosen;
                // Only a limit the user picks is persisted. Auto-selected limits are never stored.
                rememberLimit(position);
                runAnalysis(appliedLimit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /** Job type implied by a limit: Multimode -> MULTIMODE, any other -> SINGLEMODE. */
    private static JobType typeOf(Profile profile) {
        return profile == Profile.MULTIMODE ? JobType.MULTIMODE : JobType.SINGLEMODE;
    }

    /** True when the detected limit matches the job's type but the carried-over
     * limit does not. An UNKNOWN job type never conflicts. */
    private boolean carryOverConflicts(Profile profile) {
        if (jobType == JobType.UNKNOWN) return false;
        // This is only reached with a non-null sameDayLimit. typeOf(null) would report SINGLEMODE.
        return typeOf(profile) == jobType && typeOf(sameDayLimit) != jobType;
    }

    private void rememberLimit(int position) {
        prefs.edit()
                .putInt(PREF_LAST_LIMIT, position)
                .putInt(PREF_LAST_LIMIT_DAY, today())
                .apply();
    }

    /** Runs the engine off the UI thread and updates. */
    private void runAnalysis(Profile limit) {
        // Frame and table are copied before the thread starts, so the analysis uses the values
        // current at call time.
        final Bitmap bmp = frame;
        final SmTable table = smTable;
        final int run = ++analysisRuns;
        new Thread(() -> {
            Result r = NativeFiberEngine.analyze(bmp, table, limit);
            // Rendering must happen on the UI thread because showResult touches views. Only the
            // latest analysis is shown; one overtaken by a later limit pick is dropped.
            runOnUiThread(() -> { if (run == analysisRuns) showResult(r); });
        }, "FiberInspection").start();
    }

    private void showResult(Result r) {
        // A result without a verdict clears lastResult, so the detail dialog gets null. It is kept
        // in infoResult so it can still be saved, and the limit controls are hidden because there
        // is nothing to re-analyze. defaultResolved and inspectedThisSession stay unchanged.
        if (!r.ok) {
            lastResult = null;
            infoResult = r;
            resultVerdict.setText(getString(R.string.fiber_inspect_info));
            resultVerdict.setTextColor(0xFF5B7A99);

            overallStatusIcon.setVisibility(View.VISIBLE);
            overallStatusIcon.setImageResource(R.drawable.fiber_ic_status_info);

            detailText = getString(R.string.fiber_inspect_info_prefix, r.error);
            // No fiber position is available, so the whole uncropped frame is shown whether or not
            // the overlay is hidden.
            croppedOriginal = frame;
            croppedAnnotated = frame;
            updateImage();

            zoneAStatusIcon.setVisibility(View.GONE);
            zoneBStatusIcon.setVisibility(View.GONE);
            zoneADashes.setVisibility(View.GONE);
            zoneBDashes.setVisibility(View.GONE);
            zoneDRow.setVisibility(View.GONE);

            limitStaticText.setVisibility(View.GONE);
            profileSpinner.setVisibility(View.GONE);
            limitDropdownArrow.setVisibility(View.GONE);

            advisoryText.setText(r.error);
            advisoryText.setTextColor(0xFF5B7A99);
            advisoryText.setVisibility(View.VISIBLE);

            toast(getString(R.string.fiber_inspect_info_toast));
            return;
        }
        lastResult = r;
        infoResult = null;
        // Only results with a verdict are published to PendingInspection.
        PendingInspection.lastResult = r;

        // Detail shows the plain-text summary.
        detailText = r.summary;

        // Verdict, per-zone results and advisory.
        resultVerdict.setText(getString(r.passed ? R.string.fiber_inspect_pass : R.string.fiber_inspect_fail));
        resultVerdict.setTextColor(r.passed ? 0xFF35C759 : 0xFFFF4444);

        overallStatusIcon.setVisibility(View.VISIBLE);
        overallStatusIcon.setImageResource(r.passed ? R.drawable.fiber_ic_status_pass : R.drawable.fiber_ic_status_fail);
        zoneAStatusIcon.setVisibility(View.VISIBLE);
        zoneBStatusIcon.setVisibility(View.VISIBLE);
        zoneADashes.setVisibility(View.VISIBLE);
        zoneBDashes.setVisibility(View.VISIBLE);

        // Contact zone (Zone D) is shown only when the drawn zone is fully in view.
        zoneDStatusIcon.setImageResource(R.drawable.fiber_ic_status_info);
        // The Zone D row always uses the info icon and carries no pass or fail.
        zoneDRow.setVisibility(r.contactZoneFullyVisible ? View.VISIBLE : View.GONE);

        // Show zone badges unconditionally
        zoneAStatusIcon.setImageResource(r.zoneAPassed ? R.drawable.fiber_ic_status_pass : R.drawable.fiber_ic_status_fail);
        zoneBStatusIcon.setImageResource(r.zoneBPassed ? R.drawable.fiber_ic_status_pass : R.drawable.fiber_ic_status_fail);

        // Advisory message, if any.
        if (r.advisoryMessage != null) {
            advisoryText.setText(r.advisoryMessage);
            advisoryText.setTextColor(0xFFA15C00);
            advisoryText.setVisibility(View.VISIBLE);
        } else {
            advisoryText.setVisibility(View.GONE);
        }

        // A saved result shows its limit as static text; a fresh capture
        // offers the dropdown.
        boolean capture = !loadedMode;
        // Loaded documents show their limit as static text and cannot be re-analyzed.
        profileSpinner.setVisibility(capture ? View.VISIBLE : View.GONE);
        limitDropdownArrow.setVisibility(capture ? View.VISIBLE : View.GONE);
        limitStaticText.setVisibility(capture ? View.GONE : View.VISIBLE);

        if (capture) {
            // Only the first successful result of a capture session decides between the detected
            // limit and today's stored one. The flag is set before any re-run so the second result
            // is not resolved again and cannot loop.
            if (!defaultResolved) {
                defaultResolved = true;
                Profile detected = r.profile;
                // Carry over today's stored limit unless it conflicts with the
                // job type; otherwise keep the detected limit.
                Profile desired = (sameDayLimit != null && !carryOverConflicts(detected))
                        ? sameDayLimit : detected;
                // When the carried-over limit wins, the first result is never drawn. The screen
                // waits for the re-run against the desired limit, and the spinner is moved
                // beforehand so its listener sees no change.
                if (desired != detected) {
                    appliedLimit = desired;
                    syncSpinner(desired);
                    runAnalysis(desired);
                    return;
                }
            }
            // The applied limit follows the profile the engine reports, not the one requested. It
            // is assigned before syncSpinner so the listener's equality check returns early
            // instead of starting another analysis.
            appliedLimit = r.profile;
            syncSpinner(r.profile);
            // The carry-over gate opens only after a capture result with a verdict has been shown.
            // Info-only results and loaded documents leave it closed.
            inspectedThisSession = true;
        } else {
            limitStaticText.setText(r.profile.label);
        }

        croppedAnnotated = cropAroundFiber(r.annotated, r);
        croppedOriginal = cropAroundFiber(frame, r);
        updateImage();
    }

    /**
     * Crops a square view of {@link #VIEW_DIAMETER_UM}, centered on the fiber.
     */
    private Bitmap cropAroundFiber(Bitmap source, Result r) {
        // Square side in pixels, at least 16. For example, 2.0 px/um gives 300 * 2.0 = 600 px.
        int size = Math.max(16, Math.round(VIEW_DIAMETER_UM * r.pxPerUm));
        int centerX = Math.round(r.centerX);
        int centerY = Math.round(r.centerY);
        int left = centerX - size / 2;
        int top = centerY - size / 2;

        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK);

        // Draw only the intersection with the source: whatever part of the
        // square sticks outside the frame stays black.
        Rect srcRect = new Rect(
                Math.max(0, left), Math.max(0, top),
                Math.min(source.getWidth(), left + size), Math.min(source.getHeight(), top + size));
        // If the square lies wholly outside the frame, the intersection is empty and the output is
        // all black.
        if (srcRect.width() > 0 && srcRect.height() > 0) {
            canvas.drawBitmap(source, srcRect,
                    new Rect(srcRect.left - left, srcRect.top - top,
                            srcRect.right - left, srcRect.bottom - top),
                    null);
        }
        return out;
    }


    private void updateImage() {
        // The overlay toggle persists across results and tabs.
        Bitmap displayBitmap = overlayHidden ? croppedOriginal : croppedAnnotated;
        resultImage.setImageBitmap(displayBitmap);
    }

    private void showDetailDialog() {
        DetailDialog.show(this, lastResult, detailText);
    }

    private void toggleOverlay() {
        overlayHidden = !overlayHidden;
        overlayBtn.setBackgroundResource(overlayHidden ? R.drawable.fiber_bg_pill_gray : R.drawable.fiber_bg_pill_white);
        overlayBtn.setAlpha(overlayHidden ? 0.75f : 1.0f);
        updateImage();
    }

    private void saveResult() {
        // A result with a verdict is preferred. Otherwise the info-only result is saved.
        Result r = lastResult != null ? lastResult : infoResult;
        if (r == null || frame == null) {
            toast(getString(R.string.fiber_menu_save_no_result));
            return;
        }

        InspectionParams params = InspectionParams.from(getIntent());
        final String labelId = params.getLabel();
        final StorageLayout.Location location = StorageLayout.resolveTestResultsDir(
                this, params.getProject(), params.getJob(), true);
        if (location == null) {
            toast(getString(R.string.fiber_save_no_storage));
            return;
        }
        final ResultStore.Existing existing = ResultStore.findByLabel(this, location, labelId);

        View dlg = getLayoutInflater().inflate(R.layout.fiber_dialog_save_result, null);
        TextView labelView = dlg.findViewById(R.id.saveDialogLabel);
        labelView.setText(labelId);
        RadioGroup fiberGroup = dlg.findViewById(R.id.fiberGroup);
        RadioGroup endGroup = dlg.findViewById(R.id.endGroup);
        TextView overwriteNote = dlg.findViewById(R.id.saveDialogOverwrite);

        // Show the overwrite note when the selected fiber/end already holds a
        // record. Re-evaluated whenever the selection changes.
        final Runnable refreshOverwrite = () -> {
            // Anything other than the second button, including no selection, counts as fiber 1.
            // The same applies to end below.
            int fiber = fiberGroup.getCheckedRadioButtonId() == R.id.fiber2 ? 2 : 1;
            int end = endGroup.getCheckedRadioButtonId() == R.id.end2 ? 2 : 1;
            boolean overwrites = false;
            if (existing != null && existing.json != null) {
                try {
                    // A document that cannot be parsed is treated as having no record at this
                    // slot, so the note stays hidden.
                    JSONObject set = InspectionJson.inspectionSet(new JSONObject(existing.json));
                    overwrites = set != null && set.has(InspectionJson.recordKey(fiber, end));
                } catch (Exception ignored) { }
            }
            overwriteNote.setText(getString(R.string.fiber_save_dialog_overwrite, fiber, end));
            overwriteNote.setVisibility(overwrites ? View.VISIBLE : View.GONE);
        };
        refreshOverwrite.run();
        fiberGroup.setOnCheckedChangeListener((g, id) -> refreshOverwrite.run());
        endGroup.setOnCheckedChangeListener((g, id) -> refreshOverwrite.run());

        new AlertDialog.Builder(this)
                .setView(dlg)
                .setPositiveButton(R.string.fiber_save, (dialog, which) -> {
                    // Fiber and end are read when Save is pressed, using the same mapping as the
                    // overwrite note.
                    int fiber = fiberGroup.getCheckedRadioButtonId() == R.id.fiber2 ? 2 : 1;
                    int end = endGroup.getCheckedRadioButtonId() == R.id.end2 ? 2 : 1;
                    writeRecord(r, params, location, existing, fiber, end);
                })
                .setNegativeButton(R.string.fiber_cancel, null)
                .show();
    }

    private void writeRecord(Result r, InspectionParams params, StorageLayout.Location location,
                             ResultStore.Existing existing, int fiber, int end) {
        try {
            // One timestamp is shared by the record meta and the file name.
            long ts = System.currentTimeMillis();
            InspectionJson.Meta meta = new InspectionJson.Meta();
            meta.project = params.getProject();
            meta.job = params.getJob();
            meta.label = params.getLabel();
            meta.demoMode = PendingInspection.demoMode;
            meta.probeSsid = PendingInspection.probeSsid;
            meta.viewDiameterUm = VIEW_DIAMETER_UM;
            meta.timestampMs = ts;
            meta.fiberNo = fiber;
            meta.fiberEnd = end;

            String recordKey = InspectionJson.recordKey(fiber, end);
            JSONObject record = InspectionJson.buildRecord(r, frame, meta);
            String json;
            boolean ok;
            // Only an existing fiber-result file is merged in place. Anything else, including no
            // file at all, goes through mergeRecord.
            if (existing != null && existing.isFiberResult) {
                // Save to an existing result file: merge into that document at
                // the selected fiber/end.
                json = InspectionJson.mergeIntoFiberResult(
                        existing.json, recordKey, record, meta);
                String combined = existing.isCombined
                        ? existing.name : ResultStore.combinedName(existing.name);
                // A file that is already combined is overwritten in place;
                // otherwise the merged document is saved as a new combined file.
                String target = (!existing.isCombined && combined != null) ? combined : existing.name;
                // A non-combined file gets a new combined file when combinedName yields a name. If
                // it yields null, the merged document overwrites the existing name.
                ok = (!existing.isCombined && combined != null)
                        ? ResultStore.saveAsNew(this, location, existing, combined, json)
                        : ResultStore.save(this, location, existing, target, json);
            } else {
                // No result file yet: create a fresh job document.
                String base = existing == null ? null : existing.json;
                // base is null when no document exists yet, so the record starts a new document.
                json = InspectionJson.mergeRecord(base, recordKey, record, meta);
                String name = ResultStore.fileName(
                        params.getLabel(), InspectionJson.aggregateVerdict(json), ts);
                ok = ResultStore.save(this, location, existing, name, json);
            }
            if (!ok) {
                toast(getString(R.string.fiber_save_json_failed));
            }
        } catch (Exception e) {
            Log.w("ResultActivity", "save failed", e);
            toast(getString(R.string.fiber_save_json_failed));
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
