/*
 * Stand-in for the Sosocam camera SDK's IPCam (the probe camera is a device that cannot be had
 * here). It opens no connection: start_connect moves the status through CONNECTING to CONNECTED,
 * and play_video hands the attached view frames decoded from the image file named by the system
 * property "sosocam.frame", about ten a second. Listeners are told on the main thread.
 */
package com.sosocam.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sosocam.rcipcam.IR_FRAME;
import com.sosocam.rcipcam.VIDEO_FRAME;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class IPCam {
    public static int hw_decode;

    public enum CONN_STATUS { IDLE, CONNECTING, AUTHING, WAIT_CONNECTING, CONNECTED }

    public enum PLAY_STATUS { STOPPED, PLAYING }

    public enum ERROR { NO_ERROR, BAD_STATUS }

    public interface IPCam_Listener {
        void on_alias_changed(IPCam cam);
        void on_audio_status_changed(IPCam cam);
        void on_camera_alarm_changed(IPCam cam);
        void on_camera_arm_changed(IPCam cam);
        void on_camera_bell_changed(IPCam cam);
        void on_camera_can_upgrade(IPCam cam);
        void on_camera_dijia_mute_changed(IPCam cam);
        void on_camera_dijia_power_changed(IPCam cam);
        void on_camera_dijia_speed_changed(IPCam cam);
        void on_camera_dijia_status_changed(IPCam cam);
        void on_camera_ewig_status_changed(IPCam cam);
        void on_camera_ir_frame(IPCam cam, IR_FRAME ir_frame);
        void on_camera_juyang_led_changed(IPCam cam);
        void on_camera_meijing_led_changed(IPCam cam);
        void on_camera_meijing_play_changed(IPCam cam);
        void on_camera_motor_changed(IPCam cam);
        void on_camera_power_down_changed(IPCam cam);
        void on_camera_power_down_value_changed(IPCam cam);
        void on_camera_recording_changed(IPCam cam);
        void on_camera_rf_changed_changed(IPCam cam);
        void on_camera_sessions_changed(IPCam cam);
        void on_camera_swift_low_voltage_status_changed(IPCam cam);
        void on_camera_temperature_changed(IPCam cam);
        void on_camera_tf_capacity(IPCam cam);
        void on_camera_tf_changed(IPCam cam);
        void on_camera_video_bgra(IPCam cam, int[] data, int w, int h);
        void on_camera_video_data(IPCam cam, VIDEO_FRAME video_frame);
        void on_camera_video_yuv420p(IPCam cam, byte[] data, int w, int h);
        void on_camera_wifi_changed(IPCam cam);
        void on_camera_working_scenes_changed(IPCam cam);
        void on_comm_data(IPCam cam, byte[] data);
        void on_cover_changed(IPCam cam);
        void on_ir_video_status_changed(IPCam cam);
        void on_local_record_status_changed(IPCam cam);
        void on_monitored_status_changed(IPCam cam, String tutk_uid, int val);
        void on_register_comm_data_event_result(IPCam cam, ERROR status);
        void on_speak_status_changed(IPCam cam);
        void on_statistic(IPCam cam);
        void on_status_changed(IPCam cam);
        void on_tf_record2_progress(IPCam cam, int percent);
        void on_tf_record_event(IPCam cam, boolean is_event, int type, boolean is_present);
        void on_tf_record_status_changed(IPCam cam);
        void on_video_status_changed(IPCam cam);
        void on_write_comm_result(IPCam cam, ERROR status, int serial);
    }

    public interface Snapshot_Listener {
        void on_result(String path);
    }

    private static final long FRAME_INTERVAL_MS = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<IPCam_Listener> listeners = new ArrayList<>();
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private IPCamVideoView view;
    private volatile CONN_STATUS status = CONN_STATUS.IDLE;
    private volatile PLAY_STATUS videoStatus = PLAY_STATUS.STOPPED;
    private int connectSession;
    private long frameBytes;

    private final Runnable deliver = new Runnable() {
        @Override public void run() {
            if (videoStatus != PLAY_STATUS.PLAYING) return;
            File file = new File(System.getProperty("sosocam.frame", ""));
            Bitmap frame = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (frame != null) {
                frameBytes = file.length();
                long now = SystemClock.uptimeMillis();
                frameTimes.addLast(now);
                while (frameTimes.peekFirst() <= now - 1000) frameTimes.removeFirst();
                if (view != null) view.show_frame(frame);
                for (IPCam_Listener l : new ArrayList<>(listeners)) l.on_statistic(IPCam.this);
            }
            main.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public void add_listener(IPCam_Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void remove_listener(IPCam_Listener l) { listeners.remove(l); }
    public void set_video_view(IPCamVideoView v) { view = v; }
    public void remove_video_view(IPCamVideoView v) { if (view == v) view = null; }
    public void set_user(String user) { }
    public void set_pwd(String pwd) { }

    public void start_connect(String host, int port, boolean p2p, int channel) {
        int session = ++connectSession;
        post(session, CONN_STATUS.CONNECTING);
        post(session, CONN_STATUS.CONNECTED);
    }

    public void stop_connect() {
        stop_video();
        status = CONN_STATUS.IDLE;
        post(++connectSession, CONN_STATUS.IDLE);
    }

    public ERROR play_video(int stream) {
        if (status != CONN_STATUS.CONNECTED) return ERROR.BAD_STATUS;
        if (videoStatus == PLAY_STATUS.PLAYING) return ERROR.NO_ERROR;
        videoStatus = PLAY_STATUS.PLAYING;
        main.post(() -> {
            for (IPCam_Listener l : new ArrayList<>(listeners)) l.on_video_status_changed(this);
        });
        main.post(deliver);
        return ERROR.NO_ERROR;
    }

    public ERROR play_video_over_udp(int stream) { return play_video(stream); }

    public void stop_video() {
        main.removeCallbacks(deliver);
        frameTimes.clear();
        if (videoStatus == PLAY_STATUS.STOPPED) return;
        videoStatus = PLAY_STATUS.STOPPED;
        main.post(() -> {
            for (IPCam_Listener l : new ArrayList<>(listeners)) l.on_video_status_changed(this);
        });
    }

    public boolean voudp() { return false; }
    public CONN_STATUS status() { return status; }
    public ERROR error() { return ERROR.NO_ERROR; }
    public PLAY_STATUS video_status() { return videoStatus; }
    public int video_recv_fps() { return frameTimes.size(); }
    public int video_byterate() { return (int) (frameTimes.size() * frameBytes); }

    /** Writes the view's current frame to a JPEG file and calls back with its path. */
    public ERROR snapshot(Snapshot_Listener callback) {
        Bitmap frame = view == null ? null : view.get_bitmap();
        if (frame == null) return ERROR.BAD_STATUS;
        try {
            File out = File.createTempFile("snapshot", ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            }
            main.post(() -> callback.on_result(out.getAbsolutePath()));
            return ERROR.NO_ERROR;
        } catch (Exception e) {
            return ERROR.BAD_STATUS;
        }
    }

    /** Moves to {@code next} on the main thread unless a later connect or stop replaced the session. */
    private void post(int session, CONN_STATUS next) {
        main.post(() -> {
            if (session != connectSession) return;
            status = next;
            for (IPCam_Listener l : new ArrayList<>(listeners)) l.on_status_changed(this);
        });
    }
}
