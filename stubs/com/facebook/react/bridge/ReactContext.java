/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    /**
     * Only onHostResume sets this, whereas React Native's onHostResume also notifies lifecycle
     * listeners.
     */
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Called by the host when its activity resumes, as React Native does. */
    public void onHostResume(Activity activity) { currentActivity = activity; }

    public Activity getCurrentActivity() { return currentActivity; }

    public void runOnUiQueueThread(Runnable runnable) {
        UiThreadUtil.runOnUiThread(runnable);
    }
}
