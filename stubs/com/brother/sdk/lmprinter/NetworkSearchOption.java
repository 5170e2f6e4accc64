/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

public class NetworkSearchOption {
    final double searchDurationSeconds;

    public NetworkSearchOption(double searchDurationSeconds, boolean isTCPSearch) {
        // isTCPSearch is ignored here, unlike Brother's SDK.
        this.searchDurationSeconds = searchDurationSeconds;
    }
}
