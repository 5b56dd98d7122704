package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an app creates (as AdlibManager) and hands to AdlibAdPlatform.attach: the Context and the
 * media key, and the config and schedule that the platform hands back.
 */
public class AdlibManagerCore {
    protected final Context context;

    protected final String mediaKey;

    /**
     * adConfig and schedule stay null until the platform hands them over.
     */
    protected AdConfig adConfig = null;

    protected JSONObject schedule = null;

    public AdlibManagerCore(Context context, String mediaKey) {
        this.context = context;
        this.mediaKey = mediaKey;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setSchedule(String schedule) {
        // Text that is not a JSON object is logged, and the earlier schedule is kept.
        try {
            this.schedule = new JSONObject(schedule);
        } catch (JSONException e) {
            LogUtil.getInstance().printException(AdlibManagerCore.class, e);
        }
    }
}
