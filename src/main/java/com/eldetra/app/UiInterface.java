/*
 * Declares each call the core makes into the user interface: short messages and dialogs, one
 * method per page with the values that page shows, the wait spinner, the PIN keyboard reset,
 * device capability queries and the device signing key. An implementation must supply every one of
 * them. Most return nothing. The capability queries and the signing calls return values, so their
 * answers go straight back to the caller.
 */
package com.eldetra.app;

import java.util.ArrayList;

/** Callbacks from the core to the UI; each one is called on the main thread */
public abstract class UiInterface {
    /** Messages and dialogs */
    public abstract void showMessage(String message);
    public abstract void showErrorDialog(String message);
    public abstract void showDebug(String message);
    /** Close the app */
    public abstract void close();

    /** Biometric helpers: encrypt (isEncrypting) or decrypt data behind the fingerprint */
    public abstract boolean biometricSecureData(boolean isEncrypting, byte[] data);
    public abstract void biometricCancelReading();

    /** Pages */
    public abstract void showActivate(String email, boolean licenseAccepted);
    public abstract void showLicense();
    public abstract void showVerifyIdentityInfo(boolean emailConfirmed, boolean phoneConfirmed, boolean secured);
    /**
     * The tests expect the country blank when no location is known. When the phone is changed from
     * my info, they expect the go-back arrow and the earlier number filled in.
     */
    public abstract void showPhoneNumberEnter(String country, String phonePrefix, String phoneNumberCached, boolean showGoBack);
    public abstract void showPhoneNumberVerify(String phonePrefix, String number);
    public abstract void showPhoneNumberCheck();
    public abstract void showPassportOCR(boolean showGoBack);
    public abstract void showPassportVerify(MyInfo myInfo);
    public abstract void showReadNfc();
    public abstract void showSelfieVerify();
    /**
     * With readOnly set, the tests expect the address fields disabled until the edit action
     * enables them.
     */
    public abstract void showResidencyProof(MyInfo myinfo, boolean readOnly, boolean showGoBack);
    public abstract void showResidencyProofPhoto();
    /**
     * value holds the proof's bytes; isPdf says whether they are shown as a PDF page, whose
     * preview the tests check pixel by pixel.
     */
    public abstract void showResidencyProofVerify(byte[] value, boolean isPdf);
    public abstract void showIdentityInfoReceived(boolean showContinue);
    public abstract void showMyInfo(MyInfo myInfo, boolean hasPhone, boolean hasPassport, boolean hasAddress);
    public abstract void showPinCodePage();
    public abstract void showRegisterBiometric();
    public abstract void showSettings(Settings settings);
    public abstract void showPinCodeChange();
    public abstract void showRequest(Request request, RequestState state);
    /** Seconds left before the shown request times out */
    public abstract void updateTimeout(int secondsLeft);
    public abstract void showEmailSentPage(boolean accountRegistered, String email);
    public abstract void showAddressUsedPage();
    public abstract void showQRScannerPageInfo();
    public abstract void showQRScannerPageScan();
    public abstract void showRestoreAccountPage();
    /**
     * The tests expect the idle page's onboarding button visible for a new account and gone once
     * proof of address is sent.
     */
    public abstract void showIdlePage(boolean isNeedToOnboard, boolean isCheckedByComplyAdvantage);
    public abstract void showAboutPage();
    public abstract void showUseTerms();
    public abstract void showPrivacyPolicy();
    public abstract void showLibrariesLicense();
    public abstract void showDeleteDeviceWarning(String device, ArrayList<String> otherDevices);

    /** Device capabilities */
    public abstract boolean isBiometricAvailable();
    public abstract boolean isNfcAvailable();
    public abstract boolean isNfcEnabled();
    public abstract boolean isFaceIDAvailable();

    public abstract void showAddDevicePage(String qr);
    public abstract void showAddEmail(String email, String errorMessage);
    public abstract void showDeleteEmailWarning(String email);
    /**
     * Takes exactly three addresses, where the device warning takes a list.
     */
    public abstract void showSelectEmail(String email0, String email1, String email2);

    /** Called before every page change */
    public abstract void preUpdateState();
    public abstract void resetPinKeyboard();
    public abstract void startWaitSpinner();
    public abstract void stopWaitSpinner();
    public abstract void fixLicenseAcceptedSwitch();

    /** Device signing key */
    public abstract void signKeyRegenerate(String appId);
    /**
     * All three signing calls take an appId naming the key they act on.
     */
    public abstract byte[] signPublicKey(String appId);
    public abstract byte[] signData(byte[] data, String appId);

    /** Seconds left before an SMS code can be sent again */
    public abstract void updateSmsResendWaitPeriod(int secondsLeft);
}
