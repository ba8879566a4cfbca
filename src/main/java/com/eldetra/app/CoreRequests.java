/*
 * Drives the settings pages and the handling of sign-in requests on top of a shared Core, which
 * holds the JSON state, the UI, the platform hooks and the server calls. Settings are fetched from
 * the server, kept in the state under "settings" and rebuilt into a Settings object each time a
 * page is drawn. A sign-in request id arrives by push packet, idle poll or QR code, and fetch and
 * start turn it into a stored "request" with an absolute expiry. Approval goes through a PIN, a
 * fingerprint or a plain Continue, then email choice, then a signed approve call; periodicCheck
 * counts the request down and drops it when it runs out.
 */
package com.eldetra.app;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The core's settings and sign-in request part. A request arrives as a push
 * packet (UTF-8 JSON {"requestId": id}), by the poll of the idle page, or from a scanned QR code
 * (the request id); it is kept in the state ("request") until approved, declined or expired.
 */
final class CoreRequests {
    /** The idle page asks the server for pending requests every this many periodic checks (1 s). */
    private static final int POLL_TICKS = 5;
    /**
     * Shared with the rest of the app: its state_, ui_ and platform_ are read and changed directly
     * here.
     */
    private final Core core_;
    /**
     * Advanced only while the idle page shows and the device is registered, because the
     * short-circuit in periodicCheck stops earlier; with POLL_TICKS 5 a poll starts on counts 5,
     * 10, 15 and so on.
     */
    private int ticks_;
    /**
     * Set before the pending poll and cleared in its reply, so a new poll never starts while one
     * is still waiting.
     */
    private boolean pollBusy_;
    /** The request being fetched for a push or poll, so that both at once show it once. */
    private String fetching_ = "";

    CoreRequests(Core core) {
        core_ = core;
    }

    /** Shows the page of this part with that name; false when the name is not one of its pages. */
    boolean render(String page) {
        UiInterface ui = core_.ui_;
        switch (page) {
            case "settings": ui.showSettings(settings()); return true;
            case "changePin": ui.showPinCodeChange(); return true;
            case "addDevice": ui.showAddDevicePage(core_.str("pairCode")); return true;
            // Splits the devices into the one whose id matches the stored "deleteDevice" and the
            // rest; with no match the name stays empty, and with several matches the last one
            // wins.
            case "deleteDevice":
                String name = "";
                ArrayList<String> others = new ArrayList<>();
                for (Device device : settings().devices)
                    if (device.deviceId.equals(core_.str("deleteDevice")))
                        name = device.name;
                    else
                        others.add(device.name);
                ui.showDeleteDeviceWarning(name, others);
                return true;
            case "addEmail": ui.showAddEmail(core_.str("newEmail"), core_.str("newEmailError")); return true;
            case "deleteEmail": ui.showDeleteEmailWarning(core_.str("deleteEmail")); return true;
            case "request": renderRequest(); return true;
            case "selectEmail":
                JSONArray emails = emails();
                // optString gives an empty string past the end of the array, so fewer than three
                // emails leave the remaining slots empty.
                ui.showSelectEmail(emails.optString(0), emails.optString(1), emails.optString(2));
                return true;
            default: return false;
        }
    }

    /** Continue on a page of this part; false when the page is not one of its pages. */
    boolean continueClicked() {
        switch (core_.page()) {
            case "deleteDevice":
                // Captured before the call so the reply compares the id that was deleted, not
                // whatever the state holds by then.
                final String id = core_.str("deleteDevice");
                core_.call("deleteDevice", Core.json("id", id), new Core.Reply() {
                    @Override
                    public void ok(JSONObject reply) {
                        // Deleting this device's own entry ends the account here; any other device
                        // only reloads the list.
                        if (id.equals(core_.str("deviceId")))
                            forgetAccount();
                        else
                            loadSettings(false);
                    }
                });
                return true;
            case "deleteEmail":
                core_.call("deleteEmail", Core.json("email", core_.str("deleteEmail")), new Core.Reply() {
                    @Override
                    public void ok(JSONObject reply) {
                        loadSettings(false);
                    }
                });
                return true;
            case "request":
                // Requests that need a PIN go on through enterRequestPinDone or biometricGotData
                // instead, so Continue does nothing for them but is still handled.
                if (!request().optBoolean("needPin"))
                    chooseEmail();
                return true;
            case "selectEmail":
                // The email is picked through selectEmail(index), so Continue is consumed without
                // action.
                return true;
            default:
                return false;
        }
    }

    // ---- settings ----

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        // A null or missing array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.optString(i));
        return list;
    }

    /** The settings as the server last sent them (state "settings"). */
    private Settings settings() {
        JSONObject data = core_.state_.optJSONObject("settings");
        // Before the first fetch there are no settings, so all lists come out empty.
        if (data == null)
            data = new JSONObject();
        ArrayList<Device> devices = new ArrayList<>();
        JSONArray list = data.optJSONArray("devices");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject device = list.optJSONObject(i);
            devices.add(new Device(device.optString("name"), device.optString("id"), strings(device.optJSONArray("wallets"))));
        }
        // The fingerprint switch reflects the local flag, not the server's reply.
        return new Settings(core_.flag("fingerprints"), strings(data.optJSONArray("emails")), devices);
    }

    /** Fetches the settings, then shows them: forward, or back to them from a page after them. */
    void loadSettings(final boolean forward) {
        core_.call("settings", Core.json(), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                // Stored before navigating so the settings page renders from the fresh reply.
                core_.put("settings", reply);
                if (forward)
                    core_.go("settings");
                else
                    backToSettings();
            }
        });
    }

    /** Back to the settings page, as if back was pressed on the pages after it. */
    private void backToSettings() {
        JSONArray back = core_.state_.optJSONArray("back");
        JSONArray kept = new JSONArray();
        // Entries before the first "settings" are kept, it and everything after are dropped; for
        // back ["idle", "settings", "addEmail"] the result is ["idle"], and with no "settings" the
        // whole list stays.
        for (int i = 0; back != null && i < back.length() && !back.optString(i).equals("settings"); i++)
            kept.put(back.optString(i));
        core_.put("back", kept);
        core_.show("settings", AnimType.PREV);
    }

    private void message(String text) {
        // Skipped when no UI is attached.
        if (core_.ui_ != null)
            core_.ui_.showMessage(text);
    }

    private void refusePin(String text) {
        core_.ui_.showMessage(text);
        // Clears the entered digits so the user can try again.
        core_.ui_.resetPinKeyboard();
    }

    void showSettingsClicked() {
        loadSettings(true);
    }

    void settingsSetUseFingerprints(boolean on) {
        // Turning off cancels any registration in progress and removes the stored blob, so
        // biometric() becomes false at once.
        if (!on) {
            core_.stopRegisteringBiometric();
            core_.state_.remove("bioBlob");
            core_.put("fingerprints", false);
            return;
        }
        if (core_.flag("fingerprints"))
            return;
        // When fingerprints are unavailable or registration does not start, the page is redrawn;
        // when it starts, biometricRegistered redraws it later.
        if (!core_.ui_.isBiometricAvailable())
            message("Fingerprints are not available");
        else if (core_.registerBiometric())
            return;
        core_.show("settings", AnimType.NONE); // the switch shows that fingerprints stay off
    }

    /** Fingerprints were turned on from the settings switch and the finger was read. */
    void biometricRegistered() {
        if (core_.page().equals("settings"))
            core_.show("settings", AnimType.NONE);
    }

    void addDeviceClicked() {
        core_.call("pair", Core.json(), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) throws Exception {
                // getString throws when the reply has no code, so the page is not opened then.
                core_.put("pairCode", reply.getString("code"));
                core_.go("addDevice");
            }
        });
    }

    void deleteDevice(String deviceId) {
        core_.put("deleteDevice", deviceId);
        core_.go("deleteDevice");
    }

    /** This device was deleted from its account: it forgets all of the account and starts again from activation. */
    private void forgetAccount() {
        // The state is replaced by a new object that keeps only the push id, dropping settings,
        // PIN data, blob and any request.
        core_.state_ = Core.json("pushId", core_.str("pushId"));
        core_.onboarding_.forgetFiles();
        core_.root("activate");
    }

    void changePinDone(String current, String pin, String repeat) {
        // The current PIN is checked before the match, and the new PIN is set only when both pass.
        if (!core_.checkPin(current)) {
            refusePin("Wrong PIN");
        } else if (!pin.equals(repeat)) {
            refusePin("PIN codes do not match");
        } else {
            core_.setPin(pin);
            message("PIN changed");
            // Returns by trimming the back list, so the PIN page is not left behind on it.
            backToSettings();
        }
    }

    void addNewEmailClicked() {
        // Clears any address and error left from a previous attempt.
        core_.put("newEmail", "");
        core_.put("newEmailError", "");
        core_.go("addEmail");
    }

    private void refuseEmail(String email, String error) {
        // Keeps the typed address so the page redraws in place with it and the error.
        core_.put("newEmail", email);
        core_.put("newEmailError", error);
        core_.show("addEmail", AnimType.NONE);
    }

    void addEmailClicked(String email) {
        // The trimmed address is used for the check, the duplicate test and the server call alike.
        final String address = email.trim();
        if (!Core.EMAIL.matcher(address).matches()) {
            refuseEmail(address, "Email is not valid");
            return;
        }
        for (String added : settings().emails)
            if (added.equalsIgnoreCase(address)) {
                refuseEmail(address, "This email is already added");
                return;
            }
        core_.call("addEmail", Core.json("email", address), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                // The server reports an address taken by another account with "used", and the page
                // then shows that error.
                if (reply.optBoolean("used")) {
                    refuseEmail(address, "This email is used by another account");
                    return;
                }
                message("A confirmation link was sent to " + address);
                loadSettings(false);
            }
        });
    }

    /** A confirmation link of an email added in settings was opened. */
    void emailConfirmed(String email) {
        message(email + " is confirmed");
    }

    void deleteEmailClicked(String email) {
        core_.put("deleteEmail", email);
        core_.go("deleteEmail");
    }

    // ---- sign-in requests ----

    /** The request being answered, or an empty object. */
    private JSONObject request() {
        JSONObject request = core_.state_.optJSONObject("request");
        return request == null ? new JSONObject() : request;
    }

    /** The emails the relying party lets the user choose from (none, one, or up to three). */
    private JSONArray emails() {
        JSONArray emails = request().optJSONArray("emails");
        return emails == null ? new JSONArray() : emails;
    }

    private void dropRequest() {
        core_.state_.remove("request");
        core_.save();
    }

    private int secondsLeft() {
        // Rounds the remaining milliseconds up; 1500 ms left gives 2, 200 ms past gives 0, and a
        // request without "expires" gives a large negative count and so counts as expired.
        return (int) Math.ceil((request().optLong("expires") - System.currentTimeMillis()) / 1000.0);
    }

    private boolean biometric() {
        // Both the switch and a stored blob are needed to offer the fingerprint.
        return core_.flag("fingerprints") && !core_.str("bioBlob").isEmpty();
    }

    private void renderRequest() {
        JSONObject r = request();
        // A request that ran out while the app was away is dropped instead of shown.
        if (secondsLeft() <= 0) {
            dropRequest();
            core_.showIdle();
            return;
        }
        // No PIN means a plain approve; a PIN request also offers the fingerprint when it is set
        // up.
        RequestState state = !r.optBoolean("needPin") ? RequestState.APPROVE
                : biometric() ? RequestState.PIN_AND_BIOMETRIC : RequestState.PIN;
        core_.ui_.showRequest(new Request(r.optString("rpName"), r.optString("title"), r.optInt("timeout"),
                r.optString("descriptionCaption"), r.optString("descr"), new byte[0]), state);
        core_.ui_.updateTimeout(secondsLeft());
        if (state == RequestState.PIN_AND_BIOMETRIC)
            core_.ui_.biometricSecureData(false, Base64.decode(core_.str("bioBlob"), Base64.NO_WRAP));
    }

    /** A fetched request is kept and shown; one that came by push or poll also wakes and notifies. */
    private void start(String id, JSONObject request, boolean notify) throws JSONException {
        // The timeout is in seconds; timeout 60 at time T gives expires T + 60000. getInt throws
        // when it is missing, so nothing is kept or shown.
        request.put("id", id).put("expires", System.currentTimeMillis() + request.getInt("timeout") * 1000L);
        core_.put("request", request);
        if (notify) {
            PlatformInterface platform = core_.platform_;
            platform.wakeLock();
            // Each of these settings counts as on when the state has no value for it.
            if (core_.state_.optBoolean("pushNotifications", true))
                platform.showNotification(request.optString("rpName"), request.optString("title"));
            if (core_.state_.optBoolean("sound", true))
                platform.playNotificationSound();
            if (core_.state_.optBoolean("vibration", true))
                platform.playVibration();
            // The app is brought forward only when it is not already resumed.
            if (!core_.isResumed())
                platform.showApp();
        }
        core_.go("request");
    }

    private void fetch(final String id) {
        // A push and a poll for the same id, or an id already being answered, start only one
        // fetch.
        if (id.equals(fetching_) || id.equals(request().optString("id")))
            return;
        fetching_ = id;
        core_.background("request", Core.json("requestId", id), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) throws Exception {
                // Cleared on any reply so the same id can be fetched again later; an error reply
                // is only logged.
                fetching_ = "";
                if (reply.has("error"))
                    core_.log("request " + id + ": " + reply.getString("error"));
                else
                    start(id, reply, true);
            }
        });
    }

    void processPacket(byte[] packet) {
        try {
            // Bad JSON or a packet without "requestId" throws JSONException and is only logged.
            fetch(new JSONObject(new String(packet, StandardCharsets.UTF_8)).getString("requestId"));
        } catch (JSONException e) {
            core_.log("bad packet: " + e.getMessage());
        }
    }

    void periodicCheck() {
        String page = core_.page();
        // While a request is open each check refreshes the countdown, and when it reaches zero the
        // request is dropped and the idle page shown.
        if (page.equals("request") || page.equals("selectEmail")) {
            if (secondsLeft() > 0) {
                core_.ui_.updateTimeout(secondsLeft());
                return;
            }
            dropRequest();
            message("The request has expired");
            core_.showIdle();
        } else if (page.equals("idle") && core_.isRegistered() && ++ticks_ % POLL_TICKS == 0 && !pollBusy_) {
            pollBusy_ = true;
            core_.background("pending", Core.json(), new Core.Reply() {
                @Override
                public void ok(JSONObject reply) {
                    pollBusy_ = false;
                    String id = reply.optString("requestId");
                    // The page is checked again because the user may have left idle while the poll
                    // was running.
                    if (!id.isEmpty() && core_.page().equals("idle"))
                        fetch(id);
                }
            });
        }
    }

    void processQrCode(final String code) {
        // Fetched with call rather than background and started without notifying, since the user
        // is already in the app scanning.
        core_.call("request", Core.json("requestId", code.trim()), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) throws Exception {
                core_.put("qrPurpose", "");
                start(code.trim(), reply, false);
            }
        });
    }

    void enterRequestPinDone(String pin) {
        // A correct PIN stops any fingerprint reading still running before going on.
        if (!core_.checkPin(pin)) {
            refusePin("Wrong PIN");
            return;
        }
        if (biometric())
            core_.ui_.biometricCancelReading();
        chooseEmail();
    }

    /** The fingerprint decrypted the blob for approving a request. */
    void biometricGotData(byte[] data) {
        // Results that arrive after the request page has been left are ignored.
        if (!core_.page().equals("request"))
            return;
        if (core_.checkBiometricSecret(data))
            chooseEmail();
        else
            message("Fingerprint is not recognised");
    }

    /** With more than one email to choose from the user picks one first. */
    private void chooseEmail() {
        // With no emails optString(0) gives an empty string, so the approval goes out with an
        // empty email; with one it is used directly.
        if (emails().length() > 1)
            core_.replace("selectEmail");
        else
            approve(emails().optString(0));
    }

    void selectEmail(int index) {
        // An index past the end gives an empty email, as optString returns an empty string.
        approve(emails().optString(index));
    }

    /** Signs the request's challenge with the device key; the server checks it with the registered public key. */
    private void approve(String email) {
        JSONObject r = request();
        // The challenge arrives in Base64 and is decoded before signing.
        String signature = core_.signatureOf(Base64.decode(r.optString("challenge"), Base64.NO_WRAP));
        core_.call("approve", Core.json("requestId", r.optString("id"), "signature", signature, "email", email), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                // The request is dropped only after the server accepts the approval; on no reply
                // it stays shown until it expires.
                dropRequest();
                core_.showIdle();
            }
        });
    }

    void cancelRequest() {
        String page = core_.page();
        if (!page.equals("request") && !page.equals("selectEmail"))
            return;
        if (biometric())
            core_.ui_.biometricCancelReading();
        // The decline is sent without waiting; the request is dropped and idle shown at once.
        core_.background("decline", Core.json("requestId", request().optString("id")), Core.IGNORE);
        dropRequest();
        core_.showIdle();
    }

    void sendTest(boolean fast) {
        // Asks the server for a test request, sent at once or with a delay of 3.
        core_.call("test", Core.json("delay", fast ? 0 : 3), Core.IGNORE);
    }

    void getFile(FileType type, final FileCallback callback) {
        core_.background("logo", Core.json("requestId", request().optString("id")), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) throws Exception {
                // An error reply gives the callback an empty array instead of a logo.
                callback.gotData(reply.has("error") ? new byte[0] : Base64.decode(reply.getString("logo"), Base64.NO_WRAP));
            }
        });
    }
}
