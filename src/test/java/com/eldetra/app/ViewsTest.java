/*
 * Checks the app's custom keyboards and entry lines on the real layouts under Robolectric, and its
 * image helpers. The keyboard tests inflate a layout with the themed inflater, initialise its
 * lines and keyboards, and drive them by clicking key views found by name. They then assert on the
 * typed text, on whether the next key is enabled, and on what the submit listeners add to heard.
 * The image test decodes a JPEG, and a lossless JPEG 2000 that the jj2000 encoder makes at run
 * time, then saves and reloads the personal photo.
 */
package com.eldetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The custom views over the real layouts, and the image helpers. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wrapping the application in AppTheme gives the inflated layouts that theme's attributes.
     */
    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
    /**
     * Records, in order, what each submit listener reports; JUnit makes a new instance for every
     * test, so the list starts empty in each.
     */
    private final ArrayList<String> heard = new ArrayList<>();

    /**
     * Clicks the keys in order, each found by the id named pin_button_ plus its character, so "B"
     * and "E" click the keys the tests use as erase and next.
     */
    private static void press(View keys, String keyIds) {
        for (char key : keyIds.toCharArray())
            keys.findViewById(keys.getResources().getIdentifier("pin_button_" + key, "id", "com.eldetra.app")).performClick();
    }

    @Test
    public void pinKeyboardFillsLinesInTurnAndEnablesNextAtSixDigits() {
        View page = inflater.inflate(R.layout.choose_pin_ask, null);
        PinCodeLine choose = page.findViewById(R.id.choosePinCodeLineChoose);
        PinCodeLine verify = page.findViewById(R.id.choosePinCodeLineVerify);
        choose.init(PinCodeLine.PinCodeLineType.CHOOSE, inflater);
        verify.init(PinCodeLine.PinCodeLineType.VERIFY, inflater);
        PinKeysKeyboard keys = page.findViewById(R.id.choosePinKeyboard);
        keys.init(Arrays.asList(choose, verify));
        keys.setOnClickListener(() -> heard.add(choose.getPin() + "/" + verify.getPin()));
        View next = keys.findViewById(R.id.pin_button_E);

        // After five digits next stays disabled; the sixth digit enables it.
        press(keys, "12345");
        assertEquals("12345", choose.getPin());
        assertFalse(next.isEnabled());
        press(keys, "6");
        assertTrue(next.isEnabled());
        // E with six digits on the first line moves typing to the verify line, so 6 and 5 land
        // there and next disables again at two digits.
        press(keys, "E65");
        assertEquals("123456", choose.getPin());
        assertEquals("65", verify.getPin());
        assertFalse(next.isEnabled());

        // Erasing an empty line goes back to the one before.
        press(keys, "BBB7");
        // BB erases 65. The third B, on the empty line, returns to the first line without erasing
        // from it, so 7 makes 1234567 and next is enabled.
        assertEquals("", verify.getPin());
        assertEquals("1234567", choose.getPin());
        assertTrue(next.isEnabled());

        // E moves to verify again and thirteen digits follow, 123456 then seven 9s, of which the
        // line keeps the first twelve; neither E so far has fired the listener.
        press(keys, "E1234569999999");
        assertEquals("digits past 12 are dropped", "123456999999", verify.getPin());
        assertTrue(heard.isEmpty());
        // Only E on the filled verify line submits, and the listener fires although the two PINs
        // differ.
        press(keys, "E");
        assertEquals(Arrays.asList("1234567/123456999999"), heard);

        // reset clears both lines and puts typing back on the first.
        keys.reset();
        press(keys, "4");
        assertEquals("4", choose.getPin());
        assertEquals("", verify.getPin());
        keys.unblink();
    }

    @Test
    public void phoneAndNumberKeyboardsTypeEraseAndSubmit() {
        View page = inflater.inflate(R.layout.onboarding_phonenumber, null);
        PhoneNumberLine phone = page.findViewById(R.id.phoneNumberLine);
        phone.init();
        PhoneKeysKeyboard phoneKeys = page.findViewById(R.id.phoneKeyboard);
        phoneKeys.init(phone);
        phoneKeys.setOnClickListener(() -> heard.add(phone.getFullPhoneNumber()));
        assertFalse(phoneKeys.findViewById(R.id.pin_button_E).isEnabled());
        // 7700, then 9 erased by B, then 1 gives 77001; next is enabled, but E adds nothing while
        // the prefix is unset.
        press(phoneKeys, "77009B1E");
        assertEquals("77001", phone.getPhoneNumber());
        assertTrue(phoneKeys.findViewById(R.id.pin_button_E).isEnabled());
        assertTrue("no country prefix yet", heard.isEmpty());
        phone.setPhonePrefix("+44");
        press(phoneKeys, "E");
        // The full number is the prefix, a space and the digits.
        assertEquals(Arrays.asList("+44 77001"), heard);

        page = inflater.inflate(R.layout.onboarding_phonenumber_check, null);
        NumberLine code = page.findViewById(R.id.smsNumberLine);
        code.init();
        NumberKeyboard codeKeys = page.findViewById(R.id.numKeyboard);
        codeKeys.init(code);
        codeKeys.setOnClickListener(() -> heard.add(code.getNumber()));
        View next = codeKeys.findViewById(R.id.pin_button_E);
        press(codeKeys, "123");
        assertFalse("the code has 4 digits", next.isEnabled());
        // The 5 is dropped at four digits; E then submits 1234, B leaves 123 and next disables.
        press(codeKeys, "45");
        assertEquals("1234", code.getNumber());
        assertTrue(next.isEnabled());
        press(codeKeys, "EB");
        assertEquals("123", code.getNumber());
        assertFalse(next.isEnabled());
        // Both keyboards in this test share heard, so the phone number comes first.
        assertEquals(Arrays.asList("+44 77001", "1234"), heard);
    }

    @Test
    public void chipPhotosDecodeAndTheSavedPhotoRoundTrips() throws Exception {
        Bitmap photo = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The decoded JPEG keeps its 48 by 64 size.
        Bitmap decoded = ImageUtil.decodeImage(app, "image/jpeg", jpeg.toByteArray());
        assertArrayEquals(new int[] {48, 64}, new int[] {decoded.getWidth(), decoded.getHeight()});

        // A lossless JPEG 2000 (as most chips hold) of a 24x16 colour image gives back its pixels.
        byte[] head = "P6 24 16 255\n".getBytes(StandardCharsets.US_ASCII);
        // copyOf pads the header with zeros, leaving room for 24*16 pixels of three RGB bytes
        // each.
        byte[] ppm = Arrays.copyOf(head, head.length + 24 * 16 * 3);
        int[] pixels = new int[24 * 16];
        for (int i = 0; i < pixels.length; i++) {
            for (int c = 0; c < 3; c++)
                ppm[head.length + 3 * i + c] = (byte) (i * (c + 3));
            pixels[i] = 0xff000000 | (i * 3 & 0xff) << 16 | (i * 4 & 0xff) << 8 | (i * 5 & 0xff);
        }
        File in = new File(app.getCacheDir(), "in.ppm");
        File out = new File(app.getCacheDir(), "out.jp2");
        Files.write(in.toPath(), ppm);
        ParameterList defaults = new ParameterList();
        // The fourth field of each parameter row is its default; the non-null ones become the
        // fallback list behind options.
        for (String[] option : Encoder.getAllParameters())
            if (option[3] != null)
                defaults.put(option[0], option[3]);
        ParameterList options = new ParameterList(defaults);
        options.put("i", in.getPath());
        options.put("o", out.getPath());
        // file_format wraps the codestream in a JP2 file and lossless makes the coding reversible,
        // so every pixel must come back exactly.
        options.put("file_format", "on");
        options.put("lossless", "on");
        options.put("verbose", "off");
        new Encoder(options).run();
        Bitmap jp2 = ImageUtil.decodeImage(app, "image/jp2", Files.readAllBytes(out.toPath()));
        int[] got = new int[pixels.length];
        // A stride of 24 reads the image row by row, the same order as pixel index i in the PPM.
        jp2.getPixels(got, 0, 24, 0, 0, 24, 16);
        assertArrayEquals(pixels, got);

        // The saved JPEG, read back, keeps its 48 by 64 size.
        ImageUtil.savePersonalPhoto(app, jpeg.toByteArray());
        Bitmap saved = ImageUtil.getPersonalPhotoBitmap(app);
        assertArrayEquals(new int[] {48, 64}, new int[] {saved.getWidth(), saved.getHeight()});
    }
}
