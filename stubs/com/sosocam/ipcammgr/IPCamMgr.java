/* Stand-in for the Sosocam camera SDK's manager (the probe camera is a device): nothing to set up. */
package com.sosocam.ipcammgr;

import android.content.Context;

public class IPCamMgr {
    public static int init_flag;

    public static void init(Context context) { }

    public static void deinit() { }
}
