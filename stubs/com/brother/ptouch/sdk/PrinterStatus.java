/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.ptouch.sdk;

public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode;
    public int batteryResidualQuantityLevel;
    public int maxOfBatteryResidualQuantityLevel;
}
