/*
 * Tests FiberInspectionModule, the React Native side of the inspection library, together with the
 * preview view manager from FiberInspectionPackage. The module sits on a ReactApplicationContext
 * over the Robolectric app, with a host activity that becomes current only after ctx.onHostResume.
 * Each promise method runs through Robo.settle, which returns the resolved value or a "REJECT
 * code: message" string. The tests cover demo capture and analysis, opening the test screen, the
 * forwarders to InspectionApi, the shared preview stream and the probe Wi-Fi methods.
 */
package com.mideto.uniblu.bralaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bralaren.inspection.InspectionApi;
import com.bralaren.inspection.InspectionParams;
import com.bralaren.inspection.Probe;
import com.bralaren.inspection.Robo;
import com.bralaren.inspection.Saved;
import com.bralaren.inspection.TestActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.sosocam.ipcam.IPCamVideoView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class FiberInspectionModuleTest {
    private ReactApplicationContext ctx;
    private FiberInspectionModule module;
    private Activity activity;

    @Before
    public void host() throws Exception {
        Robo.freshProcess();
        ctx = new ReactApplicationContext(Robo.app());
        FiberInspectionPackage pkg = new FiberInspectionPackage();
        module = (FiberInspectionModule) pkg.createNativeModules(ctx).get(0);
        // Not yet resumed in ctx, so the module has no current activity until a test calls
        // onHostResume.
        activity = Robo.host();
    }

    @After
    public void noCamera() {
        System.clearProperty("sosocam.frame");
    }

    @Test
    public void demoCaptureThenAnalyzeFrameGivesTheRecord() throws Exception {
        // The demo frame is 640 pixels wide. It comes back with base64 data and a .jpg demoImage
        // name, and the base64 feeds straight into analyzeFrame.
        ReadableMap demo = (ReadableMap) Robo.settle(module::captureDemoFrame);
        assertTrue(demo.getBoolean("ok"));
        assertEquals(640, demo.getInt("width"));
        assertTrue(demo.getString("demoImage").endsWith(".jpg"));

        // The 2 passed in comes back as the record's FiberNo and the SSID as probeSsid. The
        // verdict may be PASS or FAIL, so only its range is checked, and exactly one overlay has
        // the cladding role.
        ReadableMap analysis = (ReadableMap) Robo.settle(p -> module.analyzeFrame(
                demo.getString("base64"), 0, -1, 2, 1, "TCH_1", "P", "J", "L", p));
        assertTrue(analysis.getBoolean("ok"));
        assertTrue(analysis.isNull("advisory"));
        ReadableMap record = analysis.getMap("record");
        assertEquals(2, record.getInt("FiberNo"));
        assertEquals("TCH_1", record.getString("probeSsid"));
        assertTrue(List.of("PASS", "FAIL").contains(record.getMap("verdict").getString("overall")));
        assertEquals("IEC 61300-3-35", record.getMap("standard").getString("name"));
        assertEquals(1, record.getArray("overlays").toArrayList().stream().filter(
                o -> "cladding".equals(((java.util.Map<?, ?>) o).get("role"))).count());

        // A payload the analyzer cannot read as an image resolves with ok false and error NO_IMAGE
        // instead of rejecting. Null SSID, project, job and label are accepted.
        ReadableMap none = (ReadableMap) Robo.settle(p -> module.analyzeFrame(
                "bm90IGFuIGltYWdl", 0, -1, 1, 1, null, null, null, null, p));
        assertFalse(none.getBoolean("ok"));
        assertEquals("NO_IMAGE", none.getString("error"));
    }

    /**
     * Without a current activity, startTest rejects with NO_ACTIVITY. After resuming, it resolves
     * true and starts TestActivity with the map's fields written into the intent as
     * InspectionParams.
     */
    @Test
    public void startTestNeedsACurrentActivityAndOpensTheScreenWithTheParams() throws Exception {
        WritableMap params = new WritableNativeMap();
        params.putString("project", "Tower");
        params.putString("job", "Run");
        params.putString("label", "P_3");
        params.putBoolean("demoMode", true);
        // The job type "MM" reads back as MULTIMODE, and appVersion reads back as the host app
        // version.
        params.putString("jobType", "MM");
        params.putString("appVersion", "3.1");
        assertEquals("REJECT NO_ACTIVITY: No current activity", Robo.settle(p -> module.startTest(params, p)));

        ctx.onHostResume(activity);
        assertEquals(true, Robo.settle(p -> module.startTest(params, p)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        InspectionParams started = InspectionParams.from(intent);
        assertEquals("Tower", started.getProject());
        assertEquals("Run", started.getJob());
        assertEquals("P_3", started.getLabel());
        assertTrue(started.isDemoMode());
        assertEquals(InspectionParams.JobType.MULTIMODE, started.getJobType());
        assertEquals("3.1", started.getHostAppVersion());
    }

    /**
     * Each read forwarder has to resolve to exactly what InspectionApi returns for the same
     * arguments.
     */
    @Test
    public void forwardersResolveTheLibrarysAnswers() throws Exception {
        ctx.onHostResume(activity);
        // Two saved results for project P and job J. The name passed to the module is the first
        // file's name without ".json".
        File dir = Saved.dir("P", "J");
        String fiber = Saved.withRecord(null, "fail_sm.jpg", 1, 1);
        Saved.write(dir, "F1$&L$&R$&1.json", fiber);
        Saved.write(dir, "I1$&L$&Pass$&2.json", Saved.withRecord(null, "pass_sm_clean.jpg", 2, 2));
        String name = "F1$&L$&R$&1";

        assertEquals(InspectionApi.readFiberResult(ctx, "P", "J", name),
                Robo.settle(p -> module.readFiberResult("P", "J", name, p)));
        assertEquals(InspectionApi.readInspectionSummary(ctx, "P", "J", name),
                Robo.settle(p -> module.readInspectionSummary("P", "J", name, p)));
        assertNotNull(Robo.settle(p -> module.readInspectionImage("P", "J", name, 1, 1, p)));
        assertEquals(true, Robo.settle(p -> module.hasInspection("P", "J", name, p)));
        assertEquals("OK", Robo.settle(p -> module.openResult("P", "J", name, p)));
        // A name with no saved file resolves FILE_NOT_FOUND instead of rejecting.
        assertEquals("FILE_NOT_FOUND", Robo.settle(p -> module.openResult("P", "J", "nothing", p)));
        assertEquals("OK", Robo.settle(p -> module.showInspectionDetails("P", "J", name, 1, 1, p)));
        // This comparison must come before the merge. After mergeSavedInspection resolves MERGED,
        // the standalone inspection for label L reads as null, and discarding it still resolves
        // true.
        assertEquals(InspectionApi.readStandaloneInspection(ctx, "P", "J", "L"),
                Robo.settle(p -> module.readStandaloneInspection("P", "J", "L", p)));
        assertEquals("MERGED", Robo.settle(p -> module.mergeSavedInspection("P", "J", name, p)));
        assertEquals(null, Robo.settle(p -> module.readStandaloneInspection("P", "J", "L", p)));
        assertEquals(true, Robo.settle(p -> module.discardStandaloneInspection("P", "J", "L", p)));
    }

    @Test
    public void thePreviewViewStreamsThroughTheSharedRuntime() throws Exception {
        // No preview view exists yet, so starting the monitor resolves PREVIEW_UNAVAILABLE.
        assertEquals("PREVIEW_UNAVAILABLE", Robo.settle(p -> module.startMonitor("", p)));
        Probe.camera("pass_sm_clean.jpg");
        @SuppressWarnings("unchecked")
        ViewManager<IPCamVideoView, ?> views = (ViewManager<IPCamVideoView, ?>)
                new FiberInspectionPackage().createViewManagers(ctx).get(0);
        assertEquals("BralaRenPreview", views.getName());
        // Two views share one stream. The older one is dropped later to show the stream outlives a
        // view while another remains.
        IPCamVideoView old = views.createView(new ThemedReactContext(ctx, activity));
        IPCamVideoView view = views.createView(new ThemedReactContext(ctx, activity));

        assertEquals("STARTED", Robo.settle(p -> module.startMonitor("", p)));
        ReadableMap stats = (ReadableMap) Robo.settle(module::videoStats);
        assertTrue(stats.getBoolean("connected"));
        assertEquals("CONNECTED", stats.getString("status"));
        assertTrue(stats.getBoolean("playing"));
        // Only a positive rate is checked; the exact figure is not fixed here.
        assertTrue(stats.getInt("fps") > 0);
        ReadableMap frame = (ReadableMap) Robo.settle(module::captureFrame);
        assertTrue(frame.getBoolean("ok"));
        assertEquals(480, frame.getInt("height"));

        // Dropping one of two views leaves the stream playing.
        views.onDropViewInstance(old);
        assertTrue(((ReadableMap) Robo.settle(module::videoStats)).getBoolean("playing"));
        // setVideoPlaying(false) pauses the shared stream, so the remaining view reports STOPPED
        // as well.
        assertEquals(true, Robo.settle(p -> module.setVideoPlaying(false, p)));
        assertFalse(((ReadableMap) Robo.settle(module::videoStats)).getBoolean("playing"));
        assertEquals(IPCamVideoView.STATE.STOPPED, view.get_state());
        // stopMonitor ends the stream: the status goes back to IDLE, and captureFrame has no frame
        // to return.
        assertEquals("STOPPED", Robo.settle(module::stopMonitor));
        assertEquals("IDLE", ((ReadableMap) Robo.settle(module::videoStats)).getString("status"));
        assertEquals("NO_FRAME", ((ReadableMap) Robo.settle(module::captureFrame)).getString("error"));
        // With the last view dropped, the monitor cannot start again.
        views.onDropViewInstance(view);
        assertEquals("PREVIEW_UNAVAILABLE", Robo.settle(p -> module.startMonitor("", p)));
    }

    @Test
    public void wifiMethodsScanJoinReportAndLeaveTheProbe() throws Exception {
        // Listed as on the screen: HomeNet left out, TCH_A once, strongest first.
        Probe.inRange("HomeNet", -30, "TCH_A", -70, "PFI_B", -40, "TCH_A", -50);
        assertEquals(List.of("PFI_B", "TCH_A"),
                ((com.facebook.react.bridge.ReadableArray) Robo.settle(module::scanProbeNetworks)).toArrayList());

        // Joining a non-probe SSID fails at once, and the result carries no ssid key.
        ReadableMap refused = (ReadableMap) Robo.settle(p -> module.joinProbeWifi("HomeNet", p));
        assertEquals("FAILED", refused.getString("outcome"));
        assertFalse(refused.hasKey("ssid"));

        // The join is answered inside the settle lambda. Idling lets the request register so
        // Probe.joinRequest can return its callback, which is then told the network is available.
        ReadableMap joined = (ReadableMap) Robo.settle(p -> {
            module.joinProbeWifi("TCH_A", p);
            Robo.idle();
            Probe.joinRequest().onAvailable(ShadowNetwork.newInstance(4));
        });
        assertEquals("JOINED", joined.getString("outcome"));
        assertEquals("TCH_A", joined.getString("ssid"));
        ReadableMap current = (ReadableMap) Robo.settle(module::currentWifi);
        assertEquals("TCH_A", current.getString("ssid"));
        assertTrue(current.getBoolean("isProbe"));
        assertEquals(true, Robo.settle(module::wifiEnabled));

        // Leaving resolves true, and currentWifi then reports a null ssid.
        assertEquals(true, Robo.settle(p -> module.leaveProbeWifi("TCH_A", p)));
        assertTrue(((ReadableMap) Robo.settle(module::currentWifi)).isNull("ssid"));

        // A probe join that the system refuses also fails, but unlike the non-probe case the
        // result names the SSID.
        ReadableMap failed = (ReadableMap) Robo.settle(p -> {
            module.joinProbeWifi("PFI_B", p);
            Robo.idle();
            Probe.joinRequest().onUnavailable();
        });
        assertEquals("FAILED", failed.getString("outcome"));
        assertEquals("PFI_B", failed.getString("ssid"));
    }
}
