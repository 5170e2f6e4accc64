/*
 * Writes and reads result files as the program does. dir creates the project and job folder.
 * withRecord analyses a demo frame and merges its record into a JSON set. write and read move
 * UTF-8 text.
 */
package com.bralaren.inspection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Result files written as the program writes them: InspectionJson records, ResultStore names. */
public final class Saved {
    private Saved() { }

    /** The TestResults folder under the host's files/UniBLU root, which this creates. */
    public static File dir(String project, String job) {
        File dir = new File(Robo.app().getFilesDir(), "UniBLU/Projects/" + project + "/" + job + "/TestResults");
        dir.mkdirs();
        return dir;
    }

    /** Adds the record of one analysed demo frame at fiber/end to {@code json} (null starts a file). */
    public static String withRecord(String json, String asset, int fiber, int end) throws Exception {
        InspectionJson.Meta meta = new InspectionJson.Meta();
        meta.project = "P";
        meta.job = "J";
        meta.label = "L";
        meta.fiberNo = fiber;
        meta.fiberEnd = end;
        // Fixed metadata, timestamp included, so two calls for the same frame and position build
        // matching records.
        meta.timestampMs = 1_700_000_000_000L;
        meta.viewDiameterUm = 300;
        android.graphics.Bitmap frame = Frames.asset(asset);
        JSONObject record = InspectionJson.buildRecord(
                NativeFiberEngine.analyze(frame, FiberInspection.SmTable.A2_RL26), frame, meta);
        // recordKey(1, 2) names the record Data_1_2, the key the tests then look up.
        return InspectionJson.mergeRecord(json, InspectionJson.recordKey(fiber, end), record, meta);
    }

    public static File write(File dir, String name, String json) throws Exception {
        File f = new File(dir, name);
        // Replaces any existing file of that name.
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
