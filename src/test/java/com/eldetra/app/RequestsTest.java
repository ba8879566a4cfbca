package com.eldetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Switch;

import com.eldetra.stubs.server.RequestApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Sign-in requests by push, by poll, by QR code, and test requests. */
public class RequestsTest extends RequestsBaseTest {
    @Test
    public void pushWhileClosedShowsRequestOnStartAndRightPinApproves() throws Exception {
        register();
        // The activity is torn down before the push, so the packet is handled by the messaging
        // service alone; the request page and the single notification come from that path.
        controller.pause().stop().destroy();
        byte[] logo = {(byte) 0x89, 'P', 'N', 'G'};
        // The logo travels Base64-encoded in the request; the bytes read back as the RPLOGO file
        // must match it exactly.
        String id = ask("logo", java.util.Base64.getEncoder().encodeToString(logo));
        push();
        waitForPage("request");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        launch();
        assertEquals("Shop", text(R.id.requestRpName));
        assertArrayEquals(logo, file(FileType.RPLOGO));

        // A wrong PIN keeps the request open with a message, so the right PIN can still be typed
        // on the same page.
        typePin(R.id.requestPinKeyboard, "654321");
        assertEquals("Wrong PIN", message());
        assertEquals("request", page());
        typePin(R.id.requestPinKeyboard, PIN);
        waitForPage("idle");
        result(id, "approved");
    }

    @Test
    public void pollFindsRequestCancelDeclinesAndOldOnesExpire() throws Exception {
        register();
        String id = ask();
        // The packet kept for push-1 is fetched here and never handed to MessagingService, so only
        // the periodic check can bring the request to the page.
        RequestApi.packets(server, "push-1"); // no push comes: the poll finds it
        tickUntil(() -> page().equals("request"));
        activity.onClickRequestCancel(null);
        assertEquals("idle", page());
        // The decline reaches the server in the background, so the status is polled until it reads
        // "declined" rather than checked once.
        waitFor(() -> rp("result", Core.json("requestId", id)).optString("status").equals("declined"));

        // The countdown drops a request at zero.
        String shortId = ask("timeout", 2);
        // With a 2 s timeout and tickUntil advancing the main looper a second per round, the
        // countdown reaches zero after about two rounds.
        push();
        waitForPage("request");
        tickUntil(() -> page().equals("idle"));
        assertEquals("The request has expired", message());
        result(shortId, "expired");

        // A packet of a request that expired meanwhile shows nothing.
        String oldId = ask("timeout", 1);
        // Real time runs 1.5 s past the 1 s timeout before delivery; the pause after push() gives
        // the background handling time before idle() runs the main-thread tasks.
        Thread.sleep(1500);
        push();
        Thread.sleep(500);
        idle();
        assertEquals("idle", page());
        result(oldId, "expired");
    }

    @Test
    public void fingerprintFromSettingsSwitchApprovesRequest() throws Exception {
        // A finger is enrolled before registering, so registration ends on the biometric page,
        // which is declined here to start with fingerprints off.
        ShadowFingerprintManager fingerprints = enrolFingerprint();
        register();
        waitForPage("biometric");
        activity.onClickChooseFingerprintCancel(null);
        assertEquals("idle", page());

        activity.onClickIdleShowSettings(null);
        waitForPage("settings");
        // Turned off again before a finger came: the reading stops and fingerprints stay off.
        ((Switch) content().findViewById(R.id.settingsFingerprintSwitch)).setChecked(true);
        ((Switch) content().findViewById(R.id.settingsFingerprintSwitch)).setChecked(false);
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds); // no reading waits
        assertFalse(core().flag("fingerprints"));
        assertFalse(((Switch) content().findViewById(R.id.settingsFingerprintSwitch)).isChecked());
        ((Switch) content().findViewById(R.id.settingsFingerprintSwitch)).setChecked(true);
        // With the switch on and a reading waiting, a successful finger is what turns the
        // fingerprints flag on.
        fingerprints.authenticationSucceeds();
        idle();
        assertTrue(core().flag("fingerprints"));
        assertTrue(((Switch) content().findViewById(R.id.settingsFingerprintSwitch)).isChecked());

        String id = ask();
        push();
        waitForPage("request");
        // The swipe hint appears on the request page only while fingerprints are on; its absence
        // at the end shows the PIN-only page.
        assertNotNull(content().findViewById(R.id.textViewSwipeForPin));
        fingerprints.authenticationSucceeds();
        waitForPage("idle");
        result(id, "approved");

        // Turned off, the blob is dropped and requests ask for the PIN alone.
        activity.onClickIdleShowSettings(null);
        waitForPage("settings");
        ((Switch) content().findViewById(R.id.settingsFingerprintSwitch)).setChecked(false);
        // The stored blob is emptied as the switch is turned off, with no wait needed.
        assertEquals("", core().str("bioBlob"));
        ask();
        push();
        waitForPage("request");
        assertNull(content().findViewById(R.id.textViewSwipeForPin));
    }

    @Test
    public void approveWithoutPinAfterChoosingEmail() throws Exception {
        register();
        // needPin false with two emails sends Continue to the email choice, and the choice alone
        // approves.
        String id = ask("needPin", false, "emails", new org.json.JSONArray().put(EMAIL).put("work@example.com"));
        push();
        waitForPage("request");
        activity.onClickContinue(null);
        assertEquals("selectEmail", page());
        assertEquals("work@example.com", text(R.id.selectEmail1));
        activity.onSelectEmail1(null);
        waitForPage("idle");
        // The approval reports the email picked, not the one the account was registered with.
        assertEquals("work@example.com", result(id, "approved").getString("email"));
    }

    @Test
    public void signWithQrCode() throws Exception {
        register();
        // The QR request names no email; the returned "qr" code is also the id the result is read
        // by.
        String code = rp("request", Core.json("rpName", "Kiosk", "title", "Sign in at the kiosk", "timeout", 60)).getString("qr");
        activity.onClickSignWithQr(null);
        assertEquals("qrInfo", page());
        activity.onClickContinue(null);
        assertEquals("qrScan", page());
        core().processQrCode(code); // what the scanner view hands over when it reads the code
        waitForPage("request");
        typePin(R.id.requestPinKeyboard, PIN);
        waitForPage("idle");
        result(code, "approved");

        // Scanning an already approved code shows its status as a message instead of opening the
        // request again.
        core().signWithQrClicked();
        core().processQrCode(code);
        assertEquals("The request is approved", message());
    }

    @Test
    public void testRequestArrivesByPush() throws Exception {
        register();
        // The app's own test request still arrives through the push path.
        activity.onClickSendTestFast(null);
        push();
        waitForPage("request");
        assertEquals("Test request", text(R.id.requestTitle));
    }
}
