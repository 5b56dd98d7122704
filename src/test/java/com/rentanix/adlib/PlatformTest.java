/*
 * Tests the platform singleton's lifecycle and its device helpers. Attaching makes the first
 * manager active, and reset swaps in a fresh, unstarted instance. Other cases cover the
 * advertising-id udid, device query parameters, opening URLs and network state. The rest check
 * screen size and density rounding, view cleanup, stored values grouped by key, MD5 and keyed
 * handlers. Most tests call attach first, because several helpers read state that attach sets up,
 * such as userAgent.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

public class PlatformTest extends AdlibTestBase {

    @Test
    public void attachMakesTheFirstCoreActiveAndInitializesOnce() {
        // Set before attach, so attach has an operator name to read.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator");
        AdlibManager core = new AdlibManager(app, KEY);
        AdlibManager later = new AdlibManager(app, KEY);
        platform.attach(core, app);
        // A second attach neither replaces the active manager nor starts the platform again.
        platform.attach(later, app);

        assertTrue(platform.isActiveManager(core));
        assertFalse(platform.isActiveManager(later));
        assertTrue(platform.isStarted());
        assertTrue(platform.userAgent != null && !platform.userAgent.isEmpty());
        assertEquals("Operator", platform.networkOperatorName);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(new File(platform.getDataPath(app) + "/image").isDirectory());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, AdlibConfig.getInstance().screenWidth);

        // Releasing a manager that is not active leaves the active one in place; only releasing
        // core clears it.
        platform.releaseManager(later);
        assertTrue(platform.isActiveManager(core));
        platform.releaseManager(core);
        assertFalse(platform.isActiveManager(core));

        platform.reset();
        // After reset, getInstance builds a new object, which is not started until it is attached.
        assertNotSame(platform, AdlibAdPlatform.getInstance());
        assertFalse(AdlibAdPlatform.getInstance().isStarted());
    }

    @Test
    public void udidIsTheAdvertisingIdWhichALaterAttachReusesAtOnce() throws Exception {
        String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        platform.attach(new AdlibManager(app, KEY), app);
        // The id is saved under "gaid" off the calling thread, so the test waits for it.
        await(() -> gaid.equals(platform.getPrefString(app, "gaid")));
        assertEquals(gaid, platform.getUdid());

        platform.reset();
        AdlibAdPlatform next = AdlibAdPlatform.getInstance();
        next.attach(new AdlibManager(app, KEY), app);
        // No wait here: the new instance must return the id straight from attach.
        assertEquals(gaid, next.getUdid());
    }

    @Test
    public void queryParamsDescribeTheDeviceAndOpenUrlViewsTheLanding() {
        platform.attach(new AdlibManager(app, KEY), app);
        Uri query = platform.buildQueryParams(app).build();
        assertEquals(AdlibConfig.getInstance().getAdlibSDKVersion(), query.getQueryParameter("ver"));
        assertEquals(platform.userAgent, query.getQueryParameter("agent"));
        // "A" is a fixed device-type value.
        assertEquals("A", query.getQueryParameter("ty"));
        assertEquals(app.getPackageName(), query.getQueryParameter("bn"));

        assertTrue(platform.openUrl(app, "http://landing.test/page?a=1", KEY, 1, 2, 3));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://landing.test/page?a=1", opened.getDataString());
        // A null key makes openUrl return false.
        assertFalse(platform.openUrl(app, "http://landing.test/", null, 1, 2, 3));
    }

    @Test
    public void networkIsAvailableWhenActiveAndConnectedOnlyWhenConnected() {
        assertTrue(platform.isNetworkAvailable(app));
        assertTrue(platform.isNetworkConnected(app));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // CONNECTING still counts as available but not as connected; a null active network counts
        // as neither.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(platform.isNetworkAvailable(app));
        assertFalse(platform.isNetworkConnected(app));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(platform.isNetworkAvailable(app));
        assertFalse(platform.isNetworkConnected(app));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-hdpi")
    public void screenSizeNeedsAnActivityAndUnitsRoundByDensity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // hdpi is density 1.5, so 320 dp is 480 px and 480 dp is 720 px. A plain Context has no
        // display to measure, so both sizes are 0.
        assertEquals(480, platform.getScreenWidth(activity));
        assertEquals(720, platform.getScreenHeight(activity));
        assertEquals(0, platform.getScreenWidth(app));
        assertEquals(0, platform.getScreenHeight(app));
        // 3 dp × 1.5 = 4.5, which rounds up to 5 px; 5 px / 1.5 = 3.33, which rounds to 3 dp.
        assertEquals(5, platform.dpToPx(app, 3));
        assertEquals(3, platform.pxToDp(app, 5));
    }

    @Test
    public void detachSiblingsKeepsOnlyTheGivenChildAndDestroysTheRest() {
        FrameLayout parent = new FrameLayout(app);
        View keep = new View(app);
        WebView web = new WebView(app);
        // Starts GONE to show that detachSiblings makes the kept child visible.
        keep.setVisibility(View.GONE);
        parent.addView(web);
        parent.addView(keep);
        parent.addView(new View(app));

        assertTrue(platform.detachSiblings(keep, parent));
        assertEquals(1, parent.getChildCount());
        assertSame(keep, parent.getChildAt(0));
        assertEquals(View.VISIBLE, keep.getVisibility());
        // Removed WebViews are destroyed as well as detached.
        assertTrue(shadowOf(web).wasDestroyCalled());

        // When the given view is not a child, every child is still removed and the result is
        // false.
        assertFalse(platform.detachSiblings(new View(app), parent));
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void storedValuesRoundTripUnderTheirGroupAndMd5IsZeroPaddedHex() {
        platform.savePreference(app, "gaid", "id");
        platform.savePrefString(app, "config_data", KEY, "data");
        platform.savePrefLong(app, "config_data_utime", KEY, 42L);
        platform.savePrefBoolean(app, "config_initialized", KEY, true);

        assertEquals("id", platform.getPrefString(app, "gaid"));
        assertEquals("data", platform.getPrefString(app, "config_data", KEY));
        // A value saved under another key reads back as an empty string or false, never as KEY's
        // value.
        assertEquals("", platform.getPrefString(app, "config_data", "other"));
        assertEquals(42L, platform.getPrefLong(app, "config_data_utime", KEY));
        assertTrue(platform.getPrefBoolean(app, "config_initialized", KEY));
        assertFalse(platform.getPrefBoolean(app, "config_initialized", "other"));
        // The digest is expected as 32 lowercase hex digits, two per byte, with leading zeros
        // kept.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", platform.md5("abc"));
    }

    @Test
    public void handlersAreKeptByKey() {
        Handler handler = new Handler();
        platform.putHandler("banner", handler);
        assertSame(handler, platform.getHandler("banner"));
        // An unknown key gives null rather than a default handler.
        assertNull(platform.getHandler("other"));
    }
}
