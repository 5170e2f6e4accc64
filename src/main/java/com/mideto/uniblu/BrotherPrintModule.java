/*
 * Exposes Brother label printing, Wi-Fi printer discovery and battery queries to JavaScript as
 * promise-based bridge methods. To print, it first reads the printer's status through the
 * lmprinter SDK to learn the model and the loaded tape. It then configures a ptouch Printer with
 * those values, renders the text into a PNG in the app's files directory, and prints that file on
 * a worker thread. The search fills the shared printers list from per-printer callbacks and
 * resolves with one map per printer. Requested label sizes are resolved through
 * PT_LABEL_WIDTHS_MM, either by constant name or by width in millimetres.
 */
package com.mideto.uniblu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.sdk.lmprinter.Channel;
import com.brother.sdk.lmprinter.GetStatusResult;
import com.brother.sdk.lmprinter.NetworkSearchOption;
import com.brother.sdk.lmprinter.PrinterDriverGenerateResult;
import com.brother.sdk.lmprinter.PrinterDriverGenerator;
import com.brother.sdk.lmprinter.PrinterModel;
import com.brother.sdk.lmprinter.PrinterSearcher;
import com.brother.sdk.lmprinter.PrinterStatus;
import com.brother.sdk.lmprinter.setting.PTPrintSettings;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.mideto.uniblu.models.PrinterInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public class BrotherPrintModule extends ReactContextBaseJavaModule {

    /**
     * Written by the search callbacks and read when the result is built. Every access in the
     * search is synchronized on the list itself. It is cleared at the start of each search, so it
     * only ever holds the latest search's printers.
     */
    private ArrayList<PrinterInformation> printers = new ArrayList<>();
    private static ReactApplicationContext reactContext;

    public BrotherPrintModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The field is static, so each new module instance replaces the context stored by an
        // earlier one.
        BrotherPrintModule.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "BrotherPrintModule";
    }

    /**
     * An empty or null label_size means "use the tape that is loaded". An unrecognised size is
     * rejected before any network access. The status query, bitmap rendering and file write all
     * run on the calling thread. Only the print itself moves to a new thread, so the method
     * returns before printing finishes and the promise is settled from that thread.
     */
    @ReactMethod
    public void printLabel(String ip_address, String qr_content, String label_size, Promise promise) {
        LabelInfo.PT requestedLabelSize = null;
        if (!isBlank(label_size)) {
            requestedLabelSize = getPTFromRequestedSize(label_size);
            if (requestedLabelSize == null) {
                // The supported sizes are listed in the map's insertion order: W3_5, W6, W9 and so
                // on through FLE_W21H45.
                promise.reject("PRINT_ERROR", "Unsupported label size \"" + label_size + "\". Supported sizes: " + String.join(", ", PT_LABEL_WIDTHS_MM.keySet()));
                return;
            }
        }

        try {
            PrinterDriverGenerateResult driverGenerateResult;
            // This channel is used only to read the status, and it is closed again right away.
            // Printing later opens its own connection through the ptouch Printer.
            driverGenerateResult = PrinterDriverGenerator.openChannel(Channel.newWifiChannel(ip_address));
            GetStatusResult result =driverGenerateResult.getDriver().getPrinterStatus();
            driverGenerateResult.getDriver().closeChannel();

            PrinterStatus printerStatus = result.getPrinterStatus();
            PrinterModel connectedPrinterModel = printerStatus.getModel();
            // This tape size is used only when the caller gave no size. It goes through
            // getPTFromLabelSize, which throws if it is null; the outer catch turns that into a
            // rejection.
            PTPrintSettings.LabelSize connectedPrinterLabelSize = printerStatus.getMediaInfo().getPTLabelSize();

            Printer printer = new Printer();
            PrinterInfo settings;
            settings = printer.getPrinterInfo();
            // The model is matched by enum constant name. If the name has no PrinterInfo.Model
            // constant, valueOf throws IllegalArgumentException, and the outer catch rejects the
            // promise.
            settings.printerModel= PrinterInfo.Model.valueOf(connectedPrinterModel.name());
            settings.ipAddress = ip_address;
            settings.port = PrinterInfo.Port.NET;
            settings.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
            settings.isAutoCut = true;
            LabelInfo.PT labelType = requestedLabelSize != null
                ? requestedLabelSize
                : getPTFromLabelSize(connectedPrinterLabelSize);
            // The index is the ordinal of the LabelInfo.PT constant, so it depends on that enum's
            // declaration order.
            settings.labelNameIndex = labelType.ordinal(); // Change the ordinal index as needed
            settings.rotation = PrinterInfo.Rotation.Rotate90;
            settings.align = PrinterInfo.Align.CENTER;
            settings.valign = PrinterInfo.VAlign.MIDDLE;
            settings.printQuality = PrinterInfo.PrintQuality.HIGH_RESOLUTION;

            settings.workPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
            printer.setPrinterInfo(settings);

            // 1. Create a Bitmap with text (matching label dimensions)
            int height = (int) (12 * 203 / 25.4); // 12 mm tape width in pixels

            Paint paint = new Paint();
            // The 40 px text fits inside the 95 px bitmap height used below.
            paint.setTextSize(40);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);

            float textWidth = paint.measureText(qr_content);
            // The 40 px of padding is split 20 on each side, matching x = 20 below. For example,
            // text that measures 200 px gives a bitmap 240 px wide.
            int dynamicWidth = (int) (textWidth + 40); // Add padding

            // The height evaluates as 12 * 203 = 2436, then 2436 / 25.4 ≈ 95.9, which the int cast
            // truncates to 95 px.
            Bitmap bitmap = Bitmap.createBitmap(dynamicWidth, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float x = 20;
            // The ascent is negative and the descent positive, so subtracting their half-sum
            // centres the glyph box vertically. For example, with ascent -37 and descent 10: 47.5
            // - (-27 / 2) = 61.
            float y = (height / 2f) - ((paint.descent() + paint.ascent()) / 2);
            canvas.drawText(qr_content, x, y, paint);

            // 2. Save bitmap to internal storage
            // Each call writes its own file, so a print still waiting on its thread keeps its label.
            File imgFile = File.createTempFile("custom_label", ".png", getReactApplicationContext().getFilesDir());
            FileOutputStream fos = new FileOutputStream(imgFile);
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // 3. Print the saved image
            new Thread(() -> {
                // The communication runs on this worker thread, so the bridge thread is not
                // blocked while the label prints.
                Boolean connectedFlag = printer.startCommunication();
                if(connectedFlag){
                    com.brother.ptouch.sdk.PrinterStatus status = null;
                    try {
                        status = printer
                                .printFile(imgFile.getAbsolutePath());
                        // Either of these two codes resolves the promise; any other code rejects
                        // it, with the code in the message.
                        if(status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE || status.errorCode == PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND){
                            promise.resolve("Label printed successfully");
                        }else {
                            promise.reject("Failed to print label::" + status.errorCode);
                        }
                    } catch (Exception e) {
                        promise.reject("PRINT_ERROR:: " + e.getMessage());
                    }finally {
                        // Runs only after startCommunication succeeded, and it runs whether
                        // printFile returned or threw.
                        printer.endCommunication();

                    }
                }else{
                    promise.reject("ERROR:: Unable to Communicate With Printer");
                }
                // Runs after both the success branch and the connection-failure branch, so the
                // temp file is removed after each attempt.
                imgFile.delete();
            }).start();

        } catch (Exception e) {
            // Covers the status query, the model mapping, rendering and the file write. Once the
            // worker thread has started, any failure is reported from inside that thread instead.
            promise.reject("Error: Unable to save or print the file::" + e.getMessage());
        }
    }

    /**
     * duration is passed unchanged into the SDK search option. The Wi-Fi check runs on the calling
     * thread; the search and the promise settlement happen on a new thread.
     */
    @ReactMethod
    public void startWiFiPrinterSearch(int duration, Promise promise) {
        Context context = getReactApplicationContext();
        Boolean isWifiOn = isWiFiOn(context);
        Boolean isWifiConnected = isWiFiConnected(context);

        // The search is rejected when the device reports no Wi-Fi network info, or reports it as
        // unavailable.
        if(!isWifiOn){
            promise.reject("WIFI_OFF", "WiFi is turned off.");
            return;
        }

        new Thread(() -> {
            try {
                NetworkSearchOption option = new NetworkSearchOption(duration, false);
                // The same lock guards the clear here, each callback's add, and the final read.
                synchronized (printers) {
                    printers.clear();
                }
                // The list is read as soon as this call returns, so only printers added by then
                // are reported.
                PrinterSearcher.startNetworkSearch(context, option, new Consumer<Channel>() {
                    @Override
                    public void accept(Channel channel) {
                        // For each found printer, a driver is opened to read its battery charge.
                        // If that throws, only this printer is dropped.
                        try {
                            // Retrieve basic information from channel
                            String ipAddress = channel.getChannelInfo();
                            String modelName = (String) channel.getExtraInfo().get(Channel.ExtraInfoKey.ModelName);
                            String serialNumber = (String) channel.getExtraInfo().get(Channel.ExtraInfoKey.SerialNubmer);
                            String macAddress = (String) channel.getExtraInfo().get(Channel.ExtraInfoKey.MACAddress);
                            String nodeName = (String) channel.getExtraInfo().get(Channel.ExtraInfoKey.NodeName);

                            PrinterDriverGenerateResult driverGenerateResult;
                            int currentBatteryPercentage;
                            int maxBatteryPercentage;

                            // The status is read before the channel is closed. The closed
                            // driverGenerateResult is still stored in the record.
                            driverGenerateResult = PrinterDriverGenerator.openChannel(channel);
                            GetStatusResult result = driverGenerateResult.getDriver().getPrinterStatus();

                            // Retrieve battery information
                            currentBatteryPercentage = result.getPrinterStatus().getBatteryStatus().getChargeLevel().getCurrent();
                            maxBatteryPercentage = result.getPrinterStatus().getBatteryStatus().getChargeLevel().getMax();
                            driverGenerateResult.getDriver().closeChannel();

                            PrinterInformation printerInfo = new PrinterInformation(
                                    ipAddress,
                                    modelName,
                                    serialNumber,
                                    macAddress,
                                    nodeName,
                                    currentBatteryPercentage,
                                    maxBatteryPercentage,
                                    driverGenerateResult
                            );
                            synchronized (printers) {
                                printers.add(printerInfo);
                            }
                        } catch (Exception e) {
                            // This printer is left out; the others found are still reported.
                            Log.w("BrotherPrintModule", "PRINTER_SEARCH_ERROR:: Error retrieving printer info: " + e.getMessage());
                        }
                    }
                });

                // The search is cancelled before the results are collected.
                PrinterSearcher.cancelNetworkSearch();

                // After search completes, check if any printers were found
                synchronized (printers) {
                    // An empty result rejects with NO_PRINTERS_FOUND rather than resolving with an
                    // empty array.
                    if (printers.isEmpty()) {
                        promise.reject("NO_PRINTERS_FOUND", "No printers found within the search duration.");
                    } else {
                        // The stored driver result is not exported. The battery keys match the
                        // ones getBatteryInfo returns.
                        WritableArray printerList = new WritableNativeArray();
                        for (PrinterInformation printer : printers) {
                            WritableMap printerMap = Arguments.createMap();
                            printerMap.putString("ipAddress", printer.getIpAddress());
                            printerMap.putString("modelName", printer.getModelName());
                            printerMap.putString("serialNumber", printer.getSerialNumber());
                            printerMap.putString("macAddress", printer.getMacAddress());
                            printerMap.putString("nodeName", printer.getNodeName());
                            printerMap.putInt("currentBatteryPercentage", printer.getCurrentBatteryPercentage());
                            printerMap.putInt("maxBatteryPercentage", printer.getMaxBatteryPercentage());

                            printerList.pushMap(printerMap);
                        }
                        promise.resolve(printerList);
                    }
                }
            } catch(Exception e) {
                promise.reject("SEARCH_ERROR", "Error during printer search: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Two steps: the lmprinter status supplies the model and tape, then a ptouch Printer
     * connection reads the battery fields from its own status. Both run on a new thread.
     */
    @ReactMethod
    public void getBatteryInfo(String ip_address, Promise promise) {
        new Thread(() -> {
            try {
                PrinterDriverGenerateResult driverGenerateResult;
                driverGenerateResult = PrinterDriverGenerator.openChannel(Channel.newWifiChannel(ip_address));
                GetStatusResult result =driverGenerateResult.getDriver().getPrinterStatus();
                driverGenerateResult.getDriver().closeChannel();

                PrinterStatus printerStatus = result.getPrinterStatus();
                PrinterModel connectedPrinterModel = printerStatus.getModel();
                PTPrintSettings.LabelSize connectedPrinterLabelSize = printerStatus.getMediaInfo().getPTLabelSize();

                Printer printer = new Printer();
                PrinterInfo settings;
                settings = printer.getPrinterInfo();
                settings.ipAddress = ip_address;
                settings.printerModel= PrinterInfo.Model.valueOf(connectedPrinterModel.name());
                settings.workPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
                // A null tape size makes getPTFromLabelSize throw. The catch below turns that into
                // a rejection.
                settings.labelNameIndex = getPTFromLabelSize(connectedPrinterLabelSize).ordinal();
                printer.setPrinterInfo(settings);


                Boolean connectedFlag = printer.startCommunication();
                if(connectedFlag){
                    com.brother.ptouch.sdk.PrinterStatus status = printer.getPrinterStatus();
                    // Communication is ended before the status is checked, so the connection
                    // closes on both the error path and the success path.
                    printer.endCommunication();

                    // Any code other than ERROR_NONE rejects, and no battery values are returned.
                    if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                        promise.reject("Failed to connect with printer:: " + status.errorCode);
                        return;
                    }

                    // Now retrieve the battery information from PrinterStatus
                    int batteryLevel = status.batteryResidualQuantityLevel;
                    int batteryMax = status.maxOfBatteryResidualQuantityLevel;

                    WritableMap batteryData = Arguments.createMap();

                    // Add battery info to the map
                    batteryData.putInt("currentBatteryPercentage", batteryLevel);
                    // The level and the max are passed through as raw values; no percentage is
                    // computed here.
                    batteryData.putInt("maxBatteryPercentage", batteryMax);

                    promise.resolve(batteryData);
                }else{
                    promise.reject("Can not communicate with printer");
                }

            } catch (Exception e) {
                promise.reject("ERROR: 122222222222222222" + e.getMessage());
            }
        }).start();
    }

    /**
     * No Printer object is shared with the other methods. Each call configures a fresh instance
     * with a fixed model and 12 mm tape, calls endCommunication on it, and resolves unless an
     * exception is thrown.
     */
    @ReactMethod
    public void disconnectPrinter(String ip_address, Promise promise) {
        new Thread(() -> {
            try {
                Printer printer = new Printer();
                PrinterInfo settings;
                settings = printer.getPrinterInfo();
                settings.printerModel= PrinterInfo.Model.PT_E550W;
                settings.ipAddress = ip_address;
                settings.port = PrinterInfo.Port.NET;
                settings.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
                settings.isAutoCut = true;
                settings.labelNameIndex = LabelInfo.PT.W12.ordinal(); // Change the ordinal index as needed
                settings.rotation = PrinterInfo.Rotation.Rotate90;
                settings.align = PrinterInfo.Align.CENTER;
                settings.valign = PrinterInfo.VAlign.MIDDLE;
                settings.printQuality = PrinterInfo.PrintQuality.HIGH_RESOLUTION;

                settings.workPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
                printer.setPrinterInfo(settings);
                printer.endCommunication();

                promise.resolve("Printer Disconnected");

            } catch (Exception e) {
                promise.reject("ERROR: " + e.getMessage());
            }
        }).start();
    }

    private boolean isWiFiOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device with no Wi-Fi network info yields null here, which counts as off.
        return wifiNetworkInfo != null && wifiNetworkInfo.isAvailable();
    }

    private boolean isWiFiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True only when a Wi-Fi network is connected, not merely available.
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    /**
     * Maps each lmprinter tape width to the ptouch constant of the same width. Any size not listed
     * falls back to W12. A null argument throws NullPointerException, because switching on a null
     * enum throws.
     */
    public static LabelInfo.PT getPTFromLabelSize(PTPrintSettings.LabelSize labelSize) {
        switch (labelSize) {
            case Width3_5mm:
                return LabelInfo.PT.W3_5;
            case Width6mm:
                return LabelInfo.PT.W6;
            case Width9mm:
                return LabelInfo.PT.W9;
            case Width12mm:
                return LabelInfo.PT.W12;
            case Width18mm:
                return LabelInfo.PT.W18;
            case Width24mm:
                return LabelInfo.PT.W24;
            case Width36mm:
                return LabelInfo.PT.W36;
            case WidthHS_5_8mm:
                return LabelInfo.PT.HS_W6;
            case WidthHS_8_8mm:
                return LabelInfo.PT.HS_W9;
            case WidthHS_11_7mm:
                return LabelInfo.PT.HS_W12;
            case WidthHS_17_7mm:
                return LabelInfo.PT.HS_W18;
            case WidthHS_23_6mm:
                return LabelInfo.PT.HS_W24;
            case WidthFL_21x45mm:
                return LabelInfo.PT.FLE_W21H45;
            default:
                return LabelInfo.PT.W12; // Or throw an exception if you prefer
        }
    }

    private static boolean isBlank(String input) {
        // True for null, empty and whitespace-only input, so "  " counts as no size given.
        return input == null || input.trim().isEmpty();
    }

    /**
     * The keys match LabelInfo.PT constant names, and the values are widths in millimetres. The
     * LinkedHashMap keeps insertion order, which fixes both the order of the names in the error
     * message and the order of the width scan below.
     */
    private static final Map<String, Double> PT_LABEL_WIDTHS_MM = new LinkedHashMap<>();

    static {
        PT_LABEL_WIDTHS_MM.put("W3_5", 3.5d);
        PT_LABEL_WIDTHS_MM.put("W6", 6d);
        PT_LABEL_WIDTHS_MM.put("W9", 9d);
        PT_LABEL_WIDTHS_MM.put("W12", 12d);
        PT_LABEL_WIDTHS_MM.put("W18", 18d);
        PT_LABEL_WIDTHS_MM.put("W24", 24d);
        PT_LABEL_WIDTHS_MM.put("W36", 36d);
        PT_LABEL_WIDTHS_MM.put("HS_W6", 5.8d);
        PT_LABEL_WIDTHS_MM.put("HS_W9", 8.8d);
        PT_LABEL_WIDTHS_MM.put("HS_W12", 11.7d);
        PT_LABEL_WIDTHS_MM.put("HS_W18", 17.7d);
        PT_LABEL_WIDTHS_MM.put("HS_W24", 23.6d);
        PT_LABEL_WIDTHS_MM.put("FLE_W21H45", 21d);
    }

    /**
     * Accepts a constant name or a width, with an optional "mm" suffix, in any case and with
     * surrounding spaces. It returns null when the input is blank, unknown or unparseable. For
     * example, " hs_w12 " gives HS_W12, "12mm" gives W12 by width, "11.7" gives HS_W12, and "12.1"
     * gives null.
     */
    public static LabelInfo.PT getPTFromRequestedSize(String labelSize) {
        if (isBlank(labelSize)) {
            return null;
        }

        // Locale.US keeps upper-casing independent of the device language; Turkish, for example,
        // maps "i" differently.
        String normalized = labelSize.trim().toUpperCase(Locale.US);
        // This strips only the suffix, so "W12mm" becomes "W12" and matches as a name.
        if (normalized.endsWith("MM")) {
            normalized = normalized.substring(0, normalized.length() - 2);
        }

        if (PT_LABEL_WIDTHS_MM.containsKey(normalized)) {
            try {
                // If the name is in the map but PT has no such constant, null is returned rather
                // than an exception.
                return LabelInfo.PT.valueOf(normalized);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        double parsedSize;
        try {
            // Names that are not in the map, such as "W15", fail to parse here and return null.
            parsedSize = Double.parseDouble(normalized);
        } catch (NumberFormatException ignored) {
            return null;
        }

        for (Map.Entry<String, Double> entry : PT_LABEL_WIDTHS_MM.entrySet()) {
            // The closest widths in the table are 0.2 mm apart (5.8 and 6, 8.8 and 9), so at most
            // one entry can fall within 0.05. NaN never compares as less, so "NaN" yields null.
            if (Math.abs(entry.getValue() - parsedSize) < 0.05d) {
                try {
                    return LabelInfo.PT.valueOf(entry.getKey());
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }

        // Reaching here means no width matched, and printLabel rejects the request.
        return null;
    }
}
