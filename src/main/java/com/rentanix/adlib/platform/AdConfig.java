/*
 * Plain holder of the ad server's config, with public fields and no logic. The xcommon, xsmart and
 * xschedule groups are kept whole as JSON next to the scalar fields. Every field keeps its zero,
 * false or null default until it is set.
 */
package com.rentanix.adlib.platform;

import org.json.JSONObject;

/**
 * The config that the ad server hands out, as AdlibAdPlatform.parseConfig fills it.
 */
public class AdConfig {
    public long updateDate = 0;

    public JSONObject xcommon = null;
    public String configUrl = null;
    public String clickUrl = null;
    public String xadDate = null;

    public JSONObject xsmart = null;
    public String smartRequestUrl = null;
    public String smartDemoUrl = null;
    public int smartBannerTime = 0;
    public int smartHalfTime = 0;

    public int preloadInterval = 0;
    public int preloadCheck = 0;
    public int preloadDisplay = 0;

    public JSONObject xschedule = null;
    public int intersUse = 0;
    public int bannerUse = 0;
    public int halfUse = 0;
    public boolean intersDailyFreq = false;

    /**
     * Returns the field as it is, null while unset.
     */
    public String getConfigUrl() {
        return configUrl;
    }
}
