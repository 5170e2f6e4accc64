/* Stand-in for the Sosocam camera SDK's raw video frame (the probe camera is a device). */
package com.sosocam.rcipcam;

public class VIDEO_FRAME { }
