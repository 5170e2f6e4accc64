package com.bralaren.inspection;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/** Tiny helpers that touch only the host activity's public API (no AndroidX). */
final class HostApp {
    private static final String TAG = "HostApp";
    private HostApp() {}

    /** Bring the host's launch activity back to front (CLEAR_TOP|SINGLE_TOP), then close. */
    static void returnToHome(Activity a) {
        try {
            // This is null when the host has no launcher activity; in that case the activity only
            // finishes.
            Intent i = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
            if (i != null) {
                // Together these flags reuse the existing launch activity and remove the ones
                // above it, instead of creating a new instance.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                a.startActivity(i);
            }
        } catch (Exception e) { Log.w(TAG, "could not bring the host's main screen forward", e); }
        // The activity finishes even when starting the launch intent failed.
        a.finish();
    }
}
