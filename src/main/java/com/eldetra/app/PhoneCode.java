/*
 * Immutable holder for one country's name, country code and dialing code, set once in the
 * constructor and read through getters; toString puts all three on a single line inside braces.
 */
package com.eldetra.app;

public final class PhoneCode {
    final String countryName;
    final String countryCode;
    final String phoneCode;

    public PhoneCode(String countryName, String countryCode, String phoneCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.phoneCode = phoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    @Override
    public String toString() {
        return "PhoneCode{countryName=" + countryName + ",countryCode=" + countryCode + ",phoneCode=" + phoneCode + "}";
    }
}
