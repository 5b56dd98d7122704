package com.rentanix.adlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import com.rentanix.adlib.util.LogUtil;

/**
 * The library's version and what it knows of the host app and the device.
 */
public class AdlibConfig {
    /**
     * Created on first getInstance(). After release() the next call builds a fresh one with null
     * and zero fields.
     */
    private static AdlibConfig instance = null;

    public String appVersionName = null;
    public int appVersionCode = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;

    public static synchronized AdlibConfig getInstance() {
        if (instance == null)
            instance = new AdlibConfig();
        return instance;
    }

    /**
     * Only clears the shared reference; callers that still hold the old instance keep its values.
     */
    public void release() {
        instance = null;
    }

    /** The library's own version, sent to the server as ver. */
    public String getAdlibSDKVersion() {
        return "1.0";
    }

    /** Reads the host app's version from the PackageManager. */
    public void initVersionInfo(Context context) {
        // On failure the error is logged and the earlier values stay, null and 0 at first.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = info.versionName;
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibConfig.class, e);
        }
    }

    /** Reads the device's screen size in pixels. */
    public void initDeviceInfo(Context context) {
        // On failure the screen size stays at its earlier value, 0 at first.
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibConfig.class, e);
        }
    }
}
