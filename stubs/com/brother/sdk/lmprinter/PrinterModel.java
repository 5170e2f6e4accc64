/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

public enum PrinterModel { PT_E550W, PT_P750W }
