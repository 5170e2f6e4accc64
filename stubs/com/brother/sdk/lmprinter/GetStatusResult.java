/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

public class GetStatusResult {
    private final PrinterStatus status;

    GetStatusResult(PrinterStatus status) { this.status = status; }

    public PrinterStatus getPrinterStatus() { return status; }
}
