/*
 * Stand-in for the label printers on the network (devices that cannot be had here). The printers
 * that answer are the ones the system property "brother.printers" lists, separated by ';', each as
 * address/model/loaded tape/battery/battery max, e.g. "127.0.0.2/PT_P750W/Width12mm/80/100".
 */
package com.brother.sdk.lmprinter;

import com.brother.sdk.lmprinter.setting.PTPrintSettings;

import java.util.ArrayList;
import java.util.List;

public final class ListedPrinter {
    public final String address;
    public final PrinterModel model;
    public final PTPrintSettings.LabelSize tape;
    public final int battery;
    public final int batteryMax;

    private ListedPrinter(String[] f) {
        address = f[0];
        model = PrinterModel.valueOf(f[1]);
        tape = PTPrintSettings.LabelSize.valueOf(f[2]);
        battery = Integer.parseInt(f[3]);
        batteryMax = Integer.parseInt(f[4]);
    }

    public static List<ListedPrinter> all() {
        List<ListedPrinter> out = new ArrayList<>();
        for (String entry : System.getProperty("brother.printers", "").split(";")) {
            if (!entry.trim().isEmpty()) out.add(new ListedPrinter(entry.trim().split("/")));
        }
        return out;
    }

    /** The listed printer at {@code address}, or null when none answers there. */
    public static ListedPrinter find(String address) {
        for (ListedPrinter p : all()) if (p.address.equals(address)) return p;
        return null;
    }

    /** The MAC address, made from the printer's IPv4 address. */
    String macAddress() {
        StringBuilder mac = new StringBuilder("00:80:77");
        String[] octets = address.split("\\.");
        for (int i = Math.max(0, octets.length - 3); i < octets.length; i++) {
            mac.append(String.format(":%02X", Integer.parseInt(octets[i])));
        }
        return mac.toString();
    }
}
