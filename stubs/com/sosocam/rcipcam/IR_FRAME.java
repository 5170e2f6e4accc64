/* Stand-in for the Sosocam camera SDK's infrared frame (the probe camera is a device). */
package com.sosocam.rcipcam;

public class IR_FRAME { }
