package com.bralaren.inspection;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * True only for {@linkplain android.content.pm.ApplicationInfo#FLAG_DEBUGGABLE debuggable} builds of the
 * host application; resolved once in {@link #init}.
 */
final class FiberDebug {
    private static volatile boolean enabled;
    private static volatile boolean checked;

    private FiberDebug() {}

    static void init(Context ctx) {
        // A null context leaves the flag unresolved, so a later call can still decide; until then
        // enabled() reports false.
        if (checked || ctx == null) return;
        try {
            enabled = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) {
            enabled = false;
        }
        // This is set even after a failed read, so a failure counts as non-debug for the life of
        // the process.
        checked = true;
    }

    static boolean enabled() { return enabled; }
}
