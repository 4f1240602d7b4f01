/*
 * Runs queryAdStatus against a local JDK HttpServer that serves a fixed JSON ad status, and checks
 * the parsed fields. It also checks that an unknown path and a stopped server both give null
 * instead of throwing.
 */
package com.briberel.android.comm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briberel.android.comm.pojo.AdStatusResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HttpsUtilsTest {
    @Test
    public void readsAdStatusFromServerAndGivesNullOnFailure() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/getAllAdsStatus", exchange -> {
            byte[] body = ("{\"status\":0,\"data\":{\"haoping\":0,\"qidongye\":0,\"jili\":2,\"banner\":0,"
                    + "\"dialogStyle\":3,\"adsPlatform\":0,\"fromSpecialCity\":true}}").getBytes(StandardCharsets.UTF_8);
            // Sending the exact body length lets the client read the whole JSON and stop.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AdStatusResult result = HttpsUtils.queryAdStatus(base + "/app/getAllAdsStatus?package=p&version=1.0&channel=c", AdStatusResult.class);
            assertEquals(0, result.getStatus());
            assertEquals(0, result.getData().getQidongye());
            assertEquals(0, result.getData().getAdsPlatform());
            assertEquals(2, result.getData().getJili());
            assertEquals(3, result.getData().getDialogStyle());
            assertTrue(result.getData().isFromSpecialCity());

            // No context matches /missing, so the server answers 404 and the query gives null.
            assertNull(HttpsUtils.queryAdStatus(base + "/missing", AdStatusResult.class));
        } finally {
            server.stop(0);
        }
        // After stop nothing listens on the port; the failed connection still yields null.
        assertNull(HttpsUtils.queryAdStatus(base + "/app/getAllAdsStatus", AdStatusResult.class));
    }
}
