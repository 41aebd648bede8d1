package com.zalvemex.updater;

/**
 * Settings the app keeps while it runs.
 */
public class Config {
    // Whether Bluetooth was already on when a connection was first opened
    private static boolean initialBluetoothStateEnabled = true;

    public static void setInitialBluetoothStateEnabled(boolean enabled) {
        initialBluetoothStateEnabled = enabled;
    }
}
