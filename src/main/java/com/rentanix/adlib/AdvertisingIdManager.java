package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.util.LogUtil;

/**
 * The Google Play services advertising id, reached by reflection so that the library needs no
 * Play services to build or run.
 */
public class AdvertisingIdManager {
    private static AdvertisingIdManager instance = null;

    public static synchronized AdvertisingIdManager getInstance() {
        if (instance == null)
            instance = new AdvertisingIdManager();
        return instance;
    }

    /**
     * @return AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), or null where Play
     * services is absent or the lookup fails.
     */
    public String getAdvertisingId(Context context) {
        try {
            // Loaded by name, so builds need no Play services. Where the class is absent,
            // ClassNotFoundException ends below in null.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // invoke(null, ...) because getAdvertisingIdInfo is static. Anything thrown inside it
            // arrives wrapped and also ends in null.
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            // Logged at debug level because having no id is an expected outcome.
            LogUtil.getInstance().debug(AdvertisingIdManager.class, "No advertising id: " + e);
            return null;
        }
    }
}
