/*
 * Declares the calls the Android side makes into the application core: lifecycle steps, taps and
 * entered data from screens, scanned, NFC and photo data, settings toggles, lookups for countries,
 * phone codes and United States entries, and feedback logging. getCoreInterface hands back the
 * instance built by Core.get, and callers use only this abstract contract. The nested CppProxy
 * meets the contract by passing each call, with its stored native handle added as the first
 * argument, to a private native method of the same name, and it returns native results unchanged.
 * That handle is released at most once, either by _djinni_private_destroy or when the garbage
 * collector finalizes the proxy.
 */
package com.eldetra.app;

import java.util.concurrent.atomic.AtomicBoolean;

/** C++ part of the application */
public abstract class CoreInterface {
    /**
     * Returns the one core of the process (written in Java, see Core), made for the given files
     * directory on first use.
     */
    public static CoreInterface getCoreInterface(String filesDir, PlatformInterface platform) {
        // The call goes to Core.get, not to the native getCoreInterface declared in CppProxy, so
        // the same filesDir and platform reach whatever Core.get builds.
        return Core.get(filesDir, platform);
    }

    /** Initialize Ui connection from Android */
    public abstract void setUi(UiInterface ui);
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
    public abstract void processPacket(byte[] packet);

    /** Set the pushId - either initial or a new one, if it has changed */
    public abstract void updatePushId(String pushId);

    /** Start registration process */
    public abstract void startRegister(String email, boolean licenseAccepted);

    /** Process a string scanned from qrcode */
    public abstract void processQrCode(String code);

    /** Result from a request to/from UI to set register pin */
    public abstract void setRegisterPinResult(String pin, String repeat);

    /** UI wants to scan QR code */
    public abstract void showQRScanner();

    /** UI wants to show the settings screen */
    public abstract void showSettingsClicked();

    /** UI wants to show the terms and license screen */
    public abstract void showLicenseClicked(String email, boolean accepted);

    /** User clicked back button, go to previous screen if possible */
    public abstract void backClicked();

    /** User clicks continue button in various screens, go to next screen */
    public abstract void continueClicked();

    /** User entered a phone number */
    public abstract void gotPhoneNumber(String country, String prefix, String number);

    /** User entered a phone verification code on phone number screen */
    public abstract void gotPhoneVerificationCode(String code);

    /** Callback for when user enter a MRZ code */
    public abstract void gotMRZ(String mrz);

    /** Callback for when nfc has data for core */
    public abstract void gotNFC(byte[] dg1, byte[] dg2, byte[] sod, String mrz);

    /** Got a photo from UI */
    public abstract void gotPhoto(byte[] data, FileType type);

    /** Got the residency info from UI */
    public abstract void gotResidencyInfo(String address, String address2, String postcode, String city, String state, String countryAlpha3);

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
    public abstract void changePinDone(String current, String pin, String repeat);

    /** User is done entering the pin for request */
    public abstract void enterRequestPinDone(String pin);

    /** User wants to cancel the request */
    public abstract void cancelRequest();

    /** Receive biometric data from Android */
    public abstract void biometricGotData(byte[] data);

    /** User wants to delete one of devices/wallets */
    public abstract void deleteDevice(String deviceId);

    /** User toggles a setting */
    public abstract void settingsSetUseFingerprints(boolean on);

    /** User toggles a setting */
    public abstract void settingsSetUsePushNotifications(boolean on);

    /** User toggles a setting */
    public abstract void settingsSetPlayNotificationSound(boolean on);

    /** User toggles a setting */
    public abstract void settingsSetPlayVibration(boolean on);

    /** UI wants to send a test request */
    public abstract void sendTest(boolean fast);

    /** User clicked add device/wallet button in settings screen */
    public abstract void addDeviceClicked();

    /**
     * onboardingClicked and the parameterless *Clicked methods after it carry no data at all; each
     * is only a notice that the tap happened, so the core must already know which screen is
     * showing.
     */
    public abstract void onboardingClicked();

    public abstract void myInfoClicked();

    public abstract void aboutClicked();

    public abstract void useTermsClicked();

    public abstract void privacyPolicyClicked();

    public abstract void librariesLicenseClicked();

    public abstract void addNewEmailClicked();

    /**
     * addEmailClicked carries the typed address, while addNewEmailClicked above carries nothing;
     * deleteEmailClicked below also takes the address string, which matches EmailList, whose
     * delete listener reports the email text and not its position.
     */
    public abstract void addEmailClicked(String email);

    public abstract void sendSmsAgainClicked();

    public abstract void deleteEmailClicked(String email);

    public abstract void editAddressClicked();

    public abstract void licenseAcceptedClicked();

    /** Select an email by index */
    public abstract void selectEmail(int index);

    /** User selects signing request using QR solution */
    public abstract void signWithQrClicked();

    /**
     * The URL arrives as a raw string; nothing on the Java side parses or checks it before the
     * core sees it.
     */
    public abstract void processURL(String url);

    /**
     * getFile returns nothing itself; the requested bytes reach the caller only through
     * callback.gotData, so any work on the file belongs inside that callback.
     */
    public abstract void getFile(FileType type, FileCallback callback);

    /** Phone number helpers */
    public abstract java.util.ArrayList<PhoneCode> getPhoneCodes();

    /**
     * Takes a country name as a String rather than an alpha code; the alpha and countryName
     * conversion methods below move between the two forms.
     */
    public abstract boolean isUnitedStates(String countryName);

    /**
     * Returns plain strings with no code beside each entry, so a state chosen from this list is
     * identified only by its text.
     */
    public abstract java.util.ArrayList<String> getUnitedStates();

    /**
     * Given one line of an address, returns a String; what comes back when no state is found is
     * decided by the core, so callers must cope with a result they cannot match.
     */
    public abstract String findStateFromAddressLine(String line);

    /** Feedback loggers */
    public abstract void logOCR(boolean success);

    /**
     * Reports one detection attempt: whether it was a passport, the width and height the caller
     * passes, and whether features were found.
     */
    public abstract void logFeaturesDetection(boolean passport, int width, int height, boolean found);

    public abstract void logFeaturesMatch(float score);

    /**
     * The NFC loggers record steps (started, detected, failed with a reason, succeeded) for
     * feedback only; the event the core acts on for a failed read is the separate nfcFailed call.
     */
    public abstract void logNfcStarted();

    public abstract void logNfcDetected();

    public abstract void logNfcFailed(String reason);

    public abstract void logNfcSucceed();

    /**
     * Each logged exception carries a LogType category with its message text.
     */
    public abstract void logException(LogType type, String message);

    /** Miscellaneous */
    public abstract String alpha3ToCountryName(String alpha3);

    /**
     * Two-letter counterpart of alpha3ToCountryName; gotResidencyInfo takes countryAlpha3, so the
     * three-letter form is the one sent back into the core for addresses.
     */
    public abstract String alpha2ToCountryName(String alpha2);

    /**
     * countryNameToAplha3 and countryNameToAplha2 run the other way from the two lookups above,
     * taking a name and returning the code as a String.
     */
    public abstract String countryNameToAplha3(String name);

    public abstract String countryNameToAplha2(String name);

    public abstract java.util.ArrayList<String> getCountryNames();

    /**
     * Returns one of NONE, NEXT or PREV, which the UI reads to pick the animation for the next
     * page switch.
     */
    public abstract AnimType getAnimType();

    /**
     * Returns a boolean verdict on a candidate string, separate from gotMRZ, which hands a string
     * to the core and returns nothing.
     */
    public abstract boolean isValidMRZ(String mrz);

    public abstract boolean isUsingStagingServer();

    /**
     * Latitude and longitude travel as two doubles, passed in that order and unchanged.
     */
    public abstract void gotCoords(double latitude, double longitude);

    /**
     * Each override here adds no logic of its own: it sends nativeRef plus its arguments, in the
     * declared order, to the matching private native method, and returns any result as it comes
     * back.
     */
    private static final class CppProxy extends CoreInterface
    {
        /**
         * Handle of the native object that answers every call; set once in the constructor and
         * sent as the first argument of each native_ method.
         */
        private final long nativeRef;
        /**
         * Starts false and is flipped to true by the first destroy, so the native object is
         * released only once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here with a RuntimeException, so every proxy that exists
            // holds a non-zero nativeRef for its native calls.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Releases the native object behind the given handle; it is reached only through
         * _djinni_private_destroy below, which guards it with the destroyed flag.
         */
        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet returns the old value and stores true in one atomic step, so when an
            // explicit call and finalize race, only the one that sees false calls nativeDestroy.
            // For example, the first call reads false and frees the handle; a second reads true
            // and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native side when the collector reclaims a proxy nobody destroyed
            // explicitly; if it was already destroyed, the flag turns this into a no-op.
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * Native factory with the same parameters as CoreInterface.getCoreInterface.
         */
        public static native CoreInterface getCoreInterface(String filesDir, PlatformInterface platform);

        @Override
        public void setUi(UiInterface ui)
        {
            // The UiInterface object itself is passed to native code; the proxy keeps no field for
            // it.
            native_setUi(this.nativeRef, ui);
        }
        private native void native_setUi(long _nativeRef, UiInterface ui);

        @Override
        public void onStart()
        {
            // onStart, onResume, onPause and onStop each pass only the handle; the proxy checks no
            // order, so calling them in the Android lifecycle order is up to the caller.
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
            // Only the handle is passed; how often this runs is set entirely by whoever calls it.
            native_periodicCheck(this.nativeRef);
        }
        private native void native_periodicCheck(long _nativeRef);

        @Override
        public void processPacket(byte[] packet)
        {
            // The packet array goes to native code as given; there is no length or null check on
            // the Java side.
            native_processPacket(this.nativeRef, packet);
        }
        private native void native_processPacket(long _nativeRef, byte[] packet);

        @Override
        public void updatePushId(String pushId)
        {
            native_updatePushId(this.nativeRef, pushId);
        }
        private native void native_updatePushId(long _nativeRef, String pushId);

        @Override
        public void startRegister(String email, boolean licenseAccepted)
        {
            // The email and the licenseAccepted flag are passed together; the proxy does not
            // require that the license was accepted.
            native_startRegister(this.nativeRef, email, licenseAccepted);
        }
        private native void native_startRegister(long _nativeRef, String email, boolean licenseAccepted);

        @Override
        public void processQrCode(String code)
        {
            native_processQrCode(this.nativeRef, code);
        }
        private native void native_processQrCode(long _nativeRef, String code);

        @Override
        public void setRegisterPinResult(String pin, String repeat)
        {
            // Both entries go across as typed; the proxy does not compare pin with repeat.
            native_setRegisterPinResult(this.nativeRef, pin, repeat);
        }
        private native void native_setRegisterPinResult(long _nativeRef, String pin, String repeat);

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
        public void showLicenseClicked(String email, boolean accepted)
        {
            native_showLicenseClicked(this.nativeRef, email, accepted);
        }
        private native void native_showLicenseClicked(long _nativeRef, String email, boolean accepted);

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
        public void gotPhoneNumber(String country, String prefix, String number)
        {
            native_gotPhoneNumber(this.nativeRef, country, prefix, number);
        }
        private native void native_gotPhoneNumber(long _nativeRef, String country, String prefix, String number);

        @Override
        public void gotPhoneVerificationCode(String code)
        {
            native_gotPhoneVerificationCode(this.nativeRef, code);
        }
        private native void native_gotPhoneVerificationCode(long _nativeRef, String code);

        @Override
        public void gotMRZ(String mrz)
        {
            native_gotMRZ(this.nativeRef, mrz);
        }
        private native void native_gotMRZ(long _nativeRef, String mrz);

        @Override
        public void gotNFC(byte[] dg1, byte[] dg2, byte[] sod, String mrz)
        {
            // The three byte arrays and mrz are passed in a fixed order that must match the native
            // signature; since dg1, dg2 and sod are all byte arrays, swapping them would still
            // compile.
            native_gotNFC(this.nativeRef, dg1, dg2, sod, mrz);
        }
        private native void native_gotNFC(long _nativeRef, byte[] dg1, byte[] dg2, byte[] sod, String mrz);

        @Override
        public void gotPhoto(byte[] data, FileType type)
        {
            // Photo bytes travel with a FileType telling the core which kind of file they are.
            native_gotPhoto(this.nativeRef, data, type);
        }
        private native void native_gotPhoto(long _nativeRef, byte[] data, FileType type);

        @Override
        public void gotResidencyInfo(String address, String address2, String postcode, String city, String state, String countryAlpha3)
        {
            // Six String arguments go across by position only, in the order address, address2,
            // postcode, city, state, countryAlpha3; because they share a type, a reordered call
            // still compiles.
            native_gotResidencyInfo(this.nativeRef, address, address2, postcode, city, state, countryAlpha3);
        }
        private native void native_gotResidencyInfo(long _nativeRef, String address, String address2, String postcode, String city, String state, String countryAlpha3);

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
        public void changePinDone(String current, String pin, String repeat)
        {
            // current, pin and repeat are three Strings sent by position, so their order must
            // match what the native side expects.
            native_changePinDone(this.nativeRef, current, pin, repeat);
        }
        private native void native_changePinDone(long _nativeRef, String current, String pin, String repeat);

        @Override
        public void enterRequestPinDone(String pin)
        {
            native_enterRequestPinDone(this.nativeRef, pin);
        }
        private native void native_enterRequestPinDone(long _nativeRef, String pin);

        @Override
        public void cancelRequest()
        {
            native_cancelRequest(this.nativeRef);
        }
        private native void native_cancelRequest(long _nativeRef);

        @Override
        public void biometricGotData(byte[] data)
        {
            // Biometric bytes are handed over unchanged; the proxy does not inspect them.
            native_biometricGotData(this.nativeRef, data);
        }
        private native void native_biometricGotData(long _nativeRef, byte[] data);

        @Override
        public void deleteDevice(String deviceId)
        {
            // deleteDevice takes the id string that DeviceList reports from Device.deviceId when
            // its delete button is tapped.
            native_deleteDevice(this.nativeRef, deviceId);
        }
        private native void native_deleteDevice(long _nativeRef, String deviceId);

        @Override
        public void settingsSetUseFingerprints(boolean on)
        {
            // Each settings toggle sends only the new boolean; the proxy stores no setting itself.
            native_settingsSetUseFingerprints(this.nativeRef, on);
        }
        private native void native_settingsSetUseFingerprints(long _nativeRef, boolean on);

        @Override
        public void settingsSetUsePushNotifications(boolean on)
        {
            native_settingsSetUsePushNotifications(this.nativeRef, on);
        }
        private native void native_settingsSetUsePushNotifications(long _nativeRef, boolean on);

        @Override
        public void settingsSetPlayNotificationSound(boolean on)
        {
            native_settingsSetPlayNotificationSound(this.nativeRef, on);
        }
        private native void native_settingsSetPlayNotificationSound(long _nativeRef, boolean on);

        @Override
        public void settingsSetPlayVibration(boolean on)
        {
            native_settingsSetPlayVibration(this.nativeRef, on);
        }
        private native void native_settingsSetPlayVibration(long _nativeRef, boolean on);

        @Override
        public void sendTest(boolean fast)
        {
            // The fast flag is the only data sent with the test request.
            native_sendTest(this.nativeRef, fast);
        }
        private native void native_sendTest(long _nativeRef, boolean fast);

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
        public void addEmailClicked(String email)
        {
            native_addEmailClicked(this.nativeRef, email);
        }
        private native void native_addEmailClicked(long _nativeRef, String email);

        @Override
        public void sendSmsAgainClicked()
        {
            native_sendSmsAgainClicked(this.nativeRef);
        }
        private native void native_sendSmsAgainClicked(long _nativeRef);

        @Override
        public void deleteEmailClicked(String email)
        {
            native_deleteEmailClicked(this.nativeRef, email);
        }
        private native void native_deleteEmailClicked(long _nativeRef, String email);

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
        public void selectEmail(int index)
        {
            // The index is sent as a raw int with no bounds check in the proxy.
            native_selectEmail(this.nativeRef, index);
        }
        private native void native_selectEmail(long _nativeRef, int index);

        @Override
        public void signWithQrClicked()
        {
            native_signWithQrClicked(this.nativeRef);
        }
        private native void native_signWithQrClicked(long _nativeRef);

        @Override
        public void processURL(String url)
        {
            native_processURL(this.nativeRef, url);
        }
        private native void native_processURL(long _nativeRef, String url);

        @Override
        public void getFile(FileType type, FileCallback callback)
        {
            // The callback object is passed to native code and the proxy keeps no reference to it,
            // so the result can only arrive through callback.gotData.
            native_getFile(this.nativeRef, type, callback);
        }
        private native void native_getFile(long _nativeRef, FileType type, FileCallback callback);

        @Override
        public java.util.ArrayList<PhoneCode> getPhoneCodes()
        {
            // The list comes straight from native code; CountryHelper builds its dialog from it in
            // order, so dialog position i refers to entry i of this list.
            return native_getPhoneCodes(this.nativeRef);
        }
        private native java.util.ArrayList<PhoneCode> native_getPhoneCodes(long _nativeRef);

        @Override
        public boolean isUnitedStates(String countryName)
        {
            return native_isUnitedStates(this.nativeRef, countryName);
        }
        private native boolean native_isUnitedStates(long _nativeRef, String countryName);

        @Override
        public java.util.ArrayList<String> getUnitedStates()
        {
            return native_getUnitedStates(this.nativeRef);
        }
        private native java.util.ArrayList<String> native_getUnitedStates(long _nativeRef);

        @Override
        public String findStateFromAddressLine(String line)
        {
            return native_findStateFromAddressLine(this.nativeRef, line);
        }
        private native String native_findStateFromAddressLine(long _nativeRef, String line);

        @Override
        public void logOCR(boolean success)
        {
            native_logOCR(this.nativeRef, success);
        }
        private native void native_logOCR(long _nativeRef, boolean success);

        @Override
        public void logFeaturesDetection(boolean passport, int width, int height, boolean found)
        {
            native_logFeaturesDetection(this.nativeRef, passport, width, height, found);
        }
        private native void native_logFeaturesDetection(long _nativeRef, boolean passport, int width, int height, boolean found);

        @Override
        public void logFeaturesMatch(float score)
        {
            native_logFeaturesMatch(this.nativeRef, score);
        }
        private native void native_logFeaturesMatch(long _nativeRef, float score);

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
        public void logNfcFailed(String reason)
        {
            native_logNfcFailed(this.nativeRef, reason);
        }
        private native void native_logNfcFailed(long _nativeRef, String reason);

        @Override
        public void logNfcSucceed()
        {
            native_logNfcSucceed(this.nativeRef);
        }
        private native void native_logNfcSucceed(long _nativeRef);

        @Override
        public void logException(LogType type, String message)
        {
            native_logException(this.nativeRef, type, message);
        }
        private native void native_logException(long _nativeRef, LogType type, String message);

        @Override
        public String alpha3ToCountryName(String alpha3)
        {
            return native_alpha3ToCountryName(this.nativeRef, alpha3);
        }
        private native String native_alpha3ToCountryName(long _nativeRef, String alpha3);

        @Override
        public String alpha2ToCountryName(String alpha2)
        {
            return native_alpha2ToCountryName(this.nativeRef, alpha2);
        }
        private native String native_alpha2ToCountryName(long _nativeRef, String alpha2);

        @Override
        public String countryNameToAplha3(String name)
        {
            return native_countryNameToAplha3(this.nativeRef, name);
        }
        private native String native_countryNameToAplha3(long _nativeRef, String name);

        @Override
        public String countryNameToAplha2(String name)
        {
            return native_countryNameToAplha2(this.nativeRef, name);
        }
        private native String native_countryNameToAplha2(long _nativeRef, String name);

        @Override
        public java.util.ArrayList<String> getCountryNames()
        {
            return native_getCountryNames(this.nativeRef);
        }
        private native java.util.ArrayList<String> native_getCountryNames(long _nativeRef);

        @Override
        public AnimType getAnimType()
        {
            // The enum value is produced on the native side and returned unchanged.
            return native_getAnimType(this.nativeRef);
        }
        private native AnimType native_getAnimType(long _nativeRef);

        @Override
        public boolean isValidMRZ(String mrz)
        {
            return native_isValidMRZ(this.nativeRef, mrz);
        }
        private native boolean native_isValidMRZ(long _nativeRef, String mrz);

        @Override
        public boolean isUsingStagingServer()
        {
            return native_isUsingStagingServer(this.nativeRef);
        }
        private native boolean native_isUsingStagingServer(long _nativeRef);

        @Override
        public void gotCoords(double latitude, double longitude)
        {
            native_gotCoords(this.nativeRef, latitude, longitude);
        }
        private native void native_gotCoords(long _nativeRef, double latitude, double longitude);
    }
}
