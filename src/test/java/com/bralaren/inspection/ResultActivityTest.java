/*
 * Drives ResultActivity under Robolectric. inspect puts a frame into PendingInspection's static
 * fields, starts the screen with parameters written into its Intent, and runs the main looper
 * until a verdict appears. The tests then read views, icons by resource id, dialogs, saved files,
 * and the shared preference that remembers the limit. The last test reopens saved files through
 * InspectionApi, which launches the same screen from a host activity.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bralaren.inspection.FiberInspection.Profile;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Before
    public void fresh() throws Exception {
        Robo.freshProcess();
    }

    private static ResultActivity inspect(Bitmap frame, InspectionParams params) throws Exception {
        // All four fields are set on every call, so nothing from an earlier inspection in the same
        // test carries over; lastResult starts null and is filled by the new analysis.
        PendingInspection.frame = frame;
        PendingInspection.demoMode = false;
        PendingInspection.probeSsid = "TCH_9";
        PendingInspection.lastResult = null;
        Intent intent = params.writeTo(new Intent(Robo.app(), ResultActivity.class));
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The verdict is polled, for up to 30 seconds, instead of being read right after setup,
        // because it arrives through work posted to the main looper.
        Robo.waitFor(() -> text(screen, R.id.resultVerdict).length() > 0);
        return screen;
    }

    private static InspectionParams params(String label, String jobType) {
        return new InspectionParams.Builder().project("P").job("J").label(label).jobType(jobType).build();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // Icons are compared by the drawable resource they were created from, not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void passFailAndInfoVerdictsWithTheirIconsAndDetails() throws Exception {
        ResultActivity pass = inspect(Frames.asset("pass_sm_clean.jpg"), params("L", null));
        assertEquals("PASS", text(pass, R.id.resultVerdict));
        assertEquals(R.drawable.fiber_ic_status_pass, icon(pass.getWindow().getDecorView(), R.id.overallStatusIcon));
        assertEquals(R.drawable.fiber_ic_status_pass, icon(pass.getWindow().getDecorView(), R.id.zoneAStatusIcon));
        assertEquals(View.GONE, pass.findViewById(R.id.advisoryText).getVisibility());
        // Particles in zone B keep the verdict at PASS but switch on the advisory line.
        ResultActivity dusty = inspect(Frames.dustyCladding(), params("L", null));
        assertEquals("PASS", text(dusty, R.id.resultVerdict));
        assertTrue(text(dusty, R.id.advisoryText).startsWith("Advisory: although the inspection has passed"));

        ResultActivity fail = inspect(Frames.asset("fail_sm.jpg"), params("L", null));
        assertEquals("FAIL", text(fail, R.id.resultVerdict));
        assertEquals(R.drawable.fiber_ic_status_fail, icon(fail.getWindow().getDecorView(), R.id.overallStatusIcon));
        fail.findViewById(R.id.detailBtn).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // getRootView widens the search from the table to the whole dialog window, where the count
        // and result icons are.
        View rows = details.findViewById(R.id.zoneDetailsTable).getRootView();
        assertEquals(R.drawable.fiber_ic_status_fail, icon(rows, R.id.detailOverallIcon));
        // fail_sm.jpg has one defect over the limit; zone B fails along with the overall result,
        // while resScrOver passes.
        assertEquals("1", ((TextView) rows.findViewById(R.id.numDefOver)).getText().toString());
        assertEquals(R.drawable.fiber_ic_status_fail, icon(rows, R.id.resDefOver));
        assertEquals(R.drawable.fiber_ic_status_fail, icon(rows, R.id.resZoneB));
        assertEquals(R.drawable.fiber_ic_status_pass, icon(rows, R.id.resScrOver));
        rows.findViewById(R.id.detailOkBtn).performClick();
        assertFalse(details.isShowing());

        // A uniform gray frame. Analysis finds no cladding, so the screen shows INFO with the
        // engine's error as the advisory, and hides the limit spinner and the zone A icon.
        Bitmap gray = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        ResultActivity info = inspect(gray, params("L", null));
        assertEquals("INFO", text(info, R.id.resultVerdict));
        assertEquals(R.drawable.fiber_ic_status_info, icon(info.getWindow().getDecorView(), R.id.overallStatusIcon));
        assertTrue(text(info, R.id.advisoryText).startsWith("Fiber cladding not found"));
        assertEquals(View.GONE, info.findViewById(R.id.profileSpinner).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.zoneAStatusIcon).getVisibility());
        // With no zone data, the detail button opens a plain message dialog instead of the zone
        // table.
        info.findViewById(R.id.detailBtn).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Fiber cladding not found"));
    }

    @Test
    public void anotherLimitReanalysesIsRememberedAndCarriesOverUnlessItConflicts() throws Exception {
        ResultActivity first = inspect(Frames.asset("pass_sm_clean.jpg"), params("L", null));
        // With no job type, the detected single-mode profile is used.
        assertEquals(Profile.SM_PC_26, PendingInspection.lastResult.profile);
        Spinner limits = first.findViewById(R.id.profileSpinner);
        // Spinner position 2 is SM_PC_35, and position 0 is MULTIMODE further down. Choosing
        // position 2 reruns the analysis and stores 2 as last_limit in fiber_prefs.
        limits.setSelection(2);
        Robo.waitFor(() -> PendingInspection.lastResult.profile == Profile.SM_PC_35);
        assertEquals(2, Robo.app().getSharedPreferences("fiber_prefs", 0).getInt("last_limit", -1));

        // A later inspection with job type SM starts at the remembered position 2.
        ResultActivity next = inspect(Frames.asset("pass_sm_clean.jpg"), params("L", "SM"));
        Robo.waitFor(() -> PendingInspection.lastResult.profile == Profile.SM_PC_35);
        assertEquals(2, ((Spinner) next.findViewById(R.id.profileSpinner)).getSelectedItemPosition());

        ((Spinner) next.findViewById(R.id.profileSpinner)).setSelection(0);
        // After switching to MULTIMODE, an SM job does not inherit it and the next inspection
        // falls back to SM_PC_26. No wait is needed there, because inspect already waited for the
        // verdict.
        Robo.waitFor(() -> PendingInspection.lastResult.profile == Profile.MULTIMODE);
        inspect(Frames.asset("pass_sm_clean.jpg"), params("L", "SM"));
        assertEquals(Profile.SM_PC_26, PendingInspection.lastResult.profile);
    }

    @Test
    public void overlayButtonAndImageTapSwitchBetweenAnnotatedAndPlainFrame() throws Exception {
        ResultActivity screen = inspect(Frames.asset("fail_sm.jpg"), params("L", null));
        ImageView image = screen.findViewById(R.id.resultImage);
        Bitmap annotated = Robo.shown(image);
        screen.findViewById(R.id.overlayBtn).performClick();
        Bitmap plain = Robo.shown(image);
        assertFalse(annotated.sameAs(plain));
        assertEquals(R.drawable.fiber_bg_pill_gray,
                shadowOf(screen.findViewById(R.id.overlayBtn).getBackground()).getCreatedFromResId());
        image.performClick();
        // The image tap restores the very same annotated Bitmap object, so the annotated frame is
        // kept rather than redrawn.
        assertSame(annotated, Robo.shown(image));
    }

    private static File only(File dir, String prefix) {
        // listFiles returns null if the folder is missing, which fails here with a
        // NullPointerException before the count check.
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    private static AlertDialog saveDialog(ResultActivity screen) {
        // The dialog is taken as the latest one shown, so this must run right after the click,
        // with nothing else opening a dialog in between.
        screen.findViewById(R.id.navSaveBtn).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveWritesTheI1FileNotesOverwritesAndMergesIntoAnF1File() throws Exception {
        File dir = Saved.dir("P", "J");
        ResultActivity screen = inspect(Frames.asset("pass_sm_clean.jpg"), params("Port_1", null));
        AlertDialog save = saveDialog(screen);
        assertEquals("Port_1", ((TextView) save.findViewById(R.id.saveDialogLabel)).getText().toString());
        // No overwrite note appears on the first save.
        assertEquals(View.GONE, save.findViewById(R.id.saveDialogOverwrite).getVisibility());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive click posted before the folder is listed.
        Robo.idle();
        File saved = only(dir, "I1");
        // Label Port_1 is written as Port_U1 and the PASS verdict as Pass, followed by a number.
        assertTrue(saved.getName(), saved.getName().matches("I1\\$&Port_U1\\$&Pass\\$&\\d+\\.json"));
        JSONObject root = new JSONObject(Saved.read(saved));
        assertTrue(InspectionJson.hasValidInspectionChecksum(root));
        assertEquals("PASS", root.getJSONObject("InspectionData").getJSONObject("Data_1_1")
                .getJSONObject("verdict").getString("overall"));

        save = saveDialog(screen);
        TextView note = save.findViewById(R.id.saveDialogOverwrite);
        assertEquals(View.VISIBLE, note.getVisibility());
        // The note names the fiber and end already saved, here 1 and 1; picking end2 hides it.
        assertEquals(screen.getString(R.string.fiber_save_dialog_overwrite, 1, 1), note.getText().toString());
        ((RadioGroup) save.findViewById(R.id.endGroup)).check(R.id.end2);
        assertEquals(View.GONE, note.getVisibility());
        // Dismissed without saving, so only the one I1 file exists.
        save.dismiss();

        // An existing file for the same escaped label; saving again must fold the inspection into
        // it.
        Saved.write(dir, "F1$&Port_U1$&Fiber$&5.json", "{\"Data\":{\"Length\":12},\"Checksum\":\"c\"}");
        save = saveDialog(screen);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // The F1 file is replaced by an FI1 file with the rest of its name unchanged. It keeps the
        // host's Length of 12 and adds the record under a valid checksum.
        assertFalse(new File(dir, "F1$&Port_U1$&Fiber$&5.json").exists());
        JSONObject combined = new JSONObject(Saved.read(new File(dir, "FI1$&Port_U1$&Fiber$&5.json")));
        assertEquals(12, combined.getJSONObject("Data").getInt("Length"));
        assertTrue(combined.getJSONObject("InspectionData").has("Data_1_1"));
        assertTrue(InspectionJson.hasValidInspectionChecksum(combined));
    }

    @Test
    public void saveFallsBackToPublicDocumentsWithoutTheHostRoot() throws Exception {
        Bitmap gray = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        // This test never creates the TestResults folder under the app's files directory, so the
        // save lands under the public Documents folder. There, A/B appears as A_2FB and the INFO
        // verdict as Info.
        ResultActivity screen = inspect(gray, params("A/B", null));
        saveDialog(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        File docs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "UniBLU/Projects/P/J/TestResults");
        assertTrue(only(docs, "I1").getName().startsWith("I1$&A_2FB$&Info$&"));
    }

    @Test
    public void openResultShowsOneTabPerRecordAndAnswersItsErrors() throws Exception {
        Activity host = Robo.host();
        // Asked before that folder exists, openResult answers STORAGE_UNAVAILABLE rather than
        // FILE_NOT_FOUND.
        assertEquals(InspectionApi.OpenResult.STORAGE_UNAVAILABLE, InspectionApi.openResult(host, "P", "J", "x"));
        File dir = Saved.dir("P", "J");
        // One file holding two records: fiber 1 end 1 from the passing frame, and fiber 2 end 1
        // from the failing one.
        String json = Saved.withRecord(Saved.withRecord(null, "pass_sm_clean.jpg", 1, 1), "fail_sm.jpg", 2, 1);
        Saved.write(dir, "I1$&L$&Fail$&1.json", json);
        Saved.write(dir, "empty.json", "{\"Data\":{}}");
        assertEquals(InspectionApi.OpenResult.FILE_NOT_FOUND, InspectionApi.openResult(host, "P", "J", "missing"));
        // A file whose only key is an empty Data opens as NO_INSPECTION_DATA.
        assertEquals(InspectionApi.OpenResult.NO_INSPECTION_DATA, InspectionApi.openResult(host, "P", "J", "empty"));

        assertEquals(InspectionApi.OpenResult.OK, InspectionApi.openResult(host, "P", "J", "I1$&L$&Fail$&1"));
        ResultActivity screen = Robo.launched(host, ResultActivity.class);
        LinearLayout tabs = screen.findViewById(R.id.fiberTabs);
        // One tab per record, labelled with fiber over end. The first tab is shown at the start,
        // so PASS appears before the click and FAIL after it.
        assertEquals(2, tabs.getChildCount());
        assertEquals("Fiber 2\nEnd 1", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("PASS", text(screen, R.id.resultVerdict));
        tabs.getChildAt(1).performClick();
        assertEquals("FAIL", text(screen, R.id.resultVerdict));
        // An opened result cannot be saved again, and its limit is shown as fixed text of the
        // stored profile.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.navSaveBtn).getVisibility());
        assertEquals(Profile.SM_PC_26.label, text(screen, R.id.limitStaticText));

        assertEquals(InspectionApi.OpenResult.OK, InspectionApi.showDetails(host, "P", "J", "I1$&L$&Fail$&1", 2, 1));
        View rows = ShadowDialog.getLatestDialog().findViewById(R.id.zoneDetailsTable).getRootView();
        assertEquals(R.drawable.fiber_ic_status_fail, icon(rows, R.id.detailOverallIcon));
        // No record at fiber 1, end 2 gives NO_INSPECTION_DATA. The Application context, rather
        // than an Activity, gives READ_ERROR even for a record that exists.
        assertEquals(InspectionApi.OpenResult.NO_INSPECTION_DATA,
                InspectionApi.showDetails(host, "P", "J", "I1$&L$&Fail$&1", 1, 2));
        assertEquals(InspectionApi.OpenResult.READ_ERROR,
                InspectionApi.showDetails(Robo.app(), "P", "J", "I1$&L$&Fail$&1", 1, 1));

        screen.findViewById(R.id.navHomeBtn).performClick();
        assertTrue(screen.isFinishing());
        assertNotNull(screen);
    }
}
