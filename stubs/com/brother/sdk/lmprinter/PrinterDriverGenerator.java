/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PrinterDriverGenerator {
    /** The printers with an open channel: a printer serves one channel at a time. */
    static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

    /** A driver for the printer on the channel; none when no printer answers there or its channel is taken. */
    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        ListedPrinter p = ListedPrinter.find(channel.getChannelInfo());
        return new PrinterDriverGenerateResult(p == null || !OPEN.add(p.address) ? null : new PrinterDriver(p));
    }
}
