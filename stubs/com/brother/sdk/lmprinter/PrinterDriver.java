/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

public class PrinterDriver {
    private final ListedPrinter printer;

    PrinterDriver(ListedPrinter printer) { this.printer = printer; }

    public GetStatusResult getPrinterStatus() { return new GetStatusResult(new PrinterStatus(printer)); }

    public void closeChannel() { PrinterDriverGenerator.OPEN.remove(printer.address); }
}
