package com.eldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldetra.stubs.server.RequestApi;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the settings and request tests share: an account made through the pages, the relying party, the push. */
public abstract class RequestsBaseTest extends AppTestBase {
    static final String EMAIL = "ann@example.com", PIN = "123456";

    /** An account made through the pages (PIN 123456); then Firebase's push id "push-1" reaches the server. */
    void register() {
        toPinPage(EMAIL);
        typePin(R.id.choosePinKeyboard, PIN, PIN);
        waitFor(() -> core().isRegistered());
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-1");
        waitFor(() -> "push-1".equals(server.devices.get(core().str("deviceId")).pushId));
    }

    /** Runs the 1 s periodic checks until the condition holds. */
    void tickUntil(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** Posts to the relying party's endpoints ("rp/...") of the server stand-in. */
    JSONObject rp(String path, JSONObject body) {
        try {
            return post("rp/" + path, body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A relying party asks the user to sign in; more fields (key, value, ...) may be added. */
    String ask(Object... more) throws Exception {
        JSONObject body = Core.json("email", EMAIL, "rpName", "Shop", "title", "Sign in to Shop",
                "descriptionCaption", "Login", "descr", "From Berlin", "timeout", 60);
        for (int i = 0; i < more.length; i += 2)
            body.put((String) more[i], more[i + 1]);
        return rp("request", body).getString("requestId");
    }

    /** Plays Firebase: hands the packet kept for push id "push-1" to MessagingService when there is one. */
    void push() {
        List<String> packets = new ArrayList<>();
        waitFor(() -> packets.addAll(RequestApi.packets(server, "push-1")));
        assertEquals(1, packets.size());
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("packet", packets.get(0)).build());
        idle();
    }

    /** The relying party reads the outcome; an approval must carry a signature that verifies. */
    JSONObject result(String id, String status) throws Exception {
        JSONObject result = rp("result", Core.json("requestId", id));
        assertEquals(status, result.getString("status"));
        if (status.equals("approved")) {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(result.getString("publicKey")))));
            verifier.update(Base64.getDecoder().decode(result.getString("challenge")));
            assertTrue(verifier.verify(Base64.getDecoder().decode(result.getString("signature"))));
        }
        return result;
    }
}
