/*
 * Holds one printer's network identity, battery levels and driver-generation result, all set once
 * by the constructor and then only read through getters, while toString renders every field except
 * the driver result as a bracketed list of quoted strings.
 */
package com.mideto.uniblu.models;

import com.brother.sdk.lmprinter.PrinterDriverGenerateResult;

public class PrinterInformation {
    private String ipAddress;
    private String modelName;
    private String serialNumber;
    private String macAddress;
    private String nodeName;
    private int currentBatteryPercentage;
    private int maxBatteryPercentage;
    /**
     * Result object from the Brother SDK's driver generation, kept alongside the plain identity
     * fields.
     */
    private PrinterDriverGenerateResult printerDriverGenerateResult;

    /**
     * Stores each argument as given with no checks, so null strings or any battery numbers pass
     * straight through to the getters.
     */
    public PrinterInformation(String ipAddress, String modelName, String serialNumber, String macAddress, String nodeName, int currentBatteryPercentage, int maxBatteryPercentage, PrinterDriverGenerateResult printerDriverGenerateResult) {
        this.ipAddress = ipAddress;
        this.modelName = modelName;
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.nodeName = nodeName;
        this.currentBatteryPercentage = currentBatteryPercentage;
        this.maxBatteryPercentage = maxBatteryPercentage;
        this.printerDriverGenerateResult = printerDriverGenerateResult;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getCurrentBatteryPercentage() {
        return currentBatteryPercentage;
    }

    public int getMaxBatteryPercentage() {
        return maxBatteryPercentage;
    }

    public PrinterDriverGenerateResult getPrinterDriverGenerateResult() {
        return printerDriverGenerateResult;
    }

    @Override
    public String toString() {
        // Numbers are quoted too and null fields appear as "null", so modelName "A", batteries 80
        // and 100 yield a list beginning "A" and ending "80","100".
        return  "[" +
                "\"" + modelName + "\"," +
                "\"" + ipAddress + "\"," +
                "\"" + serialNumber + "\"," +
                "\"" + macAddress + "\"," +
                "\"" + nodeName + "\"," +
                "\"" + currentBatteryPercentage + "\"," +
                "\"" + maxBatteryPercentage + "\"" +
                "]";
    }
}
