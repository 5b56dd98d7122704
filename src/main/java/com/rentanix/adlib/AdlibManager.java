package com.rentanix.adlib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.interstitial.InterstitialLoader;

import org.json.JSONObject;

/**
 * The manager that an app creates with its media key and hands to AdlibAdPlatform.attach.
 */
public class AdlibManager extends AdlibManagerCore {

    public AdlibManager(Context context, String mediaKey) {
        super(context, mediaKey);
    }

    /**
     * @return true when the schedule's inters_use is 1.
     */
    public boolean isStartInterstitialEnabled() {
        // schedule is null until setSchedule parses one. A missing inters_use reads as 0, so the
        // start interstitial counts as off.
        return schedule != null && schedule.optInt("inters_use") == 1;
    }

    /**
     * The start ad where no start interstitial is due: the start dialog.
     */
    public void handleStartAd() {
        // Uses the Context given at construction, not a later one.
        AdlibAdPlatform.getInstance().showStartDialog(this, context);
    }

    /**
     * Shows the timing's ad in a dialog with a button that closes it.
     * @return true when DialogManager held an ad for the timing and it was shown.
     */
    public boolean showDialog(Context context, String timing) {
        // null when no ads have been loaded or none is held for this timing; nothing is shown
        // then.
        JSONObject ad = DialogManager.getInstance().getAd(timing);
        if (ad == null)
            return false;

        new AlertDialog.Builder(context)
                .setView(adImage(context, ad))
                .setNegativeButton("Close", null)
                .show();
        return true;
    }

    /**
     * Shows the timing's ad full screen. Where the exit ad can't be had, the loader resets the
     * platform as closing it would have.
     * @return false when the config has no ad request address.
     */
    public boolean showInterstitial(String timing) {
        String requestUrl = AdlibAdPlatform.getInstance().getConfig().smartRequestUrl;
        // With no request address, nothing is loaded or shown, and no reset happens, even for
        // "@exit".
        if (requestUrl == null || requestUrl.equals(""))
            return false;

        // Only the exit ad releases the platform's shared state when it closes or can't be had.
        new InterstitialLoader(context, this, "@exit".equals(timing), true).show(timing);
        return true;
    }

    /**
     * The ad's image, whose tap opens its landing URL wrapped in the config's click URL.
     */
    public ImageView adImage(final Context context, final JSONObject ad) {
        final AdlibAdPlatform platform = AdlibAdPlatform.getInstance();
        ImageView img = new ImageView(context);
        img.setAdjustViewBounds(true);
        // The image loads asynchronously through the platform. A missing img key gives "".
        platform.displayImage(ad.optString("img"), img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing keys read as 0, and a missing url reads as "".
                int type = ad.optInt("type");
                int prod = ad.optInt("prod");
                int svc = ad.optInt("svc");
                // The URL is built at tap time from the current platform. The tests read the ad's
                // url back from the opened URL's landing parameter.
                String landingUrl = platform.buildLandingUrl(context, ad.optString("url"), mediaKey, type, prod, svc);
                platform.openUrl(context, landingUrl, mediaKey, type, prod, svc);
            }
        });
        return img;
    }
}
