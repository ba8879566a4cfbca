package com.eldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The account's devices and emails in settings, adding and deleting them, changing the PIN. */
public class SettingsTest extends RequestsBaseTest {
    private void openSettings() {
        register();
        activity.onClickIdleShowSettings(null);
        waitForPage("settings");
    }

    private ViewGroup list(int id) {
        return (ViewGroup) content().findViewById(id);
    }

    @Test
    public void deviceAddedWithPairingQrCodeAndDeleted() throws Exception {
        openSettings();
        assertEquals(2, list(R.id.settingsDeviceList).getChildCount()); // this device and its wallet
        activity.onClickSettingsAddDevice(null);
        waitForPage("addDevice");
        // Another device reads the code the page shows and joins, as a new device does by scanning.
        Bitmap code = ((BitmapDrawable) ((ImageView) content().findViewById(R.id.qrCodeImageView)).getDrawable()).getBitmap();
        // The shown bitmap's pixels are copied into an int array so ZXing can decode them back to
        // the pairing code text.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource seen = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(seen))).getText();
        // The join reply carries the new deviceId, used afterwards to check that the server
        // dropped the device.
        JSONObject joined = post("api/join", Core.json("code", read, "publicKey", "AAAA",
                "model", "Pixel 2", "version", "0.18.6"));
        activity.onClickBack(null);
        // The row count goes from 2 to 4, so the joined device adds two rows, and its own row sits
        // at index 2.
        waitFor(() -> page().equals("settings") && list(R.id.settingsDeviceList).getChildCount() == 4);
        ViewGroup other = (ViewGroup) list(R.id.settingsDeviceList).getChildAt(2);
        assertEquals("Pixel 2", ((TextView) other.findViewById(R.id.settingsDeviceName)).getText().toString());

        // The row's delete button opens a confirmation page naming the device; Continue performs
        // the deletion.
        other.findViewById(R.id.settingsDeviceDelete).performClick();
        assertEquals("deleteDevice", page());
        assertTrue(text(R.id.textViewDeleteDeviceName).contains("Pixel 2"));
        activity.onClickContinue(null);
        waitFor(() -> page().equals("settings") && list(R.id.settingsDeviceList).getChildCount() == 2);
        assertNull(server.devices.get(joined.optString("deviceId")));

        // The account's last device stays.
        list(R.id.settingsDeviceList).getChildAt(0).findViewById(R.id.settingsDeviceDelete).performClick();
        // Deleting the only remaining device fails with a message and leaves the confirmation page
        // open, which is why two Back presses are needed to reach idle.
        activity.onClickContinue(null);
        assertEquals("The account's only device can't be deleted", message());
        activity.onClickBack(null);
        assertEquals("settings", page());
        activity.onClickBack(null);
        assertEquals("idle", page());
    }

    @Test
    public void deletingThisDeviceForgetsTheAccount() throws Exception {
        register();
        // Set beforehand so that its clearing after deletion can be seen.
        core().put("phoneConfirmed", true); // as a confirmed phone number leaves it
        // Pairing and joining a second device through the API keeps this device from being the
        // account's last, so its deletion is allowed.
        JSONObject pair = post("api/pair", Core.json("deviceId", core().str("deviceId"), "token", core().str("token")));
        post("api/join", Core.json("code", pair.getString("code"), "publicKey", "AAAA"));
        activity.onClickIdleShowSettings(null);
        waitForPage("settings");
        list(R.id.settingsDeviceList).getChildAt(0).findViewById(R.id.settingsDeviceDelete).performClick();
        activity.onClickContinue(null);
        // After deleting itself the app returns to the activate page with the phone confirmation
        // cleared, while the push id is kept for a new registration.
        waitForPage("activate");
        assertFalse(core().flag("phoneConfirmed"));
        assertEquals("push-1", core().str("pushId"));
    }

    @Test
    public void pinChangedOnlyWithRightCurrentPinAndEqualNewOnes() {
        openSettings();
        activity.onClickSettingsChangePin(null);
        assertEquals("changePin", page());
        // Each row holds the current PIN, the new PIN, its repeat and the expected message; only
        // the last row succeeds, and the failing rows leave the changePin page open for the next
        // try.
        String[][] tries = {{"111111", "222222", "222222", "Wrong PIN"}, {PIN, "222222", "333333", "PIN codes do not match"},
                {PIN, "222222", "222222", "PIN changed"}};
        for (String[] pins : tries) {
            typePin(R.id.changePinKeyboard, pins[0], pins[1], pins[2]);
            assertEquals(pins[3], message());
        }
        assertEquals("settings", page());
        // The third try stored the new PIN, so it now passes the check.
        assertTrue(core().checkPin("222222"));
    }

    @Test
    public void emailAddedWithConfirmationAndDeleted() {
        openSettings();
        activity.addNewEmailClicked(null);
        assertEquals("addEmail", page());
        // The second try differs from the registered email only in letter case and must still
        // count as a duplicate; the last try has no error text to check because it succeeds.
        String[][] tries = {{"work@", "Email is not valid"}, {"Ann@Example.COM", "This email is already added"}, {"work@example.com", ""}};
        for (String[] email : tries) {
            ((EditText) content().findViewById(R.id.editTextEmail)).setText(email[0]);
            activity.onClickAddEmail(null);
            if (!email[1].isEmpty())
                assertEquals(email[1], text(R.id.textViewErrorMsg));
        }
        assertEquals("A confirmation link was sent to work@example.com", message());
        // The new email is listed at once, before it is confirmed.
        waitFor(() -> page().equals("settings") && list(R.id.settingsEmailList).getChildCount() == 2);

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.mail("work@example.com"))));
        assertEquals("work@example.com is confirmed", message());
        assertTrue(server.accountOf(EMAIL).confirmed.get("work@example.com"));

        // Row 1 is the email added above; row 0 is the registered one.
        list(R.id.settingsEmailList).getChildAt(1).findViewById(R.id.emailDelete).performClick();
        assertEquals("deleteEmail", page());
        assertEquals("work@example.com", text(R.id.textViewEmail));
        activity.onClickContinue(null);
        waitFor(() -> page().equals("settings") && list(R.id.settingsEmailList).getChildCount() == 1);
        // Only the registered email remains on the server's account.
        assertEquals(List.of(EMAIL), server.accountOf(EMAIL).emails);
    }
}
