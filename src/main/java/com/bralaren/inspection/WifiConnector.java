package com.bralaren.inspection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Joins / leaves the probe's SoftAP from any activity that needs it.
 *
 *   connect()   — join {@code ssid}; calls cb on success/failure.
 *   disconnectProbe() — drop ONLY the probe connection (keeps mobile data tracking).
 *   disconnect() — full teardown (probe + mobile-data tracking).
 *   getConnectedSsid() — SSID that a join succeeded for ({@code null} if not yet).
 *
 * Single process-wide instance shared by all activities.
 */
public class WifiConnector {

    public interface Callback {
        void onConnected();
        void onFailed(String reason);
    }

    public interface FetchCallback {
        /** {@code ok} == HTTP fetch returned a non-error response; message describes it. */
        void onResult(boolean ok, String message);
    }

    /**
     * Lazily created under the class lock. Only the first caller's context is used; later contexts
     * are ignored.
     */
    private static WifiConnector instance;
    public static synchronized WifiConnector get(Context ctx) {
        if (instance == null) instance = new WifiConnector(ctx);
        return instance;
    }

    private final Context context;
    private ConnectivityManager.NetworkCallback networkCallback;

    // Mobile-data network tracking.
    private ConnectivityManager.NetworkCallback internetCallback;
    private volatile Network internetNetwork;

    private volatile Callback cb;
    private volatile String pendingSsid;
    private volatile String connectedSsid;

    public WifiConnector(Context context) {
        // The application context keeps the singleton from pinning an Activity.
        this.context = context.getApplicationContext();
    }

    /** Begin joining {@code ssid}. Result arrives on the callback. */
    public void connect(String ssid, String password, Callback callback) {
        // Both are set before either path runs, because the legacy path reports synchronously and
        // reads them.
        this.cb = callback;
        this.pendingSsid = ssid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) connectModern(ssid, password);
        else connectLegacy(ssid, password);
    }

    /** SSID currently joined via this connector, or {@code null} if none. */
    public String getConnectedSsid() { return connectedSsid; }

    /** Null the callback so a detached caller no longer receives connect results. */
    public void detachCallback() { cb = null; }

    // ---- Modern path (Android 10+) --------------------------------------------------

    @RequiresApi(Build.VERSION_CODES.Q)
    private void connectModern(String ssid, String password) {
        WifiNetworkSpecifier.Builder specBuilder = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid);
        // No password requests an open network.
        if (password != null && !password.isEmpty()) {
            specBuilder.setWpa2Passphrase(password);
        }

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specBuilder.build())
                .build();

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Clears any earlier probe request. It also stops mobile-data tracking, so ensureInternet
        // must be called again after connecting.
        disconnect();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(@NonNull Network network) {
                // From here on, default sockets in the whole process go to the probe. Mobile-data
                // traffic must use Network.openConnection explicitly.
                cm.bindProcessToNetwork(network);
                // pendingSsid is read at callback time, so a newer connect() call changes which
                // SSID is recorded.
                connectedSsid = pendingSsid;
                // cb is copied to a local because detachCallback may null it between the check and
                // the call.
                Callback c = cb; if (c != null) c.onConnected();
            }
            @Override public void onUnavailable() {
                connectedSsid = null;
                Callback c = cb; if (c != null) c.onFailed("Probe network unavailable (accept the system dialog if shown)");
            }
            @Override public void onLost(@NonNull Network network) {
                // Unbinding returns default traffic to the system network once the probe drops.
                cm.bindProcessToNetwork(null);
                connectedSsid = null;
                Callback c = cb; if (c != null) c.onFailed("Connection to probe lost");
            }
        };

        cm.requestNetwork(request, networkCallback);
    }

    // ---- Legacy path (Android 9 and below) -------------------------------------------

    private void connectLegacy(String ssid, String password) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);

        WifiConfiguration cfg = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase wrapped in double quotes.
        cfg.SSID = "\"" + ssid + "\"";
        if (password != null && !password.isEmpty()) {
            cfg.preSharedKey = "\"" + password + "\"";
        } else {
            // An empty password configures an open network with no key management.
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int netId = wifi.addNetwork(cfg);
        // -1 is addNetwork's failure value. Nothing was added, so there is nothing to remove.
        if (netId == -1) {
            Callback c = cb;
            if (c != null) c.onFailed("Could not add network (already saved? Connect manually in WiFi settings)");
            return;
        }
        wifi.disconnect();
        // enableNetwork(netId, true) disables other saved networks. ok only means the requests
        // were accepted, not that association finished.
        boolean ok = wifi.enableNetwork(netId, true) && wifi.reconnect();

        Callback c = cb;
        if (ok) {
            connectedSsid = pendingSsid;
            if (c != null) c.onConnected();
        } else {
            if (c != null) c.onFailed("Legacy WiFi connect failed — connect manually in settings");
        }
    }

    /** Drop ONLY the probe network. Does NOT touch mobile data tracking. */
    public void disconnectProbe() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Q+ path registers a callback. A legacy-joined network stays joined, although
        // connectedSsid is still cleared.
        if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { cm.bindProcessToNetwork(null);
                cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
            networkCallback = null;
        }
        connectedSsid = null;
    }

    /** Full teardown: probe network + the mobile-data tracking. */
    public void disconnect() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { cm.bindProcessToNetwork(null);
                cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
            networkCallback = null;
        }
        if (internetCallback != null) {
            try { cm.unregisterNetworkCallback(internetCallback); } catch (Exception ignored) {}
            internetCallback = null;
            internetNetwork = null;
        }
        connectedSsid = null;
    }

    // ---- Mobile-data tracking ------------------------------------------------------------

    /** Start tracking the mobile-data network (idempotent). */
    public void ensureInternet() {
        // The guard makes repeat calls no-ops. The callback is reset on failure, so a later call
        // can retry.
        if (internetCallback != null) return;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        internetCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(@NonNull Network network) { internetNetwork = network; }
            @Override public void onLost(@NonNull Network network) {
                // Only the tracked network is cleared, so losing an older cellular network does
                // not wipe a newer one.
                if (network.equals(internetNetwork)) internetNetwork = null;
            }
        };
        try { cm.requestNetwork(req, internetCallback); }
        catch (SecurityException e) { internetCallback = null; }
    }

    /** True while a mobile-data network is available. */
    public boolean hasInternet() { return internetNetwork != null; }

    /** The tracked mobile-data network, or {@code null}. */
    public Network internetNetwork() { return internetNetwork; }

    /** HTTP GET {@code url} over the tracked mobile-data network, noting the elapsed time.
     *  Best-effort: any failure comes back as ok==false rather than throwing. */
    public void fetchOverInternet(final String url, final FetchCallback cb) {
        // The network is read once, so the fetch keeps using it even if tracking changes
        // meanwhile.
        final Network net = internetNetwork;
        // In this case cb runs synchronously on the caller's thread; otherwise it runs on the
        // worker thread below.
        if (net == null) {
            cb.onResult(false, "Mobile data network not available yet (is mobile data on?)");
            return;
        }
        // One new thread per call. cb is invoked off the main thread, so UI work must be posted
        // back.
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            HttpURLConnection con = null;
            try {
                // Opening through net routes this request over cellular even while the process is
                // bound to the probe.
                con = (HttpURLConnection) net.openConnection(new URL(url));
                con.setConnectTimeout(8000);
                // Each timeout is 8000 ms, so a slow server can take about 16 s before failing.
                con.setReadTimeout(8000);
                int code = con.getResponseCode();
                // Both 2xx and 3xx count as success. The time covers connect through the status
                // line only, not the body.
                cb.onResult(code >= 200 && code < 400,
                        "HTTP " + code + " in " + (System.currentTimeMillis() - t0)
                                + " ms via mobile data");
            } catch (Exception e) {
                cb.onResult(false, "Internet fetch failed: " + e.getMessage());
            } finally {
                if (con != null) con.disconnect();
            }
        }, "InternetFetch").start();
    }
}
