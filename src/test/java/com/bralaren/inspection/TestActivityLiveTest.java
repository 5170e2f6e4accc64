/*
 * Exercises the live camera screen under Robolectric. A test inspection is started on a blank host
 * activity, TestActivity is launched from it, and play/stop, inspect, snapshot sharing and the
 * no-frame toast are driven by clicking its views. Each test starts from Robo.freshProcess and,
 * except the no-frame test, a frame file given to Probe.camera. Timed work on the main looper only
 * runs when runFor or Robo.idle advances it.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sosocam.ipcam.IPCamVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestActivityLiveTest {
    private Activity host;

    @Before
    public void fresh() throws Exception {
        Robo.freshProcess();
        host = Robo.host();
    }

    @After
    public void noCamera() {
        // Runs after failed tests too, so a camera frame set for one test cannot reach the next
        // one.
        System.clearProperty("sosocam.frame");
    }

    /**
     * startTest has to run first, because Robo.launched returns the TestActivity that the host was
     * asked to start.
     */
    private TestActivity live() throws Exception {
        InspectionApi.startTest(host, new InspectionParams.Builder().project("P").job("J").label("L").build());
        return Robo.launched(host, TestActivity.class);
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due in that span, so
     * delayed connect and frame steps happen without real waiting.
     */
    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playShowsTheCameraStatusThenFramesAndStatisticsStopStopsAndATapPlays() throws Exception {
        // The byte count that Probe.camera returns is the size of one frame, and it sets the
        // expected throughput at the end.
        long bytes = Probe.camera("pass_sm_clean.jpg");
        Probe.joined("TCH_1");
        TestActivity screen = live();
        IPCamVideoView video = screen.findViewById(R.id.ipcamVideoView);
        // The screen starts playing on launch, so a frame is already shown before any click.
        assertNotNull(video.get_bitmap());

        // While playing, play/pause stops the stream and clears the shown bitmap.
        screen.findViewById(R.id.playPauseBtn).performClick();
        assertEquals(screen.getString(R.string.fiber_status_stopped), status(screen));
        assertNull(video.get_bitmap());
        assertEquals(IPCamVideoView.STATE.STOPPED, video.get_state());

        // The watcher is attached only after stopping, so it records just the statuses of the
        // restart, in order. Only the first four are checked because later updates, such as frame
        // statistics, follow them.
        List<String> statuses = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        // A tap on the video view itself starts playing again.
        video.performClick();
        runFor(1000);
        // The first connecting status names the camera's address, then its short form follows,
        // then connected, then playing.
        assertEquals(List.of(screen.getString(R.string.fiber_status_cam_connecting, "192.168.1.1"),
                screen.getString(R.string.fiber_status_cam_connecting_short),
                screen.getString(R.string.fiber_status_cam_connected),
                screen.getString(R.string.fiber_status_playing)), statuses.subList(0, 4));
        assertNotNull(video.get_bitmap());
        // At 10 frames per second of bytes each, the rate is 10 * bytes / 1024 KB/s in long
        // integer division; a 20480-byte frame gives "Live — 10 fps, 200 KB/s".
        assertEquals(String.format("Live — %d fps, %d KB/s", 10, 10 * bytes / 1024), status(screen));
    }

    /**
     * While playing, inspect hands the shown bitmap itself (the same instance) and the joined
     * probe's SSID to ResultActivity through PendingInspection. While stopped, it first starts
     * playing and opens the result once a frame arrives.
     */
    @Test
    public void inspectOpensTheResultOnTheLiveFrameAndStartsPlayFirstWhenStopped() throws Exception {
        Probe.camera("fail_sm.jpg");
        Probe.joined("TCH_1");
        TestActivity screen = live();
        IPCamVideoView video = screen.findViewById(R.id.ipcamVideoView);
        screen.findViewById(R.id.inspectBtn).performClick();
        assertSame(video.get_bitmap(), PendingInspection.frame);
        assertEquals("TCH_1", PendingInspection.probeSsid);
        Robo.launched(screen, ResultActivity.class);

        screen.findViewById(R.id.playPauseBtn).performClick();
        // Cleared so the check at the end proves the second inspect stored a new frame.
        PendingInspection.frame = null;
        screen.findViewById(R.id.inspectBtn).performClick();
        // Gives the restarted stream time to deliver the frame that the inspection waits for.
        runFor(1000);
        Robo.launched(screen, ResultActivity.class);
        assertNotNull(PendingInspection.frame);
    }

    /**
     * Snapshot shows the frame in a preview dialog. Its positive button shares the frame as a
     * chooser wrapping ACTION_SEND, with a content URI under the app's FileProvider authority and
     * a read grant for the receiver.
     */
    @Test
    public void snapshotPreviewsAndSharesThroughTheFileProvider() throws Exception {
        Probe.camera("pass_sm_clean.jpg");
        Probe.joined("TCH_1");
        TestActivity screen = live();
        screen.findViewById(R.id.snapshotBtn).performClick();
        // Lets posted work run so the preview dialog is showing before it is read.
        Robo.idle();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(Robo.shown((ImageView) preview.findViewById(R.id.previewImage)));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.bralaren.inspection.bralaren.fileprovider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * No Probe.camera call here, so there is no frame and snapshot only shows the no-frame toast.
     */
    @Test
    public void snapshotWithoutAFrameSaysSo() throws Exception {
        Probe.joined("TCH_1");
        TestActivity screen = live();
        screen.findViewById(R.id.snapshotBtn).performClick();
        Robo.idle();
        assertEquals(screen.getString(R.string.fiber_toast_no_frame), ShadowToast.getTextOfLatestToast());
    }
}
