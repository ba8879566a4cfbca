/*
 * Holds one device's name, id and wallet names; DeviceList shows the name, sends the id to its
 * delete listener and lists each wallet beneath the device.
 */
package com.eldetra.app;

import java.util.ArrayList;

public final class Device {

    /*package*/ final String name;
    /*package*/ final String deviceId;
    /*package*/ final ArrayList<String> wallets;

    public Device(
            String name,
            String deviceId,
            ArrayList<String> wallets) {
        this.name = name;
        this.deviceId = deviceId;
        this.wallets = wallets;
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this Device too.
     */
    public ArrayList<String> getWallets() {
        return wallets;
    }

    @Override
    public String toString() {
        return "Device{" +
                "name=" + name +
                "," + "deviceId=" + deviceId +
                "," + "wallets=" + wallets +
        "}";
    }

}
