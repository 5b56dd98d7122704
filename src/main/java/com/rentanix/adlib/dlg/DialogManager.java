package com.rentanix.adlib.dlg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Holds the ads of each timing ("@start", "@exit"), asked once of the config's ad request address.
 */
public class DialogManager {
    private static DialogManager instance = null;

    private JSONObject ads = null;

    public static synchronized DialogManager getInstance() {
        if (instance == null)
            instance = new DialogManager();
        return instance;
    }

    /** Forgets the ads it holds. */
    public void init() {
        // Keeps the instance but drops the ads, so the next load asks the server again.
        ads = null;
    }

    public void release() {
        instance = null;
    }

    /**
     * @return true when the current config's xsmart timing list names the timing.
     */
    public boolean isEnabled(String timing) {
        JSONObject xsmart = AdlibAdPlatform.getInstance().getConfig().xsmart;
        // An exact match after splitting on commas. "@start,@exit" gives [@start, @exit], but
        // "@start, @exit" gives " @exit", which doesn't match "@exit". A missing timing gives
        // [""].
        return xsmart != null && Arrays.asList(xsmart.optString("timing").split(",")).contains(timing);
    }

    /**
     * Tells h what 10 once the ads are held, asking the ad request address for them where they are
     * not, or what 1 when none could be had.
     */
    public void load(final Handler h) {
        // Ads once held are reused with no request. 10 is still posted to h's looper, not
        // delivered inline.
        if (ads != null) {
            h.sendEmptyMessage(10);
            return;
        }

        AdlibAdPlatform platform = AdlibAdPlatform.getInstance();
        String requestUrl = platform.getConfig().smartRequestUrl;
        if (requestUrl == null || requestUrl.equals("")) {
            h.sendEmptyMessage(1);
            return;
        }

        // The reply is handled on the main looper, so ads is written only on the main thread.
        new HttpRequest(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 2) {
                        JSONObject reply = new JSONObject((String) msg.obj);
                        // getString turns a numeric result into text, so 0 and "0" both pass. A
                        // missing result or data throws and ends in 1.
                        if (reply.getString("result").equals("0")) {
                            ads = reply.getJSONObject("data");
                            h.sendEmptyMessage(10);
                            return;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.getInstance().printException(DialogManager.class, e);
                }
                // Reached on a failed request (what 1), a non-"0" result or a body that is not
                // JSON.
                h.sendEmptyMessage(1);
            }
        }).request(requestUrl, platform.buildQueryParams(null), HttpRequest.Method.POST);
    }

    /**
     * @return the timing's ad (img, url, type, prod, svc), or null where none is held.
     */
    public JSONObject getAd(String timing) {
        // optJSONObject gives null for a missing timing or a value that is not an object.
        return ads == null ? null : ads.optJSONObject(timing);
    }
}
