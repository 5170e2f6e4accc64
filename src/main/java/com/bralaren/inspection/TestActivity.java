/*
 * Drives one screen that finds probe WiFi networks, joins one, streams its camera through the
 * IPCam SDK, and turns frames into shared JPEGs or inspection requests. At startup it does one of
 * three things: keeps an existing probe link, reconnects to the last stored SSID, or runs a scan.
 * A scan's results arrive from either a broadcast receiver or a timeout, whichever fires first.
 * The SDK connect in startPlay runs only while WifiConnector reports a connected SSID, and the
 * video itself starts later in on_status_changed. Snapshot and inspect requests that find nothing
 * playing are parked in pendingAfterPlay and rerun after on_video_status_changed reports playing
 * and the view holds a frame. Demo mode, seeded from the launch intent, swaps the stream for
 * bundled asset images behind the same buttons.
 */
package com.bralaren.inspection;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sosocam.ipcam.IPCam;
import com.sosocam.ipcam.IPCamVideoView;
import com.sosocam.ipcammgr.IPCamMgr;
import com.sosocam.rcipcam.IR_FRAME;
import com.sosocam.rcipcam.VIDEO_FRAME;
import com.sosocam.storage.Storage;
import com.sosocam.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Fiber probe capture page: discovers probe WiFi networks, shows the live
 * probe stream, shares snapshots and hands frames to inspection. An offline
 * demo mode shows bundled demo images instead of the live stream.
 */
public class TestActivity extends AppCompatActivity
        implements IPCam.IPCam_Listener, IPCamVideoView.IPCamVideoView_Listener {

    /**
     * Log tag shared by every Log call in this class, including SDK status traces and share
     * failures.
     */
    private static final String TAG = "BralaRen";
    /**
     * Fixed camera address used for every SDK connect once the phone is on a probe network;
     * startPlay also shows it in the connecting status.
     */
    private static final String PROBE_IP = "192.168.1.1";

    /**
     * Name of the private SharedPreferences file holding the auto-connect choice, the
     * leave-disconnect choice and the last probe SSID.
     */
    private static final String PREFS = "fiber_prefs";
    private static final String PREF_AUTO_CONNECT = "auto_connect";
    private static final String PREF_DISCONNECT_ON_LEAVE = "disconnect_on_leave";
    /**
     * Written only from WifiConnector's onConnected callback and removed when a reconnect to it
     * fails, so a stored value always names a probe that once connected.
     */
    private static final String PREF_LAST_PROBE = "last_probe_ssid";
    /**
     * Case-sensitive SSID prefixes; a scan result is shown or auto-connected only if its SSID
     * starts with one of these.
     */
    private static final String[] PROBE_SSID_PREFIXES = {"TCH_", "PFI_"};
    /**
     * Used both as the checkbox's initial state and as the fallback in onDestroy, so an untouched
     * preference means the probe link is dropped on exit.
     */
    private static final boolean DISCONNECT_ON_LEAVE_DEFAULT = true;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQ_PERMISSIONS = 100;

    private TextView statusText;
    private TextView noticeText;
    private ImageView probeStatusDot;
    private TextView probeStatusText;
    private Button wifiBtn;
    private ImageButton playPauseBtn;
    private ImageButton snapshotBtn;
    private Button inspectBtn;
    private IPCamVideoView m_video_view;
    private ImageView demoImageView;
    private View rootView;
    private View topBarView;
    private View controlsBarView;

    private SharedPreferences prefs;
    private WifiManager wifiManager;
    private WifiConnector wifiConnector;
    /**
     * Main-looper handler that owns the scan deadline, the deferred pause and the frame-wait
     * retries; onDestroy clears all of them at once.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * True from startProbeScan until deliverScanResults consumes the scan, so the broadcast and
     * the timeout can't both deliver the same scan.
     */
    private boolean scanPending = false;
    /**
     * Records whether the current scan came from the WiFi button; user scans always show the
     * chooser, even when auto-connect is on.
     */
    private boolean scanFromUser = false;
    /**
     * Guards unregisterReceiver in onDestroy, since the receiver is registered only outside demo
     * mode.
     */
    private boolean scanReceiverRegistered = false;

    /**
     * Deadline fallback: when no scan broadcast arrives in time, this reads whatever results the
     * system has cached.
     */
    private final Runnable scanTimeout = this::deliverScanResults;

    /**
     * Registered for SCAN_RESULTS_AVAILABLE_ACTION; it fires for scans started by anyone, so it
     * acts only while a scan of ours is pending.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Ignore broadcasts from other apps' scans; otherwise, cancel the deadline so the
            // results are delivered exactly once.
            if (!scanPending) return;
            uiHandler.removeCallbacks(scanTimeout);
            deliverScanResults();
        }
    };

    /**
     * Created once in onCreate with the video view attached, and torn down in onDestroy; only live
     * mode calls into it.
     */
    private IPCam m_ipcam;
    /**
     * Stays false if initSdk threw, which makes startPlay show a toast, makes stopPlay and the
     * pause/resume logic do nothing, and skips IPCamMgr.deinit on destroy.
     */
    private boolean sdkInitialized = false;

    // Live-mode playback state (SDK only). Demo-mode state lives separately below.
    private boolean userWantsPlay = false;
    private boolean reconnecting; // auto-reconnect to the last probe in progress
    /**
     * A snapshot or inspect that auto-started playback; consumed once by on_video_status_changed,
     * and cleared on stop, on scan failure, on a failed WiFi connect, and when the probe dialog is
     * dismissed.
     */
    private Runnable pendingAfterPlay = null;

    // Inspection parameters relayed by the host through the launch intent;
    // the demo flag is seeded from here.
    private InspectionParams config = InspectionParams.defaults();

    // ---- Demo mode ----
    private boolean demoMode = false;
    /**
     * Bitmap currently shown in demo mode; snapshot and inspect use it directly, and it can be
     * null when there are no assets or a decode fails.
     */
    private Bitmap currentDemoBitmap;
    private final Random demoRandom = new Random();
    /**
     * Index into demoAssets of the image last picked, or -1 before any pick; it drives the
     * no-repeat rule and the demo image name sent to inspection.
     */
    private int lastDemoIndex = -1;
    /**
     * Empty unless the assets/demo folder lists files; with no entries, demo play shows nothing
     * and snapshot or inspect show the no-frame toast.
     */
    private String[] demoAssets = new String[0];

    /**
     * Builds the screen in dependency order: views, then demo assets and launch config, then
     * preferences and WiFi helpers, then SDK and camera objects, then click handlers. Only after
     * that does it choose how to start live mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fiber_activity_main);

        statusText = findViewById(R.id.statusText);
        noticeText = findViewById(R.id.noticeText);
        FiberDebug.init(this);
        probeStatusDot = findViewById(R.id.probeStatusDot);
        probeStatusText = findViewById(R.id.probeStatusText);
        wifiBtn = findViewById(R.id.connectBtn);
        playPauseBtn = findViewById(R.id.playPauseBtn);
        snapshotBtn = findViewById(R.id.snapshotBtn);
        inspectBtn = findViewById(R.id.inspectBtn);
        m_video_view = findViewById(R.id.ipcamVideoView);
        demoImageView = findViewById(R.id.demoImageView);
        rootView = findViewById(R.id.rootLayout);
        topBarView = findViewById(R.id.topBar);
        controlsBarView = findViewById(R.id.controlsBar);

        // Keep the top bar and bottom control row clear of the system status and
        // gesture navigation inset areas.
        SystemBars.applyAsPadding(rootView);

        // Asset listing failures are swallowed, which leaves demoAssets empty and demo mode
        // without images rather than crashing the screen.
        try {
            String[] list = getAssets().list("demo");
            if (list != null) {
                // Sorting fixes an index order so that lastDemoIndex maps to the same file name
                // each time the list is read.
                Arrays.sort(list);
                demoAssets = list;
            }
        } catch (Exception ignored) {
        }

        // Reads the job context and demo flag from the launch intent before anything
        // mode-dependent runs; applyJobContext fills the header at once.
        config = InspectionParams.from(getIntent());
        applyJobContext(config);
        // Runs before prefs and wifiConnector are assigned; this works because the enable branch
        // of setDemoMode touches only views, and stopPlay is skipped while userWantsPlay is still
        // false.
        if (config.isDemoMode()) setDemoMode(true);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConnector = WifiConnector.get(this);

        if (!demoMode) {
            wifiConnector.ensureInternet();
        }

        // Initialize the IPCam SDK before first use.
        initSdk();

        // Configures the view before it is handed to m_ipcam below, so the first rendered frame
        // already uses a black background and kept aspect.
        m_video_view.BackgroudColor = Color.BLACK;
        m_video_view.set_keep_image_radio(true);
        m_video_view.set_type(0);
        m_video_view.set_listener(this);

        // The activity listens to both the camera and the view: status events flow to
        // on_status_changed and related callbacks, and taps on the view flow to on_touch_event.
        m_ipcam = new IPCam();
        m_ipcam.set_video_view(m_video_view);
        m_ipcam.add_listener(this);

        // The WiFi button is the manual entry point into the probe scan.
        wifiBtn.setOnClickListener(v -> startProbeScan(true));
        playPauseBtn.setOnClickListener(v -> togglePlay());
        snapshotBtn.setOnClickListener(v -> takeSnapshot());
        inspectBtn.setOnClickListener(v -> runInspection());

        // Tapping the live image is the one-tap inspect trigger too.
        View tap = findViewById(R.id.videoTapTarget);
        // The tap target is optional in the layout; when present it reuses the inspect button's
        // enabled state as its gate.
        if (tap != null) {
            tap.setOnClickListener(v -> {
                if (inspectBtn.isEnabled()) runInspection();
            });
        }

        findViewById(R.id.navBackBtn).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.navHomeBtn).setOnClickListener(v -> goToHostHome());

        // Fires the permission prompt before the start-up branch below; if location is still
        // missing, that branch skips scanning, and onRequestPermissionsResult starts the scan
        // after a grant.
        requestNeededPermissions();
        updateProbeStatusBar();
        updatePlayButton();

        if (!demoMode) {
            // Hook the scan-results broadcast so probe SSIDs are discovered
            // automatically when it fires. Android throttles startScan(), so a
            // throttled refresh may deliver no broadcast; the scan therefore
            // also has a fixed deadline.
            registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanReceiverRegistered = true;

            // Order matters: an existing link wins, then the stored probe, then a fresh scan. With
            // none of these (no link, no stored SSID, no location permission), nothing starts
            // until the permission result arrives.
            if (wifiConnector.getConnectedSsid() != null) {
                // Probe already connected — start straight into live view.
                startPlay();
            } else if (lastProbeSsid() != null) {
                // Reconnect to the last probe directly; only a reconnect
                // failure falls back to the normal scan flow.
                reconnectToLastProbe();
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // No stored probe: run the normal scan flow.
                startProbeScan(false);
            }
        }
    }

    /**
     * Starts the deferred automatic scan from onCreate, but only when this request granted fine
     * location, live mode is on, and no probe got connected in the meantime.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSIONS && !demoMode
                && wifiConnector.getConnectedSsid() == null) {
            // Permissions and grantResults are parallel arrays, so index i pairs each name with
            // its outcome; the loop stops at the first location grant.
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startProbeScan(false);
                    return;
                }
            }
        }
    }

    /**
     * Sets global SDK flags before IPCamMgr.init, registers a fixed local user with Storage, and
     * then marks the SDK usable. Any Throwable along the way leaves sdkInitialized false and puts
     * the message in the status line.
     */
    private void initSdk() {
        try {
            if (Tools.is_support_hard_video_decode(1280, 720)) {
                IPCam.hw_decode = 2;
            }
            IPCamMgr.init_flag = 12;
            IPCamMgr.init(this);

            // The SDK's storage layer needs a current user; a single local account is created and
            // selected so later SDK calls have one.
            Storage.init(getApplicationContext());
            String user = "local@localhost";
            Storage.update_user(user, "", "", 0, "");
            Storage.set_current_user(user);

            // Set only after every init step above has returned, so a throw in any of them keeps
            // every live-mode path disabled.
            sdkInitialized = true;
            String verTag = "";
            try {
                verTag = "  [v" + getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName + "]";
            } catch (Throwable ignored) {
            }
            setStatus(getString(R.string.fiber_status_ready) + verTag);
        } catch (Throwable e) {
            // Logged as well as shown, since the status line is overwritten by the next status
            // update.
            Log.e(TAG, "SDK init failed", e);
            setStatus("SDK init failed: " + e.getMessage());
        }
    }

    /**
     * Tears down in reverse of setup: SDK stream and connection, listeners, SDK global state, then
     * the scan receiver, handler work and the WiFi link.
     */
    @Override
    protected void onDestroy() {
        // A single try covers all SDK teardown, so a throw in stop_video also skips the calls
        // after it inside this block; the receiver and WiFi cleanup below still run.
        try {
            if (m_ipcam != null) {
                m_ipcam.stop_video();
                m_ipcam.stop_connect();
                m_ipcam.remove_listener(this);
                m_ipcam.remove_video_view(m_video_view);
            }
            if (m_video_view != null) {
                m_video_view.set_listener(null);
            }
            // deinit pairs with the successful init only; calling it after a failed init is
            // avoided.
            if (sdkInitialized) {
                IPCamMgr.deinit();
            }
        } catch (Throwable ignored) {
        }
        // unregisterReceiver throws if the receiver is not registered, so the flag and the catch
        // both guard it.
        if (scanReceiverRegistered) {
            try { unregisterReceiver(scanReceiver); } catch (Exception ignored) {}
            scanReceiverRegistered = false;
        }
        // Passing null drops every pending runnable on uiHandler: the scan deadline, the deferred
        // pause and any frame-wait retry. None of them can then fire on a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        // Reads the leave preference at exit time, so a change made in the probe dialog during
        // this session takes effect.
        if (prefs.getBoolean(PREF_DISCONNECT_ON_LEAVE, DISCONNECT_ON_LEAVE_DEFAULT)) {
            wifiConnector.disconnectProbe();
        }
        wifiConnector.detachCallback();
        super.onDestroy();
    }

    /**
     * Demo mode never scans WiFi, so it asks only for storage; live mode also needs fine location
     * to read scan results.
     */
    private void requestNeededPermissions() {
        String[] perms;
        if (demoMode) {
            perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            perms = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }
        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        // requestPermissions is called only for permissions not yet granted; with everything
        // granted, no dialog appears and no result callback fires.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    /**
     * Checks location permission and the WiFi radio, then marks a scan pending and arms a
     * deadline. Results come back through scanReceiver or scanTimeout, which both end in
     * deliverScanResults.
     */
    private void startProbeScan(boolean fromUser) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            toast("Location permission is required to scan for probes");
            requestNeededPermissions();
            return;
        }
        // With WiFi off, no scan is marked pending, so pendingAfterPlay (if any) stays queued
        // until another path clears it.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.fiber_probe_dialog_title)
                    .setMessage("WiFi is turned off. Please enable WiFi and try again.")
                    .setPositiveButton(R.string.fiber_ok, null)
                    .show();
            return;
        }
        // Set before the scan starts, because deliverScanResults reads these flags when the scan
        // completes.
        scanFromUser = fromUser;
        scanPending = true;
        setStatus(getString(R.string.fiber_probe_scanning));
        boolean started = false;
        try {
            // startScan can return false when throttled, and it can throw; both cases are treated
            // as a scan that did not start.
            started = wifiManager.startScan();
        } catch (Throwable ignored) {
        }
        // A throttled scan may never broadcast, so fall back to cached results quickly.
        uiHandler.removeCallbacks(scanTimeout);
        // An accepted scan gets 7000 ms for its broadcast. A refused one falls back after 800 ms
        // to the cached list, which may still hold earlier probe entries.
        uiHandler.postDelayed(scanTimeout, started ? 7000 : 800);
    }

    /**
     * Turns raw scan results into a list of probe SSIDs, strongest first, then shows an error
     * dialog, auto-connects, or shows the chooser.
     */
    private void deliverScanResults() {
        if (!scanPending) return;
        // Cleared first so a late broadcast or deadline that arrives after this point returns at
        // once.
        scanPending = false;
        List<String> ssids = new ArrayList<>();
        try {
            List<ScanResult> results = wifiManager.getScanResults();
            // Keep the strongest level per probe SSID.
            Map<String, Integer> best = new LinkedHashMap<>();
            // The LinkedHashMap dedupes SSIDs seen from several access points; the check below
            // keeps only the highest level for each.
            if (results != null) {
                for (ScanResult r : results) {
                    String ssid = r.SSID;
                    if (!isProbeSsid(ssid)) continue;
                    Integer level = best.get(ssid);
                    // A later entry for the same SSID replaces the stored one only if its level is
                    // strictly higher. For example, TCH_A seen at -70 then -55 keeps -55.
                    if (level != null && r.level <= level) continue;
                    best.put(ssid, r.level);
                }
            }
            // Strongest signal first.
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(best.entrySet());
            // Sorts entries by level, highest first; with TCH_A at -55 and PFI_B at -60 the order
            // is TCH_A, PFI_B.
            Collections.sort(sorted, (a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<String, Integer> entry : sorted) ssids.add(entry.getKey());
        } catch (SecurityException e) {
            toast("Cannot read scan results - check Location permission/services");
        }
        // Covers both no matching networks and a SecurityException above; a parked snapshot or
        // inspect is dropped, since no connect will follow.
        if (ssids.isEmpty()) {
            pendingAfterPlay = null;
            setStatus(getString(R.string.fiber_probe_none_found));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.fiber_probe_dialog_title)
                    .setMessage(getString(R.string.fiber_probe_none_found) + "\n\n"
                            + getString(R.string.fiber_probe_none_hint))
                    .setPositiveButton(R.string.fiber_ok, null)
                    .show();
            return;
        }
        // The auto-connect preference defaults to off when it has never been set from the dialog.
        boolean autoConnect = prefs.getBoolean(PREF_AUTO_CONNECT, false);
        // Skips the dialog only for a non-user scan with auto-connect on and exactly one probe;
        // two or more probes always ask the user.
        if (!scanFromUser && autoConnect && ssids.size() == 1) {
            String ssid = ssids.get(0);
            toast(getString(R.string.fiber_probe_auto_connecting, ssid));
            setStatus(getString(R.string.fiber_probe_auto_connecting, ssid));
            connectToProbe(ssid);
            return;
        }
        showProbeDialog(ssids);
    }

    /** SSID prefix allow-list. */
    private static boolean isProbeSsid(String ssid) {
        // Hidden networks and missing SSIDs never match a prefix.
        if (ssid == null) return false;
        for (String prefix : PROBE_SSID_PREFIXES) {
            if (ssid.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Last successfully connected probe SSID, or null if none is stored. */
    private String lastProbeSsid() {
        // A stored value that is empty or only whitespace counts as no stored probe.
        String ssid = prefs.getString(PREF_LAST_PROBE, null);
        return (ssid != null && !ssid.trim().isEmpty()) ? ssid : null;
    }

    /** Reconnect straight to the last probe: no dialog, no list. */
    private void reconnectToLastProbe() {
        String ssid = lastProbeSsid();
        if (ssid == null) return;
        // Marks this connect as a reconnect, so a failure in connectToProbe clears the stored SSID
        // and falls back to scanning.
        reconnecting = true;
        setStatus(getString(R.string.fiber_status_wifi_connecting, ssid));
        connectToProbe(ssid);
    }

    /**
     * Shows the probe chooser together with the two preference checkboxes; the connect button
     * passes the checked SSID to connectToProbe.
     */
    private void showProbeDialog(List<String> ssids) {
        View view = getLayoutInflater().inflate(R.layout.fiber_dialog_probe_list, null);
        ListView listView = view.findViewById(R.id.probeList);
        CheckBox autoConnect = view.findViewById(R.id.autoConnectCheck);
        CheckBox disconnectOnLeave = view.findViewById(R.id.disconnectLeaveCheck);

        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, ssids));
        // Preselects the first entry, which is the strongest signal, so Connect works without a
        // tap.
        listView.setItemChecked(0, true);

        autoConnect.setChecked(prefs.getBoolean(PREF_AUTO_CONNECT, false));
        disconnectOnLeave.setChecked(
                prefs.getBoolean(PREF_DISCONNECT_ON_LEAVE, DISCONNECT_ON_LEAVE_DEFAULT));
        // Each checkbox writes its preference as soon as it is toggled, so the choice is kept even
        // if the dialog is then cancelled.
        autoConnect.setOnCheckedChangeListener((b, c) ->
                prefs.edit().putBoolean(PREF_AUTO_CONNECT, c).apply());
        disconnectOnLeave.setOnCheckedChangeListener((b, c) ->
                prefs.edit().putBoolean(PREF_DISCONNECT_ON_LEAVE, c).apply());

        new AlertDialog.Builder(this)
                .setTitle(R.string.fiber_probe_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.fiber_probe_connect, (d, w) -> {
                    // getCheckedItemPosition can return an invalid position when nothing is
                    // checked, so the bounds test guards ssids.get.
                    int pos = listView.getCheckedItemPosition();
                    if (pos >= 0 && pos < ssids.size()) {
                        connectToProbe(ssids.get(pos));
                    }
                })
                .setNegativeButton(R.string.fiber_probe_exit, (d, w) -> {
                    // Drop the pending Play/Inspect so it does not fire later
                    // on an unrelated connect.
                    pendingAfterPlay = null;
                })
                .setOnCancelListener(d -> pendingAfterPlay = null)
                .show();
    }

    /** Attach to the given probe WiFi and start playback once connected. */
    private void connectToProbe(String ssid) {
        // Joins the SSID with an empty passphrase through WifiConnector. On success it stores the
        // SSID and starts playback; on failure it resets playback, retries by scanning, or reports
        // the error, depending on the current state.
        setStatus(getString(R.string.fiber_status_wifi_connecting, ssid));
        // Disabled until either callback re-enables it, so a second connect can't start while one
        // is in flight.
        wifiBtn.setEnabled(false);
        wifiConnector.connect(ssid, "", new WifiConnector.Callback() {
            @Override public void onConnected() {
                // Only a successful WiFi connect stores the probe for reconnecting.
                prefs.edit().putString(PREF_LAST_PROBE, ssid).apply();
                clearNotice();
                // UI changes are posted through runOnUiThread, so the callback thread doesn't
                // matter; startPlay then finds the connected SSID and starts the SDK connect.
                runOnUiThread(() -> {
                    wifiBtn.setEnabled(true);
                    updateProbeStatusBar();
                    reconnecting = false;
                    startPlay(); // a probe is connected now
                });
            }
            // Always shows the approval notice, then picks one of three recoveries;
            // pendingAfterPlay is dropped first, since no playback will start from this attempt.
            @Override public void onFailed(String message) {
                setNotice(getString(R.string.fiber_notice_wifi_approval));
                runOnUiThread(() -> {
                    wifiBtn.setEnabled(true);
                    pendingAfterPlay = null;
                    // Checked in order: wanted playback is torn down first; failing that, a
                    // reconnect attempt triggers a fresh scan; any other failure just shows the
                    // message.
                    if (userWantsPlay) {
                        // The WiFi attach failed while playback was wanted: reset playback.
                        userWantsPlay = false;
                        try {
                            m_ipcam.stop_video();
                            m_ipcam.stop_connect();
                        } catch (Throwable ignored) {
                        }
                        try {
                            m_video_view.clear();
                        } catch (Throwable ignored) {
                        }
                        updatePlayButton();
                        setStatus(getString(R.string.fiber_status_disconnected));
                    } else if (reconnecting) {
                        // Reconnect to the stored probe failed: forget it and
                        // fall back to the normal scan flow.
                        reconnecting = false;
                        prefs.edit().remove(PREF_LAST_PROBE).apply();
                        // A scan without location permission would only show a toast, so the
                        // failure message is shown instead.
                        if (ContextCompat.checkSelfPermission(TestActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            startProbeScan(false);
                        } else {
                            setStatus(message);
                        }
                    } else {
                        setStatus(message);
                    }
                    // Refreshes the header after every failure, since the WiFi state may have
                    // changed during the attempt.
                    updateProbeStatusBar();
                });
            }
        });
    }

    /**
     * Hides the probe indicator in demo mode; in live mode it shows the connected SSID with one
     * tint, or a no-probe label with another.
     */
    private void updateProbeStatusBar() {
        if (demoMode) {
            probeStatusDot.setVisibility(View.GONE);
            probeStatusText.setVisibility(View.GONE);
            return;
        }
        probeStatusDot.setVisibility(View.VISIBLE);
        probeStatusText.setVisibility(View.VISIBLE);
        String connected = wifiConnector.getConnectedSsid();
        if (connected != null) {
            // Tint for an active probe link; the else branch uses a second tint for no link.
            probeStatusDot.setColorFilter(0xFF35C759);
            probeStatusText.setText(getString(R.string.fiber_probe_status_connected, connected));
        } else {
            probeStatusDot.setColorFilter(0xFF9E9E9E);
            probeStatusText.setText(getString(R.string.fiber_probe_status_none));
        }
    }

    /**
     * Schedules pauseVideoRunnable instead of stopping the stream right away; onResume cancels it
     * if the activity returns within 350 ms.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Defer the pause so a brief trip to the background does not stop the stream.
        uiHandler.postDelayed(pauseVideoRunnable, 350);
    }

    /**
     * Stops only the video, not the SDK connection, so onResume can restart playback without
     * reconnecting.
     */
    private final Runnable pauseVideoRunnable = () -> {
        // Re-check liveness at fire time: userWantsPlay may have gone false in between.
        if (demoMode || !sdkInitialized || !userWantsPlay) return;
        try {
            m_ipcam.stop_video();
            // Set only after stop_video returns, so onResume restarts only a stream that this
            // runnable actually stopped.
            videoPausedInBackground = true;
        } catch (Throwable ignored) {
        }
    };
    /**
     * Links pauseVideoRunnable and onResume; when it stays false, a resume leaves playback as it
     * is.
     */
    private boolean videoPausedInBackground = false;

    /**
     * Cancels a pause that has not fired yet, and restarts the video only if the pause really
     * stopped it and playback is still wanted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With the activity back before the 350 ms delay, this removal means the stream was never
        // interrupted.
        uiHandler.removeCallbacks(pauseVideoRunnable);
        if (demoMode || !videoPausedInBackground || !sdkInitialized || !userWantsPlay) return;
        videoPausedInBackground = false;
        try {
            // Uses the same UDP-or-default choice as on_status_changed, so a resumed stream uses
            // the same transport it had before.
            if (m_ipcam.voudp()) m_ipcam.play_video_over_udp(0);
            else m_ipcam.play_video(0);
        } catch (Throwable ignored) {
        }
    }

    // ---- Play / Stop / Snapshot ----

    private void togglePlay() {
        if (userWantsPlay) stopPlay();
        else startPlay();
    }

    /**
     * In live mode this only asks the SDK to connect and flips userWantsPlay; the video starts in
     * on_status_changed once the camera reports CONNECTED.
     */
    private void startPlay() {
        if (demoMode) {
            // Demo's play button shows a random offline demo image.
            userWantsPlay = true;
            currentDemoBitmap = pickRandomDemoBitmap();
            demoImageView.setImageBitmap(currentDemoBitmap);
            demoImageView.setVisibility(View.VISIBLE);
            updatePlayButton();
            setStatus(getString(R.string.fiber_demo_live));
            return;
        }
        if (!sdkInitialized) {
            toast("SDK not initialized");
            return;
        }
        // Prevents a second start_connect while a connect or stream is already wanted; togglePlay
        // calls stopPlay instead in that case.
        if (userWantsPlay) return;

        // pendingAfterPlay is left as it is here, so a parked snapshot or inspect can still run
        // after the scan's connect succeeds and playback begins.
        if (wifiConnector.getConnectedSsid() == null) {
            // Not connected to a probe yet: fall back to the same scan flow as
            // the WiFi button rather than calling the SDK with nothing to connect to.
            setStatus(getString(R.string.fiber_probe_scanning));
            startProbeScan(false);
            return;
        }

        // Set before start_connect, because on_status_changed checks this flag when deciding
        // whether to call play_video on CONNECTED.
        userWantsPlay = true;
        updatePlayButton();
        setStatus(getString(R.string.fiber_status_cam_connecting, PROBE_IP));
        // The probe camera uses the admin account with an empty password.
        m_ipcam.set_user("admin");
        m_ipcam.set_pwd("");
        // Connects to the fixed probe address on port 80; the remaining arguments are SDK options
        // passed through unchanged.
        m_ipcam.start_connect(PROBE_IP, 80, true, 1);
    }

    /**
     * Clears the play intent and any parked action first, then stops the SDK stream and connection
     * and blanks the view; in demo mode it only clears the shown image.
     */
    private void stopPlay() {
        if (demoMode) {
            userWantsPlay = false;
            pendingAfterPlay = null;
            demoImageView.setImageBitmap(null);
            updatePlayButton();
            setStatus(getString(R.string.fiber_status_stopped));
            return;
        }
        // With a failed SDK init nothing was started, so there is nothing to stop and the status
        // stays as it is.
        if (!sdkInitialized) return;
        userWantsPlay = false;
        // Dropped so that a snapshot or inspect queued before Stop can't fire on a later,
        // unrelated playback.
        pendingAfterPlay = null;
        try {
            m_ipcam.stop_video();
            m_ipcam.stop_connect();
            m_video_view.clear();
            m_video_view.set_state(IPCamVideoView.STATE.STOPPED);
        } catch (Throwable ignored) {
        }
        updatePlayButton();
        setStatus(getString(R.string.fiber_status_stopped));
    }

    /**
     * The icon and accessibility text both follow userWantsPlay alone, so every path that changes
     * the flag calls this afterward.
     */
    private void updatePlayButton() {
        playPauseBtn.setImageResource(userWantsPlay
                ? R.drawable.fiber_ic_stop_circle
                : R.drawable.fiber_ic_play_circle);
        playPauseBtn.setContentDescription(getString(
                userWantsPlay ? R.string.fiber_stop : R.string.fiber_play));
    }

    /**
     * Demo mode shares the current demo bitmap directly. In live mode it tries the SDK snapshot
     * file first, then falls back to copying the bitmap from the view. If nothing is playing, it
     * parks itself and starts playback.
     */
    private void takeSnapshot() {
        if (demoMode) {
            // startPlay in demo mode runs synchronously and sets currentDemoBitmap, so the null
            // check below sees the newly picked image.
            if (!userWantsPlay) startPlay();
            if (currentDemoBitmap == null) {
                toast(getString(R.string.fiber_toast_no_frame));
                return;
            }
            previewAndShare(currentDemoBitmap);
            return;
        }
        if (!userWantsPlay) {
            // Snapshot with nothing playing auto-starts the live stream first
            // and re-runs the snapshot once playback has a frame.
            pendingAfterPlay = this::takeSnapshot;
            setStatus(getString(R.string.fiber_status_autostarting));
            startPlay();
            return;
        }
        try {
            // The SDK reports the saved file path asynchronously; a null or empty path falls back
            // to the view's bitmap on the UI thread.
            IPCam.ERROR err = m_ipcam.snapshot(path -> runOnUiThread(() -> {
                if (path != null && !path.isEmpty()) previewAndShare(new File(path));
                else snapshotFromView(); // sdk snapshot failed async → view bitmap
            }));
            // A synchronous error code means the request was refused up front, so the view bitmap
            // is used at once.
            if (err != IPCam.ERROR.NO_ERROR) snapshotFromView();
        } catch (Throwable e) {
            Log.w(TAG, "SDK snapshot failed, using view bitmap", e);
            snapshotFromView();
        }
    }

    /**
     * Last-resort capture from whatever the video view is showing; with no frame yet, it shows the
     * no-frame toast and shares nothing.
     */
    private void snapshotFromView() {
        Bitmap bmp = null;
        try { bmp = m_video_view.get_bitmap(); } catch (Throwable ignored) {}
        if (bmp == null) {
            toast(getString(R.string.fiber_toast_no_frame));
            return;
        }
        previewAndShare(bmp);
    }

    /** Populate the top-bar job context from the inspection parameters. */
    private void applyJobContext(InspectionParams cfg) {
        ((TextView) findViewById(R.id.hdrProjectValue))
                .setText(getString(R.string.fiber_hdr_value_fmt, cfg.getProject()));
        ((TextView) findViewById(R.id.hdrJobValue))
                .setText(getString(R.string.fiber_hdr_value_fmt, cfg.getJob()));
        ((TextView) findViewById(R.id.hdrLabelValue))
                .setText(getString(R.string.fiber_hdr_value_fmt, cfg.getLabel()));
    }

    // ---- Demo mode ----

    /** Switch between live and offline demo modes. */
    private void setDemoMode(boolean enable) {
        // Re-entering the current mode does nothing, so calling it twice skips the view restyling
        // and the status reset.
        if (demoMode == enable) return;
        // Stops any running stream or demo image under the old mode before the flag flips, so
        // stopPlay takes the branch that matches what is actually running.
        if (userWantsPlay) stopPlay();
        demoMode = enable;
        // Keeps the config's demo flag in step with the screen, because runInspection writes
        // config into the result intent.
        config = config.withDemoMode(enable);
        if (enable) {
            rootView.setBackgroundResource(R.drawable.fiber_bg_demo_mode);
            topBarView.setBackgroundColor(0x00000000);
            controlsBarView.setBackgroundColor(0x00000000);
            statusText.setBackgroundColor(0x00000000);
            probeStatusDot.setVisibility(View.GONE);
            probeStatusText.setVisibility(View.GONE);
            demoImageView.setVisibility(View.VISIBLE);
            // Demo mode blocks the WiFi button, which is the only manual way into scanning.
            wifiBtn.setEnabled(false);
            wifiBtn.setAlpha(0.5f);
            setStatus(getString(R.string.fiber_status_stopped));
        } else {
            // Leaving demo does not auto-scan; the user starts WiFi scanning explicitly.
            wifiBtn.setEnabled(true);
            wifiBtn.setAlpha(1f);
            probeStatusDot.setVisibility(View.VISIBLE);
            probeStatusText.setVisibility(View.VISIBLE);
            rootView.setBackgroundColor(0xFFE2E5E8);
            topBarView.setBackgroundColor(0xFFE2E5E8);
            controlsBarView.setBackgroundColor(0xFFE2E5E8);
            statusText.setBackgroundColor(0xFFE2E5E8);
            probeStatusText.setTextColor(0xFF26333F);
            demoImageView.setImageBitmap(null);
            demoImageView.setVisibility(View.GONE);
            currentDemoBitmap = null;
            updateProbeStatusBar();
            setStatus(getString(R.string.fiber_status_ready));
        }
        updatePlayButton();
    }

    /**
     * Picks a random asset index other than the previous one (when there are two or more) and
     * decodes it; returns null when there are no assets or the open or decode fails.
     */
    private Bitmap pickRandomDemoBitmap() {
        if (demoAssets.length == 0) return null;
        int idx = demoRandom.nextInt(demoAssets.length);
        // Moves to a different index by adding 1 to n-1. With 4 assets, last index 2 and a repeat
        // roll of 2, nextInt(3)=1 gives (2+1+1)%4=0; the result is never 2 again.
        if (demoAssets.length > 1 && idx == lastDemoIndex) {
            idx = (idx + 1 + demoRandom.nextInt(demoAssets.length - 1)) % demoAssets.length;
        }
        lastDemoIndex = idx;
        // The index is recorded before decoding, so even a failed load counts as the last pick and
        // is skipped next time.
        try (InputStream is = getAssets().open("demo/" + demoAssets[idx])) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            toast("Demo image load failed: " + e.getMessage());
            return null;
        }
    }

    /** Send the current frame (demo or live) to inspection, with params and context. */
    private void runInspection() {
        // Hands the frame over through PendingInspection's static fields rather than the intent,
        // and sends only config through writeTo. A live inspect with nothing playing parks itself
        // like takeSnapshot does.
        if (demoMode) {
            if (!userWantsPlay) startPlay();
            if (currentDemoBitmap == null) {
                toast(getString(R.string.fiber_toast_no_frame));
                return;
            }
            // All four PendingInspection fields are set on every path, so nothing stale from an
            // earlier inspect reaches ResultActivity.
            PendingInspection.frame = currentDemoBitmap;
            PendingInspection.demoMode = true;
            PendingInspection.demoImage =
                    (lastDemoIndex >= 0 && lastDemoIndex < demoAssets.length)
                            ? demoAssets[lastDemoIndex] : null;
            PendingInspection.probeSsid = null;
            // The demo image name is null when lastDemoIndex is out of range, for example -1 when
            // nothing was picked.
            startActivity(config.writeTo(new Intent(this, ResultActivity.class)));
            return;
        }
        // Live mode with nothing playing auto-starts the stream first and runs inspect on arrival.
        if (!userWantsPlay) {
            pendingAfterPlay = this::runInspection;
            setStatus(getString(R.string.fiber_status_autostarting));
            startPlay();
            return;
        }
        // Reads the frame currently in the view; right after a parked inspect resumes this may
        // still be null if the frame-wait ran out.
        Bitmap bmp = null;
        try { bmp = m_video_view.get_bitmap(); } catch (Throwable ignored) {}
        if (bmp == null) {
            toast(getString(R.string.fiber_toast_no_frame));
            return;
        }
        PendingInspection.frame = bmp;
        PendingInspection.demoMode = false;
        PendingInspection.demoImage = null;
        // Records which probe the frame came from; this can be null if the WiFi link dropped while
        // the view still held a frame.
        PendingInspection.probeSsid = wifiConnector.getConnectedSsid();
        startActivity(config.writeTo(new Intent(this, ResultActivity.class)));
    }

    // ---- Preview + Share ----

    private void previewAndShare(Bitmap bmp) {
        // Encodes the bitmap as JPEG at quality 95 into a fresh cache file, then opens the preview
        // dialog; any encode or file error shows the share-failed toast.
        File share = newShareFile();
        if (share == null) {
            toast(getString(R.string.fiber_snapshot_share_failed));
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(share)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        } catch (Exception e) {
            Log.w(TAG, "share encode failed", e);
            toast(getString(R.string.fiber_snapshot_share_failed));
            return;
        }
        showSharePreview(share);
    }

    /**
     * Copies an SDK snapshot file byte for byte into the share folder instead of sharing it where
     * it is; a missing source falls back to the view bitmap.
     */
    private void previewAndShare(File src) {
        if (src == null || !src.exists()) {
            snapshotFromView();
            return;
        }
        File share = newShareFile();
        if (share == null) {
            toast(getString(R.string.fiber_snapshot_share_failed));
            return;
        }
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(share)) {
            // Reads 8 KB chunks until read returns a non-positive count, which covers both end of
            // stream and an empty source.
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
        } catch (Exception e) {
            Log.w(TAG, "share copy failed", e);
            toast(getString(R.string.fiber_snapshot_share_failed));
            return;
        }
        showSharePreview(share);
    }

    /** Return to the host app's home screen. */
    private void goToHostHome() {
        HostApp.returnToHome(this);
    }

    /**
     * Returns a timestamped path under cache/shared_images and first deletes files last modified
     * more than 3600 × 1000 = 3,600,000 ms ago. Returns null only if the folder can't be created.
     */
    private File newShareFile() {
        // Share files live in the cache dir; files older than an hour are swept.
        File dir = new File(getCacheDir(), "shared_images");
        // mkdirs is tried only when the folder is missing, and failure makes the callers show the
        // share-failed toast.
        if (!dir.exists() && !dir.mkdirs()) return null;
        File[] stale = dir.listFiles();
        if (stale != null) {
            long cutoff = System.currentTimeMillis() - 3600L * 1000L;
            for (File f : stale) if (f.lastModified() < cutoff) f.delete();
        }
        // The name is unique only to the resolution of GalleryUtil.timestamp; two captures with
        // the same stamp write to the same file.
        return new File(dir, "BralaRen_" + GalleryUtil.timestamp() + ".jpg");
    }

    /**
     * Shows a downsampled preview of the saved JPEG; the share button passes the full-size file,
     * not the preview bitmap.
     */
    private void showSharePreview(File file) {
        View dialogView = getLayoutInflater().inflate(R.layout.fiber_dialog_share_preview, null);
        ImageView previewImage = dialogView.findViewById(R.id.previewImage);

        // The first decode reads only the dimensions, so the sample size can be chosen without
        // loading the full image.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // Doubles while halving again would still leave at least 600 px of height. A 2160 px image
        // gets size 2 (1080 px), since 2160/4=540 stops the loop; a 1080 px image stays at 1.
        int sampleSize = 1;
        while (opts.outHeight / (sampleSize * 2) >= 600) sampleSize *= 2;
        BitmapFactory.Options loadOpts = new BitmapFactory.Options();
        loadOpts.inSampleSize = sampleSize;
        // A failed decode leaves the preview empty, but the dialog still opens and sharing still
        // works from the file.
        Bitmap previewBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), loadOpts);
        if (previewBmp != null) previewImage.setImageBitmap(previewBmp);

        // Close simply dismisses; the cache file stays until a later newShareFile sweeps it after
        // an hour.
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(R.string.fiber_snapshot_share,
                        (d, w) -> shareImage(file))
                .setNegativeButton(R.string.fiber_close, null)
                .show();
    }

    /**
     * Wraps the file in a FileProvider content URI and offers it through a chooser with read
     * permission granted, since apps that receive the share can't open a cache path.
     */
    private void shareImage(File file) {
        try {
            // getUriForFile throws IllegalArgumentException if the authority's configured paths
            // don't cover the file; the catch below turns that into the share-failed toast.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".bralaren.fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share,
                    getString(R.string.fiber_snapshot_share_chooser)));
        } catch (Exception e) {
            Log.w(TAG, "share failed", e);
            toast(getString(R.string.fiber_snapshot_share_failed));
        }
    }

    // ---- Helpers ----

    private void setStatus(String s) {
        // Posted to the UI thread so SDK and WiFi callbacks can update the status from any thread.
        runOnUiThread(() -> statusText.setText(s));
    }

    /** Shows a pinned warning line, distinct from the status text. */
    private void setNotice(String s) {
        // Null-checked because the notice view may be missing from the layout; the notice stays
        // until clearNotice runs after a successful connect.
        runOnUiThread(() -> {
            if (noticeText == null) return;
            noticeText.setText(s);
            noticeText.setVisibility(View.VISIBLE);
        });
    }

    private void clearNotice() {
        runOnUiThread(() -> {
            if (noticeText != null) noticeText.setVisibility(View.GONE);
        });
    }

    /**
     * Called directly, without runOnUiThread, so callers must already be on the UI thread.
     */
    private void toast(final String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ---- IPCam_Listener (updates the status label) ----

    @Override
    public void on_status_changed(IPCam cam) {
        // Maps connection states to status text and, on CONNECTED, starts the video only while
        // playback is still wanted; a Stop during connecting therefore prevents any video.
        try {
            Log.i(TAG, "cam status " + cam.status() + ", " + cam.error());
            IPCam.CONN_STATUS st = cam.status();
            if (st == IPCam.CONN_STATUS.CONNECTED) {
                setStatus(getString(R.string.fiber_status_cam_connected));
                // The UDP check chooses the same transport that onResume uses when restarting a
                // paused stream.
                if (userWantsPlay) {
                    if (cam.voudp()) cam.play_video_over_udp(0);
                    else cam.play_video(0);
                }
            } else if (st == IPCam.CONN_STATUS.CONNECTING
                    || st == IPCam.CONN_STATUS.AUTHING) {
                setStatus(getString(R.string.fiber_status_cam_connecting_short));
            } else if (st == IPCam.CONN_STATUS.WAIT_CONNECTING) {
                setStatus(getString(R.string.fiber_status_cam_retry));
            }
        } catch (Throwable e) {
            Log.w(TAG, "on_status_changed", e);
        }
    }

    /**
     * Only the PLAYING transition matters here; it updates the status and releases any parked
     * snapshot or inspect.
     */
    @Override
    public void on_video_status_changed(IPCam cam) {
        try {
            if (cam.video_status() == IPCam.PLAY_STATUS.PLAYING) {
                setStatus(getString(R.string.fiber_status_playing));
                // A queued action (snapshot/inspect that auto-started playback)
                // runs once the first frame has actually landed — not on the
                // status flip, which precedes the first decoded frame.
                Runnable actions = pendingAfterPlay;
                // Reads and clears the parked action once, so repeated PLAYING reports can't run
                // it twice.
                if (actions != null) {
                    pendingAfterPlay = null;
                    runOnUiThread(() -> waitForFrameThenRun(actions, 6)); // ~1.2s max
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "on_video_status_changed", e);
        }
    }

    /** Run the queued action once the view holds a frame (≤ attemptsLeft*200ms). */
    private void waitForFrameThenRun(Runnable action, int attemptsLeft) {
        // Polls the view every 200 ms. With attemptsLeft 6, the action runs after at most 6
        // retries (1.2 s), whether or not a frame is present; a frame on the second poll runs it
        // at about 200 ms.
        Bitmap bmp = null;
        try { bmp = m_video_view.get_bitmap(); } catch (Throwable ignored) {}
        // When the retries run out, the action still runs and its own null-frame check shows the
        // no-frame toast.
        if (bmp != null || attemptsLeft <= 0) {
            action.run();
        } else {
            uiHandler.postDelayed(() -> waitForFrameThenRun(action, attemptsLeft - 1), 200);
        }
    }

    @Override
    public void on_statistic(IPCam cam) {
        try {
            // Overwrites the status with live statistics only while streaming, so the stopped and
            // connecting texts are not replaced.
            if (userWantsPlay && cam.video_status() == IPCam.PLAY_STATUS.PLAYING) {
                // Byte rate is divided by 1024 with integer division, so 153600 bytes per second
                // shows as 150 KB/s.
                setStatus(String.format(Locale.US, "Live — %d fps, %d KB/s",
                        cam.video_recv_fps(), cam.video_byterate() / 1024));
            }
        } catch (Throwable e) {
            Log.w(TAG, "on_statistic", e);
        }
    }

    @Override
    public void on_touch_event(IPCamVideoView videoView, TOUCH_EVENT e) {
        // A click on the video view starts playback only from the stopped state; taps during
        // playback do nothing here.
        if (e == TOUCH_EVENT.CLICK && !userWantsPlay) {
            runOnUiThread(this::startPlay);
        }
    }

    // ---- IPCam_Listener stubs (unused) ----

    @Override public void on_alias_changed(IPCam cam) { }
    @Override public void on_audio_status_changed(IPCam cam) { }
    @Override public void on_camera_alarm_changed(IPCam cam) { }
    @Override public void on_camera_arm_changed(IPCam cam) { }
    @Override public void on_camera_bell_changed(IPCam cam) { }
    @Override public void on_camera_can_upgrade(IPCam cam) { }
    @Override public void on_camera_dijia_mute_changed(IPCam cam) { }
    @Override public void on_camera_dijia_power_changed(IPCam cam) { }
    @Override public void on_camera_dijia_speed_changed(IPCam cam) { }
    @Override public void on_camera_dijia_status_changed(IPCam cam) { }
    @Override public void on_camera_ewig_status_changed(IPCam cam) { }
    @Override public void on_camera_ir_frame(IPCam cam, IR_FRAME ir_frame) { }
    @Override public void on_camera_juyang_led_changed(IPCam cam) { }
    @Override public void on_camera_meijing_led_changed(IPCam cam) { }
    @Override public void on_camera_meijing_play_changed(IPCam cam) { }
    @Override public void on_camera_motor_changed(IPCam cam) { }
    @Override public void on_camera_power_down_changed(IPCam cam) { }
    @Override public void on_camera_power_down_value_changed(IPCam cam) { }
    @Override public void on_camera_recording_changed(IPCam cam) { }
    @Override public void on_camera_rf_changed_changed(IPCam cam) { }
    @Override public void on_camera_sessions_changed(IPCam cam) { }
    @Override public void on_camera_swift_low_voltage_status_changed(IPCam cam) { }
    @Override public void on_camera_temperature_changed(IPCam cam) { }
    @Override public void on_camera_tf_capacity(IPCam cam) { }
    @Override public void on_camera_tf_changed(IPCam cam) { }
    /**
     * Left empty because captures read frames back from the attached video view through
     * get_bitmap, not from these callbacks.
     */
    @Override public void on_camera_video_bgra(IPCam cam, int[] data, int w, int h) { }
    @Override public void on_camera_video_data(IPCam cam, VIDEO_FRAME video_frame) { }
    @Override public void on_camera_video_yuv420p(IPCam cam, byte[] data, int w, int h) { }
    @Override public void on_camera_wifi_changed(IPCam cam) { }
    @Override public void on_camera_working_scenes_changed(IPCam cam) { }
    @Override public void on_comm_data(IPCam cam, byte[] data) { }
    @Override public void on_cover_changed(IPCam cam) { }
    @Override public void on_ir_video_status_changed(IPCam cam) { }
    @Override public void on_local_record_status_changed(IPCam cam) { }
    @Override public void on_monitored_status_changed(IPCam cam, String tutk_uid, int val) { }
    @Override public void on_register_comm_data_event_result(IPCam cam, IPCam.ERROR status) { }
    @Override public void on_speak_status_changed(IPCam cam) { }
    @Override public void on_tf_record2_progress(IPCam cam, int percent) { }
    @Override public void on_tf_record_event(IPCam cam, boolean is_event, int type, boolean is_present) { }
    @Override public void on_tf_record_status_changed(IPCam cam) { }
    @Override public void on_write_comm_result(IPCam cam, IPCam.ERROR status, int serial) { }
}
