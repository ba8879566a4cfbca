package com.eldetra.app;

import java.util.concurrent.atomic.AtomicBoolean;

/** C++ part of the application */
public abstract class CoreInterface {
    /**
     * Returns the one core of the process (written in Java, see Core), made for the given files
     * directory on first use.
     */
    public static CoreInterface getCoreInterface(String p1, PlatformInterface p2) {
        return Core.get(p1, p2);
    }

    /** Initialize Ui connection from Android */
    public abstract void setUi(UiInterface p1);
    /** Called when initialization is done */
    public abstract void onStart();
    /*  Called every time user activates the app */
    public abstract void onResume();
    /* Called every time user leaves the app */
    public abstract void onPause();
    /* Called every time once app is closed  */
    public abstract void onStop();

    /** Perform a periodic check */
    public abstract void periodicCheck();

    /** Process a new packet of data */
    public abstract void processPacket(byte[] p1);

    /** Set the pushId - either initial or a new one, if it has changed */
    public abstract void updatePushId(String p1);

    /** Start registration process */
    public abstract void startRegister(String p1, boolean p2);

    /** Process a string scanned from qrcode */
    public abstract void processQrCode(String p1);

    /** Result from a request to/from UI to set register pin */
    public abstract void setRegisterPinResult(String p1, String p2);

    /** UI wants to scan QR code */
    public abstract void showQRScanner();

    /** UI wants to show the settings screen */
    public abstract void showSettingsClicked();

    /** UI wants to show the terms and license screen */
    public abstract void showLicenseClicked(String p1, boolean p2);

    /** User clicked back button, go to previous screen if possible */
    public abstract void backClicked();

    /** User clicks continue button in various screens, go to next screen */
    public abstract void continueClicked();

    /** User entered a phone number */
    public abstract void gotPhoneNumber(String p1, String p2, String p3);

    /** User entered a phone verification code on phone number screen */
    public abstract void gotPhoneVerificationCode(String p1);

    /** Callback for when user enter a MRZ code */
    public abstract void gotMRZ(String p1);

    /** Callback for when nfc has data for core */
    public abstract void gotNFC(byte[] p1, byte[] p2, byte[] p3, String p4);

    /** Got a photo from UI */
    public abstract void gotPhoto(byte[] p1, FileType p2);

    /** Got the residency info from UI */
    public abstract void gotResidencyInfo(String p1, String p2, String p3, String p4, String p5, String p6);

    /** NFC reading failed */
    public abstract void nfcFailed();

    /** User wants to change pin from settings screen */
    public abstract void settingsChangePinClicked();

    /** User wants to change passport from settings screen */
    public abstract void changePassportClicked();

    /** User wants to change address from settings screen */
    public abstract void changeAddressClicked();

    /** User wants to change phone number from settings screen */
    public abstract void changePhoneClicked();

    /** User is done entering the change pin */
    public abstract void changePinDone(String p1, String p2, String p3);

    /** User is done entering the pin for request */
    public abstract void enterRequestPinDone(String p1);

    /** User wants to cancel the request */
    public abstract void cancelRequest();

    /** Receive biometric data from Android */
    public abstract void biometricGotData(byte[] p1);

    /** User wants to delete one of devices/wallets */
    public abstract void deleteDevice(String p1);

    /** User toggles a setting */
    public abstract void settingsSetUseFingerprints(boolean p1);

    /** User toggles a setting */
    public abstract void settingsSetUsePushNotifications(boolean p1);

    /** User toggles a setting */
    public abstract void settingsSetPlayNotificationSound(boolean p1);

    /** User toggles a setting */
    public abstract void settingsSetPlayVibration(boolean p1);

    /** UI wants to send a test request */
    public abstract void sendTest(boolean p1);

    /** User clicked add device/wallet button in settings screen */
    public abstract void addDeviceClicked();

    /**
     * User tapped the onboarding entry; the native side decides which screen follows.
     */
    public abstract void onboardingClicked();

    /**
     * User opened the my info screen.
     */
    public abstract void myInfoClicked();

    /**
     * User opened the about screen.
     */
    public abstract void aboutClicked();

    /**
     * User opened the terms of use.
     */
    public abstract void useTermsClicked();

    /**
     * User opened the privacy policy.
     */
    public abstract void privacyPolicyClicked();

    /**
     * User opened the third party libraries license list.
     */
    public abstract void librariesLicenseClicked();

    /**
     * User asked to start adding a new email address.
     */
    public abstract void addNewEmailClicked();

    /**
     * User submitted an email address to add.
     */
    public abstract void addEmailClicked(String p1);

    /**
     * User asked for the SMS verification code to be sent again.
     */
    public abstract void sendSmsAgainClicked();

    /**
     * User asked to delete the given email address.
     */
    public abstract void deleteEmailClicked(String p1);

    /**
     * User asked to edit the stored address.
     */
    public abstract void editAddressClicked();

    /**
     * User accepted the license shown by showLicenseClicked.
     */
    public abstract void licenseAcceptedClicked();

    /** Select an email by index */
    public abstract void selectEmail(int p1);

    /** User selects signing request using QR solution */
    public abstract void signWithQrClicked();

    /**
     * Hands a URL the app was opened with to the native side.
     */
    public abstract void processURL(String p1);

    /**
     * Asks the native side for a file of the given type; the result arrives later through the
     * callback's gotData.
     */
    public abstract void getFile(FileType p1, FileCallback p2);

    /** Phone number helpers */
    public abstract java.util.ArrayList<PhoneCode> getPhoneCodes();

    /**
     * True when the given value is taken to mean the United States, which decides whether a state
     * is needed.
     */
    public abstract boolean isUnitedStates(String p1);

    /**
     * List of states offered when the country is the United States.
     */
    public abstract java.util.ArrayList<String> getUnitedStates();

    /**
     * Tries to pick a state name out of a free text address line.
     */
    public abstract String findStateFromAddressLine(String p1);

    /** Feedback loggers */
    public abstract void logOCR(boolean p1);

    /**
     * Logs the outcome of one feature detection pass with its two counts.
     */
    public abstract void logFeaturesDetection(boolean p1, int p2, int p3, boolean p4);

    /**
     * Logs the score of a feature match.
     */
    public abstract void logFeaturesMatch(float p1);

    /**
     * Marks the start of an NFC read attempt.
     */
    public abstract void logNfcStarted();

    /**
     * Marks that an NFC tag came into range.
     */
    public abstract void logNfcDetected();

    /**
     * Logs a failed NFC read with its reason.
     */
    public abstract void logNfcFailed(String p1);

    /**
     * Marks a completed NFC read.
     */
    public abstract void logNfcSucceed();

    /**
     * Sends an exception message to the native logger under the given type.
     */
    public abstract void logException(LogType p1, String p2);

    /** Miscellaneous */
    public abstract String alpha3ToCountryName(String p1);

    /**
     * Converts a two letter country code to its display name.
     */
    public abstract String alpha2ToCountryName(String p1);

    /**
     * Converts a display name back to a three letter code.
     */
    public abstract String countryNameToAplha3(String p1);

    /**
     * Converts a display name back to a two letter code.
     */
    public abstract String countryNameToAplha2(String p1);

    /**
     * All country names the native side knows, for pickers.
     */
    public abstract java.util.ArrayList<String> getCountryNames();

    /**
     * Animation the UI should use for the page switch now pending.
     */
    public abstract AnimType getAnimType();

    /**
     * Checks that a typed MRZ string is well formed before it is sent on with gotMRZ.
     */
    public abstract boolean isValidMRZ(String p1);

    /**
     * True when the native side talks to the staging server rather than production.
     */
    public abstract boolean isUsingStagingServer();

    /**
     * Passes a coordinate pair to the native side.
     */
    public abstract void gotCoords(double p1, double p2);

    /**
     * Java side of the native object. Each call passes nativeRef so the C++ side can find its
     * instance.
     */
    private static final class CppProxy extends CoreInterface
    {
        /**
         * Handle to the C++ object; it is never zero, and it must not be used once destroyed is
         * set.
         */
        private final long nativeRef;
        /**
         * Makes sure the native object is released only once, even when explicit destroy and
         * finalize race.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle would point at no native object, so construction fails at once.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet gives one caller the false value, so nativeDestroy runs exactly once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Releases the native object if no one did so explicitly before garbage collection.
            _djinni_private_destroy();
            super.finalize();
        }

        public static native CoreInterface getCoreInterface(String p1, PlatformInterface p2);

        @Override
        public void setUi(UiInterface p1)
        {
            native_setUi(this.nativeRef, p1);
        }
        private native void native_setUi(long _nativeRef, UiInterface p1);

        @Override
        public void onStart()
        {
            native_onStart(this.nativeRef);
        }
        private native void native_onStart(long _nativeRef);

        @Override
        public void onResume()
        {
            native_onResume(this.nativeRef);
        }
        private native void native_onResume(long _nativeRef);

        @Override
        public void onPause()
        {
            native_onPause(this.nativeRef);
        }
        private native void native_onPause(long _nativeRef);

        @Override
        public void onStop()
        {
            native_onStop(this.nativeRef);
        }
        private native void native_onStop(long _nativeRef);

        @Override
        public void periodicCheck()
        {
            native_periodicCheck(this.nativeRef);
        }
        private native void native_periodicCheck(long _nativeRef);

        @Override
        public void processPacket(byte[] p1)
        {
            native_processPacket(this.nativeRef, p1);
        }
        private native void native_processPacket(long _nativeRef, byte[] p1);

        @Override
        public void updatePushId(String p1)
        {
            native_updatePushId(this.nativeRef, p1);
        }
        private native void native_updatePushId(long _nativeRef, String p1);

        @Override
        public void startRegister(String p1, boolean p2)
        {
            native_startRegister(this.nativeRef, p1, p2);
        }
        private native void native_startRegister(long _nativeRef, String p1, boolean p2);

        @Override
        public void processQrCode(String p1)
        {
            native_processQrCode(this.nativeRef, p1);
        }
        private native void native_processQrCode(long _nativeRef, String p1);

        @Override
        public void setRegisterPinResult(String p1, String p2)
        {
            native_setRegisterPinResult(this.nativeRef, p1, p2);
        }
        private native void native_setRegisterPinResult(long _nativeRef, String p1, String p2);

        @Override
        public void showQRScanner()
        {
            native_showQRScanner(this.nativeRef);
        }
        private native void native_showQRScanner(long _nativeRef);

        @Override
        public void showSettingsClicked()
        {
            native_showSettingsClicked(this.nativeRef);
        }
        private native void native_showSettingsClicked(long _nativeRef);

        @Override
        public void showLicenseClicked(String p1, boolean p2)
        {
            native_showLicenseClicked(this.nativeRef, p1, p2);
        }
        private native void native_showLicenseClicked(long _nativeRef, String p1, boolean p2);

        @Override
        public void backClicked()
        {
            native_backClicked(this.nativeRef);
        }
        private native void native_backClicked(long _nativeRef);

        @Override
        public void continueClicked()
        {
            native_continueClicked(this.nativeRef);
        }
        private native void native_continueClicked(long _nativeRef);

        @Override
        public void gotPhoneNumber(String p1, String p2, String p3)
        {
            native_gotPhoneNumber(this.nativeRef, p1, p2, p3);
        }
        private native void native_gotPhoneNumber(long _nativeRef, String p1, String p2, String p3);

        @Override
        public void gotPhoneVerificationCode(String p1)
        {
            native_gotPhoneVerificationCode(this.nativeRef, p1);
        }
        private native void native_gotPhoneVerificationCode(long _nativeRef, String p1);

        @Override
        public void gotMRZ(String p1)
        {
            native_gotMRZ(this.nativeRef, p1);
        }
        private native void native_gotMRZ(long _nativeRef, String p1);

        @Override
        public void gotNFC(byte[] p1, byte[] p2, byte[] p3, String p4)
        {
            native_gotNFC(this.nativeRef, p1, p2, p3, p4);
        }
        private native void native_gotNFC(long _nativeRef, byte[] p1, byte[] p2, byte[] p3, String p4);

        @Override
        public void gotPhoto(byte[] p1, FileType p2)
        {
            native_gotPhoto(this.nativeRef, p1, p2);
        }
        private native void native_gotPhoto(long _nativeRef, byte[] p1, FileType p2);

        @Override
        public void gotResidencyInfo(String p1, String p2, String p3, String p4, String p5, String p6)
        {
            native_gotResidencyInfo(this.nativeRef, p1, p2, p3, p4, p5, p6);
        }
        private native void native_gotResidencyInfo(long _nativeRef, String p1, String p2, String p3, String p4, String p5, String p6);

        @Override
        public void nfcFailed()
        {
            native_nfcFailed(this.nativeRef);
        }
        private native void native_nfcFailed(long _nativeRef);

        @Override
        public void settingsChangePinClicked()
        {
            native_settingsChangePinClicked(this.nativeRef);
        }
        private native void native_settingsChangePinClicked(long _nativeRef);

        @Override
        public void changePassportClicked()
        {
            native_changePassportClicked(this.nativeRef);
        }
        private native void native_changePassportClicked(long _nativeRef);

        @Override
        public void changeAddressClicked()
        {
            native_changeAddressClicked(this.nativeRef);
        }
        private native void native_changeAddressClicked(long _nativeRef);

        @Override
        public void changePhoneClicked()
        {
            native_changePhoneClicked(this.nativeRef);
        }
        private native void native_changePhoneClicked(long _nativeRef);

        @Override
        public void changePinDone(String p1, String p2, String p3)
        {
            native_changePinDone(this.nativeRef, p1, p2, p3);
        }
        private native void native_changePinDone(long _nativeRef, String p1, String p2, String p3);

        @Override
        public void enterRequestPinDone(String p1)
        {
            native_enterRequestPinDone(this.nativeRef, p1);
        }
        private native void native_enterRequestPinDone(long _nativeRef, String p1);

        @Override
        public void cancelRequest()
        {
            native_cancelRequest(this.nativeRef);
        }
        private native void native_cancelRequest(long _nativeRef);

        @Override
        public void biometricGotData(byte[] p1)
        {
            native_biometricGotData(this.nativeRef, p1);
        }
        private native void native_biometricGotData(long _nativeRef, byte[] p1);

        @Override
        public void deleteDevice(String p1)
        {
            native_deleteDevice(this.nativeRef, p1);
        }
        private native void native_deleteDevice(long _nativeRef, String p1);

        @Override
        public void settingsSetUseFingerprints(boolean p1)
        {
            native_settingsSetUseFingerprints(this.nativeRef, p1);
        }
        private native void native_settingsSetUseFingerprints(long _nativeRef, boolean p1);

        @Override
        public void settingsSetUsePushNotifications(boolean p1)
        {
            native_settingsSetUsePushNotifications(this.nativeRef, p1);
        }
        private native void native_settingsSetUsePushNotifications(long _nativeRef, boolean p1);

        @Override
        public void settingsSetPlayNotificationSound(boolean p1)
        {
            native_settingsSetPlayNotificationSound(this.nativeRef, p1);
        }
        private native void native_settingsSetPlayNotificationSound(long _nativeRef, boolean p1);

        @Override
        public void settingsSetPlayVibration(boolean p1)
        {
            native_settingsSetPlayVibration(this.nativeRef, p1);
        }
        private native void native_settingsSetPlayVibration(long _nativeRef, boolean p1);

        @Override
        public void sendTest(boolean p1)
        {
            native_sendTest(this.nativeRef, p1);
        }
        private native void native_sendTest(long _nativeRef, boolean p1);

        @Override
        public void addDeviceClicked()
        {
            native_addDeviceClicked(this.nativeRef);
        }
        private native void native_addDeviceClicked(long _nativeRef);

        @Override
        public void onboardingClicked()
        {
            native_onboardingClicked(this.nativeRef);
        }
        private native void native_onboardingClicked(long _nativeRef);

        @Override
        public void myInfoClicked()
        {
            native_myInfoClicked(this.nativeRef);
        }
        private native void native_myInfoClicked(long _nativeRef);

        @Override
        public void aboutClicked()
        {
            native_aboutClicked(this.nativeRef);
        }
        private native void native_aboutClicked(long _nativeRef);

        @Override
        public void useTermsClicked()
        {
            native_useTermsClicked(this.nativeRef);
        }
        private native void native_useTermsClicked(long _nativeRef);

        @Override
        public void privacyPolicyClicked()
        {
            native_privacyPolicyClicked(this.nativeRef);
        }
        private native void native_privacyPolicyClicked(long _nativeRef);

        @Override
        public void librariesLicenseClicked()
        {
            native_librariesLicenseClicked(this.nativeRef);
        }
        private native void native_librariesLicenseClicked(long _nativeRef);

        @Override
        public void addNewEmailClicked()
        {
            native_addNewEmailClicked(this.nativeRef);
        }
        private native void native_addNewEmailClicked(long _nativeRef);

        @Override
        public void addEmailClicked(String p1)
        {
            native_addEmailClicked(this.nativeRef, p1);
        }
        private native void native_addEmailClicked(long _nativeRef, String p1);

        @Override
        public void sendSmsAgainClicked()
        {
            native_sendSmsAgainClicked(this.nativeRef);
        }
        private native void native_sendSmsAgainClicked(long _nativeRef);

        @Override
        public void deleteEmailClicked(String p1)
        {
            native_deleteEmailClicked(this.nativeRef, p1);
        }
        private native void native_deleteEmailClicked(long _nativeRef, String p1);

        @Override
        public void editAddressClicked()
        {
            native_editAddressClicked(this.nativeRef);
        }
        private native void native_editAddressClicked(long _nativeRef);

        @Override
        public void licenseAcceptedClicked()
        {
            native_licenseAcceptedClicked(this.nativeRef);
        }
        private native void native_licenseAcceptedClicked(long _nativeRef);

        @Override
        public void selectEmail(int p1)
        {
            native_selectEmail(this.nativeRef, p1);
        }
        private native void native_selectEmail(long _nativeRef, int p1);

        @Override
        public void signWithQrClicked()
        {
            native_signWithQrClicked(this.nativeRef);
        }
        private native void native_signWithQrClicked(long _nativeRef);

        @Override
        public void processURL(String p1)
        {
            native_processURL(this.nativeRef, p1);
        }
        private native void native_processURL(long _nativeRef, String p1);

        @Override
        public void getFile(FileType p1, FileCallback p2)
        {
            native_getFile(this.nativeRef, p1, p2);
        }
        private native void native_getFile(long _nativeRef, FileType p1, FileCallback p2);

        @Override
        public java.util.ArrayList<PhoneCode> getPhoneCodes()
        {
            return native_getPhoneCodes(this.nativeRef);
        }
        private native java.util.ArrayList<PhoneCode> native_getPhoneCodes(long _nativeRef);

        @Override
        public boolean isUnitedStates(String p1)
        {
            return native_isUnitedStates(this.nativeRef, p1);
        }
        private native boolean native_isUnitedStates(long _nativeRef, String p1);

        @Override
        public java.util.ArrayList<String> getUnitedStates()
        {
            return native_getUnitedStates(this.nativeRef);
        }
        private native java.util.ArrayList<String> native_getUnitedStates(long _nativeRef);

        @Override
        public String findStateFromAddressLine(String p1)
        {
            return native_findStateFromAddressLine(this.nativeRef, p1);
        }
        private native String native_findStateFromAddressLine(long _nativeRef, String p1);

        @Override
        public void logOCR(boolean p1)
        {
            native_logOCR(this.nativeRef, p1);
        }
        private native void native_logOCR(long _nativeRef, boolean p1);

        @Override
        public void logFeaturesDetection(boolean p1, int p2, int p3, boolean p4)
        {
            native_logFeaturesDetection(this.nativeRef, p1, p2, p3, p4);
        }
        private native void native_logFeaturesDetection(long _nativeRef, boolean p1, int p2, int p3, boolean p4);

        @Override
        public void logFeaturesMatch(float p1)
        {
            native_logFeaturesMatch(this.nativeRef, p1);
        }
        private native void native_logFeaturesMatch(long _nativeRef, float p1);

        @Override
        public void logNfcStarted()
        {
            native_logNfcStarted(this.nativeRef);
        }
        private native void native_logNfcStarted(long _nativeRef);

        @Override
        public void logNfcDetected()
        {
            native_logNfcDetected(this.nativeRef);
        }
        private native void native_logNfcDetected(long _nativeRef);

        @Override
        public void logNfcFailed(String p1)
        {
            native_logNfcFailed(this.nativeRef, p1);
        }
        private native void native_logNfcFailed(long _nativeRef, String p1);

        @Override
        public void logNfcSucceed()
        {
            native_logNfcSucceed(this.nativeRef);
        }
        private native void native_logNfcSucceed(long _nativeRef);

        @Override
        public void logException(LogType p1, String p2)
        {
            native_logException(this.nativeRef, p1, p2);
        }
        private native void native_logException(long _nativeRef, LogType p1, String p2);

        @Override
        public String alpha3ToCountryName(String p1)
        {
            return native_alpha3ToCountryName(this.nativeRef, p1);
        }
        private native String native_alpha3ToCountryName(long _nativeRef, String p1);

        @Override
        public String alpha2ToCountryName(String p1)
        {
            return native_alpha2ToCountryName(this.nativeRef, p1);
        }
        private native String native_alpha2ToCountryName(long _nativeRef, String p1);

        @Override
        public String countryNameToAplha3(String p1)
        {
            return native_countryNameToAplha3(this.nativeRef, p1);
        }
        private native String native_countryNameToAplha3(long _nativeRef, String p1);

        @Override
        public String countryNameToAplha2(String p1)
        {
            return native_countryNameToAplha2(this.nativeRef, p1);
        }
        private native String native_countryNameToAplha2(long _nativeRef, String p1);

        @Override
        public java.util.ArrayList<String> getCountryNames()
        {
            return native_getCountryNames(this.nativeRef);
        }
        private native java.util.ArrayList<String> native_getCountryNames(long _nativeRef);

        @Override
        public AnimType getAnimType()
        {
            return native_getAnimType(this.nativeRef);
        }
        private native AnimType native_getAnimType(long _nativeRef);

        @Override
        public boolean isValidMRZ(String p1)
        {
            return native_isValidMRZ(this.nativeRef, p1);
        }
        private native boolean native_isValidMRZ(long _nativeRef, String p1);

        @Override
        public boolean isUsingStagingServer()
        {
            return native_isUsingStagingServer(this.nativeRef);
        }
        private native boolean native_isUsingStagingServer(long _nativeRef);

        @Override
        public void gotCoords(double p1, double p2)
        {
            native_gotCoords(this.nativeRef, p1, p2);
        }
        private native void native_gotCoords(long _nativeRef, double p1, double p2);
    }
}
