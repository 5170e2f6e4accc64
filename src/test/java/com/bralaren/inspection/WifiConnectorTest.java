/*
 * Checks that WifiConnector fetches a URL only over a mobile data network it tracks, and that
 * before one exists the fetch reports failure with a message. A shadow of Network opens
 * connections through the JVM's own routing so a local HTTP server can answer.
 */
package com.bralaren.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Network;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The Config installs RoutedNetwork for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiConnectorTest.RoutedNetwork.class)
public class WifiConnectorTest {

    /** Robolectric's Network cannot open connections on the JVM: this one opens them on the host's. */
    @Implements(Network.class)
    public static class RoutedNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            // The shadowed Network plays no part in the connection, so this shows the connector
            // chose a network, not which route the traffic took.
            return url.openConnection();
        }
    }

    @Before
    public void fresh() throws Exception {
        Robo.freshProcess();
    }

    /**
     * fetchOverInternet reports through a callback. The future turns that into an "ok message"
     * return value, and the 20-second limit fails the test instead of hanging it.
     */
    private static String fetch(WifiConnector connector, String url) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        connector.fetchOverInternet(url, (ok, message) -> result.complete(ok + " " + message));
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void fetchGoesOverTheTrackedMobileNetworkOnlyOnceThereIsOne() throws Exception {
        WifiConnector connector = WifiConnector.get(Robo.app());
        connector.ensureInternet();
        assertFalse(connector.hasInternet());
        assertEquals("false Mobile data network not available yet (is mobile data on?)",
                fetch(connector, "http://127.0.0.1:1/"));

        // Port 0 picks a free port, and the handler answers 204 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // Answers the request that ensureInternet registered, which gives the connector a
            // network to fetch over.
            Probe.joinRequest().onAvailable(ShadowNetwork.newInstance(11));
            assertTrue(connector.hasInternet());
            String result = fetch(connector, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertTrue(result, result.matches("true HTTP 204 in \\d+ ms via mobile data"));
        } finally {
            server.stop(0);
        }
    }
}
