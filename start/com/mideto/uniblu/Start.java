/*
 * Drives the fiber-inspection and Brother printing modules on the JVM the way a React Native host
 * would. It builds a React application context on Robo.app() and collects each package's native
 * modules and view managers. It then makes a resumed Robolectric activity the current one, calls
 * module methods in turn and prints what Robo.settle gives for each. The current activity is set
 * before startTest, whose launched intent is read back from that activity's shadow, and the
 * preview view is created before startMonitor. The printer calls run only when brother.printers is
 * set.
 */
package com.mideto.uniblu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.bralaren.inspection.Robo;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.bridge.WritableNativeMap;
import com.mideto.uniblu.bralaren.FiberInspectionModule;
import com.mideto.uniblu.bralaren.FiberInspectionPackage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays React Native's part under Robolectric (the Android host) and no more. It builds
 * the React context on the application, takes the modules and the view manager from the packages,
 * sets a current activity and calls module methods, printing what each promise settles to.
 * Run by README's start command; -Dframe names the end-face image, -Dbrother.printers the printers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // With no -Dframe the bundled demo image is used, and its absolute path is passed on as
        // sosocam.frame before any package is created.
        File frame = new File(System.getProperty("frame", "src/main/assets/demo/pass_sm_clean.jpg"));
        System.setProperty("sosocam.frame", frame.getAbsolutePath());

        ReactApplicationContext ctx = new ReactApplicationContext(Robo.app());
        List<NativeModule> modules = new ArrayList<>();
        List<ViewManager<? extends View, ?>> views = new ArrayList<>();
        for (ReactPackage p : List.of(new FiberInspectionPackage(), new BrotherPrintPackage())) {
            modules.addAll(p.createNativeModules(ctx));
            views.addAll(p.createViewManagers(ctx));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ctx.onHostResume(activity);
        // The casts rely on package order: FiberInspectionPackage must give exactly one module, so
        // that the printer module lands at index 1.
        FiberInspectionModule fiber = (FiberInspectionModule) modules.get(0);
        BrotherPrintModule printer = (BrotherPrintModule) modules.get(1);

        // NO_WRAP keeps the whole encoded image free of line breaks.
        String base64 = Base64.encodeToString(Files.readAllBytes(frame.toPath()), Base64.NO_WRAP);
        ReadableMap analysis = (ReadableMap) Robo.settle(p -> fiber.analyzeFrame(
                base64, 0, -1, 1, 1, null, "Demo", "Run 1", "Port 1", p));
        // Reading record and verdict directly makes a result without them fail the run with a
        // NullPointerException. The advisory is read from the HashMap instead, so if it is absent
        // the line prints null.
        ReadableMap verdict = analysis.getMap("record").getMap("verdict");
        print("analyzeFrame " + frame.getName(), "ok=" + analysis.getBoolean("ok") + " verdict=" + verdict.toHashMap()
                + " advisory=" + analysis.toHashMap().get("advisory"));
        print("captureDemoFrame", Robo.settle(fiber::captureDemoFrame));

        WritableNativeMap params = new WritableNativeMap();
        params.putString("project", "Demo");
        params.putString("job", "Run 1");
        params.putString("label", "Port 1");
        params.putBoolean("demoMode", true);
        print("startTest", Robo.settle(p -> fiber.startTest(params, p)));
        // This is null when startTest launched nothing, and the next line then fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        print("started", started.getComponent().getShortClassName() + " " + started.getExtras());

        // This is the first view manager collected, which is FiberInspectionPackage's first one
        // when it gives any.
        ViewManager<? extends View, ?> preview = views.get(0);
        preview.createView(new ThemedReactContext(ctx, activity));
        print(preview.getName() + " startMonitor", Robo.settle(p -> fiber.startMonitor("", p)));
        print("videoStats", Robo.settle(fiber::videoStats));
        print("captureFrame", Robo.settle(fiber::captureFrame));
        print("stopMonitor", Robo.settle(fiber::stopMonitor));

        if (System.getProperty("brother.printers") != null) {
            Object found = Robo.settle(p -> printer.startWiFiPrinterSearch(1, p));
            print("startWiFiPrinterSearch", found);
            String address = System.getProperty("brother.printers").split("/")[0];
            print("printLabel", Robo.settle(p -> printer.printLabel(address, "Port 1", null, p)));
            print("getBatteryInfo", Robo.settle(p -> printer.getBatteryInfo(address, p)));
        }
    }

    /**
     * Prints one line per call. A settled ReadableMap goes through toHashMap, and any top-level
     * base64 value is replaced by its length, so a 40000-character image prints as "40000 base64
     * chars". Nested base64 keys are left as they are, and a base64 value that is not a String
     * throws ClassCastException.
     */
    private static void print(String call, Object settled) {
        Object shown = settled;
        if (settled instanceof ReadableMap) {
            Map<String, Object> map = ((ReadableMap) settled).toHashMap();
            map.replaceAll((k, v) -> "base64".equals(k) ? ((String) v).length() + " base64 chars" : v);
            shown = map;
        }
        System.out.println("[start] " + call + " -> " + shown);
    }
}
