/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

import com.brother.sdk.lmprinter.setting.PTPrintSettings;

/** The model, the loaded tape and the battery of one printer. */
public class PrinterStatus {
    private final ListedPrinter printer;

    PrinterStatus(ListedPrinter printer) { this.printer = printer; }

    public PrinterModel getModel() { return printer.model; }

    public MediaInfo getMediaInfo() { return new MediaInfo(); }

    public BatteryStatus getBatteryStatus() { return new BatteryStatus(); }

    public class MediaInfo {
        public PTPrintSettings.LabelSize getPTLabelSize() { return printer.tape; }
    }

    public class BatteryStatus {
        public ChargeLevel getChargeLevel() { return new ChargeLevel(); }
    }

    public class ChargeLevel {
        public int getCurrent() { return printer.battery; }

        public int getMax() { return printer.batteryMax; }
    }
}
