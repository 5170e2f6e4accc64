/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.ptouch.sdk;

public class LabelInfo {
    public enum PT {
        W3_5, W6, W9, W12, W18, W24, W36, HS_W6, HS_W9, HS_W12, HS_W18, HS_W24, FLE_W21H45
    }
}
