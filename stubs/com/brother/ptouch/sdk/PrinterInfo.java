/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.ptouch.sdk;

/** The settings a print job runs with. */
public class PrinterInfo {
    public enum Model { PT_E550W, PT_P750W, PT_P710BT }

    public enum Port { NET, BLUETOOTH }

    public enum PrintMode { ORIGINAL, FIT_TO_PAGE }

    public enum Rotation { Rotate0, Rotate90 }

    public enum Align { LEFT, CENTER, RIGHT }

    public enum VAlign { TOP, MIDDLE, BOTTOM }

    public enum PrintQuality { NORMAL, HIGH_RESOLUTION }

    public enum ErrorCode { ERROR_NONE, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_COMMUNICATION_ERROR }

    public Model printerModel;
    public String ipAddress;
    public Port port;
    public PrintMode printMode;
    public boolean isAutoCut;
    public int labelNameIndex;
    public Rotation rotation;
    public Align align;
    public VAlign valign;
    public PrintQuality printQuality;
    public String workPath;
}
