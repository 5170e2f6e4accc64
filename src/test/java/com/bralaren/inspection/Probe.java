/*
 * Plays the probe's part against Robolectric shadows. inRange loads Wi-Fi scan results. joined
 * drives a WifiConnector connect to success by firing the single network callback it registered.
 * camera copies a demo image to a temp file and puts that file's path into a system property.
 */
package com.bralaren.inspection;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowNetwork;

/** The probe's side in tests: its Wi-Fi as Robolectric's services see it, and its camera's image. */
public final class Probe {
    private Probe() { }

    public static ConnectivityManager connectivity() {
        return (ConnectivityManager) Robo.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The one network callback registered, as WifiConnector leaves it after a connect. */
    public static ConnectivityManager.NetworkCallback joinRequest() {
        // Copied into a list, and any count other than one fails the test, so a leftover callback
        // from an earlier connect is caught instead of being picked by chance.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks());
        if (callbacks.size() != 1) throw new AssertionError("network callbacks: " + callbacks.size());
        return callbacks.get(0);
    }

    /** Joins {@code ssid} through WifiConnector, as a connect that Android grants. */
    public static void joined(String ssid) {
        WifiConnector.get(Robo.app()).connect(ssid, "", new WifiConnector.Callback() {
            @Override public void onConnected() { }
            @Override public void onFailed(String reason) { }
        });
        // Must follow connect. Calling onAvailable on the registered callback is what completes
        // the join; the callbacks passed above ignore the outcome.
        joinRequest().onAvailable(ShadowNetwork.newInstance(5));
    }

    /** Access points in range: name and level pairs. */
    public static void inRange(Object... ssidAndLevel) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in name, level pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is not a String or Integer throws ClassCastException.
        for (int i = 0; i < ssidAndLevel.length; i += 2) {
            ScanResult r = new ScanResult();
            r.SSID = (String) ssidAndLevel[i];
            r.level = (Integer) ssidAndLevel[i + 1];
            results.add(r);
        }
        WifiManager wifi = (WifiManager) Robo.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /** Points the camera stand-in at a demo image; returns its size in bytes. */
    public static long camera(String asset) throws Exception {
        File file = File.createTempFile("probe", ".jpg");
        try (InputStream in = Robo.app().getAssets().open("demo/" + asset);
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        // The property keeps this path for the rest of the JVM run, until another call replaces
        // it.
        System.setProperty("sosocam.frame", file.getAbsolutePath());
        return file.length();
    }
}
