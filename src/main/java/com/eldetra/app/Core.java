/*
 * Keeps the account's state as one JSON object that is rewritten to core.json on each put, and
 * runs a page history (the "page" key plus the "back" array) that render turns into UI calls. It
 * also posts JSON requests to the account server. Server work goes through call (spinner and a
 * back-move check) or background (no spinner); both run post on a platform background thread and
 * hand the reply, or an {"error": ...} object, back on the main thread. post adds deviceId, token
 * and any unsent log lines, and dropLogs trims the lines the server got. Many UI callbacks are
 * forwarded to CoreOnboarding or CoreRequests, which read and write the same state_ through str,
 * flag and put. Pages show only once setUi has given a UI.
 */
package com.eldetra.app;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The app's core, written in Java: keeps the account state in a file under the files dir, decides
 * which page comes next and talks to the account server. Onboarding (CoreOnboarding) and settings
 * and sign-in requests (CoreRequests) are its two other parts.
 */
final class Core extends CoreInterface {
    static final String DEFAULT_SERVER = "http://localhost:8080";
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String APP_ID = "com.eldetra.app";

    /**
     * Read and replaced only inside the synchronized get.
     */
    private static Core instance_;

    final String filesDir_;
    final PlatformInterface platform_;
    UiInterface ui_;
    final File stateFile_;
    final File logFile_;
    /**
     * Every persisted key lives here. Changes made through put go to disk at once; a nested array
     * changed in place (as back in go) is written only by the next put or save.
     */
    JSONObject state_;
    final CoreOnboarding onboarding_;
    final CoreRequests requests_;
    /**
     * Set by show just before render, so the UI can ask getAnimType how to animate the page it is
     * about to draw.
     */
    private AnimType animType_ = AnimType.NONE;
    /** Counts back moves, so a server reply that comes after the user left its page is dropped. */
    private int generation_;
    /**
     * True between onResume and the next onPause or onStop.
     */
    private boolean resumed_;
    /**
     * Keeps periodicCheck from starting a second status poll while one is still waiting for its
     * reply.
     */
    private boolean pollBusy_;
    /**
     * True from registerBiometric until the reading delivers, is cancelled or fails to start;
     * biometricGotData uses it to tell a registration from a reading made for a request.
     */
    private boolean registeringBiometric_;

    /** One core per process and files dir; MainActivity and MessagingService share it. */
    static synchronized Core get(String filesDir, PlatformInterface platform) {
        // A different files dir gives a new core that loads that dir's state; with the same dir,
        // the platform passed in later is ignored and the first core is returned.
        if (instance_ == null || !instance_.filesDir_.equals(filesDir))
            instance_ = new Core(filesDir, platform);
        return instance_;
    }

    private Core(String filesDir, PlatformInterface platform) {
        filesDir_ = filesDir;
        platform_ = platform;
        stateFile_ = new File(filesDir, "core.json");
        logFile_ = new File(filesDir, "core.log");
        try {
            // A missing, unreadable or malformed core.json leaves an empty state, so onStart's
            // startPage then returns "activate".
            state_ = new JSONObject(new String(Files.readAllBytes(stateFile_.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            state_ = new JSONObject();
        }
        onboarding_ = new CoreOnboarding(this);
        requests_ = new CoreRequests(this);
    }

    // ---- state ----

    String str(String key) {
        // A missing key reads as "", so the empty string stands for "unset" throughout the core
        // and its two parts.
        return state_.optString(key, "");
    }

    boolean flag(String key) {
        // A missing or non-boolean value reads as false.
        return state_.optBoolean(key, false);
    }

    void put(String key, Object value) {
        try {
            // With org.json, a null value removes the key, which is how callers clear addressNew;
            // a value it rejects, such as a NaN double, becomes an IllegalArgumentException.
            state_.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Each put rewrites the whole file, so a run of puts writes it once per key.
        save();
    }

    void save() {
        // Truncates and rewrites the file with the full state; a failed write is only logged, and
        // the in-memory state stays ahead of the file.
        try (OutputStream out = new FileOutputStream(stateFile_)) {
            out.write(state_.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    boolean isRegistered() {
        return "registered".equals(str("account"));
    }

    /**
     * SHA-256 of the UTF-8 text, Base64 without line breaks (44 characters); used for the PIN and
     * fingerprint checks.
     */
    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** The PIN is kept only as a salted hash. */
    void setPin(String pin) {
        // 16 random bytes make a 24-character salt; a new PIN always gets a new salt, so the same
        // PIN hashes differently each time it is set.
        String salt = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        put("pinSalt", salt);
        put("pinCheck", hash(salt + pin));
    }

    boolean checkPin(String pin) {
        // An empty pinCheck means no PIN was set, and then every PIN fails instead of being
        // compared.
        return !str("pinCheck").isEmpty() && str("pinCheck").equals(hash(str("pinSalt") + pin));
    }

    String signatureOf(byte[] challenge) {
        // Signs with the key that newDevice made under APP_ID; ui_ must be set.
        return Base64.encodeToString(ui_.signData(challenge, APP_ID), Base64.NO_WRAP);
    }

    // ---- pages ----

    String page() {
        return str("page");
    }

    /** Forward move: the page the user is on is where back leads. */
    void go(String page) {
        // Example: on "activate", go("license") leaves back ["activate"] and page "license". Going
        // to the page already shown pushes nothing.
        JSONArray back = state_.optJSONArray("back");
        if (back == null)
            back = new JSONArray();
        if (!page().isEmpty() && !page().equals(page))
            back.put(page());
        put("back", back);
        show(page, AnimType.NEXT);
    }

    /** Forward move to a page from which back leads where it led before. */
    void replace(String page) {
        // The back array is left as it is, so this also redraws the current page after its state
        // changed.
        show(page, AnimType.NEXT);
    }

    /** Forward move to a page that starts a new history (activation, idle). */
    void root(String page) {
        put("back", new JSONArray());
        show(page, AnimType.NEXT);
    }

    void show(String page, AnimType anim) {
        // The page is saved before the UI check, so a move made while no UI is attached is shown
        // by onStart later.
        put("page", page);
        if (ui_ == null)
            return;
        animType_ = anim;
        // The UI gets preUpdateState before any show call of the new page.
        ui_.preUpdateState();
        render(page);
    }

    void showIdle() {
        root("idle");
    }

    private void render(String page) {
        switch (page) {
            case "activate": ui_.showActivate(str("email"), flag("licenseAccepted")); break;
            case "license": ui_.showLicense(); break;
            case "emailSent": ui_.showEmailSentPage(flag("emailConfirmed"), str("email")); break;
            case "emailUsed": ui_.showAddressUsedPage(); break;
            case "pin": ui_.showPinCodePage(); break;
            case "biometric": ui_.showRegisterBiometric(); break;
            case "qrInfo": ui_.showQRScannerPageInfo(); break;
            case "qrScan": ui_.showQRScannerPageScan(); break;
            case "idle": ui_.showIdlePage(onboarding_.needsOnboarding(), onboarding_.underReview()); break;
            case "about": ui_.showAboutPage(); break;
            case "terms": ui_.showUseTerms(); break;
            case "privacy": ui_.showPrivacyPolicy(); break;
            case "libraries": ui_.showLibrariesLicense(); break;
            default:
                // A name that is not one of this switch's cases is tried on onboarding, then
                // requests. An unknown name draws the activation page while "page" keeps the
                // unknown name.
                if (!onboarding_.render(page) && !requests_.render(page))
                    ui_.showActivate(str("email"), flag("licenseAccepted"));
        }
    }

    /** The page that fits the account when no page is remembered. */
    private String startPage() {
        // Example: deviceId set and email confirmed but no PIN gives "pin"; deviceId set and email
        // not confirmed gives "emailSent"; no deviceId gives "activate".
        if (isRegistered())
            return "idle";
        if (!str("deviceId").isEmpty())
            return flag("emailConfirmed") && str("pinCheck").isEmpty() ? "pin" : "emailSent";
        return "activate";
    }

    // ---- server ----

    static final class ServerError extends Exception {
        ServerError(String message) {
            super(message);
        }
    }

    /**
     * Runs on the main thread; an exception it throws is logged and shown by background.
     */
    interface Reply {
        void ok(JSONObject reply) throws Exception;
    }

    /** For a call whose reply nothing waits for. */
    static final Reply IGNORE = new Reply() {
        @Override
        public void ok(JSONObject reply) {
        }
    };

    String serverUrl() {
        // The system property eldetra.server overrides the default, and isUsingStagingServer
        // compares against this value.
        return System.getProperty("eldetra.server", DEFAULT_SERVER);
    }

    /**
     * Takes key, value pairs: an odd count throws ArrayIndexOutOfBoundsException and a non-String
     * key throws ClassCastException. A null value leaves the key out, so a missing coords object
     * is simply not sent by sendAddress.
     */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Posts one JSON request on the calling (background) thread; a reply with "error" throws. */
    JSONObject post(String path, JSONObject body) throws Exception {
        // The caller's body is changed in place. Before registration, deviceId and token go as
        // empty strings.
        body.put("deviceId", str("deviceId"));
        body.put("token", str("token"));
        // The whole unsent log text rides along with every request.
        String logs = readLogs();
        if (!logs.isEmpty())
            body.put("logs", logs);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + "/api/" + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Statuses of 400 and up read the error stream, so the server's JSON error body is
            // still parsed. A null stream leaves the text empty, the JSONObject constructor then
            // throws, and background reports a network error.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns 0 or -1.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
            // Logs are dropped as soon as a reply parses, even one with "error", because the
            // server has received the body.
            dropLogs(logs);
            if (reply.has("error"))
                throw new ServerError(reply.getString("error"));
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs a server call off the main thread with the wait spinner up; the reply is handled on the
     * main thread unless the user went back meanwhile. A failure shows a message and leaves the
     * user where they were.
     */
    void call(final String path, final JSONObject body, final Reply reply) {
        // backClicked bumps generation_, so comparing this snapshot later tells whether the user
        // went back while the request ran.
        final int generation = generation_;
        if (ui_ != null)
            ui_.startWaitSpinner();
        background(path, body, new Reply() {
            @Override
            public void ok(JSONObject result) throws Exception {
                // The spinner stops even for a reply that is then dropped.
                if (ui_ != null)
                    ui_.stopWaitSpinner();
                if (generation != generation_)
                    return;
                // Server errors and network failures both arrive here as {"error": text}.
                if (result.has("error")) {
                    if (ui_ != null)
                        ui_.showMessage(result.getString("error"));
                    // The QR reader stopped the camera when it handed the code on: it starts afresh.
                    if (page().equals("qrScan"))
                        show("qrScan", AnimType.NONE);
                    return;
                }
                reply.ok(result);
            }
        });
    }

    /** A call without spinner whose failure is handed on as {"error": ...}. */
    void background(final String path, final JSONObject body, final Reply reply) {
        // post always turns into a JSONObject, whether it succeeds or fails, so reply is called
        // exactly once per background call.
        platform_.callBackgroundThread(new SimpleCallback() {
            @Override
            public void call() {
                JSONObject result;
                try {
                    result = post(path, body);
                } catch (ServerError e) {
                    result = json("error", e.getMessage());
                } catch (Exception e) {
                    // A timeout, for instance, becomes "Network error: " followed by the
                    // exception's message.
                    result = json("error", "Network error: " + e.getMessage());
                }
                final JSONObject done = result;
                platform_.callMainThread(new SimpleCallback() {
                    @Override
                    public void call() {
                        try {
                            // A reply handler that throws, for example getString on a missing key,
                            // has its exception logged and shown as a message.
                            reply.ok(done);
                        } catch (Exception e) {
                            Logger.logException(e);
                            if (ui_ != null)
                                ui_.showMessage(e.toString());
                        }
                    }
                });
            }
        });
    }

    // ---- logs ----

    synchronized void log(String line) {
        // Appends one line prefixed with the time in milliseconds. It shares this object's monitor
        // with readLogs and dropLogs, so a line is never written in the middle of a trim.
        try (OutputStream out = new FileOutputStream(logFile_, true)) {
            out.write((System.currentTimeMillis() + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /** The log lines not yet sent; they go to the server with the next request. */
    private synchronized String readLogs() {
        try {
            // A missing or unreadable log file counts as no logs.
            return logFile_.exists() ? new String(Files.readAllBytes(logFile_.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** The server has taken these lines: they go, lines logged meanwhile stay. */
    private synchronized void dropLogs(String sent) {
        // Example: "A\n" was sent and the file now holds "A\nB\n"; it is rewritten as "B\n". If
        // the file no longer starts with the sent text, nothing is removed and the lines go again
        // with the next request.
        if (sent.isEmpty())
            return;
        String logs = readLogs();
        if (!logs.startsWith(sent))
            return;
        try {
            Files.write(logFile_.toPath(), logs.substring(sent.length()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    // ---- life cycle ----

    @Override
    public void setUi(UiInterface ui) {
        ui_ = ui;
    }

    @Override
    public void onStart() {
        // Restores the saved page, or picks one from the account state, without animation.
        show(page().isEmpty() ? startPage() : page(), AnimType.NONE);
    }

    @Override
    public void onResume() {
        resumed_ = true;
        // The notification is hidden whenever the app comes to the front.
        platform_.hideNotification();
    }

    @Override
    public void onPause() {
        resumed_ = false;
    }

    @Override
    public void onStop() {
        resumed_ = false;
    }

    boolean isResumed() {
        return resumed_;
    }

    @Override
    public void periodicCheck() {
        // Without a UI, neither the SMS wait countdown nor the polls advance.
        if (ui_ == null)
            return;
        onboarding_.periodicCheck();
        requests_.periodicCheck();
        // The confirmation may be made from another device's browser: ask the server.
        if (page().equals("emailSent") && !flag("emailConfirmed") && !pollBusy_) {
            // Cleared in the reply, which background always delivers, so a failed poll does not
            // block later ones.
            pollBusy_ = true;
            background("status", json(), new Reply() {
                @Override
                public void ok(JSONObject reply) {
                    pollBusy_ = false;
                    // Rechecked because the page or flag may have changed while the poll ran;
                    // replace redraws emailSent as confirmed without touching back.
                    if (reply.optBoolean("confirmed") && !flag("emailConfirmed") && page().equals("emailSent")) {
                        put("emailConfirmed", true);
                        replace("emailSent");
                    }
                }
            });
        }
    }

    @Override
    public AnimType getAnimType() {
        return animType_;
    }

    @Override
    public boolean isUsingStagingServer() {
        // A property set to the default value still counts as the default server.
        return !serverUrl().equals(DEFAULT_SERVER);
    }

    // ---- navigation ----

    @Override
    public void backClicked() {
        // Bumping the generation makes pending call replies be dropped when they arrive.
        generation_++;
        if (ui_ != null)
            ui_.stopWaitSpinner();
        // These three pages are left through CoreRequests, not through the back stack.
        if (page().equals("request") || page().equals("selectEmail")) {
            requests_.cancelRequest();
            return;
        }
        if (page().equals("addDevice")) {
            requests_.loadSettings(false);
            return;
        }
        JSONArray back = state_.optJSONArray("back");
        // idle and activate are roots: back on them, or on an empty history, closes the UI.
        if (page().equals("idle") || page().equals("activate") || back == null || back.length() == 0) {
            if (ui_ != null)
                ui_.close();
            return;
        }
        // Pops the last entry and shows it with the backward animation.
        String previous = back.optString(back.length() - 1);
        back.remove(back.length() - 1);
        put("back", back);
        show(previous, AnimType.PREV);
    }

    @Override
    public void continueClicked() {
        switch (page()) {
            case "emailSent":
                // A confirmed email moves on to the PIN with a new history; otherwise the user
                // starts over on the activation page.
                if (flag("emailConfirmed"))
                    root("pin");
                else
                    root("activate"); // "re-enter email"
                return;
            case "biometric":
                registerBiometric();
                return;
            case "qrInfo":
                go("qrScan");
                return;
            default:
                // Also the OK of showErrorDialog: on a page that is no one's, it only closes the dialog.
                if (!onboarding_.continueClicked())
                    requests_.continueClicked();
        }
    }

    // ---- account: activation, licence, registration ----

    @Override
    public void showLicenseClicked(String email, boolean accepted) {
        // Saved so that the activation page shows the same email and switch state after the
        // licence page.
        put("email", email);
        put("licenseAccepted", accepted);
        go("license");
    }

    @Override
    public void licenseAcceptedClicked() {
        put("licenseAccepted", true);
        if (ui_ != null)
            ui_.fixLicenseAcceptedSwitch();
    }

    @Override
    public void startRegister(final String email, boolean licenseAccepted) {
        // The trimmed input is saved before it is checked, so the activation page keeps it after
        // an error message.
        final String address = email.trim();
        put("email", address);
        put("licenseAccepted", licenseAccepted);
        if (address.isEmpty()) {
            ui_.showMessage("Please enter your email");
            return;
        }
        if (!EMAIL.matcher(address).matches()) {
            ui_.showMessage("Email is not valid");
            return;
        }
        if (!licenseAccepted) {
            ui_.showMessage("Please accept the Terms of Use and Privacy Policy");
            return;
        }
        call("register", newDevice("email", address), new Reply() {
            @Override
            public void ok(JSONObject reply) throws Exception {
                // The address belongs to another account: no state is changed.
                if (reply.optBoolean("used")) {
                    go("emailUsed");
                    return;
                }
                put("deviceId", reply.getString("deviceId"));
                put("token", reply.getString("token"));
                put("emailConfirmed", false);
                put("account", "pending");
                go("emailSent");
            }
        });
    }

    /**
     * Makes the device's signing key; the body that registers or joins with it: the public key,
     * the device's description and one more field.
     */
    private JSONObject newDevice(String key, String value) {
        // The new key is made first, so the public key read next is the one later used by
        // signatureOf.
        ui_.signKeyRegenerate(APP_ID);
        return json(key, value, "publicKey", Base64.encodeToString(ui_.signPublicKey(APP_ID), Base64.NO_WRAP),
                "model", platform_.getModelInfo(), "version", platform_.buildVersion(), "pushId", str("pushId"));
    }

    @Override
    public void processURL(String url) {
        Uri uri = Uri.parse(url);
        // The link's "token" query parameter is sent to the server as the confirmation code.
        String code = uri.getQueryParameter("token");
        if (code == null) {
            if (ui_ != null)
                ui_.showMessage("Unknown link");
            return;
        }
        call("confirm", json("code", code), new Reply() {
            @Override
            public void ok(JSONObject reply) {
                String email = reply.optString("email");
                // Case-insensitive match with the pending address of an unregistered account
                // confirms the sign-up; any other confirmation goes to CoreRequests as an added
                // address.
                if (!isRegistered() && email.equalsIgnoreCase(str("email"))) {
                    put("emailConfirmed", true);
                    root("emailSent");
                } else {
                    requests_.emailConfirmed(email);
                }
            }
        });
    }

    @Override
    public void setRegisterPinResult(String pin, String repeat) {
        // A mismatch resets the keyboard and saves nothing.
        if (!pin.equals(repeat)) {
            ui_.showMessage("PIN codes do not match");
            ui_.resetPinKeyboard();
            return;
        }
        setPin(pin);
        // The account counts as registered only once a PIN is stored.
        put("account", "registered");
        if (ui_.isBiometricAvailable())
            root("biometric");
        else
            showIdle();
    }

    /** Fingerprint registration: a random secret is encrypted under the fingerprint key; its hash checks it later. False when the reading could not start. */
    boolean registerBiometric() {
        // Only the hash of the Base64 form of these 32 random bytes is kept. The secret itself
        // goes to the UI to be encrypted, and checkBiometricSecret later compares the decrypted
        // secret against that hash.
        byte[] secret = randomBytes(32);
        put("bioCheck", hash(Base64.encodeToString(secret, Base64.NO_WRAP)));
        registeringBiometric_ = true;
        if (!ui_.biometricSecureData(true, secret)) {
            registeringBiometric_ = false;
            ui_.showMessage("Fingerprints are not available");
        }
        // True only while a reading was started and is waiting.
        return registeringBiometric_;
    }

    /** Stops a fingerprint registration that still waits for a finger. */
    void stopRegisteringBiometric() {
        if (registeringBiometric_) {
            registeringBiometric_ = false;
            ui_.biometricCancelReading();
        }
    }

    @Override
    public void biometricGotData(byte[] data) {
        if (registeringBiometric_) {
            registeringBiometric_ = false;
            // The encrypted blob is kept for later readings, and the fingerprints flag turns on.
            put("bioBlob", Base64.encodeToString(data, Base64.NO_WRAP));
            put("fingerprints", true);
            // A registration made on the onboarding page ends on idle; one started elsewhere is
            // reported to CoreRequests.
            if (page().equals("biometric"))
                showIdle();
            else
                requests_.biometricRegistered();
            return;
        }
        // Not a registration: the data belongs to a request's fingerprint check.
        requests_.biometricGotData(data);
    }

    boolean checkBiometricSecret(byte[] secret) {
        return !str("bioCheck").isEmpty() && str("bioCheck").equals(hash(Base64.encodeToString(secret, Base64.NO_WRAP)));
    }

    @Override
    public void cancelRequest() {
        // Cancelling on the biometric page skips fingerprints and goes idle.
        if (page().equals("biometric")) {
            registeringBiometric_ = false;
            ui_.biometricCancelReading();
            showIdle();
            return;
        }
        requests_.cancelRequest();
    }

    // ---- joining an existing account ----

    @Override
    public void showQRScanner() {
        // processQrCode uses this purpose to tell joining from signing; signWithQrClicked sets
        // "sign".
        put("qrPurpose", "join");
        go("qrInfo");
    }

    @Override
    public void processQrCode(String code) {
        // Any purpose other than "join", including an empty one, hands the code to CoreRequests.
        if (!"join".equals(str("qrPurpose"))) {
            requests_.processQrCode(code);
            return;
        }
        call("join", newDevice("code", code), new Reply() {
            @Override
            public void ok(JSONObject reply) throws Exception {
                put("deviceId", reply.getString("deviceId"));
                put("token", reply.getString("token"));
                put("email", reply.getString("email"));
                // A joined device takes the account's email as confirmed and stays pending until
                // setRegisterPinResult stores a PIN.
                put("emailConfirmed", true);
                put("account", "pending");
                // Cleared so that later scans go to CoreRequests.
                put("qrPurpose", "");
                onboarding_.loadProgress();
                root("pin");
            }
        });
    }

    // ---- pages of their own ----

    @Override
    public void aboutClicked() {
        go("about");
    }

    @Override
    public void useTermsClicked() {
        go("terms");
    }

    @Override
    public void privacyPolicyClicked() {
        go("privacy");
    }

    @Override
    public void librariesLicenseClicked() {
        go("libraries");
    }

    // ---- push id and logs ----

    @Override
    public void updatePushId(String pushId) {
        // Always stored locally; sent only once the device has an id, because newDevice includes
        // it when the device registers or joins.
        put("pushId", pushId);
        if (!str("deviceId").isEmpty())
            background("pushId", json("pushId", pushId), IGNORE);
    }

    @Override
    public void logOCR(boolean success) {
        log("ocr " + success);
    }

    @Override
    public void logFeaturesDetection(boolean passport, int width, int height, boolean found) {
        // Example line: "features passport 640x480 true".
        log("features " + (passport ? "passport " : "selfie ") + width + "x" + height + " " + found);
    }

    @Override
    public void logFeaturesMatch(float score) {
        log("match " + score);
    }

    @Override
    public void logNfcStarted() {
        log("nfc started");
    }

    @Override
    public void logNfcDetected() {
        log("nfc detected");
    }

    @Override
    public void logNfcFailed(String reason) {
        log("nfc failed " + reason);
    }

    @Override
    public void logNfcSucceed() {
        log("nfc succeed");
    }

    @Override
    public void logException(LogType type, String message) {
        log("exception " + type + " " + message);
    }

    // ---- onboarding (CoreOnboarding) ----

    @Override
    public void onboardingClicked() {
        onboarding_.onboardingClicked();
    }

    @Override
    public void gotPhoneNumber(String country, String prefix, String number) {
        onboarding_.gotPhoneNumber(country, prefix, number);
    }

    @Override
    public void gotPhoneVerificationCode(String code) {
        onboarding_.gotPhoneVerificationCode(code);
    }

    @Override
    public void sendSmsAgainClicked() {
        onboarding_.sendSmsAgainClicked();
    }

    @Override
    public void gotMRZ(String mrz) {
        onboarding_.gotMRZ(mrz);
    }

    @Override
    public void gotNFC(byte[] dg1, byte[] dg2, byte[] sod, String mrz) {
        onboarding_.gotNFC(dg1, dg2, sod, mrz);
    }

    @Override
    public void nfcFailed() {
        onboarding_.nfcFailed();
    }

    @Override
    public void gotPhoto(byte[] data, FileType type) {
        onboarding_.gotPhoto(data, type);
    }

    @Override
    public void gotResidencyInfo(String address, String address2, String postcode, String city, String state, String countryAlpha3) {
        onboarding_.gotResidencyInfo(address, address2, postcode, city, state, countryAlpha3);
    }

    @Override
    public void gotCoords(double latitude, double longitude) {
        onboarding_.gotCoords(latitude, longitude);
    }

    @Override
    public void editAddressClicked() {
        onboarding_.editAddressClicked();
    }

    @Override
    public void myInfoClicked() {
        onboarding_.myInfoClicked();
    }

    @Override
    public void changePassportClicked() {
        onboarding_.changePassportClicked();
    }

    @Override
    public void changeAddressClicked() {
        onboarding_.changeAddressClicked();
    }

    @Override
    public void changePhoneClicked() {
        onboarding_.changePhoneClicked();
    }

    @Override
    public boolean isValidMRZ(String mrz) {
        return onboarding_.isValidMRZ(mrz);
    }

    @Override
    public ArrayList<PhoneCode> getPhoneCodes() {
        return onboarding_.getPhoneCodes();
    }

    @Override
    public ArrayList<String> getCountryNames() {
        return onboarding_.getCountryNames();
    }

    @Override
    public boolean isUnitedStates(String countryName) {
        return onboarding_.isUnitedStates(countryName);
    }

    @Override
    public ArrayList<String> getUnitedStates() {
        return onboarding_.getUnitedStates();
    }

    @Override
    public String findStateFromAddressLine(String line) {
        return onboarding_.findStateFromAddressLine(line);
    }

    @Override
    public String alpha3ToCountryName(String alpha3) {
        return onboarding_.alpha3ToCountryName(alpha3);
    }

    @Override
    public String alpha2ToCountryName(String alpha2) {
        return onboarding_.alpha2ToCountryName(alpha2);
    }

    @Override
    public String countryNameToAplha3(String name) {
        return onboarding_.countryNameToAplha3(name);
    }

    @Override
    public String countryNameToAplha2(String name) {
        return onboarding_.countryNameToAplha2(name);
    }
    // ---- settings and sign-in requests (CoreRequests) ----

    @Override
    public void showSettingsClicked() {
        requests_.showSettingsClicked();
    }

    @Override
    public void settingsSetUseFingerprints(boolean on) {
        requests_.settingsSetUseFingerprints(on);
    }

    @Override
    public void settingsSetUsePushNotifications(boolean on) {
        // These three settings are only stored locally here.
        put("pushNotifications", on);
    }

    @Override
    public void settingsSetPlayNotificationSound(boolean on) {
        put("sound", on);
    }

    @Override
    public void settingsSetPlayVibration(boolean on) {
        put("vibration", on);
    }

    @Override
    public void addDeviceClicked() {
        requests_.addDeviceClicked();
    }

    @Override
    public void deleteDevice(String deviceId) {
        requests_.deleteDevice(deviceId);
    }

    @Override
    public void settingsChangePinClicked() {
        go("changePin");
    }

    @Override
    public void changePinDone(String current, String pin, String repeat) {
        requests_.changePinDone(current, pin, repeat);
    }

    @Override
    public void addNewEmailClicked() {
        requests_.addNewEmailClicked();
    }

    @Override
    public void addEmailClicked(String email) {
        requests_.addEmailClicked(email);
    }

    @Override
    public void deleteEmailClicked(String email) {
        requests_.deleteEmailClicked(email);
    }

    @Override
    public void processPacket(byte[] packet) {
        requests_.processPacket(packet);
    }

    @Override
    public void enterRequestPinDone(String pin) {
        requests_.enterRequestPinDone(pin);
    }

    @Override
    public void selectEmail(int index) {
        requests_.selectEmail(index);
    }

    @Override
    public void signWithQrClicked() {
        put("qrPurpose", "sign");
        go("qrInfo");
    }

    @Override
    public void sendTest(boolean fast) {
        requests_.sendTest(fast);
    }

    @Override
    public void getFile(FileType type, FileCallback callback) {
        // Only the RPLOGO type goes to CoreRequests; every other type is fetched through
        // onboarding's "file" request.
        if (type == FileType.RPLOGO)
            requests_.getFile(type, callback);
        else
            onboarding_.getFile(type, callback);
    }
}
