/*
 * Drives the account flows through MainActivity's click handlers under Robolectric. Each result is
 * checked on the core's page, the visible views and the AccountServer records. The flows are
 * activation, the licence pages, registration, email confirmation, choosing the PIN, the
 * fingerprint, joining by a pairing code, the idle page's back and info pages, and the push id and
 * log upload. Each test starts with a fresh launch or builds on signUp or toPinPage, and waits
 * with waitFor or waitForPage wherever a server reply arrives off the main thread.
 */
package com.eldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.eldetra.stubs.server.AccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.file.Files;

/** The account's own actions, each from its tap in MainActivity through the server stand-in. */
public class AccountJobsTest extends AppTestBase {
    @Test
    public void launchShowsActivationPage() {
        launch();
        assertEquals("activate", page());
        assertEquals("", text(R.id.editTextEmail));
    }

    @Test
    public void licenceLinksShowTermsAndPrivacyAndBackKeepsEmailAndSwitch() {
        launch();
        ((EditText) content().findViewById(R.id.editTextEmail)).setText("ann@example.org");
        // Tapping the licence switch accepts it and locks it: the test expects it disabled
        // afterwards.
        content().findViewById(R.id.switchLicenseAccepted).performClick();
        assertFalse(content().findViewById(R.id.switchLicenseAccepted).isEnabled());
        for (String title : new String[]{"Terms of Use", "Privacy Policy"}) {
            TextView label = content().findViewById(R.id.textViewLicenseLabel);
            Spanned text = (Spanned) label.getText();
            // The label holds one clickable span per document. Only the span whose text starts
            // with the title is clicked, for example the one starting at "Privacy Policy" in the
            // second round.
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
                if (text.toString().substring(text.getSpanStart(span)).startsWith(title))
                    span.onClick(label);
            assertEquals("license", page());
            assertEquals(title, text(R.id.textTitle));
            activity.onBackPressed();
            assertEquals("activate", page());
            // The typed email and the accepted switch must survive each trip to a licence page and
            // back.
            assertEquals("ann@example.org", text(R.id.editTextEmail));
            assertTrue(((Switch) content().findViewById(R.id.switchLicenseAccepted)).isChecked());
        }
    }

    @Test
    public void registerSendsDeviceKeyAndShowsEmailSentPage() throws Exception {
        launch();
        activate("bob@example.org", true);
        waitForPage("emailSent");
        assertEquals("bob@example.org", text(R.id.textViewEmailAddress));
        // The server keys devices by the core's deviceId. The public key must arrive as Base64
        // without line breaks, and the version must be the build's version name.
        AccountServer.Device device = server.devices.get(core().str("deviceId"));
        assertEquals(Base64.encodeToString(Encrypt.signPublicKey(activity), Base64.NO_WRAP), device.publicKey);
        assertEquals(BuildConfig.VERSION_NAME, device.version);
        assertTrue(server.mail("bob@example.org").startsWith("eldetra://confirm?token="));
    }

    @Test
    public void linkConfirmsEmailThenContinueShowsPin() {
        launch();
        activate("cid@example.org", true);
        waitForPage("emailSent");
        openLink(server.mail("cid@example.org"));
        // Confirmation runs through the server off the main thread, so the flag is polled rather
        // than read at once.
        waitFor(() -> core().flag("emailConfirmed"));
        assertEquals("Continue", text(R.id.buttonContinue));
        activity.onEmailWaitContinue(null);
        waitForPage("pin");
    }

    @Test
    public void equalPinsAreKeptHashedAndLeadToIdleDifferentOnesAreRefused() throws Exception {
        toPinPage("dan@example.org");
        // Two different PINs are refused with a message. The page stays, and the cleared first
        // line leaves the enter key disabled.
        typePin(R.id.choosePinKeyboard, "123456", "654321");
        assertEquals("PIN codes do not match", message());
        assertEquals("pin", page());
        assertFalse("the emptied first line is too short", content().findViewById(R.id.choosePinKeyboard).findViewById(R.id.pin_button_E).isEnabled());
        typePin(R.id.choosePinKeyboard, "123456", "123456");
        waitForPage("idle");
        assertTrue(core().checkPin("123456"));
        // The saved state must not hold the PIN digits as typed, while checkPin still accepts
        // them.
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "core.json").toPath()));
        assertFalse(saved.contains("123456"));
    }

    @Test
    public void fingerprintIsRegisteredAfterThePin() {
        toPinPage("eve@example.org");
        // The finger is enrolled before the PIN is chosen, so the biometric page follows instead
        // of idle.
        ShadowFingerprintManager fingerprints = enrolFingerprint();
        typePin(R.id.choosePinKeyboard, "123456", "123456");
        waitForPage("biometric");
        activity.onClickContinue(null);
        // Success from the shadow completes the read that continue started, and a non-empty
        // bioBlob is stored.
        fingerprints.authenticationSucceeds();
        waitForPage("idle");
        assertTrue(core().flag("fingerprints"));
        assertFalse(core().str("bioBlob").isEmpty());
    }

    @Test
    public void joinAnotherDevicesAccountByItsCode() throws Exception {
        // The first device registers and confirms by posting directly. The register reply is then
        // sent as the pair request's body to get the code.
        JSONObject first = post("api/register", Core.json("email", "fay@example.org", "publicKey", "AAAA"));
        post("api/confirm", Core.json("code", server.mail("fay@example.org").split("token=")[1]));
        String code = post("api/pair", first).getString("code");
        // The account did its onboarding on the first device.
        server.accountOf("fay@example.org").data.put("phone", "+12025550143").put("passport", new JSONObject())
                .put("selfie", "AAAA").put("address", new JSONObject());
        launch();
        activity.onClickActivateAddDevice(null);
        waitForPage("qrInfo");
        activity.onClickContinue(null);
        waitForPage("qrScan");
        View scanner = content();
        // An unknown code gives a message and a new scan view, which assertNotSame checks.
        core().processQrCode("0000"); // a code the server does not know: the scan page starts afresh
        assertEquals("The code is not valid or was used already", message());
        assertNotSame(scanner, content());
        core().processQrCode(code); // what the QR reader hands over once it sees the code
        waitForPage("pin");
        assertEquals("fay@example.org", core().str("email"));
        // Joining adds the device to the existing account, making two.
        assertEquals(2, server.accountOf("fay@example.org").devices.size());
        typePin(R.id.choosePinKeyboard, "123456", "123456");
        waitForPage("idle");
        assertTrue(text(R.id.description).contains("under review"));
    }

    @Test
    public void idlePageBackClosesTheApp() {
        signUp("gus@example.org");
        // Zero is View.VISIBLE.
        assertEquals(0, content().findViewById(R.id.buttonOnboarding).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutTermsPrivacyLibrariesAndBack() {
        signUp("hal@example.org");
        String[] pages = {"about", "terms", "privacy", "libraries"};
        // The three arrays go by index: entry 2 opens the privacy page, reads textViewPolicy and
        // expects its opening words.
        int[] views = {R.id.txtVersion, R.id.textViewTerms, R.id.textViewPolicy, R.id.textViewProtobuf};
        String[] starts = {"Version " + BuildConfig.VERSION_NAME, "Eldetra lets you prove", "Eldetra keeps your", "Protocol Buffers"};
        for (int i = 0; i < pages.length; i++) {
            switch (pages[i]) {
                case "about": activity.onClickAbout(null); break;
                case "terms": activity.onClickTermsOfUse(null); break;
                case "privacy": activity.onClickPrivacyPolicy(null); break;
                default: activity.onClickLibrariesLicense(null);
            }
            assertTrue(pages[i], text(views[i]).startsWith(starts[i]));
            activity.onClickBack(null);
            assertEquals("idle", page());
            assertNotNull(content().findViewById(R.id.buttonOnboarding));
        }
    }

    @Test
    public void pushIdAndLogsReachTheServer() {
        signUp("ida@example.org");
        core().logOCR(true); // as the passport scan reports
        // Port 1 on localhost refuses the connection, which gives the network error. The real
        // address is restored before the token, so the push id update can reach the server.
        System.setProperty("eldetra.server", "http://localhost:1"); // the server can't be reached
        activity.onClickSendTestFast(null);
        assertTrue(message().startsWith("Network error"));
        System.setProperty("eldetra.server", server.url());
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-1");
        AccountServer.Device device = server.devices.get(core().str("deviceId"));
        waitFor(() -> "push-1".equals(device.pushId));
        // The OCR log taken before the failed send still reaches the server.
        assertTrue(server.logs.toString().contains("ocr true"));
    }
}
