/*
 * Checks the rules the account flows keep, each through MainActivity and AccountServer. Activation
 * refuses bad input before anything is sent, and an already used email gets its own page. Unknown
 * links give a message, and the periodic check notices a confirmation made elsewhere. Cancelling
 * the fingerprint leaves it off, and the page survives a new process.
 */
package com.eldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** The rules the account jobs rest on: refusals, used email, wrong links, the poll, back, restart. */
public class AccountRulesTest extends AppTestBase {
    @Test
    public void activationRefusesEmptyOrMalformedEmailAndUnacceptedLicence() {
        launch();
        // The checks come in this order: empty email, malformed email, then the licence. None of
        // them leaves an account on the server.
        activate("", false);
        assertEquals("Please enter your email", message());
        activate("no-at-sign.org", false);
        assertEquals("Email is not valid", message());
        activate("joe@example.org", false);
        assertEquals("Please accept the Terms of Use and Privacy Policy", message());
        assertEquals("activate", page());
        assertEquals("joe@example.org", text(R.id.editTextEmail));
        assertTrue(server.accounts.isEmpty());
    }

    @Test
    public void usedEmailShowsEmailUsedPageAndBackReturnsToActivation() throws Exception {
        // Registering and confirming by direct posts makes the address already used.
        post("api/register", Core.json("email", "kim@example.org", "publicKey", "AAAA"));
        post("api/confirm", Core.json("code", server.mail("kim@example.org").split("token=")[1]));
        launch();
        // Differs from the registered address only in case, yet is still found to be used; the
        // field keeps the case as typed.
        activate("Kim@Example.ORG", true);
        waitForPage("emailUsed");
        activity.onClickBack(null);
        assertEquals("activate", page());
        assertEquals("Kim@Example.ORG", text(R.id.editTextEmail));
    }

    @Test
    public void wrongLinksGiveAMessage() {
        launch();
        openLink("eldetra://confirm?token=0123");
        assertEquals("The link is not valid or was used already", message());
        openLink("eldetra://other");
        assertEquals("Unknown link", message());
        assertEquals("activate", page());
    }

    @Test
    public void reenterEmailThenPollNoticesConfirmationMadeElsewhere() throws Exception {
        launch();
        activate("lea@example.org", true);
        waitForPage("emailSent");
        activity.onEmailWaitCancel(null); // "re-enter email"
        assertEquals("activate", page());
        // Continue is tapped again with the email still in the field, so the confirmation posted
        // next uses the latest mailed token.
        activity.onClickActivateContinue(null); // the same email again: a new link replaces the first
        waitForPage("emailSent");
        post("api/confirm", Core.json("code", server.mail("lea@example.org").split("token=")[1]));
        // Advancing the main looper by a second gives MainActivity's periodic check its turn to
        // ask the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // MainActivity's periodic check
        waitFor(() -> core().flag("emailConfirmed"));
        assertEquals("Continue", text(R.id.buttonContinue));
    }

    @Test
    public void fingerprintPageCancelSkipsToIdleWithFingerprintsOff() {
        toPinPage("ned@example.org");
        enrolFingerprint();
        typePin(R.id.choosePinKeyboard, "123456", "123456");
        waitForPage("biometric");
        activity.onClickChooseFingerprintCancel(null);
        assertEquals("idle", page());
        assertFalse(core().flag("fingerprints"));
    }

    @Test
    public void pageIsKeptAcrossARestartAndBackLeadsToActivation() throws Exception {
        launch();
        activate("max@example.org", true);
        waitForPage("emailSent");
        controller.pause().stop().destroy();
        // Clearing the static instance_ by reflection makes the next launch build a new core,
        // which must read the page and email back from its file.
        Field core = Core.class.getDeclaredField("instance_"); // a new process: the core reads its file back
        core.setAccessible(true);
        core.set(null, null);
        launch();
        assertEquals("emailSent", page());
        assertEquals("max@example.org", text(R.id.textViewEmailAddress));
        activity.onBackPressed();
        assertEquals("activate", page());
        assertEquals("max@example.org", text(R.id.editTextEmail));
    }
}
