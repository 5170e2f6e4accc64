/* Stand-in for the Sosocam camera SDK's tools (the probe camera is a device): no hardware decoder here. */
package com.sosocam.util;

public class Tools {
    public static boolean is_support_hard_video_decode(int width, int height) { return false; }
}
