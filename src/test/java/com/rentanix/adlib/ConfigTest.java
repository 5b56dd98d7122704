/*
 * Tests how the ad config is loaded. It covers fetching over HTTP from a local server, parsing the
 * reply, handing it to the manager, saving it and reusing it while it is fresh. It also covers the
 * retry and error replies, and wrapping landing URLs in the saved click URL. Results arrive as
 * messages in told, where what 2 marks success and what 1 marks an error carrying text. Requests
 * the platform sends to the local server are recorded in asked, so a test can tell whether a fetch
 * happened and in what order.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.rentanix.adlib.platform.AdConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ConfigTest extends AdlibTestBase {
    /**
     * Stays null in tests that never start a server, so stopFake must check it.
     */
    private HttpServer fake;
    /** The paths the fake server was asked on, in order. */
    private final List<String> asked = new ArrayList<>();

    /** A server of the test's own that answers every request with reply. */
    private String fakeServer(String reply) throws Exception {
        // Port 0 lets the OS pick a free port, so tests never collide over a fixed one.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            // The path is recorded before the reply is written, so await on asked sees each
            // request as soon as it arrives.
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fake.start();
        // The returned base has no trailing slash, so callers append paths such as "/custom".
        return "http://" + fake.getAddress().getHostString() + ":" + fake.getAddress().getPort();
    }

    @After
    public void stopFake() {
        if (fake != null)
            fake.stop(0);
    }

    /**
     * Backdates the saved update time by ageMs milliseconds, while interval is in seconds; an age
     * of 700_000 is 700 s.
     */
    private void saveConfig(String data, long ageMs, long interval) {
        platform.savePrefString(app, "config_data", KEY, data);
        platform.savePrefLong(app, "config_data_utime", KEY, System.currentTimeMillis() - ageMs);
        platform.savePrefLong(app, "config_data_interval", KEY, interval);
    }

    @Test
    public void configIsFetchedParsedHandedToTheCoreSavedAndReusedWhileFresh() throws Exception {
        AdlibManager core = attachAndLoadConfig(app);
        // 2 marks success, and the non-null obj is the freshly fetched config.
        assertEquals(2, told.get(0).what);
        assertNotNull(told.get(0).obj);

        AdConfig config = platform.getConfig();
        assertEquals(base + "/click", config.clickUrl);
        assertEquals(base + "/ads", config.smartRequestUrl);
        assertEquals(1, config.intersUse);
        assertEquals(1, config.bannerUse);
        assertEquals(1, config.halfUse);
        assertSame(config, core.adConfig);
        assertTrue(core.isStartInterstitialEnabled());
        assertTrue(platform.isConfigInitialized(app, KEY));
        assertEquals(config.updateDate, platform.getPrefLong(app, "config_data_utime", KEY));

        // A second load right after the first finds the saved config fresh, so it reports success
        // with a null obj instead of fetching again.
        told.clear();
        platform.loadConfigWithCheck(app, KEY, core, recorder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.get(0).what);
        assertNull(told.get(0).obj);
    }

    @Test
    public void savedConfigIsReusedWithinItsIntervalAndAnIntervalOutOfRangeMeans600s() throws Exception {
        platform.setCustomConfigUrl(fakeServer("{\"result\":\"0\",\"data\":{\"interval\":600}}"));
        AdlibManager core = new AdlibManager(app, KEY);

        // 700 s old against a 3600 s interval is still fresh, so there is no request.
        saveConfig("{}", 700_000, 3600);
        platform.loadSavedConfig(app, KEY, core);
        // Interval 0 is out of range and counts as 600 s, so a 500 s old config is still fresh.
        saveConfig("{}", 500_000, 0);
        platform.loadSavedConfig(app, KEY, core);
        assertTrue(asked.isEmpty());

        // 3601 is also out of range and becomes 600 s, so a 700 s old config is stale and exactly
        // one fetch follows.
        saveConfig("{}", 700_000, 3601);
        platform.loadSavedConfig(app, KEY, core);
        await(() -> asked.size() == 1);
    }

    @Test
    public void aFirstReplyWithoutDataIsRetriedOnceOffTheConfigUrlAndASecondIsAnError() throws Exception {
        String fake = fakeServer("{\"result\":\"0\"}");
        // Saves a config whose config_url points at /from-config, so the first fetch goes there
        // before the custom URL.
        platform.parseConfig(app, new JSONObject("{\"xcommon\":{\"config_url\":\"" + fake + "/from-config\"}}"), KEY, null);
        platform.setCustomConfigUrl(fake + "/custom");
        AdlibManager core = new AdlibManager(app, KEY);

        platform.loadSavedConfig(app, KEY, core);
        await(() -> asked.size() == 2);
        // Gives any late third request time to arrive, and idle runs queued main-looper work, so
        // the exact two-entry list proves the platform retried only once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("/from-config", "/custom"), asked);

        platform.requestConfig(app, KEY, core, recorder(), true);
        await(() -> !told.isEmpty());
        assertEquals(1, told.get(0).what);
        assertTrue(told.get(0).obj.toString().contains("[Receive Data Null]"));
    }

    @Test
    public void aResultOtherThan0IsAnErrorWithoutRetry() throws Exception {
        platform.setCustomConfigUrl(fakeServer("{\"result\":\"1\"}"));
        platform.loadConfigWithCheck(app, KEY, new AdlibManager(app, KEY), recorder());
        await(() -> !told.isEmpty());
        assertEquals(1, told.get(0).what);
        assertTrue(told.get(0).obj.toString().contains("[Receive Data Error]"));
        // A single request shows that a non-zero result is not retried, unlike a reply lacking
        // data.
        assertEquals(1, asked.size());
    }

    @Test
    public void anEmptyMediaKeyIsAnError() {
        platform.loadConfigWithCheck(app, "", new AdlibManager(app, ""), recorder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told.get(0).what);
        assertEquals("The mediaKey is empty.", told.get(0).obj);
    }

    @Test
    public void theLandingIsWrappedInTheSavedClickUrlOnlyWhenThereIsOne() {
        platform.attach(new AdlibManager(app, KEY), app);
        String landing = "http://landing.test/page?a=1";
        // With no saved click_url the landing is returned unchanged.
        assertEquals(landing, platform.buildLandingUrl(app, landing, KEY, 1, 2, 3));

        platform.savePrefString(app, "config_data", KEY, "{\"xcommon\":{\"click_url\":\"http://click.test/c\"}}");
        Uri wrapped = Uri.parse(platform.buildLandingUrl(app, landing, KEY, 1, 2, 3));
        assertTrue(wrapped.toString().startsWith("http://click.test/c?key=" + KEY + "&"));
        assertEquals(platform.userAgent, wrapped.getQueryParameter("agent"));
        // prod carries the second of the three trailing arguments, here 2; getQueryParameter
        // decodes, so landing comes back exactly as passed.
        assertEquals("2", wrapped.getQueryParameter("prod"));
        assertEquals(landing, wrapped.getQueryParameter("landing"));
    }
}
