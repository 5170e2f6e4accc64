/*
 * Tests the React Native BrotherPrintModule against printers described by system properties.
 * "brother.printers" lists each printer as address/model/loaded tape/battery level/battery
 * maximum, separated by ";". Printed labels land as PNG files named label-<address>-<size>.png in
 * the "brother.output" directory. Robo.settle runs a module method with a promise and returns what
 * it settled with; a rejection comes back as "REJECT " followed by code and message.
 */
package com.mideto.uniblu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.sdk.lmprinter.Channel;
import com.brother.sdk.lmprinter.PrinterDriverGenerateResult;
import com.brother.sdk.lmprinter.PrinterDriverGenerator;
import com.bralaren.inspection.Robo;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BrotherPrintModuleTest {
    private BrotherPrintModule module;
    private File printed;

    @Before
    public void printers() throws Exception {
        Robo.freshProcess();
        ReactApplicationContext ctx = new ReactApplicationContext(Robo.app());
        // The module is the first native module the package creates.
        module = (BrotherPrintModule) new BrotherPrintPackage().createNativeModules(ctx).get(0);
        // A fresh directory for each test, so the file count at the end of the print test sees
        // only that test's labels.
        printed = Files.createTempDirectory("labels").toFile();
        System.setProperty("brother.output", printed.getPath());
        System.setProperty("brother.printers",
                "127.0.0.2/PT_P750W/Width12mm/80/100;127.0.0.3/PT_E550W/WidthHS_11_7mm/35/100");
    }

    @After
    public void noPrinters() {
        System.clearProperty("brother.output");
        System.clearProperty("brother.printers");
    }

    private Object print(String address, String text, String size) throws Exception {
        return Robo.settle(p -> module.printLabel(address, text, size, p));
    }

    @Test
    public void printLabelPrintsTheTextOnTheRequestedOrLoadedTape() throws Exception {
        assertEquals("Label printed successfully", print("127.0.0.2", "FIBER-0042", "12mm"));
        Bitmap label = BitmapFactory.decodeFile(new File(printed, "label-127.0.0.2-W12.png").getPath());
        Paint paint = new Paint();
        paint.setTextSize(40);
        // The label is as wide as the text at text size 40 plus 40 pixels; text measuring 200
        // pixels gives a 240-pixel label.
        assertEquals((int) (paint.measureText("FIBER-0042") + 40), label.getWidth());
        // Counts pixels whose red channel is below 100. More than 100 such pixels shows the text
        // was drawn dark.
        int dark = 0;
        for (int x = 0; x < label.getWidth(); x++) {
            for (int y = 0; y < label.getHeight(); y++) if (Color.red(label.getPixel(x, y)) < 100) dark++;
        }
        assertTrue(dark > 100);

        // Size names match in any case, and a requested size is printed even when it differs from
        // the 12 mm tape loaded in that printer.
        assertEquals("Label printed successfully", print("127.0.0.2", "A", "hs_w12"));
        assertTrue(new File(printed, "label-127.0.0.2-HS_W12.png").isFile());
        assertEquals("Label printed successfully", print("127.0.0.2", "A", "W18"));
        assertTrue(new File(printed, "label-127.0.0.2-W18.png").isFile());
        // An empty size takes the loaded tape, so the second printer's WidthHS_11_7mm tape prints
        // as HS_W12.
        assertEquals("Label printed successfully", print("127.0.0.3", "A", ""));
        assertTrue(new File(printed, "label-127.0.0.3-HS_W12.png").isFile());

        assertEquals("REJECT PRINT_ERROR: Unsupported label size \"15mm\". Supported sizes: W3_5, W6, W9, W12, "
                + "W18, W24, W36, HS_W6, HS_W9, HS_W12, HS_W18, HS_W24, FLE_W21H45", print("127.0.0.2", "A", "15mm"));
        // An address that no listed printer has is rejected.
        assertTrue(((String) print("127.0.0.9", "A", "12mm")).startsWith("REJECT "));
        // Only the four successful prints wrote files; the two rejections wrote none.
        assertEquals(4, printed.list().length);
    }

    @Test
    public void wifiSearchReportsTheAnsweringPrinters() throws Exception {
        // With a duration of 1, both printers answer in the order listed in the property. MAC,
        // node name and serial number are built from the address's last byte, and the underscore
        // in the model name becomes a hyphen.
        ReadableArray found = (ReadableArray) Robo.settle(p -> module.startWiFiPrinterSearch(1, p));
        assertEquals(2, found.size());
        ReadableMap first = found.getMap(0);
        assertEquals("127.0.0.2", first.getString("ipAddress"));
        assertEquals("PT-P750W", first.getString("modelName"));
        assertEquals("00:80:77:00:00:02", first.getString("macAddress"));
        assertEquals("BRN008077000002", first.getString("nodeName"));
        assertEquals("U000002", first.getString("serialNumber"));
        assertEquals(80, first.getInt("currentBatteryPercentage"));
        assertEquals(100, first.getInt("maxBatteryPercentage"));
        assertEquals(35, found.getMap(1).getInt("currentBatteryPercentage"));

        // An open channel keeps the second printer busy, so a zero-duration search finds only the
        // first. The channel is closed after the search.
        PrinterDriverGenerateResult taken = PrinterDriverGenerator.openChannel(Channel.newWifiChannel("127.0.0.3"));
        Object partial = Robo.settle(p -> module.startWiFiPrinterSearch(0, p));
        taken.getDriver().closeChannel();
        found = (ReadableArray) partial;
        assertEquals(1, found.size());
        assertEquals("127.0.0.2", found.getMap(0).getString("ipAddress"));

        // An empty printer list makes the search reject with NO_PRINTERS_FOUND.
        System.setProperty("brother.printers", "");
        assertEquals("REJECT NO_PRINTERS_FOUND: No printers found within the search duration.",
                Robo.settle(p -> module.startWiFiPrinterSearch(0, p)));

        ConnectivityManager cm = (ConnectivityManager) Robo.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi reported disconnected, the search rejects with WIFI_OFF rather than
        // NO_PRINTERS_FOUND, even though the printer list is still empty.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        assertEquals("REJECT WIFI_OFF: WiFi is turned off.", Robo.settle(p -> module.startWiFiPrinterSearch(0, p)));
    }

    @Test
    public void batteryInfoAndDisconnect() throws Exception {
        ReadableMap battery = (ReadableMap) Robo.settle(p -> module.getBatteryInfo("127.0.0.3", p));
        assertEquals(35, battery.getInt("currentBatteryPercentage"));
        assertEquals(100, battery.getInt("maxBatteryPercentage"));
        // A second query gives the same reading.
        battery = (ReadableMap) Robo.settle(p -> module.getBatteryInfo("127.0.0.3", p));
        assertEquals(35, battery.getInt("currentBatteryPercentage"));
        assertTrue(((String) Robo.settle(p -> module.getBatteryInfo("127.0.0.9", p))).startsWith("REJECT "));
        assertEquals("Printer Disconnected", Robo.settle(p -> module.disconnectPrinter("127.0.0.2", p)));
    }

    @Test
    public void requestedSizesByNameOrWidth() {
        assertEquals(LabelInfo.PT.W12, BrotherPrintModule.getPTFromRequestedSize("w12"));
        assertEquals(LabelInfo.PT.W12, BrotherPrintModule.getPTFromRequestedSize(" W12mm "));
        assertEquals(LabelInfo.PT.W12, BrotherPrintModule.getPTFromRequestedSize("12"));
        assertEquals(LabelInfo.PT.W12, BrotherPrintModule.getPTFromRequestedSize("12.04MM"));
        assertEquals(LabelInfo.PT.HS_W6, BrotherPrintModule.getPTFromRequestedSize("5.8mm"));
        assertEquals(LabelInfo.PT.W6, BrotherPrintModule.getPTFromRequestedSize("6"));
        assertEquals(LabelInfo.PT.FLE_W21H45, BrotherPrintModule.getPTFromRequestedSize("21mm"));
        assertEquals(LabelInfo.PT.W3_5, BrotherPrintModule.getPTFromRequestedSize("3.5"));
        assertNull(BrotherPrintModule.getPTFromRequestedSize("12.06"));
        assertNull(BrotherPrintModule.getPTFromRequestedSize("13"));
        assertNull(BrotherPrintModule.getPTFromRequestedSize("NaN"));
        assertNull(BrotherPrintModule.getPTFromRequestedSize("W13"));
        assertNull(BrotherPrintModule.getPTFromRequestedSize("  "));
        assertNull(BrotherPrintModule.getPTFromRequestedSize(null));
    }
}
