// The onboarding part of the server stand-in: phone with SMS code, passport, selfie, address with
// its proof, and what the account holds ("my info"). The "SMS" codes are kept in the account's data
// where a run reads them (sms(server, phone)).
package com.eldetra.stubs.server;

import com.eldetra.stubs.server.AccountServer.Account;
import com.eldetra.stubs.server.AccountServer.Refused;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every onboarding step in the calling account's data object. phone/send adds a random
 * four-digit code to the list for that number, and a different number starts a new list.
 * phone/confirm accepts only the newest code, then stores the phone and drops the list. A new
 * passport clears any selfie, and a selfie needs a passport first. myinfo reports underReview once
 * a phone, a selfie and an address are all stored.
 */
public final class OnboardingApi {
    private static final SecureRandom random_ = new SecureRandom();

    private OnboardingApi() {
    }

    /** The codes "sent" by SMS to that number (e.g. "+447700900123"), oldest first. */
    public static List<String> sms(AccountServer server, String phone) {
        List<String> codes = new ArrayList<>();
        synchronized (server) {
            for (Account account : server.accounts.values()) {
                JSONObject sms = account.data.optJSONObject("sms");
                JSONArray sent = sms == null || !sms.optString("phone").equals(phone) ? null : sms.optJSONArray("codes");
                for (int i = 0; sent != null && i < sent.length(); i++)
                    codes.add(sent.optString(i));
            }
        }
        return codes;
    }

    static void install(AccountServer server) {
        server.on("api/phone/send", body -> {
            Account account = server.auth(body).account;
            String phone = body.getString("phone");
            if (!phone.matches("\\+[0-9]{7,15}"))
                throw new Refused("The phone number is not valid");
            JSONObject sms = account.data.optJSONObject("sms");
            if (sms == null || !sms.optString("phone").equals(phone))
                sms = new JSONObject().put("phone", phone).put("codes", new JSONArray());
            sms.getJSONArray("codes").put(String.format("%04d", random_.nextInt(10000)));
            account.data.put("sms", sms);
            return new JSONObject();
        });
        server.on("api/phone/confirm", body -> {
            Account account = server.auth(body).account;
            JSONObject sms = account.data.optJSONObject("sms");
            JSONArray codes = sms == null ? new JSONArray() : sms.getJSONArray("codes");
            if (codes.length() == 0 || !codes.getString(codes.length() - 1).equals(body.optString("code")))
                throw new Refused("The code is not correct");
            account.data.put("phone", sms.getString("phone"));
            account.data.remove("sms");
            return new JSONObject();
        });
        server.on("api/passport", body -> {
            Account account = server.auth(body).account;
            JSONObject passport = body.getJSONObject("passport");
            if (passport.optString("passportNumber").isEmpty() || passport.optString("lastName").isEmpty())
                throw new Refused("The passport data is incomplete");
            for (String key : new String[]{"personPhoto", "passportPhoto", "dg1", "dg2", "sod"})
                account.data.put(key, body.optString(key));
            account.data.put("passport", passport);
            account.data.remove("selfie");
            return new JSONObject();
        });
        server.on("api/selfie", body -> {
            Account account = server.auth(body).account;
            if (!account.data.has("passport"))
                throw new Refused("Please scan your passport first");
            if (body.optString("photo").isEmpty())
                throw new Refused("No photo");
            account.data.put("selfie", body.getString("photo"));
            return new JSONObject();
        });
        server.on("api/address", body -> {
            Account account = server.auth(body).account;
            JSONObject address = body.getJSONObject("address");
            for (String key : new String[]{"address", "postcode", "city", "alpha3"})
                if (address.optString(key).isEmpty())
                    throw new Refused("The address is incomplete");
            if (address.getString("alpha3").equals("USA") && address.optString("area").isEmpty())
                throw new Refused("State is not set");
            if (body.optString("proof").isEmpty())
                throw new Refused("No proof of address");
            account.data.put("address", address).put("proof", body.getString("proof"))
                    .put("proofIsPdf", body.optBoolean("proofIsPdf")).put("coords", body.optJSONObject("coords"));
            return new JSONObject();
        });
        server.on("api/myinfo", body -> {
            Account account = server.auth(body).account;
            JSONObject data = account.data;
            return new JSONObject().put("emails", new JSONArray(account.emails)).put("phone", data.optString("phone"))
                    .put("passport", data.optJSONObject("passport")).put("address", data.optJSONObject("address"))
                    .put("underReview", data.has("phone") && data.has("selfie") && data.has("address"));
        });
        server.on("api/file", body -> {
            JSONObject data = server.auth(body).account.data;
            String type = body.getString("type");
            String key = type.equals("PERSONPHOTO") ? "personPhoto" : type.equals("PASSPORTPHOTO") ? "passportPhoto"
                    : type.equals("SELFIEPHOTO") ? "selfie" : type.startsWith("RESIDENCY") ? "proof" : "";
            return new JSONObject().put("data", data.optString(key));
        });
    }
}
