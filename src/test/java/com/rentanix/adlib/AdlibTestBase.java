package com.rentanix.adlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.StubAdServer;

/** Runs each test on a fresh platform, beside the stand-in ad server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdlibTestBase {
    static final String KEY = "media-key";

    static HttpServer server;
    static String base;

    Application app;
    AdlibAdPlatform platform;
    /** What the handler of recorder() was told, as (what, obj) copies. */
    final List<Message> told = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = StubAdServer.start(0);
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void freshPlatform() {
        // Static singletons can outlive a test. reset drops the platform's shared state, and
        // destroying ImageLoader lets the next attach initialize it again.
        AdlibAdPlatform.getInstance().reset();
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        app = RuntimeEnvironment.getApplication();
        // Taken after reset, so each test holds the fresh instance.
        platform = AdlibAdPlatform.getInstance();
    }

    Handler recorder() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg after handleMessage returns.
                told.add(Message.obtain(msg));
            }
        };
    }

    /** Idles the main looper while background work runs, until done holds (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 400 × 25 ms sleeps is about 10 s. idle() runs only what is due now and never advances
        // the clock.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    /** Attaches a new core on the context and loads the stand-in's config as an app does. */
    AdlibManager attachAndLoadConfig(Context context) throws InterruptedException {
        AdlibManager core = new AdlibManager(context, KEY);
        platform.attach(core, context);
        platform.setCustomConfigUrl(base + "/config");
        platform.loadConfigWithCheck(context, KEY, core, recorder());
        // Waits for the first message the load sends, whatever its what.
        await(() -> !told.isEmpty());
        return core;
    }
}
