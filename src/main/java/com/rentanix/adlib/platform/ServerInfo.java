package com.rentanix.adlib.platform;

/**
 * Addresses of the ad server.
 */
public class ServerInfo {
    /** The product's own config address. Tests and the example point the platform elsewhere with setCustomConfigUrl. */
    public static final String CONFIG_URL = "https://config.adlibr.com/config";
}
