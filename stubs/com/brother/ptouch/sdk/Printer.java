/*
 * Stand-in for the Brother printer SDK's Printer (the label printer is a device that cannot be had
 * here). It talks to the printers that com.brother.sdk.lmprinter.ListedPrinter lists; a printed
 * label is the image file copied to the folder the system property "brother.output" names (else
 * the work path), as label-<address>-<label>.png. A printer holds one communication session at a
 * time.
 */
package com.brother.ptouch.sdk;

import com.brother.sdk.lmprinter.ListedPrinter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Printer {
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    private PrinterInfo info = new PrinterInfo();
    private ListedPrinter connected;

    public PrinterInfo getPrinterInfo() { return info; }

    public void setPrinterInfo(PrinterInfo info) { this.info = info; }

    public boolean startCommunication() {
        ListedPrinter p = ListedPrinter.find(info.ipAddress);
        connected = p != null && SESSIONS.add(p.address) ? p : null;
        return connected != null;
    }

    public void endCommunication() {
        if (connected != null) SESSIONS.remove(connected.address);
        connected = null;
    }

    public PrinterStatus printFile(String path) {
        PrinterStatus status = getPrinterStatus();
        if (connected == null) return status;
        try {
            File dir = new File(System.getProperty("brother.output", info.workPath));
            String label = LabelInfo.PT.values()[info.labelNameIndex].name();
            Files.copy(new File(path).toPath(), new File(dir, "label-" + info.ipAddress + "-" + label + ".png").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return status;
    }

    public PrinterStatus getPrinterStatus() {
        PrinterStatus status = new PrinterStatus();
        status.errorCode = connected == null
                ? PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR : PrinterInfo.ErrorCode.ERROR_NONE;
        if (connected != null) {
            status.batteryResidualQuantityLevel = connected.battery;
            status.maxOfBatteryResidualQuantityLevel = connected.batteryMax;
        }
        return status;
    }
}
