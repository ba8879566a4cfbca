package com.eldetra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldetra.stubs.AndroidKeyStoreProvider;
import com.eldetra.stubs.server.AccountServer;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Plays the host as the tests need it: the server stand-in, the key store, Firebase, the activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AccountServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        server = AccountServer.start();
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected Core core() {
        return (Core) CoreInterface.getCoreInterface(activity.getApplicationContext().getFilesDir().getAbsolutePath(), null);
    }

    protected String page() {
        return core().page();
    }

    protected View content() {
        return activity.getContent();
    }

    protected String text(int id) {
        return ((TextView) content().findViewById(id)).getText().toString();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server replies come from another thread). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; page is " + page());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForPage(String page) {
        waitFor(() -> page.equals(page()));
        assertEquals(page, page());
    }

    /** Fills the activation page and taps continue; accept taps the licence switch first. */
    protected void activate(String email, boolean accept) {
        ((EditText) content().findViewById(R.id.editTextEmail)).setText(email);
        if (accept)
            content().findViewById(R.id.switchLicenseAccepted).performClick();
        activity.onClickActivateContinue(null);
        idle();
    }

    /** Opens a link in the app, as the mail app would with the activity running. */
    protected void openLink(String url) {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        idle();
    }

    /** Types each PIN on the keyboard of the page, ending each with the enter key. */
    protected void typePin(int keyboardId, String... pins) {
        View keys = content().findViewById(keyboardId);
        for (String pin : pins) {
            for (char digit : pin.toCharArray())
                keys.findViewById(activity.getResources().getIdentifier("pin_button_" + digit, "id", activity.getPackageName())).performClick();
            keys.findViewById(R.id.pin_button_E).performClick();
        }
        idle();
    }

    /** Launches the app and registers a new user as the pages lead: email, link, continue. */
    protected void toPinPage(String email) {
        launch();
        activate(email, true);
        waitForPage("emailSent");
        openLink(server.mail(email));
        waitFor(() -> core().flag("emailConfirmed"));
        activity.onEmailWaitContinue(null);
        waitForPage("pin");
    }

    /** A registered user on the idle page, PIN 123456. */
    protected void signUp(String email) {
        toPinPage(email);
        typePin(R.id.choosePinKeyboard, "123456", "123456");
        waitForPage("idle");
    }

    /** Plays a phone with a fingerprint sensor and one enrolled finger. */
    protected ShadowFingerprintManager enrolFingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    /** Posts to the server stand-in as another device or a browser would ("api/..." paths). */
    protected JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() < 400;
        return new JSONObject(new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Asks the core for a file as MainActivity does and waits for its bytes. */
    protected byte[] file(FileType type) {
        byte[][] got = new byte[1][];
        core().getFile(type, new FileCallback() {
            @Override
            public void gotData(byte[] data) {
                got[0] = data;
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** Waits for a toast (the core's showMessage) and returns its text. */
    protected String message() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }
}
