/*
 * Leads the user through the identity steps: phone by SMS code, passport by MRZ scan with an
 * optional chip read, then selfie, then address with a proof photo or PDF. Progress flags go into
 * the core's shared state, and captured data goes to files in the files dir. Core forwards page
 * drawing, continue taps and UI callbacks here. Each step ends with a server call through send,
 * whose success handler records a flag and calls stepDone; stepDone takes the next unfinished step
 * from firstStep, or returns to my info when the back stack holds "myInfo". Also checks MRZ check
 * digits and answers country and US-state lookups from a JSON resource loaded once.
 */
package com.eldetra.app;

import android.util.Base64;

import org.jmrtd.lds.icao.DG1File;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The core's onboarding part: phone, passport, selfie, address, my info.
 * State: phoneCountry/phonePrefix/phoneNumber (as entered), phone and phoneConfirmed (confirmed),
 * passportNew (read, not yet sent), passport, passportSent, selfieSent, addressNew (entered, proof not
 * yet sent), address, addressSent, addressEditable, proofIsPdf, coords, myInfo (the server's copy).
 * Files under the files dir: person.jpg, passport.jpg, dg1.bin, dg2.bin, sod.bin, proof.bin.
 * A step started from my info (my info is on the back stack) returns there; else onboarding goes on
 * with the first step not done.
 */
final class CoreOnboarding {
    /** Seconds before another SMS code may be asked for. */
    static final int SMS_WAIT = 30;
    /**
     * Shares the core's state, UI and server calls.
     */
    private final Core core_;
    /**
     * Loaded on first use by countries() and kept.
     */
    private JSONObject countries_;
    /**
     * Seconds of SMS resend wait still left; periodicCheck takes one off per call.
     */
    private int smsWait_;
    /**
     * The number the last code was sent to, so a return to the verify page with the same number
     * skips a second SMS.
     */
    private String smsPhone_ = "";
    /**
     * Only one send runs at a time; a send made while this is set is dropped without a message.
     */
    private boolean sending_;

    CoreOnboarding(Core core) {
        core_ = core;
    }

    /** Shows the page of this part with that name; false when the name is not one of its pages. */
    boolean render(String page) {
        // Core.show calls this only with a UI attached, so ui is non-null here.
        UiInterface ui = core_.ui_;
        // True when the step was started from my info; the UI gets it for the phone, passport and
        // address pages.
        boolean goBack = changing();
        // Pages that show no emails get this empty list.
        ArrayList<String> none = new ArrayList<>();
        switch (page) {
            case "onboardingInfo":
                ui.showVerifyIdentityInfo(core_.flag("emailConfirmed"), core_.flag("phoneConfirmed"), identitySent());
                break;
            case "phoneEnter":
                // Nothing entered yet: MainActivity guesses the country from the location.
                ui.showPhoneNumberEnter(core_.str("phoneCountry"), core_.str("phonePrefix"), core_.str("phoneNumber"), goBack);
                break;
            case "phoneVerify":
                ui.showPhoneNumberVerify(core_.str("phonePrefix"), core_.str("phoneNumber"));
                break;
            case "phoneCheck":
                ui.showPhoneNumberCheck();
                ui.updateSmsResendWaitPeriod(smsWait_);
                break;
            case "passportOcr":
                ui.showPassportOCR(goBack);
                break;
            case "nfc":
                ui.showReadNfc();
                break;
            case "passportVerify":
                ui.showPassportVerify(info(passport(), null, "", none));
                break;
            case "selfie":
                ui.showSelfieVerify();
                break;
            case "address":
                // Read-only when a sent address exists, no new one is pending and editing was not
                // asked for.
                boolean readOnly = core_.state_.has("address") && !core_.state_.has("addressNew") && !core_.flag("addressEditable");
                ui.showResidencyProof(info(null, address(), "", none), readOnly, goBack);
                break;
            case "residencyPhoto":
                ui.showResidencyProofPhoto();
                break;
            case "residencyVerify":
                ui.showResidencyProofVerify(read("proof.bin"), core_.flag("proofIsPdf"));
                break;
            case "received":
                ui.showIdentityInfoReceived(true);
                break;
            case "myInfo":
                // The server's copy saved by openMyInfo; if none is saved, every field shows
                // blank.
                JSONObject my = core_.state_.optJSONObject("myInfo");
                if (my == null)
                    my = new JSONObject();
                ArrayList<String> emails = new ArrayList<>();
                JSONArray list = my.optJSONArray("emails");
                for (int i = 0; list != null && i < list.length(); i++)
                    emails.add(list.optString(i));
                String phone = my.optString("phone");
                JSONObject passport = my.optJSONObject("passport"), address = my.optJSONObject("address");
                // The three booleans tell the page which parts the server has.
                ui.showMyInfo(info(passport, address, phone, emails), !phone.isEmpty(), passport != null, address != null);
                break;
            default:
                return false;
        }
        return true;
    }

    /** Continue on a page of this part; false when the page is not one of its pages. */
    boolean continueClicked() {
        switch (core_.page()) {
            case "onboardingInfo":
                // With every step done, continue leads straight to idle.
                String next = firstStep();
                if (next == null)
                    core_.showIdle();
                else
                    startStep(next);
                return true;
            case "phoneVerify":
                sendSms(true);
                return true;
            case "passportVerify":
                sendPassport();
                return true;
            case "residencyVerify":
                sendAddress();
                return true;
            case "received":
                core_.showIdle();
                return true;
            case "passportOcr":
            case "nfc":
            case "selfie":
            case "residencyPhoto":
                // True so that Core does not pass these pages on to CoreRequests.
                return true; // camera and chip pages move on by themselves
            default:
                return false;
        }
    }

    void periodicCheck() {
        // Never goes below 0; the counter on screen is refreshed only on the code-entry page.
        if (smsWait_ > 0)
            smsWait_--;
        if (core_.page().equals("phoneCheck"))
            core_.ui_.updateSmsResendWaitPeriod(smsWait_);
    }

    /** A device that joined an account takes the onboarding the account has done on its other devices. */
    void loadProgress() {
        core_.background("myinfo", Core.json(), new Core.Reply() {
            @Override
            public void ok(JSONObject info) {
                // On a failure the flags are left as they were.
                if (info.has("error"))
                    return;
                core_.put("phoneConfirmed", !info.optString("phone").isEmpty());
                core_.put("passportSent", info.has("passport"));
                // The selfie counts as sent when the server reports the account under review.
                core_.put("selfieSent", info.optBoolean("underReview"));
                core_.put("addressSent", info.has("address"));
                // Redraws idle so that it shows the loaded progress.
                if (core_.page().equals("idle"))
                    core_.show("idle", AnimType.NONE);
            }
        });
    }

    /** The account is forgotten: so are the files of its onboarding. */
    void forgetFiles() {
        // write with null data deletes the file.
        for (String name : new String[]{"person.jpg", "passport.jpg", "dg1.bin", "dg2.bin", "sod.bin", "proof.bin"})
            write(name, null);
    }

    boolean needsOnboarding() {
        return !core_.flag("phoneConfirmed") || !identitySent();
    }

    /**
     * Under review exactly when the phone is confirmed and passport, selfie and address are all
     * sent.
     */
    boolean underReview() {
        return !needsOnboarding();
    }

    private boolean identitySent() {
        return core_.flag("passportSent") && core_.flag("selfieSent") && core_.flag("addressSent");
    }

    private String firstStep() {
        // Steps run in this order; the first flag not set names the page to start.
        if (!core_.flag("phoneConfirmed"))
            return "phoneEnter";
        if (!core_.flag("passportSent"))
            return "passportOcr";
        if (!core_.flag("selfieSent"))
            return "selfie";
        if (!core_.flag("addressSent"))
            return "address";
        return null;
    }

    private void startStep(String page) {
        // A step starts from the stored address with editing off, dropping any address entered but
        // not sent.
        core_.put("addressEditable", false);
        core_.put("addressNew", null);
        core_.go(page);
    }

    /** A step is done: back to my info when it was started there, else on to the next step. */
    private void stepDone() {
        // Example: the phone is confirmed, back holds ["idle", "onboardingInfo", "phoneEnter",
        // "phoneVerify"] and the passport is next. unwindTo leaves back ["idle"] with page
        // "onboardingInfo", and startStep's go pushes that page, so back becomes ["idle",
        // "onboardingInfo"] with page "passportOcr".
        if (changing()) {
            openMyInfo(false);
            return;
        }
        String next = firstStep();
        unwindTo("onboardingInfo");
        if (next == null)
            core_.go("received");
        else
            startStep(next);
    }

    /** True while a step started from my info runs. */
    private boolean changing() {
        JSONArray back = core_.state_.optJSONArray("back");
        // Any "myInfo" entry counts, wherever it is in the stack.
        for (int i = 0; back != null && i < back.length(); i++)
            if (back.optString(i).equals("myInfo"))
                return true;
        return false;
    }

    /** Drops the history after that page and makes it the current page, not yet shown. */
    private void unwindTo(String page) {
        // Takes the last occurrence. Entries before it are kept; when the page is absent, back
        // becomes ["idle"].
        JSONArray back = core_.state_.optJSONArray("back");
        int at = -1;
        for (int i = 0; back != null && i < back.length(); i++)
            if (back.optString(i).equals(page))
                at = i;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < at; i++)
            kept.put(back.optString(i));
        if (at < 0)
            kept.put("idle");
        core_.put("back", kept);
        // Set without show, so the next go or replace draws from here and pushes this page when it
        // moves on.
        core_.put("page", page);
    }

    /** A server call with the spinner; its reply is dropped when the user left the page meanwhile. */
    private void send(String path, JSONObject body, final Core.Reply reply) {
        // Returns silently while another send is waiting.
        if (sending_)
            return;
        sending_ = true;
        // Replies are matched to the page, not to Core's generation, so one is dropped only if the
        // page changed meanwhile.
        final String from = core_.page();
        if (core_.ui_ != null)
            core_.ui_.startWaitSpinner();
        core_.background(path, body, new Core.Reply() {
            @Override
            public void ok(JSONObject result) throws Exception {
                // Cleared before the page check, so even a dropped reply frees the next send.
                sending_ = false;
                if (core_.ui_ != null)
                    core_.ui_.stopWaitSpinner();
                if (!from.equals(core_.page()))
                    return;
                if (result.has("error"))
                    message(result.getString("error"));
                else
                    reply.ok(result);
            }
        });
    }

    private void message(String text) {
        if (core_.ui_ != null)
            core_.ui_.showMessage(text);
    }

    // ---- overview, phone ----

    void onboardingClicked() {
        core_.go("onboardingInfo");
    }

    void gotPhoneNumber(String country, String prefix, String number) {
        // At least four digits once other characters are removed: "12-3" has three and is
        // rejected.
        if (number == null || number.replaceAll("[^0-9]", "").length() < 4) {
            message("Please enter your phone number");
            return;
        }
        core_.put("phoneCountry", country);
        core_.put("phonePrefix", prefix);
        core_.put("phoneNumber", number);
        core_.go("phoneVerify");
    }

    /** The number as the server knows it, e.g. "+44" and "(0)7700900123" give "+447700900123". */
    private String fullPhone() {
        // Only the number loses non-digits; the prefix is used as entered.
        return core_.str("phonePrefix") + core_.str("phoneNumber").replace("(0)", "").replaceAll("[^0-9]", "");
    }

    private void sendSms(final boolean fromVerify) {
        final String phone = fullPhone();
        // During the wait: from the verify page with the same number, the user goes to code entry
        // without a new SMS; a different number sends at once; a resend request shows the seconds
        // left, e.g. "Please wait 12 seconds before asking for another code".
        if (smsWait_ > 0 && (!fromVerify || phone.equals(smsPhone_))) {
            if (fromVerify)
                core_.go("phoneCheck");
            else
                message("Please wait " + smsWait_ + " seconds before asking for another code");
            return;
        }
        send("phone/send", Core.json("phone", phone, "country", core_.str("phoneCountry")), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                // Each code sent restarts the wait.
                smsWait_ = SMS_WAIT;
                smsPhone_ = phone;
                if (fromVerify) {
                    core_.go("phoneCheck");
                } else {
                    core_.ui_.updateSmsResendWaitPeriod(smsWait_);
                    message("A new code was sent");
                }
            }
        });
    }

    void sendSmsAgainClicked() {
        if (core_.page().equals("phoneCheck"))
            sendSms(false);
    }

    void gotPhoneVerificationCode(String code) {
        // The number is taken when the code is sent and saved only after the server confirms it.
        final String phone = fullPhone();
        send("phone/confirm", Core.json("code", code), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                core_.put("phone", phone);
                core_.put("phoneConfirmed", true);
                // No wait remains, so a later phone change can ask for a code at once.
                smsWait_ = 0;
                stepDone();
            }
        });
    }

    // ---- passport, selfie ----

    void gotMRZ(String mrz) {
        // Scans that arrive after the OCR page was left are ignored.
        if (!core_.page().equals("passportOcr"))
            return;
        JSONObject passport = readMrz(mrz);
        if (passport == null) {
            message("The passport could not be read, please try again");
            return;
        }
        // A new scan: chip data of an earlier one no longer belongs to it.
        for (String name : new String[]{"dg1.bin", "dg2.bin", "sod.bin"})
            new File(core_.filesDir_, name).delete();
        core_.put("passportNew", passport);
        // Goes to the chip page when the UI reports NFC, otherwise straight to verification.
        core_.go(core_.ui_ != null && core_.ui_.isNfcAvailable() ? "nfc" : "passportVerify");
    }

    void gotNFC(byte[] dg1, byte[] dg2, byte[] sod, String mrz) {
        String text = mrz;
        try {
            // Uses the reader's MRZ text when there is one, otherwise the MRZ from DG1; a parse
            // failure gives null, and readMrz then rejects it.
            if (text == null || text.trim().isEmpty())
                text = new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo().toString();
        } catch (Exception e) {
            text = null;
        }
        JSONObject passport = readMrz(text);
        if (passport == null) {
            message("The passport chip could not be read, please try again");
            return;
        }
        write("dg1.bin", dg1);
        write("dg2.bin", dg2);
        write("sod.bin", sod);
        core_.put("passportNew", passport);
        // Already on verification: replace redraws without pushing a second entry.
        if (core_.page().equals("passportVerify"))
            core_.replace("passportVerify");
        else
            core_.go("passportVerify");
    }

    /** The reader gave up: the chip page starts reading again. */
    void nfcFailed() {
        // replace redraws the chip page without adding history.
        if (core_.page().equals("nfc"))
            core_.replace("nfc");
    }

    private JSONObject passport() {
        // A newly read passport is preferred over the one already sent.
        JSONObject passport = core_.state_.optJSONObject("passportNew");
        return passport != null ? passport : core_.state_.optJSONObject("passport");
    }

    private void sendPassport() {
        final JSONObject passport = passport();
        // Nothing to send: the step restarts from the OCR page.
        if (passport == null) {
            startStep("passportOcr");
            return;
        }
        // A missing file reads as empty bytes and goes as an empty string.
        JSONObject body = Core.json("passport", passport, "personPhoto", base64("person.jpg"), "passportPhoto", base64("passport.jpg"),
                "dg1", base64("dg1.bin"), "dg2", base64("dg2.bin"), "sod", base64("sod.bin"));
        send("passport", body, new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                core_.put("passport", passport);
                core_.put("passportSent", true);
                core_.put("selfieSent", false); // the selfie is matched with this passport
                // A sent passport always leads to the selfie, even when it was started from my
                // info.
                core_.go("selfie");
            }
        });
    }

    void gotPhoto(byte[] data, FileType type) {
        switch (type) {
            case PERSONPHOTO:
                // Kept on disk until sendPassport reads them.
                write("person.jpg", data);
                break;
            case PASSPORTPHOTO:
                write("passport.jpg", data);
                break;
            case SELFIEPHOTO:
                // A selfie is sent only while the selfie page is shown.
                if (core_.page().equals("selfie"))
                    send("selfie", Core.json("photo", Base64.encodeToString(data, Base64.NO_WRAP)), new Core.Reply() {
                        @Override
                        public void ok(JSONObject reply) {
                            core_.put("selfieSent", true);
                            stepDone();
                        }
                    });
                break;
            case RESIDENCYPHOTO:
            case RESIDENCYPDF:
                // Only the first frame counts: the page has changed when the next one comes.
                if (!core_.page().equals("residencyPhoto"))
                    return;
                // A PDF must start with the five bytes "%PDF-"; a shorter file cannot match.
                if (type == FileType.RESIDENCYPDF && !new String(data, 0, Math.min(5, data.length)).equals("%PDF-")) {
                    message("The file is not a PDF document");
                    return;
                }
                write("proof.bin", data);
                // Read by the residencyVerify page and by sendAddress.
                core_.put("proofIsPdf", type == FileType.RESIDENCYPDF);
                core_.go("residencyVerify");
                break;
            default:
                break;
        }
    }

    // ---- address ----

    private JSONObject address() {
        JSONObject address = core_.state_.optJSONObject("addressNew");
        return address != null ? address : core_.state_.optJSONObject("address");
    }

    void gotResidencyInfo(String address, String address2, String postcode, String city, String state, String countryAlpha3) {
        String country = alpha3ToCountryName(countryAlpha3);
        // The country name comes from the alpha-3 code, so an unknown code gives "" and the form
        // is rejected.
        if (address.trim().isEmpty() || postcode.trim().isEmpty() || city.trim().isEmpty() || country.isEmpty()) {
            message("Please fill in the address");
            return;
        }
        // Only the "USA" code requires a state.
        if (countryAlpha3.equals("USA") && state.trim().isEmpty()) {
            message("State is not set");
            return;
        }
        // Values are trimmed; the state is stored under "area".
        core_.put("addressNew", Core.json("address", address.trim(), "address2", address2.trim(), "postcode", postcode.trim(),
                "city", city.trim(), "area", state.trim(), "country", country, "alpha3", countryAlpha3));
        core_.put("addressEditable", false);
        core_.go("residencyPhoto");
    }

    private void sendAddress() {
        // Only a new, unsent address is sent; without one the address step starts again.
        final JSONObject address = core_.state_.optJSONObject("addressNew");
        if (address == null) {
            startStep("address");
            return;
        }
        JSONObject body = Core.json("address", address, "proof", base64("proof.bin"), "proofIsPdf", core_.flag("proofIsPdf"),
                "coords", core_.state_.optJSONObject("coords"));
        send("address", body, new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                core_.put("address", address);
                core_.put("addressNew", null);
                core_.put("addressSent", true);
                stepDone();
            }
        });
    }

    void gotCoords(double latitude, double longitude) {
        try {
            // JSONObject.put rejects NaN and infinite doubles; the throw is caught and the earlier
            // coords stay.
            core_.put("coords", Core.json("latitude", latitude, "longitude", longitude));
        } catch (IllegalArgumentException e) {
            Logger.logException(e); // not a number
        }
    }

    void editAddressClicked() {
        if (!core_.page().equals("address"))
            return;
        // Editing is turned on and the page is redrawn without adding history.
        core_.put("addressEditable", true);
        core_.replace("address");
    }

    // ---- my info ----

    void myInfoClicked() {
        openMyInfo(true);
    }

    /** Fetches what the server keeps of the user, then shows it (forward, or back from a step). */
    private void openMyInfo(final boolean forward) {
        // Goes through send, so the page must not change before the reply.
        send("myinfo", Core.json(), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                core_.put("myInfo", reply);
                if (forward) {
                    core_.go("myInfo");
                } else {
                    // Back from a step: history is trimmed to the myInfo entry, which is then
                    // drawn without a new entry.
                    unwindTo("myInfo");
                    core_.replace("myInfo");
                }
            }
        });
    }

    void changePassportClicked() {
        startStep("passportOcr");
    }

    void changeAddressClicked() {
        startStep("address");
    }

    void changePhoneClicked() {
        startStep("phoneEnter");
    }

    void getFile(FileType type, final FileCallback callback) {
        // Runs without spinner; a failure or a reply without "data" gives the callback an empty
        // array.
        core_.background("file", Core.json("type", type.name()), new Core.Reply() {
            @Override
            public void ok(JSONObject reply) {
                String data = reply.optString("data", "");
                callback.gotData(data.isEmpty() ? new byte[0] : Base64.decode(data, Base64.NO_WRAP));
            }
        });
    }

    private static MyInfo info(JSONObject p, JSONObject a, String phone, ArrayList<String> emails) {
        // A null passport or address gives blank fields.
        return new MyInfo(field(p, "firstName"), field(p, "lastName"), field(p, "nationality"), field(p, "dateOfBirth"),
                field(p, "gender"), field(p, "dateOfExpiry"), field(p, "personalNumber"), field(p, "passportNumber"), phone, emails,
                field(a, "address"), field(a, "address2"), field(a, "postcode"), field(a, "city"), field(a, "area"), field(a, "country"));
    }

    // ---- files ----

    private void write(String name, byte[] data) {
        // Null data deletes the file; a failed write is only logged.
        File file = new File(core_.filesDir_, name);
        if (data == null) {
            file.delete();
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    private byte[] read(String name) {
        try {
            // A missing or unreadable file reads as empty.
            return Files.readAllBytes(new File(core_.filesDir_, name).toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private String base64(String name) {
        return Base64.encodeToString(read(name), Base64.NO_WRAP);
    }

    // ---- MRZ (ICAO 9303, TD3: two lines of 44) ----

    boolean isValidMRZ(String mrz) {
        return checkMrz(mrz) != null;
    }

    /** The MRZ as 88 characters when its check digits hold, else null; line breaks and spaces are dropped. */
    static String checkMrz(String mrz) {
        if (mrz == null)
            return null;
        // Whitespace is removed and the text uppercased, so a two-line scan with spaces still
        // passes.
        String text = mrz.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        // 88 characters of A-Z, 0-9 and '<' starting with 'P'.
        if (!text.matches("P[A-Z0-9<]{87}"))
            return null;
        String line = text.substring(44);
        if (!line.substring(13, 19).matches("\\d{6}") || !line.substring(21, 27).matches("\\d{6}"))
            return null;
        // Each field's check digit follows it: document number 0-8 with its digit at 9, birth date
        // 13-18 at 19, expiry 21-26 at 27.
        if (!checks(line, 0, 9) || !checks(line, 13, 19) || !checks(line, 21, 27))
            return null;
        // An empty personal number may have '<' as its check digit.
        boolean noPersonal = line.substring(28, 42).replace("<", "").isEmpty() && line.charAt(42) == '<';
        if (!noPersonal && !checks(line, 28, 42))
            return null;
        // The final digit covers document number, birth date and expiry plus the personal number,
        // each with its own check digit.
        if (checkDigit(line.substring(0, 10) + line.substring(13, 20) + line.substring(21, 43)) != line.charAt(43))
            return null;
        return text;
    }

    private static boolean checks(String line, int from, int to) {
        // The check digit is the character right after the field.
        return checkDigit(line.substring(from, to)) == line.charAt(to);
    }

    /** Weights 7, 3, 1; digits count as themselves, A-Z as 10-35, '<' as 0. */
    static char checkDigit(String text) {
        // Example: "520727" gives 5×7 + 2×3 + 0×1 + 7×7 + 2×3 + 7×1 = 103, so '3'. Characters
        // other than A-Z, 0-9 and '<' never reach here, because checkMrz rejects them first.
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
            sum += value * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    /** The fields of a valid MRZ as the passport page shows them, or null. */
    private JSONObject readMrz(String mrz) {
        String text = checkMrz(mrz);
        if (text == null)
            return null;
        String line1 = text.substring(0, 44), line2 = text.substring(44);
        // Names begin after "P", the '<' filler and the three-letter code. Example:
        // "DOE<<JOHN<PAUL<<<" gives last name "DOE" and first name "JOHN PAUL".
        String[] names = line1.substring(5).split("<<", 2);
        String nationality = line2.substring(10, 13).replace("<", "");
        if (nationality.equals("D"))
            nationality = "DEU"; // Germany writes "D<<"
        // An unknown code is shown as the code itself.
        String nationalityName = alpha3ToCountryName(nationality);
        char sex = line2.charAt(20);
        return Core.json("firstName", names.length > 1 ? names[1].replace('<', ' ').trim() : "",
                "lastName", names[0].replace('<', ' ').trim(),
                "nationality", nationalityName.isEmpty() ? nationality : nationalityName,
                "dateOfBirth", date(line2.substring(13, 19), false),
                "gender", sex == 'M' ? "Male" : sex == 'F' ? "Female" : "Unspecified",
                "dateOfExpiry", date(line2.substring(21, 27), true),
                "personalNumber", line2.substring(28, 42).replace("<", ""),
                "passportNumber", line2.substring(0, 9).replace("<", ""),
                "issuingState", line1.substring(2, 5).replace("<", ""),
                "mrz", text);
    }

    /** YYMMDD as DD/MM/YYYY; a birth year after this year is of the last century, expiry is 20YY. */
    private static String date(String yymmdd, boolean expiry) {
        int yy = Integer.parseInt(yymmdd.substring(0, 2));
        // For birth, a two-digit year up to this year's last two digits means 2000s, a higher one
        // 1900s; expiry is always 2000s. The result reads day, month, year.
        int year = expiry || yy <= Calendar.getInstance().get(Calendar.YEAR) % 100 ? 2000 + yy : 1900 + yy;
        return yymmdd.substring(4, 6) + "/" + yymmdd.substring(2, 4) + "/" + year;
    }

    // ---- countries (res/raw/countries.json) ----

    private JSONObject countries() {
        if (countries_ == null) {
            try {
                // A failure logs and returns an empty object without keeping it, so the next call
                // tries again.
                countries_ = new JSONObject(core_.platform_.loadFile(FileType.COUNTRIESJSON));
            } catch (Exception e) {
                Logger.logException(e);
                return new JSONObject();
            }
        }
        return countries_;
    }

    private JSONObject country(String key, String value) {
        JSONArray list = countries().optJSONArray("countries");
        // Compares the trimmed value without case; a null value finds nothing.
        for (int i = 0; list != null && value != null && i < list.length(); i++)
            if (list.optJSONObject(i).optString(key).equalsIgnoreCase(value.trim()))
                return list.optJSONObject(i);
        return null;
    }

    private static String field(JSONObject object, String key) {
        return object == null ? "" : object.optString(key, "");
    }

    ArrayList<PhoneCode> getPhoneCodes() {
        ArrayList<PhoneCode> codes = new ArrayList<>();
        JSONArray list = countries().optJSONArray("countries");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            // Each PhoneCode holds the country's name, alpha-2 code and dialling code, in list
            // order.
            codes.add(new PhoneCode(c.optString("name"), c.optString("alpha2"), c.optString("phone")));
        }
        return codes;
    }

    ArrayList<String> getCountryNames() {
        ArrayList<String> names = new ArrayList<>();
        for (PhoneCode code : getPhoneCodes())
            names.add(code.countryName);
        return names;
    }

    boolean isUnitedStates(String countryName) {
        // Matched through the alpha-3 code, so any spelling of the name the list knows counts.
        return countryNameToAplha3(countryName).equals("USA");
    }

    ArrayList<String> getUnitedStates() {
        ArrayList<String> names = new ArrayList<>();
        JSONArray states = countries().optJSONArray("usStates");
        for (int i = 0; states != null && i < states.length(); i++)
            names.add(states.optJSONObject(i).optString("name"));
        return names;
    }

    /** The US state named in a line (an admin area or an address line): a full name, else a 2-letter code as a word. */
    String findStateFromAddressLine(String line) {
        // Full names are matched first as whole words without case, and the longest found wins.
        // Only then are the two-letter codes tried, case-sensitive, and the match found furthest
        // into the line wins: in "Springfield, IL 62701" that is the state whose code is IL, if it
        // is listed.
        JSONArray states = countries().optJSONArray("usStates");
        if (line == null || states == null)
            return "";
        String found = "";
        for (int i = 0; i < states.length(); i++) {
            String name = states.optJSONObject(i).optString("name");
            // The longest name wins: "West Virginia" over "Virginia".
            if (name.length() > found.length() && Pattern.compile("\\b" + Pattern.quote(name) + "\\b", Pattern.CASE_INSENSITIVE).matcher(line).find())
                found = name;
        }
        if (!found.isEmpty())
            return found;
        int at = -1;
        for (int i = 0; i < states.length(); i++) {
            // The last code in the line, as in "Springfield, IL 62701".
            Matcher m = Pattern.compile("\\b" + Pattern.quote(states.optJSONObject(i).optString("code")) + "\\b").matcher(line);
            while (m.find())
                if (m.start() > at) {
                    at = m.start();
                    found = states.optJSONObject(i).optString("name");
                }
        }
        return found;
    }

    String alpha3ToCountryName(String alpha3) {
        // An unknown code or name gives "", and so do the three lookups below.
        return field(country("alpha3", alpha3), "name");
    }

    String alpha2ToCountryName(String alpha2) {
        return field(country("alpha2", alpha2), "name");
    }

    String countryNameToAplha3(String name) {
        return field(country("name", name), "alpha3");
    }

    String countryNameToAplha2(String name) {
        return field(country("name", name), "alpha2");
    }
}
