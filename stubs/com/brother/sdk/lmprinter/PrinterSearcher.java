/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

import android.content.Context;

import java.util.function.Consumer;

public class PrinterSearcher {
    private static volatile boolean cancelled;

    /** Reports each printer that answers, then returns once the search duration has passed. */
    public static void startNetworkSearch(Context context, NetworkSearchOption option, Consumer<Channel> callback) {
        cancelled = false;
        long end = System.currentTimeMillis() + (long) (option.searchDurationSeconds * 1000);
        for (ListedPrinter p : ListedPrinter.all()) {
            if (cancelled) return;
            callback.accept(Channel.found(p));
        }
        try {
            while (!cancelled && System.currentTimeMillis() < end) Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void cancelNetworkSearch() { cancelled = true; }
}
