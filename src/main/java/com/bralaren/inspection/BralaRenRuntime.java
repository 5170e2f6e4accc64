/*
 * Holds one process-wide camera session and drives its live preview. attach binds a video view,
 * initializes the camera SDK once and creates the IPCam. start connects, and video begins when
 * setPlaying or the connection-status callback sees the link CONNECTED. The wantsPlay flag is
 * shared between the caller-facing methods and the SDK callbacks, so a play request made before
 * the connection is up is applied later by on_status_changed. attach must run before start, stop
 * ends a session, detach unbinds a view, and dispose also deinitializes the SDK so the next attach
 * starts over.
 */
package com.bralaren.inspection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.sosocam.ipcam.IPCam;
import com.sosocam.ipcam.IPCamVideoView;
import com.sosocam.ipcammgr.IPCamMgr;
import com.sosocam.rcipcam.IR_FRAME;
import com.sosocam.rcipcam.VIDEO_FRAME;
import com.sosocam.storage.Storage;
import com.sosocam.util.Tools;

/**
 * Singleton camera runtime. Initializes the camera SDK once and owns the
 * IPCam + IPCamVideoView used for the live preview.
 */
public final class BralaRenRuntime
        implements IPCam.IPCam_Listener, IPCamVideoView.IPCamVideoView_Listener {
    private static final String TAG = "BralaRenRuntime";
    /**
     * Eagerly created single instance; every public method except the listener callbacks is
     * synchronized on it, so the fields below change under that lock.
     */
    private static final BralaRenRuntime INSTANCE = new BralaRenRuntime();
    public static BralaRenRuntime get() { return INSTANCE; }

    /**
     * Only the application context is kept, so the singleton does not hold a screen's activity
     * alive.
     */
    private Context context;
    private IPCam camera;
    private IPCamVideoView preview;
    /**
     * Set only after every SDK init step succeeds; start() refuses to connect while it is false,
     * and dispose() resets it so a later attach initializes again.
     */
    private boolean sdkInitialized;
    /**
     * Requested playback state: set by start() and setPlaying() and cleared by stop().
     * on_status_changed reads it to begin video once connected, and playing() reads it to report
     * state.
     */
    private boolean wantsPlay;

    private BralaRenRuntime() {}

    /**
     * Reuses an existing IPCam, so a second attach with another view only redirects the video to
     * it; the SDK is initialized before the camera object is created.
     */
    public synchronized void attach(Context ctx, IPCamVideoView view) {
        context = ctx.getApplicationContext();
        preview = view;
        initializeSdk();
        preview.BackgroudColor = Color.BLACK;
        preview.set_keep_image_radio(true);
        preview.set_type(0);
        preview.set_listener(this);
        // Camera and listener registration survive detach, so this branch runs only on the first
        // attach or after dispose cleared the camera.
        if (camera == null) {
            camera = new IPCam();
            camera.add_listener(this);
        }
        camera.set_video_view(preview);
    }

    /**
     * A call with a view that is not the bound one does nothing, so it cannot tear down another
     * view's preview. Otherwise it stops the session, unbinds quietly even if the SDK throws, and
     * clears the preview reference.
     */
    public synchronized void detach(IPCamVideoView view) {
        if (preview != view) return;
        stop();
        try { if (camera != null) camera.remove_video_view(view); view.set_listener(null); } catch (Throwable ignored) {}
        preview = null;
    }

    /**
     * Runs at most once per successful init; on any exception the flag stays false, the failure is
     * only logged, and a later attach retries.
     */
    private void initializeSdk() {
        if (sdkInitialized || context == null) return;
        try {
            // Hardware decoding is switched on only when the device reports support at 1280x720;
            // otherwise the SDK default stays.
            if (Tools.is_support_hard_video_decode(1280, 720)) IPCam.hw_decode = 2;
            IPCamMgr.init_flag = 12;
            IPCamMgr.init(context);
            Storage.init(context);
            // Registers a fixed local user in the SDK storage and makes it the current one.
            Storage.update_user("local@localhost", "", "", 0, "");
            Storage.set_current_user("local@localhost");
            sdkInitialized = true;
        } catch (Throwable t) {
            Log.e(TAG, "SDK init failed", t);
        }
    }

    /**
     * Returns false before attach or after a failed SDK init. While play is already wanted it
     * returns true without reconnecting, so the host argument is then ignored. A null or empty
     * host falls back to a built-in default.
     */
    public synchronized boolean start(String host) {
        if (preview == null || camera == null || !sdkInitialized) return false;
        if (wantsPlay) return true;
        wantsPlay = true;
        camera.set_user("admin");
        camera.set_pwd("");
        camera.start_connect(host == null || host.isEmpty() ? "192.168.1.1" : host, 80, true, 1);
        return true;
    }

    /**
     * Play / stop the video of the existing session. Playing starts only while the camera is
     * CONNECTED; otherwise the wanted state is recorded and on_status_changed starts playback once
     * the connection is up.
     *
     * @return {@code false} when there is no camera or changing the video state failed.
     */
    public synchronized boolean setPlaying(boolean play) {
        // The request is recorded before the camera check, so it is stored even when this call
        // returns false.
        wantsPlay = play;
        if (camera == null) return false;
        try {
            if (!play) {
                camera.stop_video();
                if (preview != null) preview.set_state(IPCamVideoView.STATE.STOPPED);
            } else if (camera.status() == IPCam.CONN_STATUS.CONNECTED) {
                // The transport follows the camera's voudp() report: UDP playback when true,
                // play_video otherwise; on_status_changed makes the same choice.
                if (camera.voudp()) camera.play_video_over_udp(0);
                else camera.play_video(0);
            }
            return true;   // wants play recorded (auto-applied on the next CONNECTED)
        } catch (Throwable t) {
            Log.w(TAG, "Could not change video state", t);
            return false;
        }
    }

    /**
     * Snapshot of the preview's current image; null without a bound preview or when the view
     * throws, so callers must handle null.
     */
    public synchronized Bitmap frame() {
        try { return preview != null ? preview.get_bitmap() : null; } catch (Throwable t) { return null; }
    }

    public synchronized boolean connected() {
        return camera != null && camera.status() == IPCam.CONN_STATUS.CONNECTED;
    }

    // Connection status and video telemetry; all fall back to idle values without a connected camera.
    public synchronized String status() {
        // No camera or a null status reports IDLE; otherwise the enum constant's name is returned.
        if (camera == null || camera.status() == null) return "IDLE";
        return camera.status().name();
    }
    public synchronized int fps() { return connected() ? camera.video_recv_fps() : 0; }
    /**
     * Integer division by 1024 truncates, e.g. a byterate of 5000 reports 4.
     */
    public synchronized int kbps() { return connected() ? camera.video_byterate() / 1024 : 0; }
    /**
     * True only while playback is still wanted and the SDK reports PLAYING, so it reads false
     * right after stop() even if the SDK status lags.
     */
    public synchronized boolean playing() {
        return wantsPlay && camera != null && camera.video_status() == IPCam.PLAY_STATUS.PLAYING;
    }

    /**
     * Stop the active live session: stops the video, drops the connection and clears the preview,
     * so the next start() begins with a fresh connection.
     */
    public synchronized void stop() {
        // Clearing wantsPlay first keeps on_status_changed from restarting video if a CONNECTED
        // callback arrives during teardown. Each SDK call has its own try, so one failure does not
        // skip the rest.
        wantsPlay = false;
        if (camera == null) return;
        try { camera.stop_video(); } catch (Throwable ignored) {}
        try { camera.stop_connect(); } catch (Throwable ignored) {}
        try { if (preview != null) preview.clear(); } catch (Throwable ignored) {}
    }

    /**
     * After stop() it unregisters this listener and the view and deinitializes the SDK only if
     * init succeeded. It then nulls the state whatever failed, so the next attach creates a new
     * IPCam and re-runs SDK init.
     */
    public synchronized void dispose() {
        stop();
        try {
            if (camera != null) {
                camera.remove_listener(this);
                if (preview != null) camera.remove_video_view(preview);
            }
            if (preview != null) preview.set_listener(null);
            if (sdkInitialized) IPCamMgr.deinit();
        } catch (Throwable ignored) {}
        camera = null;
        preview = null;
        sdkInitialized = false;
    }

    /**
     * Called by the SDK outside this object's lock. When the link reaches CONNECTED and playback
     * is wanted, it starts video. This is how a start() call ends up playing.
     */
    @Override public void on_status_changed(IPCam cam) {
        try {
            if (cam.status() == IPCam.CONN_STATUS.CONNECTED && wantsPlay) {
                if (cam.voudp()) cam.play_video_over_udp(0);
                else cam.play_video(0);
            }
        } catch (Throwable t) { Log.w(TAG, "Camera status callback failed", t); }
    }

    @Override public void on_touch_event(IPCamVideoView video, IPCamVideoView.IPCamVideoView_Listener.TOUCH_EVENT event) {
        // A click resumes playback only when it is not already wanted; other touch events and
        // clicks during playback do nothing.
        if (event == IPCamVideoView.IPCamVideoView_Listener.TOUCH_EVENT.CLICK && !wantsPlay) setPlaying(true);
    }

    /**
     * The remaining callbacks are required by the listener interface, but this runtime reacts to
     * none of them.
     */
    @Override public void on_alias_changed(IPCam cam) {}
    @Override public void on_video_status_changed(IPCam cam) {}
    @Override public void on_register_comm_data_event_result(IPCam cam, IPCam.ERROR error) {}
    @Override public void on_write_comm_result(IPCam cam, IPCam.ERROR error, int result) {}
    @Override public void on_camera_video_data(IPCam cam, VIDEO_FRAME frame) {}
    @Override public void on_camera_ir_frame(IPCam cam, IR_FRAME frame) {}
    @Override public void on_audio_status_changed(IPCam cam) {}
    @Override public void on_camera_video_yuv420p(IPCam cam, byte[] data, int width, int height) {}
    @Override public void on_camera_video_bgra(IPCam cam, int[] data, int width, int height) {}
    @Override public void on_camera_sessions_changed(IPCam cam) {}
    @Override public void on_statistic(IPCam cam) {}
    @Override public void on_tf_record_status_changed(IPCam cam) {}
    @Override public void on_tf_record_event(IPCam cam, boolean open, int progress, boolean success) {}
    @Override public void on_speak_status_changed(IPCam cam) {}
    @Override public void on_camera_arm_changed(IPCam cam) {}
    @Override public void on_camera_wifi_changed(IPCam cam) {}
    @Override public void on_camera_alarm_changed(IPCam cam) {}
    @Override public void on_camera_tf_capacity(IPCam cam) {}
    @Override public void on_camera_tf_changed(IPCam cam) {}
    @Override public void on_camera_temperature_changed(IPCam cam) {}
    @Override public void on_camera_meijing_led_changed(IPCam cam) {}
    @Override public void on_camera_meijing_play_changed(IPCam cam) {}
    @Override public void on_camera_dijia_power_changed(IPCam cam) {}
    @Override public void on_camera_dijia_mute_changed(IPCam cam) {}
    @Override public void on_camera_power_down_changed(IPCam cam) {}
    @Override public void on_camera_power_down_value_changed(IPCam cam) {}
    @Override public void on_camera_motor_changed(IPCam cam) {}
    @Override public void on_camera_dijia_speed_changed(IPCam cam) {}
    @Override public void on_camera_dijia_status_changed(IPCam cam) {}
    @Override public void on_camera_working_scenes_changed(IPCam cam) {}
    @Override public void on_camera_juyang_led_changed(IPCam cam) {}
    @Override public void on_camera_recording_changed(IPCam cam) {}
    @Override public void on_camera_bell_changed(IPCam cam) {}
    @Override public void on_camera_rf_changed_changed(IPCam cam) {}
    @Override public void on_camera_ewig_status_changed(IPCam cam) {}
    @Override public void on_camera_swift_low_voltage_status_changed(IPCam cam) {}
    @Override public void on_tf_record2_progress(IPCam cam, int percent) {}
    @Override public void on_camera_can_upgrade(IPCam cam) {}
    @Override public void on_comm_data(IPCam cam, byte[] data) {}
    @Override public void on_local_record_status_changed(IPCam cam) {}
    @Override public void on_monitored_status_changed(IPCam cam, String partUID, int status) {}
    @Override public void on_ir_video_status_changed(IPCam cam) {}
    @Override public void on_cover_changed(IPCam cam) {}
}
