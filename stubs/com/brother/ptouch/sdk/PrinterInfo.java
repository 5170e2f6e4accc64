/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.ptouch.sdk;

/** The settings a print job runs with. */
public class PrinterInfo {
    public enum Model { PT_E550W, PT_P750W }

    public enum Port { NET }

    public enum PrintMode { FIT_TO_PAGE }

    public enum Rotation { Rotate90 }

    public enum Align { CENTER }

    public enum VAlign { MIDDLE }

    public enum PrintQuality { HIGH_RESOLUTION }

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
