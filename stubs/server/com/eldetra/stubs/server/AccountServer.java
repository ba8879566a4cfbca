// Stand-in for the account server, which can't be had here: HTTP and JSON on loopback, state in
// memory. It keeps accounts by email, devices with their public keys and push ids, and "mails"
// confirmation links by keeping them in a mailbox that a run can read (mail(email)).
package com.eldetra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves every path through one HTTP context: serve parses the body as JSON, appends any "logs"
 * field, and runs the matching handler while holding the server's monitor. The helpers mail, sms
 * and packets lock the same monitor, so they read the same state the handlers write. A Refused
 * becomes a 200 reply with an "error" field, any other exception becomes a 500, and an unknown
 * path becomes a 404. Registration creates an account with one device and stores a link whose code
 * confirm accepts once. A code from api/pair lets join add a device to that account.
 */
public final class AccountServer {
    public interface Handler {
        JSONObject handle(JSONObject body) throws Exception;
    }

    /** A refusal that the app shows to the user. */
    public static final class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    public static final class Account {
        public final List<String> emails = new ArrayList<>();
        public final Map<String, Boolean> confirmed = new HashMap<>();
        public final List<Device> devices = new ArrayList<>();
        /** What onboarding and requests keep of the account. */
        public final JSONObject data = new JSONObject();
    }

    public static final class Device {
        public String id, token, publicKey, model, version, pushId;
        public Account account;
    }

    private final HttpServer http_;
    private final Map<String, Handler> handlers_ = new HashMap<>();
    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String[]> links_ = new HashMap<>();
    private final Map<String, String> mailbox_ = new HashMap<>();
    private final Map<String, Account> pairing_ = new HashMap<>();
    public final StringBuilder logs = new StringBuilder();
    private final SecureRandom random_ = new SecureRandom();

    /** Starts on a free loopback port and points the app at it (system property eldetra.server). */
    public static AccountServer start() throws IOException {
        AccountServer server = new AccountServer();
        System.setProperty("eldetra.server", server.url());
        return server;
    }

    private AccountServer() throws IOException {
        http_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http_.createContext("/", this::serve);
        http_.start();
        on("api/register", this::register);
        on("api/confirm", this::confirm);
        on("api/status", body -> new JSONObject().put("confirmed", auth(body).account.confirmed.get(auth(body).account.emails.get(0))));
        on("api/join", this::join);
        on("api/pushId", body -> {
            auth(body).pushId = body.getString("pushId");
            return new JSONObject();
        });
        on("api/pair", body -> {
            String code = newCode(6);
            pairing_.put(code, auth(body).account);
            return new JSONObject().put("code", code);
        });
        OnboardingApi.install(this);
        RequestApi.install(this);
    }

    public String url() {
        return "http://" + http_.getAddress().getHostString() + ":" + http_.getAddress().getPort();
    }

    public void stop() {
        http_.stop(0);
    }

    public void on(String path, Handler handler) {
        handlers_.put("/" + path, handler);
    }

    /**
     * Each byte becomes two hex digits, so newCode(6) gives a 12-character code.
     */
    public String newCode(int bytes) {
        byte[] code = new byte[bytes];
        random_.nextBytes(code);
        StringBuilder text = new StringBuilder();
        for (byte b : code)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    /** The device that sent the request, by its id and token. */
    public synchronized Device auth(JSONObject body) throws Refused {
        Device device = devices.get(body.optString("deviceId"));
        if (device == null || !device.token.equals(body.optString("token")))
            throw new Refused("Device is not registered");
        return device;
    }

    /** The last confirmation link "mailed" to this address, or null. */
    public synchronized String mail(String email) {
        return mailbox_.get(email);
    }

    /** Keeps a confirmation link for the email of this account in the mailbox. */
    public synchronized void sendConfirmation(Account account, String email) {
        String code = newCode(16);
        links_.put(code, new String[]{email});
        account.confirmed.put(email, false);
        mailbox_.put(email, "eldetra://confirm?token=" + code);
    }

    public synchronized Account accountOf(String email) {
        for (Account account : accounts.values())
            for (String known : account.emails)
                if (known.equalsIgnoreCase(email))
                    return account;
        return null;
    }

    private Device addDevice(Account account, JSONObject body) throws Exception {
        Device device = new Device();
        device.id = newCode(8);
        device.token = newCode(16);
        device.publicKey = body.getString("publicKey");
        device.model = body.optString("model");
        device.version = body.optString("version");
        device.pushId = body.optString("pushId");
        device.account = account;
        account.devices.add(device);
        devices.put(device.id, device);
        return device;
    }

    private JSONObject register(JSONObject body) throws Exception {
        String email = body.getString("email");
        Account old = accountOf(email);
        if (old != null && old.confirmed.containsValue(true))
            return new JSONObject().put("used", true);
        if (old != null) { // a registration never confirmed gives way to the new one
            accounts.values().remove(old);
            for (Device device : old.devices)
                devices.remove(device.id);
        }
        if (body.getString("publicKey").isEmpty())
            throw new Refused("No public key");
        Account account = new Account();
        account.emails.add(email);
        accounts.put(newCode(8), account);
        Device device = addDevice(account, body);
        sendConfirmation(account, email);
        return new JSONObject().put("deviceId", device.id).put("token", device.token);
    }

    private JSONObject confirm(JSONObject body) throws Exception {
        String[] link = links_.remove(body.getString("code"));
        if (link == null)
            throw new Refused("The link is not valid or was used already");
        Account account = accountOf(link[0]);
        if (account == null)
            throw new Refused("The link is not valid or was used already");
        account.confirmed.put(link[0], true);
        return new JSONObject().put("email", link[0]);
    }

    private JSONObject join(JSONObject body) throws Exception {
        Account account = pairing_.remove(body.getString("code"));
        if (account == null)
            throw new Refused("The code is not valid or was used already");
        Device device = addDevice(account, body);
        return new JSONObject().put("deviceId", device.id).put("token", device.token).put("email", account.emails.get(0));
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject reply;
        int status = 200;
        try {
            Handler handler = handlers_.get(exchange.getRequestURI().getPath());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (handler == null) {
                status = 404;
                reply = new JSONObject().put("error", "Not found");
            } else {
                synchronized (this) {
                    if (body.has("logs"))
                        logs.append(body.getString("logs"));
                    reply = handler.handle(body);
                }
            }
        } catch (Refused e) {
            reply = new JSONObject(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject(Map.of("error", "Server error: " + e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
