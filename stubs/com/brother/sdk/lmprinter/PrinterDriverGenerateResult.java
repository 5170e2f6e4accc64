/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

public class PrinterDriverGenerateResult {
    private final PrinterDriver driver;

    PrinterDriverGenerateResult(PrinterDriver driver) { this.driver = driver; }

    public PrinterDriver getDriver() { return driver; }
}
