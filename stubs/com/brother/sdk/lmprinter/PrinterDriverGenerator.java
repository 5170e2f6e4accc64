/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

public class PrinterDriverGenerator {
    /** A driver for the printer on the channel; none when no printer answers there. */
    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        ListedPrinter p = ListedPrinter.find(channel.getChannelInfo());
        return new PrinterDriverGenerateResult(p == null ? null : new PrinterDriver(p));
    }
}
