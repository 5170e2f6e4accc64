/* Stand-in for the Brother printer SDK (the label printer is a device that cannot be had here). */
package com.brother.sdk.lmprinter;

import java.util.EnumMap;
import java.util.Map;

/** The way to one printer: its address, and what a network search learned of it. */
public class Channel {
    public enum ExtraInfoKey { ModelName, SerialNubmer, MACAddress, NodeName }

    private final String address;
    private final Map<ExtraInfoKey, String> extraInfo = new EnumMap<>(ExtraInfoKey.class);

    private Channel(String address) { this.address = address; }

    public static Channel newWifiChannel(String address) { return new Channel(address); }

    static Channel found(ListedPrinter p) {
        Channel c = new Channel(p.address);
        String mac = p.macAddress();
        c.extraInfo.put(ExtraInfoKey.ModelName, p.model.name().replace('_', '-'));
        c.extraInfo.put(ExtraInfoKey.SerialNubmer, "U" + mac.replace(":", "").substring(6));
        c.extraInfo.put(ExtraInfoKey.MACAddress, mac);
        c.extraInfo.put(ExtraInfoKey.NodeName, "BRN" + mac.replace(":", ""));
        return c;
    }

    public String getChannelInfo() { return address; }

    public Map<ExtraInfoKey, String> getExtraInfo() { return extraInfo; }
}
