/*
 * Shows a timing's ad full screen. show asks DialogManager to load the ads, and on what 10 its
 * main-looper handler looks up the timing's ad. With an ad, it builds a full-screen dialog of the
 * ad image with a Close button at the top end. resetOnClose links the exit case to
 * AdlibAdPlatform.reset, which runs on dismiss or when no ad can be had, so the platform's shared
 * state is dropped either way. core must be an AdlibManager, because showAd casts it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import org.json.JSONObject;

/**
 * Loads the ads through DialogManager and shows a timing's ad full screen.
 */
public class InterstitialLoader {
    private final Context context;

    private final AdlibManagerCore core;

    /**
     * Decides both resets: after the dialog is dismissed, and at once when no ad is found.
     */
    private final boolean resetOnClose;

    /**
     * @param resetOnClose closing the ad, or failing to get it, releases the platform's shared
     *                     state (the exit ad)
     * @param showWhenLoaded the ad goes on screen as soon as it is loaded; every caller asks for that
     */
    public InterstitialLoader(Context context, AdlibManagerCore core, boolean resetOnClose, boolean showWhenLoaded) {
        this.context = context;
        this.core = core;
        this.resetOnClose = resetOnClose;
    }

    /**
     * Returns at once; the ad or the reset follows later on the main looper.
     */
    public void show(final String timing) {
        DialogManager.getInstance().load(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // DialogManager's what 1 means no ads; a held set that lacks this timing also
                // gives null here.
                JSONObject ad = msg.what == 10 ? DialogManager.getInstance().getAd(timing) : null;
                // With no ad and resetOnClose false, nothing is shown and nothing is released.
                if (ad != null)
                    showAd(ad);
                else if (resetOnClose)
                    AdlibAdPlatform.getInstance().reset();
            }
        });
    }

    private void showAd(JSONObject ad) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(context);
        // adImage supplies the tap that opens the ad's landing URL wrapped in the config's click
        // URL.
        frame.addView(((AdlibManager) core).adImage(context, ad));

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Added after the image so it is drawn on top, pinned to the top end corner.
        frame.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog.setContentView(frame);
        // Runs on every dismiss, from the Close button or a back press alike, so the reset follows
        // however the ad is closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (resetOnClose)
                    AdlibAdPlatform.getInstance().reset();
            }
        });
        dialog.show();
    }
}
