package com.rentanix.adlib.exad;

/**
 * Holder of the external ad state, dropped when the platform resets.
 */
public class ExAdManager {
    private static ExAdManager instance = null;

    public static synchronized ExAdManager getInstance() {
        if (instance == null)
            instance = new ExAdManager();
        return instance;
    }

    /**
     * Drops the shared instance; the next getInstance() creates a new one.
     */
    public void release() {
        instance = null;
    }
}
