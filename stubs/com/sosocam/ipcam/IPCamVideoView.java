/*
 * Stand-in for the Sosocam camera SDK's video view (the probe camera is a device that cannot be
 * had here): a plain View that draws the last frame its IPCam handed it, keeps the state it is set
 * to and reports a tap as CLICK.
 */
package com.sosocam.ipcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IPCamVideoView extends View {
    public int BackgroudColor;

    public enum STATE { STOPPED, PLAYING }

    public interface IPCamVideoView_Listener {
        enum TOUCH_EVENT { CLICK }

        void on_touch_event(IPCamVideoView view, TOUCH_EVENT event);
    }

    private IPCamVideoView_Listener listener;
    private volatile Bitmap frame;
    private boolean keepRatio;
    private STATE state = STATE.STOPPED;

    public IPCamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void set_keep_image_radio(boolean keep) { keepRatio = keep; }
    public void set_type(int type) { }
    public void set_state(STATE state) { this.state = state; }
    public STATE get_state() { return state; }
    public void set_listener(IPCamVideoView_Listener l) { listener = l; }

    public Bitmap get_bitmap() { return frame; }

    public void clear() {
        frame = null;
        postInvalidate();
    }

    void show_frame(Bitmap bitmap) {
        frame = bitmap;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BackgroudColor);
        Bitmap f = frame;
        if (f == null) return;
        float scale = Math.min(getWidth() / (float) f.getWidth(), getHeight() / (float) f.getHeight());
        int w = keepRatio ? Math.round(f.getWidth() * scale) : getWidth();
        int h = keepRatio ? Math.round(f.getHeight() * scale) : getHeight();
        int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        canvas.drawBitmap(f, null, new Rect(left, top, left + w, top + h), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) listener.on_touch_event(this, IPCamVideoView_Listener.TOUCH_EVENT.CLICK);
        return true;
    }
}
