/*
 * Walks a registered user through onboarding and my info by calling MainActivity's handlers. It
 * feeds in the camera, picker, NFC and location inputs Robolectric cannot produce, then checks
 * pages, views and what AccountServer stored. The private helpers chain: toPhoneCheck registers
 * and asks for an SMS, toPassportVerify confirms it and hands in a scan, toAddress passes the
 * selfie, and onboardAll sends a PDF proof. OpenChip answers passport chip commands from a static
 * map of files, which the test fills before the tag is handed over. The last test checks MRZ check
 * digits on the core alone.
 */
package com.eldetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldetra.app.Models.PassInfoType;
import com.eldetra.app.Models.PassportResult;
import com.eldetra.stubs.server.OnboardingApi;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.json.JSONObject;
import org.junit.Test;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Onboarding and my info, from MainActivity through the core and the server stand-in, and their rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest extends AppTestBase {
    static final String EMAIL = "pat@example.org";
    static final String PHONE = "+12025550143";
    /** The ICAO 9303 specimen passport. */
    static final String SPECIMEN = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10";
    /** A page with a blue square in its middle. */
    static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]/Contents 4 0 R>>endobj\n"
            + "4 0 obj<</Length 27>>stream\n0 0 1 rg 50 50 100 100 re f\nendstream endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes();

    /** A made-up passport's MRZ; JMRTD works out its check digits. */
    static MRZInfo passport(String surname, String number) {
        // The fields in order are document code, issuing state, surname, given names, number,
        // nationality, birth date as yymmdd, gender, expiry as yymmdd and personal number. For
        // example, 850315 shows as 15/03/1985 and 310101 as 01/01/2031 on the passport page.
        return new MRZInfo("P", "GBR", surname, "JANE ANN", number, "GBR", "850315", Gender.FEMALE, "310101", "AB12345");
    }

    private void setText(int id, String text) {
        ((TextView) content().findViewById(id)).setText(text);
    }

    private JSONObject data() {
        return server.accountOf(EMAIL).data;
    }

    /** Registered, the overview's first step (the phone) entered, the code asked for. */
    private void toPhoneCheck() {
        signUp(EMAIL);
        activity.onClickIdleOnboarding(null);
        activity.onClickContinue(null);
        assertEquals("phoneEnter", page());
        // Without a location permission the country starts blank.
        assertEquals("no location: no country yet", "", text(R.id.txtCountry));
        activity.onClickCountry(null);
        idle();
        List<PhoneCode> codes = core().getPhoneCodes();
        for (int i = 0; i < codes.size(); i++)
            if (codes.get(i).countryName.equals("United States"))
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        typePin(R.id.phoneKeyboard, "2025550143");
        activity.onClickPhoneNumberVerifyContinue(null);
        waitForPage("phoneCheck");
    }

    /** A 240x320 picture: a face on blue, or else a landscape. */
    private static Bitmap picture(boolean face) {
        Bitmap bmp = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        canvas.drawColor(face ? Color.rgb(60, 90, 160) : Color.rgb(150, 200, 240));
        paint.setColor(face ? Color.rgb(230, 190, 160) : Color.rgb(60, 140, 60));
        if (face) {
            // The face is a skin-coloured oval with two dark eyes and a mouth; the landscape is a
            // green lower half under a sky colour.
            canvas.drawOval(60, 70, 180, 250, paint);
            paint.setColor(Color.rgb(40, 30, 30));
            canvas.drawCircle(95, 140, 10, paint);
            canvas.drawCircle(145, 140, 10, paint);
            canvas.drawRect(100, 200, 140, 210, paint);
        } else
            canvas.drawRect(0, 160, 240, 320, paint);
        return bmp;
    }

    /** Hands the picture as a frame to the camera view's frame listener, as the camera would. */
    private void frame(Bitmap picture) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(picture, rgba);
        // mListener is a private field of the OpenCV camera view, read by reflection to call the
        // activity's frame handler directly. The lambda serves the picture as the frame's RGBA.
        CameraBridgeViewBase.CvCameraViewListener2 listener = ReflectionHelpers.getField(activity.getOcrCameraView(), "mListener");
        listener.onCameraFrame(() -> rgba);
    }

    /** Waits for the task a frame started and returns its result; a throw in it fails the test. */
    private static <T> T result(AsyncTask<?, ?, T> task) {
        try {
            // Blocks until the task ends. An exception from its work comes out of get wrapped and
            // is turned into a test failure.
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Phone confirmed, the camera allowed: a frame on the scan page runs the MRZ engine stand-in,
     * which reads nothing, so the scan (face, page, MRZ) is handed in where the engine's result arrives.
     */
    private void toPassportVerify() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        toPhoneCheck();
        // The last code sent to the number is the one typed.
        typePin(R.id.numKeyboard, last(OnboardingApi.sms(server, PHONE)));
        waitForPage("passportOcr");
        scan();
    }

    /** The scan of the DOE passport, handed in on the scan page. */
    private void scan() {
        frame(picture(true));
        // The task's own result is null, since nothing was read from the frame.
        assertNull(result(activity.extractPassportTask_));
        PassportResult scan = new PassportResult();
        scan.passInfoType = new PassInfoType();
        scan.passInfoType.DocumentNum = "123456789";
        scan.passInfoType.OriginalCharactor = passport("DOE", "123456789").toString();
        scan.faceBitmap = picture(true);
        scan.passportBitmap = picture(false);
        // Calling onPostExecute directly hands this result in on the main thread, as if the task
        // had finished with it.
        activity.extractPassportTask_.onPostExecute(scan);
    }

    /** The selfie page's frame of another picture scores lower and is not sent; one of the passport's face is. */
    private void toAddress() {
        toPassportVerify();
        activity.onClickContinue(null);
        waitForPage("selfie");
        frame(picture(false));
        // The landscape frame gets a score, but resultJpeg stays null, so no selfie is taken from
        // it.
        float other = result(activity.faceVerifyTask_);
        idle();
        assertNull(activity.faceVerifyTask_.resultJpeg);
        // The passport face, scaled up twice to 480x640, must score higher and move on to the
        // address page.
        frame(Bitmap.createScaledBitmap(picture(true), 480, 640, true));
        assertTrue(other < result(activity.faceVerifyTask_));
        waitForPage("address");
    }

    private void fillAddress(String country, String state) {
        setText(R.id.editTextResidencyAddress, "1 Main Street");
        setText(R.id.editTextResidencyPostcode, "90210");
        setText(R.id.editTextResidencyCity, "Springfield");
        // The country goes through setCountryName while the state is typed into the area field;
        // the tests leave the state empty for Germany.
        activity.setCountryName(country);
        setText(R.id.textViewResidencyArea, state);
        activity.onClickResidencyInfo(null);
    }

    /** The PDF picker's result, as Android hands it back. */
    private void pickPdf() {
        Uri uri = Uri.parse("content://docs/proof.pdf");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PDF));
        // Registers the PDF bytes behind a content URI and replies to SELECT_PDF_FILE as the
        // system picker would.
        activity.onActivityResult(MainActivity.SELECT_PDF_FILE, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void onboardAll() {
        toAddress();
        fillAddress("Germany", "");
        waitForPage("residencyPhoto");
        pickPdf();
        activity.onClickContinue(null);
        waitForPage("received");
    }

    private static String last(List<String> list) {
        // An empty list throws here, since index -1 is out of range.
        return list.get(list.size() - 1);
    }

    @Test
    public void overviewStartsWithTheFirstStepNotDone() {
        signUp(EMAIL);
        assertEquals(View.VISIBLE, content().findViewById(R.id.buttonOnboarding).getVisibility());
        activity.onClickIdleOnboarding(null);
        assertEquals("onboardingInfo", page());
        activity.onClickContinue(null);
        assertEquals("phoneEnter", page());
        // Back from the phone page returns to the overview, not to idle.
        activity.onClickBack(null);
        assertEquals("onboardingInfo", page());
    }

    @Test
    public void phoneNumberIsConfirmedWithTheSmsCode() {
        toPhoneCheck();
        activity.onClickBack(null);
        assertEquals("phoneVerify", page());
        assertEquals("+1 2025550143", text(R.id.txtPhoneNumber));
        // Continuing with the same number within the resend wait sends no second SMS, so only one
        // code exists.
        activity.onClickPhoneNumberVerifyContinue(null); // same number within the wait: no second SMS
        waitForPage("phoneCheck");
        List<String> codes = OnboardingApi.sms(server, PHONE);
        assertEquals(1, codes.size());
        typePin(R.id.numKeyboard, codes.get(0));
        waitForPage("passportOcr");
        assertEquals(PHONE, data().optString("phone"));
        assertTrue(core().flag("phoneConfirmed"));
    }

    @Test
    public void wrongSmsCodeIsRefusedAndResendWaitsForTheCountdown() {
        toPhoneCheck();
        String code = OnboardingApi.sms(server, PHONE).get(0);
        // Picks a code sure to differ: 1111 when the real one is 0000.
        typePin(R.id.numKeyboard, code.equals("0000") ? "1111" : "0000");
        assertEquals("The code is not correct", message());
        assertEquals("phoneCheck", page());
        assertTrue(text(R.id.textViewResendSmsInfo).contains("30 seconds"));
        activity.onClickSendSmsAgain(null);
        assertTrue(message().startsWith("Please wait"));
        assertEquals(1, OnboardingApi.sms(server, PHONE).size());
        // 31 seconds takes the 30 second countdown past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // periodicCheck counts down
        assertEquals("Please press Try again if you don't receive an SMS", text(R.id.textViewResendSmsInfo));
        activity.onClickSendSmsAgain(null);
        waitFor(() -> OnboardingApi.sms(server, PHONE).size() == 2);
        assertEquals("A new code was sent", message());
        // The wrong code typed earlier had four digits; pin_button_B is pressed as many times
        // before the new code is typed.
        for (int i = 0; i < 4; i++)
            content().findViewById(R.id.pin_button_B).performClick();
        typePin(R.id.numKeyboard, last(OnboardingApi.sms(server, PHONE)));
        waitForPage("passportOcr");
    }

    @Test
    public void scannedMrzShowsItsFieldsOnThePassportPage() {
        toPassportVerify();
        // No NFC feature is set in this test, so the chip page is skipped.
        assertEquals("passportVerify", page()); // no NFC on this device
        assertEquals("JANE ANN", text(R.id.txtName));
        assertEquals("DOE", text(R.id.txtSurname));
        // GBR from the MRZ is shown as the country's name.
        assertEquals("United Kingdom", text(R.id.txtNationality));
        assertEquals("15/03/1985", text(R.id.txtDateOfBirth));
        assertEquals("Female", text(R.id.txtGender));
        assertEquals("01/01/2031", text(R.id.txtExpiry));
        assertEquals("AB12345", text(R.id.txtUniqueID));
        assertEquals("123456789", text(R.id.txtPassportNum));
    }

    /** A passport chip that lets its files be read without BAC: it answers SELECT and READ BINARY. */
    @Implements(IsoDep.class)
    public static class OpenChip extends ShadowIsoDep {
        /**
         * Static so the test can fill it before the shadow exists. The keys are two-byte file ids
         * taken from the SELECT command's data.
         */
        static Map<Integer, byte[]> files;
        private byte[] selected;

        @Implementation
        protected byte[] transceive(byte[] apdu) {
            byte[] ok = {(byte) 0x90, 0};
            // A SELECT with 4 at index 2 is answered ok without changing the selected file.
            if (apdu[1] == (byte) 0xA4 && apdu[2] == 4)
                return ok;
            if (apdu[1] == (byte) 0xA4) {
                // The file id is the bytes at indexes 5 and 6. An id not in the map gets an error
                // status and leaves no file selected.
                selected = files.get((apdu[5] & 0xff) << 8 | apdu[6] & 0xff);
                return selected == null ? new byte[]{0x6A, (byte) 0x82} : ok;
            }
            // Anything else is a read: the offset comes from indexes 2 and 3 and the length from
            // the last byte, where 0 means 256.
            int offset = (apdu[2] & 0xff) << 8 | apdu[3] & 0xff, length = apdu[apdu.length - 1] & 0xff;
            // copyOfRange pads past the file's end with zeros, which leaves two spare bytes for
            // the status. For example, a 10-byte file read from 0 with length 0 gives 12 bytes:
            // the 10 data bytes, then 0x90 and 0.
            byte[] out = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + (length == 0 ? 256 : length)) + 2);
            out[out.length - 2] = (byte) 0x90;
            out[out.length - 1] = 0;
            return out;
        }
    }

    @Test
    @Config(shadows = OpenChip.class)
    public void chipDataReplacesTheScanAndAFailureLetsTheUserRetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the NFC feature present and enabled, the scan leads to the chip page instead of the
        // passport page.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        toPassportVerify();
        assertEquals("nfc", page());
        activity.onClickBack(null);
        // After leaving the chip page, 31 seconds of idling must raise no message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull("the chip's wait ended with its page", ShadowToast.getTextOfLatestToast());
        scan();
        // A failed read keeps the chip page and starts the reader again, which the test sees as a
        // registered provider named SC.
        core().nfcFailed();
        assertEquals("nfc", page());
        assertNotNull("the reader started again", Security.getProvider("SC"));
        // SMITH and 987654321 differ from the scan's DOE, so the passport page shows where its
        // data came from.
        byte[] dg1 = new DG1File(passport("SMITH", "987654321")).getEncoded();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture(true).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FaceImageInfo face = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, new int[3], new int[3], 1, 1, 2, 0, 0,
                new FaceImageInfo.FeaturePoint[0], 240, 320, new ByteArrayInputStream(jpeg.toByteArray()), jpeg.size(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        // COM, DG1 and DG2 sit under their file ids, plus a ten-byte file at 0x011D whose first
        // two bytes are set and the rest zero.
        OpenChip.files = Map.of(0x011E, new COMFile("1.7", "4.0.0", new int[]{0x61, 0x75}).getEncoded(), 0x011D, Arrays.copyOf(new byte[]{0x77, 8}, 10),
                0x0101, dg1, 0x0102, new DG2File(List.of(new FaceInfo(List.of(face)))).getEncoded());
        // Tag's hidden createMockTag builds a tag with one technology and empty extras, which is
        // handed in as the NFC dispatch intent would hand it.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, new byte[]{1}),
                ClassParameter.from(int[].class, new int[]{3}), ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}), ClassParameter.from(long.class, 0L));
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        waitForPage("passportVerify");
        assertEquals("SMITH", text(R.id.txtSurname));
        assertEquals("987654321", text(R.id.txtPassportNum));
        activity.onClickContinue(null);
        waitForPage("selfie");
        // The server keeps the chip's DG1 as Base64 without line breaks, and the passport's
        // surname now comes from the chip.
        assertEquals(Base64.encodeToString(dg1, Base64.NO_WRAP), data().getString("dg1"));
        assertEquals("SMITH", data().getJSONObject("passport").getString("lastName"));
    }

    /** Location permission and a last known fix, which MainActivity reports to the core on the address page. */
    private void placeDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.42);
        location.setLongitude(-122.08);
        // simulateLocation gives the location manager a last known fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void confirmedPassportThenSelfieThenAddressOfUsAndOtherCountry() throws Exception {
        placeDevice();
        toAddress();
        // The fix is saved under coords in the core's state.
        assertEquals(-122.08, core().state_.getJSONObject("coords").getDouble("longitude"), 0.001);
        assertEquals("DOE", data().getJSONObject("passport").getString("lastName"));
        assertEquals(Base64.encodeToString(activity.faceImageBytes_, Base64.NO_WRAP), data().getString("personPhoto"));
        assertEquals(Base64.encodeToString(activity.faceVerifyTask_.resultJpeg, Base64.NO_WRAP), data().getString("selfie"));
        // the state of a geocoder's admin area or address line
        assertEquals("California", core().findStateFromAddressLine("1600 Amphitheatre Pkwy, Mountain View, CA 94043"));
        assertEquals("West Virginia", core().findStateFromAddressLine("west virginia"));
        fillAddress("United States", "");
        // With the address filled, an empty state is refused for the United States. With the state
        // set, an empty address is refused next.
        assertEquals("State is not set", message());
        setText(R.id.editTextResidencyAddress, "");
        setText(R.id.textViewResidencyArea, "California");
        activity.onClickResidencyInfo(null);
        assertEquals("Address is not set", message());
        fillAddress("United States", "California");
        assertEquals("residencyPhoto", page());
        // The chosen country is saved by its three-letter code.
        assertEquals("USA", core().state_.getJSONObject("addressNew").getString("alpha3"));
        activity.onClickBack(null);
        assertEquals("address", page());
        fillAddress("Germany", "");
        assertEquals("residencyPhoto", page());
        JSONObject address = core().state_.getJSONObject("addressNew");
        assertEquals("DEU", address.getString("alpha3"));
        // Germany keeps an empty area.
        assertEquals("", address.getString("area"));
    }

    @Test
    public void pdfProofIsShownSentAndLeavesTheUserUnderReview() throws Exception {
        toAddress();
        fillAddress("Germany", "");
        pickPdf();
        assertEquals("residencyVerify", page());
        Bitmap preview = ((BitmapDrawable) ((ImageView) content().findViewById(R.id.imageViewResidencyPhoto)).getDrawable()).getBitmap();
        // The page's centre falls inside the blue square, and the point at 20,20 falls outside it
        // on the white page.
        assertEquals(Color.BLUE, preview.getPixel(100, 100)); // the square
        assertEquals(Color.WHITE, preview.getPixel(20, 20));
        // A camera frame after the PDF pick does not replace it, so proofIsPdf stays set.
        core().gotPhoto("late frame".getBytes(), FileType.RESIDENCYPHOTO); // ignored
        assertTrue(core().flag("proofIsPdf"));
        activity.onClickContinue(null);
        waitForPage("received");
        // The proof reaches the server as the picked bytes unchanged, in Base64.
        assertEquals(Base64.encodeToString(PDF, Base64.NO_WRAP), data().getString("proof"));
        activity.onClickContinue(null);
        assertEquals("idle", page());
        assertTrue(text(R.id.description).contains("under review"));
        // Once the proof is sent, the idle page shows the review text and hides onboarding.
        assertEquals(View.GONE, content().findViewById(R.id.buttonOnboarding).getVisibility());
    }

    @Test
    public void myInfoShowsWhatWasSentAndChangesReturnThere() {
        onboardAll();
        activity.onClickContinue(null);
        activity.onClickSettingsMyInfo(null);
        waitForPage("myInfo");
        assertEquals("JANE ANN", text(R.id.txtName));
        assertEquals(PHONE, text(R.id.txtPhoneNumber));
        assertEquals("Springfield", text(R.id.txtCity));
        assertEquals("Germany", text(R.id.txtCountry));
        // The person photo fetched from the core is the face bytes the activity sent.
        assertArrayEquals(activity.faceImageBytes_, file(FileType.PERSONPHOTO));

        activity.onClickChangePhone(null);
        assertEquals("phoneEnter", page());
        // Changing the phone from my info offers a go-back arrow, and back returns to my info.
        assertEquals(View.VISIBLE, content().findViewById(R.id.imageViewGoBack).getVisibility());
        activity.onClickBack(null);
        assertEquals("myInfo", page());

        activity.onClickChangeAddress(null);
        assertEquals("address", page());
        // The address opens read-only until edit is tapped.
        assertFalse(content().findViewById(R.id.editTextResidencyCity).isEnabled());
        activity.onClickEditAddress(null);
        assertTrue(content().findViewById(R.id.editTextResidencyCity).isEnabled());
        activity.onClickBack(null);
        assertEquals("myInfo", page());

        activity.onClickChangePhone(null);
        assertEquals("2025550143", text(R.id.phoneNumberEntry));
        // Clears the prefilled number before the new one is typed.
        setText(R.id.phoneNumberEntry, "");
        typePin(R.id.phoneKeyboard, "2025550199");
        activity.onClickPhoneNumberVerifyContinue(null);
        waitForPage("phoneCheck");
        typePin(R.id.numKeyboard, last(OnboardingApi.sms(server, "+12025550199")));
        // A change confirmed from my info returns to my info instead of carrying on to the
        // passport scan.
        waitForPage("myInfo");
        assertEquals("+12025550199", text(R.id.txtPhoneNumber));
        activity.onClickBack(null);
        assertEquals("idle", page());
    }

    @Test
    public void mrzCheckDigitsAreChecked() {
        // MRZ checks need only the core, fetched for the app's files directory without an
        // activity.
        Core core = (Core) CoreInterface.getCoreInterface(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), null);
        assertTrue(core.isValidMRZ(SPECIMEN));
        // The two lines joined without the newline are accepted too.
        assertTrue(core.isValidMRZ(SPECIMEN.replace("\n", "")));
        assertTrue(core.isValidMRZ(passport("DOE", "123456789").toString()));
        // Line one is 44 characters plus the newline, so line two starts at 45.
        String line2 = SPECIMEN.substring(45);
        // document number, birth, expiry, personal number, composite
        for (int at : new int[]{9, 19, 27, 42, 43}) {
            // The changed digit always differs: a 0 becomes 1 and anything else becomes 0.
            char wrong = line2.charAt(at) == '0' ? '1' : '0';
            String bad = SPECIMEN.substring(0, 45) + line2.substring(0, at) + wrong + line2.substring(at + 1);
            assertFalse("check digit at " + at, core.isValidMRZ(bad));
        }
        // Cut to 80 characters, line two keeps only 35 of its 44, and that must be refused.
        assertFalse(core.isValidMRZ(SPECIMEN.substring(0, 80)));
    }
}
