/*
 * Tests the ad flows on a Robolectric Activity against AdlibTestBase's local server. It covers the
 * delayed start interstitial, the start and exit dialogs, the exit interstitial with its reset on
 * close, and image display through ImageLoader. Each ad test finds the latest dialog, taps its
 * first clickable ImageView, and reads the landing parameter of the URL the tap opened. A config
 * comes either from a live load or from stubs/config.json saved to preferences with chosen timings
 * and inters_use.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class AdsTest extends AdlibTestBase {
    private Activity activity;

    @Before
    public void createActivity() {
        // A fresh resumed Activity for each test, used as the context for dialogs and as the
        // activity that finish marks as finishing.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The first view of the given type in the dialog that reacts to a tap. */
    private static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Same depth-first search as ExampleRun's click, but it returns the view instead of
        // clicking it.
        if (type.isInstance(view) && view.hasOnClickListeners())
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static Dialog shownDialog() throws InterruptedException {
        // Fails the test after await's roughly 10 seconds if no dialog appeared.
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the shown ad and returns the landing it opened. */
    private Uri tapAd(Dialog dialog) {
        find(dialog, ImageView.class).performClick();
        // The opened URL is the config's click URL with the landing as a query parameter, so the
        // inner landing URL is parsed out of it.
        return Uri.parse(Uri.parse(shadowOf(app).getNextStartedActivity().getDataString()).getQueryParameter("landing"));
    }

    /** Loads the stand-in's config with the given timings and inters_use, saved as the platform saves it. */
    private AdlibManager attachWithSavedConfig(String timing, int intersUse) throws Exception {
        // {base} is replaced with the running server's address, so every URL in the config points
        // at it.
        JSONObject config = new JSONObject(Files.readString(Paths.get("stubs/config.json")).replace("{base}", base));
        // The timing list is comma separated, matching DialogManager.isEnabled's split.
        config.getJSONObject("xsmart").put("timing", timing);
        config.getJSONObject("xschedule").put("inters_use", intersUse);
        platform.savePrefString(activity, "config_data", KEY, config.toString());
        platform.savePrefLong(activity, "config_data_utime", KEY, System.currentTimeMillis());
        AdlibManager core = new AdlibManager(activity, KEY);
        platform.attach(core, activity);
        // Reads the config just saved to preferences instead of asking the server.
        platform.loadSavedConfig(activity, KEY, core);
        return core;
    }

    @Test
    public void theStartInterstitialShowsOnce500msLater() throws Exception {
        AdlibManager core = attachAndLoadConfig(activity);

        platform.showStartInterstitial(core, activity);
        // After 499 ms of looper time nothing has shown, and 1 ms more reaches the 500 ms mark.
        // The dialog may still wait on the ad request's thread, so shownDialog polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Dialog shown = shownDialog();
        assertEquals(base + "/landing/start", tapAd(shown).toString());

        // A second call, with a second of looper time and 200 ms of real time for any request,
        // must leave the first dialog as the latest: the start interstitial shows only once.
        platform.showStartInterstitial(core, activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutAStartInterstitialTheStartDialogShowsAndTheExitDialogOnFinish() throws Exception {
        // inters_use 0 turns the start interstitial off, so the test expects the start dialog in
        // its place.
        AdlibManager core = attachWithSavedConfig("@start,@exit", 0);

        platform.showStartInterstitial(core, activity);
        Dialog start = shownDialog();
        assertEquals(base + "/landing/start", tapAd(start).toString());

        // The activity is not finishing yet, so the test expects no exit dialog.
        platform.showEndDialog(core, activity);
        assertSame(start, ShadowDialog.getLatestDialog());
        activity.finish();
        // After finish the same call must show a new dialog holding the exit ad.
        platform.showEndDialog(core, activity);
        assertNotSame(start, ShadowDialog.getLatestDialog());
        assertEquals(base + "/landing/exit", tapAd(ShadowDialog.getLatestDialog()).toString());
    }

    @Test
    public void theExitInterstitialShowsOnAFinishingActivityAndClosingItResets() throws Exception {
        AdlibManager core = attachAndLoadConfig(activity);

        // Same check for the interstitial: nothing shows until the activity is finishing.
        platform.showEndInterstitial(core, activity);
        assertNull(ShadowDialog.getLatestDialog());
        activity.finish();
        platform.showEndInterstitial(core, activity);
        Dialog exit = shownDialog();
        assertEquals(base + "/landing/exit", tapAd(exit).toString());
        // Tapping the ad opens its landing but leaves the platform as it is.
        assertSame(platform, AdlibAdPlatform.getInstance());

        // The first clickable Button is the Close button; idling runs the dismiss listener that
        // resets.
        find(exit, Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertNotSame(platform, AdlibAdPlatform.getInstance());
    }

    @Test
    public void withTheExitTimingOffTheExitInterstitialResetsAtOnce() throws Exception {
        // With only "@start" in the timings, the test expects showEndInterstitial to reset at once
        // and show no dialog.
        AdlibManager core = attachWithSavedConfig("@start", 1);
        activity.finish();
        platform.showEndInterstitial(core, activity);
        assertNotSame(platform, AdlibAdPlatform.getInstance());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void imagesAreDisplayedAndACancelledDisplayDrawsNothing() throws Exception {
        platform.attach(new AdlibManager(app, KEY), app);
        ImageView shown = new ImageView(app);
        platform.displayImage(base + "/ad.png", shown);
        // The image loads on background threads, so the test waits until a drawable is set.
        await(() -> shown.getDrawable() != null);

        Bitmap[] loaded = new Bitmap[1];
        ImageView withListener = new ImageView(app);
        platform.displayImageWithListener(base + "/ad.png?listener", withListener, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        });
        // The listener's onLoadingComplete sets loaded[0]; after it fires, the view must hold the
        // image too.
        await(() -> loaded[0] != null);
        assertNotNull(withListener.getDrawable());

        ImageView cancelled = new ImageView(app);
        platform.displayImage(base + "/ad.png?cancelled", cancelled);
        platform.cancelDisplay(cancelled);
        // Right after cancelDisplay, ImageLoader no longer has a loading URI for the view.
        assertNull(ImageLoader.getInstance().getLoadingUriForView(cancelled));
        // Half a second of real time plus an idle gives a late load the chance to post, and still
        // nothing may be drawn.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled.getDrawable());
    }
}
