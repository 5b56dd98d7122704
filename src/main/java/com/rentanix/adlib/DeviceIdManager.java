/*
 * Keeps the device's ANDROID_ID in a singleton created on first use. init must run before
 * getDeviceId, which returns null until then. If the lookup throws, the value also stays null and
 * the exception is logged.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.provider.Settings;

import com.rentanix.adlib.util.LogUtil;

/**
 * The device's own id, Settings.Secure.ANDROID_ID.
 */
public class DeviceIdManager {
    private static DeviceIdManager instance = null;

    private String deviceId = null;

    public static synchronized DeviceIdManager getInstance() {
        if (instance == null)
            instance = new DeviceIdManager();
        return instance;
    }

    public void init(Context context) {
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogUtil.getInstance().printException(DeviceIdManager.class, e);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }
}
