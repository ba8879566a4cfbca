package com.eldetra.app;

import java.util.ArrayList;

/**
 * Values shown on the settings page: the fingerprint switch, the account's emails and devices.
 */
public final class Settings {

    /*package*/ final boolean fingerprintsEnabled;
    /*package*/ final ArrayList<String> emails;
    /*package*/ final ArrayList<Device> devices;

    public Settings(
            boolean fingerprintsEnabled,
            ArrayList<String> emails,
            ArrayList<Device> devices) {
        this.fingerprintsEnabled = fingerprintsEnabled;
        this.emails = emails;
        this.devices = devices;
    }

}
