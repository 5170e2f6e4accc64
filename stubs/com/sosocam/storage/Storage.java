/* Stand-in for the Sosocam camera SDK's account storage (the probe camera is a device): nothing is kept. */
package com.sosocam.storage;

import android.content.Context;

public class Storage {
    public static void init(Context context) { }

    public static void update_user(String user, String pwd, String token, int type, String extra) { }

    public static void set_current_user(String user) { }
}
