/*
 * Exercises InspectionApi's file-level calls on JSON written straight into a fresh P/J TestResults
 * folder. It covers reading a fiber result and its inspection parts, the checksum gate, standalone
 * scans looked up by label, and merging a scan into a result file. Every test begins with
 * freshProcess. fiberResult builds its documents from a real analysis of a demo frame, so the
 * record contents match what the program itself writes.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bralaren.inspection.InspectionApi.MergeResult;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InspectionApiTest {
    /**
     * The host part of every fiber result here. readFiberResult on a merged file must return
     * exactly this, re-serialised, which is why it holds only Data and Checksum.
     */
    private static final String FIBER = "{\"Data\":{\"Length\":3},\"Checksum\":\"c\"}";
    private Context ctx;
    private File dir;

    @Before
    public void fresh() throws Exception {
        Robo.freshProcess();
        ctx = Robo.app();
        dir = Saved.dir("P", "J");
    }

    /** A fiber result as ResultActivity saves it: the host's document with the set merged in. */
    private static String fiberResult(String asset) throws Exception {
        // Starts a new set holding one record, Data_1_1, then lifts that record out and merges it
        // into FIBER under the same key, using a default Meta.
        String set = Saved.withRecord(null, asset, 1, 1);
        JSONObject record = InspectionJson.inspectionSet(new JSONObject(set)).getJSONObject("Data_1_1");
        InspectionJson.Meta meta = new InspectionJson.Meta();
        return InspectionJson.mergeIntoFiberResult(FIBER, "Data_1_1", record, meta);
    }

    @Test
    public void readsOfASavedFiberResult() throws Exception {
        String json = fiberResult("pass_sm_clean.jpg");
        File file = Saved.write(dir, "FI1$&L$&R$&1.json", json);

        // Names are accepted both without .json, as here, and with it, as on the next call.
        assertEquals(new JSONObject(FIBER).toString(), InspectionApi.readFiberResult(ctx, "P", "J", "FI1$&L$&R$&1"));

        JSONObject summary = new JSONObject(InspectionApi.readInspectionSummary(ctx, "P", "J", "FI1$&L$&R$&1.json"));
        JSONObject original = summary.getJSONObject("Data_1_1").getJSONObject("images").getJSONObject("original");
        // The summary leaves out the image's data string but keeps its size; 640 is the demo
        // frame's width.
        assertFalse(original.has("data"));
        assertEquals(640, original.getInt("width"));
        // The file on disk is unchanged, so the summary is built in memory.
        assertEquals(json, Saved.read(file));

        String image = InspectionApi.readInspectionImage(ctx, "P", "J", "FI1$&L$&R$&1", 1, 1);
        assertEquals(new JSONObject(json).getJSONObject("InspectionData").getJSONObject("Data_1_1")
                .getJSONObject("images").getJSONObject("original").getString("data"), image);
        // A fiber/end pair with no record yields null rather than an error, and so does a missing
        // file a few lines below.
        assertNull(InspectionApi.readInspectionImage(ctx, "P", "J", "FI1$&L$&R$&1", 2, 2));
        assertTrue(InspectionApi.hasInspection(ctx, "P", "J", "FI1$&L$&R$&1"));
        assertNull(InspectionApi.readFiberResult(ctx, "P", "J", "missing"));
    }

    @Test
    public void readFiberResultKeepsTheDocumentWholeWhenTheCutDoesNotFit() throws Exception {
        // Three documents whose text is expected back unchanged: one where Data holds its own
        // InspectionData, one with no Checksum, and one with spaces after the commas.
        String nested = "{\"Data\":{\"InspectionData\":{\"Data_1_1\":{}}},\"Checksum\":\"c\",\"InspectionData\":{}}";
        Saved.write(dir, "nested.json", nested);
        assertEquals(nested, InspectionApi.readFiberResult(ctx, "P", "J", "nested"));
        String noChecksum = "{\"Data\":{},\"InspectionData\":{}}";
        Saved.write(dir, "bare.json", noChecksum);
        assertEquals(noChecksum, InspectionApi.readFiberResult(ctx, "P", "J", "bare"));
        String spaced = "{\"Data\":{}, \"Checksum\":\"c\", \"InspectionData\":{}}";
        Saved.write(dir, "spaced.json", spaced);
        assertEquals(spaced, InspectionApi.readFiberResult(ctx, "P", "J", "spaced"));
    }

    @Test
    public void hasInspectionNeedsAValidChecksumAndARecord() throws Exception {
        String json = fiberResult("fail_sm.jpg");
        // Swapping the verdict text without recomputing the stored checksum must make both calls
        // refuse the file.
        Saved.write(dir, "tampered.json", json.replace("\"FAIL\"", "\"PASS\""));
        assertFalse(InspectionApi.hasInspection(ctx, "P", "J", "tampered"));
        assertNull(InspectionApi.readInspectionSummary(ctx, "P", "J", "tampered"));
        JSONObject root = new JSONObject(json);
        // Removing the record and the inspectionChecksum key leaves a file with neither, and
        // hasInspection answers false.
        root.getJSONObject("InspectionData").remove("Data_1_1");
        root.remove("inspectionChecksum");
        Saved.write(dir, "norecord.json", root.toString());
        assertFalse(InspectionApi.hasInspection(ctx, "P", "J", "norecord"));
    }

    @Test
    public void standaloneScansAreReadAndDiscardedByLabel() throws Exception {
        // A standalone scan for label Port_1, with its record at fiber 1, end 2, named the way
        // ResultStore names pending scans.
        File pending = Saved.write(dir, ResultStore.fileName("Port_1", "Pass", 1),
                Saved.withRecord(null, "pass_sm_clean.jpg", 1, 2));
        JSONObject set = new JSONObject(InspectionApi.readStandaloneInspection(ctx, "P", "J", "Port_1"));
        assertTrue(set.has("Data_1_2"));
        assertNull(InspectionApi.readStandaloneInspection(ctx, "P", "J", "Port_2"));
        assertTrue(InspectionApi.discardStandaloneInspection(ctx, "P", "J", "Port_1"));
        assertFalse(pending.exists());
        // Discarding again, when no file is left, still reports true.
        assertTrue(InspectionApi.discardStandaloneInspection(ctx, "P", "J", "Port_1"));
    }

    @Test
    public void mergeSavedInspectionAttachesTheStandaloneScanOfAnEscapedLabel() throws Exception {
        // Label A/B_1 appears in the result file name as A_2FB_U1, and the merge must match the
        // pending scan through that form.
        File pending = Saved.write(dir, ResultStore.fileName("A/B_1", "Fail", 7),
                Saved.withRecord(null, "fail_sm.jpg", 2, 1));
        File result = Saved.write(dir, "F1$&A_2FB_U1$&R$&1.json", fiberResult("pass_sm_clean.jpg"));

        assertEquals(MergeResult.MERGED, InspectionApi.mergeSavedInspection(ctx, "P", "J", result.getName()));
        assertFalse(pending.exists());
        JSONObject merged = new JSONObject(Saved.read(result));
        // The scan's Data_2_1 now sits beside the Data_1_1 the file already had, under a
        // recomputed checksum, and its pending file is gone.
        assertTrue(merged.getJSONObject("InspectionData").has("Data_1_1"));
        assertTrue(merged.getJSONObject("InspectionData").has("Data_2_1"));
        assertTrue(InspectionJson.hasValidInspectionChecksum(merged));
        // With the pending file consumed, a second merge finds nothing to merge.
        assertEquals(MergeResult.NOTHING_TO_MERGE, InspectionApi.mergeSavedInspection(ctx, "P", "J", result.getName()));
    }

    @Test
    public void mergeSavedInspectionAnswers() throws Exception {
        Saved.write(dir, ResultStore.fileName("L", "Pass", 1), Saved.withRecord(null, "pass_sm_clean.jpg", 1, 1));
        // A pending scan exists for label L, but there is no result file yet, so the answer is
        // FILE_NOT_FOUND.
        assertEquals(MergeResult.FILE_NOT_FOUND, InspectionApi.mergeSavedInspection(ctx, "P", "J", "F1$&L$&R$&1"));

        File result = Saved.write(dir, "F1$&L$&R$&1.json", fiberResult("pass_sm_clean.jpg"));
        String before = Saved.read(result);
        assertEquals(MergeResult.MERGED, InspectionApi.mergeSavedInspection(ctx, "P", "J", "F1$&L$&R$&1"));
        // The pending record equals the Data_1_1 already in the file, since both come from the
        // same frame with the same fixed Meta from Saved.withRecord. So MERGED leaves the bytes as
        // they were, while every I1 file is still deleted.
        assertEquals(before, Saved.read(result));
        assertEquals(0, dir.list((d, n) -> n.startsWith("I1")).length);

        // A name that yields no label answers NOTHING_TO_MERGE, even though no file of that name
        // exists.
        assertEquals(MergeResult.NOTHING_TO_MERGE, InspectionApi.mergeSavedInspection(ctx, "P", "J", "nolabel"));
    }
}
