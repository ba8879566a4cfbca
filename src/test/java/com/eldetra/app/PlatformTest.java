package com.eldetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.eldetra.stubs.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** PlatformInterfaceImpl, the signing keys and the fingerprint cipher on the Robolectric host. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlatformInterfaceImpl platform = PlatformInterfaceImpl.getPlatformInterface(app);

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++)
            if (list.optJSONObject(i).optString(key).equals(value))
                return list.optJSONObject(i);
        throw new AssertionError(value + " is missing");
    }

    @Test
    public void countriesFileHasCodesAndTheUsStates() throws Exception {
        JSONObject data = new JSONObject(platform.loadFile(FileType.COUNTRIESJSON));
        JSONObject uk = find(data.getJSONArray("countries"), "alpha2", "GB");
        assertEquals("United Kingdom GBR +44", uk.getString("name") + " " + uk.getString("alpha3") + " " + uk.getString("phone"));
        assertEquals("USA", find(data.getJSONArray("countries"), "name", "United States").getString("alpha3"));
        assertEquals(51, data.getJSONArray("usStates").length());
        assertEquals("CA", find(data.getJSONArray("usStates"), "name", "California").getString("code"));
    }

    @Test
    public void backgroundWorkRunsOffTheMainThreadAndReportsBackOnIt() throws Exception {
        List<Thread> threads = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        platform.callBackgroundThread(new SimpleCallback() {
            @Override
            public void call() {
                threads.add(Thread.currentThread());
                platform.callMainThread(new SimpleCallback() {
                    @Override
                    public void call() {
                        threads.add(Thread.currentThread());
                    }
                });
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, threads.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
        assertEquals(Looper.getMainLooper().getThread(), threads.get(1));
    }

    @Test
    public void requestNotificationIsPostedAndHidden() {
        platform.showNotification("Example Bank", "Sign in from Firefox?");
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Example Bank", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sign in from Firefox?", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        platform.hideNotification();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void signatureVerifiesWithThePublicKey() throws Exception {
        AndroidKeyStoreProvider.install();
        Encrypt.createNewSignKeys(app);
        byte[] challenge = "challenge 42".getBytes(StandardCharsets.UTF_8);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Encrypt.signPublicKey(app))));
        verifier.update(challenge);
        assertTrue(verifier.verify(Encrypt.signData(app, challenge)));
    }

    @Test
    public void fingerprintEncryptsAndDecryptsOnlyAfterAFinger() {
        AndroidKeyStoreProvider.install();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        RecordingCore core = new RecordingCore();
        FingerprintHandler handler = new FingerprintHandler(app, core);
        assertFalse("no permission yet", handler.isFingerprintsAvailable());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertTrue(handler.isFingerprintsAvailable());

        byte[] secret = "thirty-two bytes of the secret!!".getBytes(StandardCharsets.UTF_8);
        assertTrue(handler.startAuth(true, secret));
        assertNull(core.got);
        sensor.authenticationSucceeds();
        byte[] blob = core.got;
        assertFalse(new String(blob, StandardCharsets.ISO_8859_1).contains("secret"));

        assertTrue(handler.startAuth(false, blob));
        sensor.authenticationSucceeds();
        assertArrayEquals(secret, core.got);
    }

    /** Records what the fingerprint handler hands the core; the rest does nothing. */
    private static final class RecordingCore extends CoreInterface {
        byte[] got;

        @Override
        public void biometricGotData(byte[] p1) {
            got = p1;
        }

    public void setUi(UiInterface p1) {} public void onStart() {} public void onResume() {} public void onPause() {}
    public void onStop() {} public void periodicCheck() {} public void processPacket(byte[] p1) {}
    public void updatePushId(String p1) {} public void startRegister(String p1, boolean p2) {}
    public void processQrCode(String p1) {} public void setRegisterPinResult(String p1, String p2) {}
    public void showQRScanner() {} public void showSettingsClicked() {}
    public void showLicenseClicked(String p1, boolean p2) {} public void backClicked() {} public void continueClicked() {}
    public void gotPhoneNumber(String p1, String p2, String p3) {} public void gotPhoneVerificationCode(String p1) {}
    public void gotMRZ(String p1) {} public void gotNFC(byte[] p1, byte[] p2, byte[] p3, String p4) {}
    public void gotPhoto(byte[] p1, FileType p2) {}
    public void gotResidencyInfo(String p1, String p2, String p3, String p4, String p5, String p6) {}
    public void nfcFailed() {} public void settingsChangePinClicked() {} public void changePassportClicked() {}
    public void changeAddressClicked() {} public void changePhoneClicked() {}
    public void changePinDone(String p1, String p2, String p3) {} public void enterRequestPinDone(String p1) {}
    public void cancelRequest() {} public void deleteDevice(String p1) {}
    public void settingsSetUseFingerprints(boolean p1) {} public void settingsSetUsePushNotifications(boolean p1) {}
    public void settingsSetPlayNotificationSound(boolean p1) {} public void settingsSetPlayVibration(boolean p1) {}
    public void sendTest(boolean p1) {} public void addDeviceClicked() {} public void onboardingClicked() {}
    public void myInfoClicked() {} public void aboutClicked() {} public void useTermsClicked() {}
    public void privacyPolicyClicked() {} public void librariesLicenseClicked() {} public void addNewEmailClicked() {}
    public void addEmailClicked(String p1) {} public void sendSmsAgainClicked() {}
    public void deleteEmailClicked(String p1) {} public void editAddressClicked() {} public void licenseAcceptedClicked() {}
    public void selectEmail(int p1) {} public void signWithQrClicked() {} public void processURL(String p1) {}
    public void getFile(FileType p1, FileCallback p2) {} public ArrayList<PhoneCode> getPhoneCodes() { return null; }
    public boolean isUnitedStates(String p1) { return false; } public ArrayList<String> getUnitedStates() { return null; }
    public String findStateFromAddressLine(String p1) { return null; } public void logOCR(boolean p1) {}
    public void logFeaturesDetection(boolean p1, int p2, int p3, boolean p4) {} public void logFeaturesMatch(float p1) {}
    public void logNfcStarted() {} public void logNfcDetected() {} public void logNfcFailed(String p1) {}
    public void logNfcSucceed() {} public void logException(LogType p1, String p2) {}
    public String alpha3ToCountryName(String p1) { return null; }
    public String alpha2ToCountryName(String p1) { return null; }
    public String countryNameToAplha3(String p1) { return null; }
    public String countryNameToAplha2(String p1) { return null; } public ArrayList<String> getCountryNames() { return null; }
    public AnimType getAnimType() { return null; } public boolean isValidMRZ(String p1) { return false; }
    public boolean isUsingStagingServer() { return false; } public void gotCoords(double p1, double p2) {}
    }
}
