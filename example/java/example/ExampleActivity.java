package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.platform.AdlibAdPlatform;

/**
 * An app's Activity as it uses the library: it attaches its manager, loads the config, shows the
 * start ad once the config is there, and the exit ad when it finishes.
 * The ad server's address comes from the system property adlib.server.
 */
public class ExampleActivity extends Activity {
    static final String MEDIA_KEY = "example-media-key";

    private AdlibManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = System.getProperty("adlib.server");
        ImageView image = new ImageView(this);
        setContentView(image);

        final AdlibAdPlatform platform = AdlibAdPlatform.getInstance();
        manager = new AdlibManager(this, MEDIA_KEY);
        platform.attach(manager, this);
        // The config address is the adlib.server property with /config appended.
        platform.setCustomConfigUrl(server + "/config");
        // The reply handler runs on the main looper, so the start ad's dialog is built on the UI
        // thread. Only what 2 leads to the start interstitial; any other what is ignored.
        platform.loadConfigWithCheck(this, MEDIA_KEY, manager, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2)
                    platform.showStartInterstitial(manager, ExampleActivity.this);
            }
        });
        platform.displayImage(server + "/ad.png", image);
    }

    @Override
    public void finish() {
        // super.finish() runs first so the activity is already finishing when the exit ad is asked
        // for. The tests show showEndInterstitial does nothing for an activity that is not
        // finishing.
        super.finish();
        AdlibAdPlatform.getInstance().showEndInterstitial(manager, this);
    }
}
