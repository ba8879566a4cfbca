// The sign-in requests and settings part of the server stand-in. A relying party asks at
// "rp/request" for a user's approval; the request gets a random challenge, and a push packet
// ({"requestId": id} as UTF-8 JSON, Base64 as Firebase's data field "packet" carries it) is kept
// for each push id of the account's devices, where a run takes it (packets). The device fetches
// the request, signs the challenge, and "rp/result" tells the relying party the outcome (with the
// challenge and the approving device's public key, so it can check the signature itself).
package com.eldetra.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one RequestApi per server in a weak map so that packets can find it. Requests are held in
 * insertion order, so api/pending returns the newest pending request for the account. A request
 * that names an email is bound to that account and queues a packet for each of its devices that
 * has a push id. A request without an email is bound by open to the account of the first device
 * that fetches it. status turns a pending request into expired once its time has passed. approve
 * records a result only if the email was asked for, or none were listed, and the SHA256withECDSA
 * signature over the decoded challenge verifies with the device's stored X.509 key.
 */
public final class RequestApi {
    private static final Map<AccountServer, RequestApi> apis_ = new WeakHashMap<>();
    private static final ScheduledExecutorService timer_ = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "rp-test-requests");
        thread.setDaemon(true);
        return thread;
    });

    private static final class Request {
        String id, challenge, status = "pending", signature = "", email = "", publicKey = "";
        JSONObject shown;
        byte[] logo;
        long expires;
        AccountServer.Account account;
    }

    private final AccountServer server_;
    private final Map<String, Request> requests_ = new LinkedHashMap<>();
    private final Map<String, List<String>> packets_ = new HashMap<>();

    private RequestApi(AccountServer server) {
        server_ = server;
    }

    /** Takes the push packets kept for that push id (Base64, as the data field "packet" holds them). */
    public static List<String> packets(AccountServer server, String pushId) {
        synchronized (server) {
            List<String> packets = apis_.get(server).packets_.remove(pushId);
            return packets == null ? new ArrayList<>() : packets;
        }
    }

    static void install(AccountServer server) {
        RequestApi api = new RequestApi(server);
        synchronized (apis_) {
            apis_.put(server, api);
        }
        server.on("rp/request", api::create);
        server.on("rp/result", body -> {
            Request request = api.find(body.getString("requestId"));
            return new JSONObject().put("status", api.status(request)).put("signature", request.signature)
                    .put("email", request.email).put("challenge", request.challenge).put("publicKey", request.publicKey);
        });
        server.on("api/pending", body -> {
            AccountServer.Account account = server.auth(body).account;
            String id = "";
            for (Request request : api.requests_.values())
                if (request.account == account && api.status(request).equals("pending"))
                    id = request.id;
            return new JSONObject().put("requestId", id);
        });
        server.on("api/request", body -> {
            Request request = api.open(body);
            // Seconds left, rounded up: with 1500 ms left this gives (1500 + 999) / 1000 = 2.
            return new JSONObject(request.shown.toString()).put("challenge", request.challenge)
                    .put("timeout", (request.expires - System.currentTimeMillis() + 999) / 1000);
        });
        server.on("api/logo", body -> new JSONObject().put("logo", Base64.getEncoder().encodeToString(api.open(body).logo)));
        server.on("api/approve", api::approve);
        server.on("api/decline", body -> {
            api.open(body).status = "declined";
            return new JSONObject();
        });
        server.on("api/test", body -> {
            AccountServer.Account account = server.auth(body).account;
            JSONObject test = new JSONObject().put("email", account.emails.get(0)).put("rpName", "Eldetra")
                    .put("title", "Test request").put("descriptionCaption", "Test")
                    .put("descr", "A test request sent from the app").put("timeout", 60);
            int delay = body.optInt("delay");
            if (delay == 0)
                return api.create(test);
            // A delayed test request is created while holding the server's monitor, just as a
            // served request is.
            timer_.schedule(() -> {
                synchronized (server) {
                    try {
                        api.create(test);
                    } catch (Exception e) {
                        server.logs.append("test request failed: ").append(e).append('\n');
                    }
                }
            }, delay, TimeUnit.SECONDS);
            return new JSONObject();
        });
        server.on("api/settings", body -> {
            AccountServer.Account account = server.auth(body).account;
            JSONArray devices = new JSONArray();
            for (AccountServer.Device device : account.devices)
                devices.put(new JSONObject().put("name", device.model).put("id", device.id)
                        .put("wallets", new JSONArray().put("Main wallet (" + device.version + ")")));
            return new JSONObject().put("emails", new JSONArray(account.emails)).put("devices", devices);
        });
        server.on("api/deleteDevice", body -> {
            AccountServer.Account account = server.auth(body).account;
            AccountServer.Device device = server.devices.get(body.getString("id"));
            if (device == null || device.account != account)
                throw new AccountServer.Refused("No such device");
            if (account.devices.size() == 1)
                throw new AccountServer.Refused("The account's only device can't be deleted");
            account.devices.remove(device);
            server.devices.remove(device.id);
            return new JSONObject();
        });
        server.on("api/addEmail", body -> {
            AccountServer.Account account = server.auth(body).account;
            String email = body.getString("email");
            if (server.accountOf(email) != null)
                return new JSONObject().put("used", true);
            account.emails.add(email);
            server.sendConfirmation(account, email);
            return new JSONObject();
        });
        server.on("api/deleteEmail", body -> {
            AccountServer.Account account = server.auth(body).account;
            if (account.emails.size() == 1)
                throw new AccountServer.Refused("The account needs at least one email");
            account.emails.remove(body.getString("email"));
            return new JSONObject();
        });
    }

    /** rp/request: a request for the account of "email", or, without one, for whichever device scans its QR code. */
    private JSONObject create(JSONObject body) throws Exception {
        Request request = new Request();
        if (body.has("email")) {
            request.account = server_.accountOf(body.getString("email"));
            if (request.account == null)
                throw new AccountServer.Refused("Unknown user");
        }
        request.id = server_.newCode(8);
        byte[] challenge = new byte[32];
        new java.security.SecureRandom().nextBytes(challenge);
        request.challenge = Base64.getEncoder().encodeToString(challenge);
        request.logo = Base64.getDecoder().decode(body.optString("logo"));
        request.expires = System.currentTimeMillis() + body.optInt("timeout", 60) * 1000L;
        request.shown = new JSONObject();
        for (String key : new String[]{"rpName", "title", "descriptionCaption", "descr"})
            request.shown.put(key, body.optString(key));
        request.shown.put("needPin", body.optBoolean("needPin", true))
                .put("emails", body.optJSONArray("emails") == null ? new JSONArray() : body.getJSONArray("emails"));
        requests_.put(request.id, request);
        if (request.account != null) {
            String packet = Base64.getEncoder().encodeToString(new JSONObject().put("requestId", request.id)
                    .toString().getBytes(StandardCharsets.UTF_8));
            for (AccountServer.Device device : request.account.devices)
                if (device.pushId != null && !device.pushId.isEmpty())
                    packets_.computeIfAbsent(device.pushId, k -> new ArrayList<>()).add(packet);
        }
        return new JSONObject().put("requestId", request.id).put("qr", request.id);
    }

    private Request find(String id) throws AccountServer.Refused {
        Request request = requests_.get(id);
        if (request == null)
            throw new AccountServer.Refused("No such request");
        return request;
    }

    private String status(Request request) {
        if (request.status.equals("pending") && System.currentTimeMillis() > request.expires)
            request.status = "expired";
        return request.status;
    }

    /** The pending request that the device asks about; a QR request goes to the first account to scan it. */
    private Request open(JSONObject body) throws Exception {
        AccountServer.Device device = server_.auth(body);
        Request request = find(body.getString("requestId"));
        if (request.account == null)
            request.account = device.account;
        if (request.account != device.account)
            throw new AccountServer.Refused("No such request");
        if (!status(request).equals("pending"))
            throw new AccountServer.Refused("The request is " + request.status);
        return request;
    }

    /** Approved only when the signature of the challenge verifies with the device's registered key. */
    private JSONObject approve(JSONObject body) throws Exception {
        Request request = open(body);
        AccountServer.Device device = server_.auth(body);
        String email = body.optString("email");
        JSONArray emails = request.shown.getJSONArray("emails");
        boolean asked = emails.length() == 0;
        for (int i = 0; i < emails.length(); i++)
            asked |= emails.getString(i).equals(email);
        if (!asked)
            throw new AccountServer.Refused("That email was not asked for");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(device.publicKey))));
        verifier.update(Base64.getDecoder().decode(request.challenge));
        boolean verified;
        try {
            verified = verifier.verify(Base64.getDecoder().decode(body.getString("signature")));
        } catch (Exception e) {
            verified = false;
        }
        if (!verified)
            throw new AccountServer.Refused("The signature does not verify");
        request.status = "approved";
        request.signature = body.getString("signature");
        request.email = email;
        request.publicKey = device.publicKey;
        return new JSONObject();
    }
}
