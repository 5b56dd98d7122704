/*
 * Runs ExampleActivity under Robolectric from creation to finish and prints what happened. It
 * prints the config fields, the ads DialogManager holds, and the URL each ad tap opened. waitFor
 * moves the run forward by sleeping and advancing the main looper in turns, which gives the
 * background requests time to post their replies. Both dialogs are found through
 * ShadowDialog.getLatestDialog. The last line reports whether closing the exit ad replaced the
 * AdlibAdPlatform singleton.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Hosts ExampleActivity under Robolectric from create to finish against the ad server named by
 * -Dadlib.server, and prints what came back. Run it by name: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including LogUtil's lines, to standard output, so it
        // appears between the printed results.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so onCreate has already
        // attached the manager and asked for the config.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Captured before finish, so the last line can compare it with whatever getInstance
        // returns after the exit ad closes.
        AdlibAdPlatform platform = AdlibAdPlatform.getInstance();

        // Null if no dialog appeared within waitFor's roughly 10 seconds.
        Dialog start = waitFor(ShadowDialog::getLatestDialog);
        AdConfig config = platform.getConfig();
        System.out.println("udid: " + platform.getUdid());
        System.out.println("config: click_url " + config.clickUrl + ", request_url " + config.smartRequestUrl
                + ", timing " + config.xsmart.optString("timing") + ", inters_use " + config.intersUse);
        System.out.println("start ad shown: " + DialogManager.getInstance().getAd("@start"));
        System.out.println("tap opened: " + tap(start));

        activity.finish();
        // Compares by identity with the start dialog, which is still the latest, so the wait ends
        // only when a newer dialog shows up.
        Dialog exit = waitFor(() -> ShadowDialog.getLatestDialog() != start ? ShadowDialog.getLatestDialog() : null);
        System.out.println("exit ad shown: " + DialogManager.getInstance().getAd("@exit"));
        System.out.println("tap opened: " + tap(exit));
        // The first clickable Button in the exit dialog is its Close button.
        click(exit.getWindow().getDecorView(), Button.class);
        // Runs the posted dismiss work, including any listener that resets the platform.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("closed; platform released: " + (platform != AdlibAdPlatform.getInstance()));
    }

    /**
     * Makes at most 400 rounds of a 25 ms sleep plus 25 ms of looper time, about 10 s in all. It
     * returns the supplier's value, which may still be null.
     */
    private static <T> T waitFor(Supplier<T> shown) throws InterruptedException {
        for (int i = 0; i < 400 && shown.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return shown.get();
    }

    private static String tap(Dialog ad) {
        click(ad.getWindow().getDecorView(), ImageView.class);
        // Takes the intent that the tap started from the application's shadow and returns its data
        // URI as a string.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    /** Clicks the first view of the type that reacts to a click. */
    private static boolean click(View view, Class<? extends View> type) {
        // Searches depth first, so the first match in child order wins; a view only counts if it
        // has a click listener.
        if (type.isInstance(view) && view.hasOnClickListeners())
            return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (click(((ViewGroup) view).getChildAt(i), type))
                return true;
        return false;
    }
}
