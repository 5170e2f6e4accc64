/*
 * Drives the probe Wi-Fi flow of TestActivity: scanning, the probe list, joining, keeping the
 * joined SSID, reconnecting on the next launch, auto-connect and dropping the network on leave.
 * Shared state lives in the "fiber_prefs" preferences under last_probe_ssid, auto_connect and
 * disconnect_on_leave. Tests set these keys before launch or read them afterwards. Probe.inRange
 * fakes scan results as SSID and signal pairs, and Probe.joinRequest returns the callback of the
 * pending join so a test can answer it with onAvailable or onUnavailable.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class TestActivityWifiTest {
    private SharedPreferences prefs;

    @Before
    public void fresh() throws Exception {
        Robo.freshProcess();
        prefs = Robo.app().getSharedPreferences("fiber_prefs", 0);
        Probe.camera("pass_sm_clean.jpg");
    }

    @After
    public void noCamera() {
        System.clearProperty("sosocam.frame");
    }

    /**
     * Builds the activity directly from an intent carrying the params and runs setup (create,
     * start, resume). The controller is returned so a test can later pause, stop and destroy the
     * screen.
     */
    private static ActivityController<TestActivity> live() {
        return Robolectric.buildActivity(TestActivity.class, new InspectionParams.Builder()
                .project("P").job("J").build().writeTo(new android.content.Intent(Robo.app(), TestActivity.class))).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Eight seconds of main looper time lets the scan finish and its outcome appear: the list, the
     * none-found dialog or an auto-join.
     */
    private static void scanDeadline() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void scanListsProbesStrongestFirstAndConnectJoinsKeepsThemAndPlays() throws Exception {
        // HomeNet is not listed, and TCH_A appears once at its stronger reading. PFI_B at -40
        // beats TCH_A's best of -50, so PFI_B comes first.
        Probe.inRange("HomeNet", -30, "TCH_A", -70, "PFI_B", -40, "TCH_A", -50);
        TestActivity screen = live().get();
        scanDeadline();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView probes = list.findViewById(R.id.probeList);
        assertEquals(2, probes.getAdapter().getCount());
        assertEquals("PFI_B", probes.getAdapter().getItem(0));
        assertEquals("TCH_A", probes.getAdapter().getItem(1));

        // The positive button joins the first listed probe, PFI_B, and the status shows it
        // connecting.
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertEquals(screen.getString(R.string.fiber_status_wifi_connecting, "PFI_B"), text(screen, R.id.statusText));
        // Answers the join as connected. The SSID is then kept in preferences, the probe status
        // names it, and the stream starts.
        Probe.joinRequest().onAvailable(ShadowNetwork.newInstance(3));
        Robo.idle();
        assertEquals("PFI_B", prefs.getString("last_probe_ssid", null));
        assertEquals(screen.getString(R.string.fiber_probe_status_connected, "PFI_B"), text(screen, R.id.probeStatusText));
        assertNotNull(((com.sosocam.ipcam.IPCamVideoView) screen.findViewById(R.id.ipcamVideoView)).get_bitmap());
    }

    @Test
    public void noProbeInRangeShowsTheNoneFoundDialog() throws Exception {
        // With only a non-probe network in range, the none-found dialog appears. Only the start of
        // its message is checked because more text may follow.
        Probe.inRange("HomeNet", -30);
        TestActivity screen = live().get();
        scanDeadline();
        Dialog none = ShadowDialog.getLatestDialog();
        String message = ((TextView) none.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(screen.getString(R.string.fiber_probe_none_found)));
    }

    @Test
    public void aRefusedJoinShowsTheApprovalNotice() throws Exception {
        // A refused join shows the approval notice, keeps no SSID and re-enables the connect
        // button so the user can try again.
        Probe.inRange("TCH_A", -50, "TCH_B", -60);
        TestActivity screen = live().get();
        scanDeadline();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        Probe.joinRequest().onUnavailable();
        Robo.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noticeText).getVisibility());
        assertEquals(screen.getString(R.string.fiber_notice_wifi_approval), text(screen, R.id.noticeText));
        assertNull(prefs.getString("last_probe_ssid", null));
        assertTrue(screen.findViewById(R.id.connectBtn).isEnabled());
    }

    @Test
    public void theNextLaunchReconnectsToTheKeptProbeAndAFailedReconnectForgetsItAndScans() throws Exception {
        // A kept SSID makes the launch connect to it at once, without a scan. When that join
        // fails, the SSID is forgotten and the screen falls back to scanning.
        prefs.edit().putString("last_probe_ssid", "TCH_A").apply();
        Probe.inRange("TCH_A", -50);
        TestActivity screen = live().get();
        assertEquals(screen.getString(R.string.fiber_status_wifi_connecting, "TCH_A"), text(screen, R.id.statusText));
        Probe.joinRequest().onUnavailable();
        Robo.idle();
        assertNull(prefs.getString("last_probe_ssid", null));
        assertEquals(screen.getString(R.string.fiber_probe_scanning), text(screen, R.id.statusText));
    }

    @Test
    public void autoConnectJoinsTheOnlyProbeFoundWithoutTheList() throws Exception {
        // With auto_connect on and a single probe in range (HomeNet does not count), no list
        // dialog appears and the join goes straight out.
        prefs.edit().putBoolean("auto_connect", true).apply();
        Probe.inRange("PFI_C", -50, "HomeNet", -20);
        TestActivity screen = live().get();
        scanDeadline();
        assertNull(ShadowDialog.getLatestDialog());
        Probe.joinRequest().onAvailable(ShadowNetwork.newInstance(3));
        Robo.idle();
        assertEquals("PFI_C", WifiConnector.get(screen).getConnectedSsid());
    }

    @Test
    public void leavingDropsTheProbeNetworkUnlessTheOptionIsOff() throws Exception {
        Probe.joined("TCH_A");
        ConnectivityManager.NetworkCallback probe = Probe.joinRequest();
        live().pause().stop().destroy();
        assertNull(WifiConnector.get(Robo.app()).getConnectedSsid());
        assertFalse(shadowOf(Probe.connectivity()).getNetworkCallbacks().contains(probe));

        prefs.edit().putBoolean("disconnect_on_leave", false).apply();
        // A new join is set up and its own callback fetched, because the first callback was
        // unregistered.
        Probe.joined("TCH_A");
        probe = Probe.joinRequest();
        live().pause().stop().destroy();
        assertEquals("TCH_A", WifiConnector.get(Robo.app()).getConnectedSsid());
        assertTrue(shadowOf(Probe.connectivity()).getNetworkCallbacks().contains(probe));
    }
}
