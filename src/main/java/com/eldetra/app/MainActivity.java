/*
 * Drives the app's screens on behalf of a shared CoreInterface: taps, camera frames, NFC reads,
 * permission results and lifecycle events are forwarded to coreInterface_, and the core answers by
 * calling the UiInterface held in ui_. Each screen is inflated by showView into a ViewFlipper, and
 * getContent returns the flipper's last child, so view lookups through it always target the screen
 * added most recently. One OpenCV camera view per screen is reused for passport OCR, selfie
 * matching and residency photos by swapping its frame listener, and AsyncTasks do the heavy image
 * work off the UI thread. Camera, location and NFC steps first check their permission or setting
 * and resume through onRequestPermissionsResult or onResume once it is granted. A one-second
 * Handler loop calls coreInterface_.periodicCheck between onStart and onStop.
 */
package com.eldetra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eldetra.app.Models.PassInfoType;
import com.eldetra.app.Models.PassportResult;
import com.eldetra.app.PinCodeLine.PinCodeLineType;
import com.eldetra.app.progresshud.KProgressHUD;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Single activity of the app: it holds the screen state (cached passport fields, selected phone
 * code, OCR and NFC flags) that the show methods in ui_ and the click handlers read and write, all
 * on the UI thread except the AsyncTask bodies and camera frame callbacks.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Log tag shared by every Log call in the activity.
     */
    static final String TAG = "AuthApp/Main";
    /**
     * Request codes 100 to 106 are passed to requestPermissions or startActivityForResult and
     * matched again in onRequestPermissionsResult, so each must stay distinct; SELECT_PDF_FILE is
     * matched in onActivityResult instead.
     */
    public static final int PERMISSIONS_CAMERA_QR_READER = 100;
    public static final int PERMISSIONS_CAMERA_OCR = 101;
    public static final int PERMISSIONS_CAMERA_FACEVERIFY = 102;
    public static final int PERMISSIONS_ACCESS_FINE_LOCATION_ADDRESS = 103;
    public static final int PERMISSIONS_ACCESS_FINE_LOCATION_PHONE = 104;
    public static final int PERMISSIONS_NFC_READER = 105;
    public static final int PERMISSIONS_CAMERA_ADDRESS_PROOF = 106;
    public static final int SELECT_PDF_FILE = 107;

    /**
     * Rationale texts shown by showAlert when a camera permission was denied but the system still
     * allows asking again.
     */
    public static final String INFO_PERMISSION_QR = "Camera access is needed to scan QR code of the other device";
    public static final String INFO_PERMISSION_OCR = "Camera access is needed to scan machine-readable zone of the passport";
    public static final String INFO_PERMISSION_FACEVERIFY = "Camera access is needed to verify your face";
    public static final String INFO_PERMISSION_ADDRESS_PROOF = "Camera access is needed to scan address proof";

    /**
     * Obtained in onCreate from the static CoreInterface.getCoreInterface; every click handler and
     * ui_ callback goes through it, so nothing here may run before onCreate.
     */
    private CoreInterface coreInterface_;

    /**
     * Root view of the most recent QR info or QR scan screen; inflateDecoderViewStub searches it
     * for the decoder stub, and the camera-permission grant only inflates when it is non-null.
     */
    private View qrViewContent_ = null;
    /**
     * Set once the decoder stub is inflated; onResume and onPause start and stop its camera only
     * while it is non-null.
     */
    private QRCodeReaderView qrReaderView_ = null;
    private NfcReader nfcReader_;
    private NFCReadingAnimView nfcReadingAnimView_;
    /**
     * Created in onCreate with the core; ui_ routes biometric encrypt, decrypt, cancel and
     * availability calls through it.
     */
    private FingerprintHandler fingerprintHandler_;
    /**
     * Non-null while the NFC-enable dialog exists, which keeps showNFCEnableAlert from stacking a
     * second dialog; cleared when SETTINGS is tapped.
     */
    private AlertDialog nfcAlertDialog_ = null;
    /**
     * Set by the skip button and reset by showSelfieVerify; while true FaceVerifyTask accepts the
     * next processed frame as the selfie whatever its score.
     */
    private boolean skipSelfieCheck_ = false;
    /**
     * Document number and dates copied from the OCR result in ExtractPassportTask and handed to
     * nfcReader_.start in showReadNfc.
     */
    private String passportNumCached_, dateOfBirthCached_, dateOfExpiryCached_;
    ArrayList<PhoneCode> phoneCodes_;
    ArrayList<String> unitedStates_;
    /**
     * Country picked in the country dialog, guessed from location, or matched from prefilled
     * values; the phone keyboard's done handler reads its country name.
     */
    private PhoneCode phoneCodeCached_;
    /**
     * Set by the two clickable spans just before showLicenseClicked; showLicense reads it to pick
     * both the title and the raw resource.
     */
    private boolean isTermsOfUsePage_;

    /**
     * Loads the list from the core on first use and reuses it afterwards.
     */
    ArrayList<PhoneCode> getPhoneCodes() {
        if (phoneCodes_ == null)
            phoneCodes_ = coreInterface_.getPhoneCodes();
        return phoneCodes_;
    }

    ArrayList<String> getUnitedStates() {
        if (unitedStates_ == null)
            unitedStates_ = coreInterface_.getUnitedStates();
        return unitedStates_;
    }

    /**
     * Returns null when no screen is shown or the current screen has no ocr_camera view; callers
     * use that null as "no camera screen is showing".
     */
    CameraBridgeViewBase getOcrCameraView() {
        View content = getContent();
        if (content == null)
            return null;
        return (CameraBridgeViewBase)content.findViewById(R.id.ocr_camera);
    }

    /**
     * The activity never calls setContentView until showView runs, so this returns null before the
     * first screen. showView keeps at most the previous and the new screen and adds the new one
     * last, so the last child is the current screen even during the flip animation.
     */
    View getContent() {
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        if (viewFlipper == null)
            return null;
        if (viewFlipper.getChildCount() == 0)
            return null;
        return viewFlipper.getChildAt(viewFlipper.getChildCount()-1);
    }

    /**
     * Makes two parts of the license label tappable; both open the license text through the core
     * but with different pages selected.
     */
    private void customTextView(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "I accept the Terms of Use\nand Privacy Policy");

        // This span covers the last 14 characters: the label is 44 characters long, so "Privacy
        // Policy" spans indexes 30 to 44.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The current email and switch state travel with the request, read from the
                // activate screen that is still showing.
                View content = getContent();
                String email = ((EditText) content.findViewById(R.id.editTextEmail)).getEditableText().toString();
                boolean licenseAccepted = ((Switch) content.findViewById(R.id.switchLicenseAccepted)).isChecked();
                // False selects the privacy policy title and resource in showLicense.
                isTermsOfUsePage_ = false;
                coreInterface_.showLicenseClicked(email, licenseAccepted);
            }
        }, spanTxt.length() - "Privacy Policy".length(), spanTxt.length(), 0);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                View content = getContent();
                String email = ((EditText) content.findViewById(R.id.editTextEmail)).getEditableText().toString();
                boolean licenseAccepted = ((Switch) content.findViewById(R.id.switchLicenseAccepted)).isChecked();
                isTermsOfUsePage_ = true;
                coreInterface_.showLicenseClicked(email, licenseAccepted);
            }
        }, 13, 13 + "Terms of Use".length(), 0);
        // Without LinkMovementMethod the TextView does not deliver taps to ClickableSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        nfcReader_ = new NfcReader(this);
        Logger.init(this);

        PlatformInterfaceImpl platformInterface = PlatformInterfaceImpl.getPlatformInterface(getApplicationContext());
        coreInterface_ = CoreInterface.getCoreInterface(getApplicationContext().getFilesDir().getAbsolutePath(), platformInterface);
        fingerprintHandler_ = new FingerprintHandler(getApplicationContext(), coreInterface_);
        // The push token arrives asynchronously; only success is handled, and the token is
        // forwarded to the core as the push id.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        coreInterface_.updatePushId(newToken);
                    }
                });
        coreInterface_.setUi(ui_);

        // A URI in the launching intent is passed whole to the core, the same path onNewIntent
        // uses for later intents.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                coreInterface_.processURL(uri.toString());
            }
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        coreInterface_.onStart();
        startPeriodicChecks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PDF_FILE && resultCode == Activity.RESULT_OK) {
            uploadPdfFile(data.getData());
        }
    }

    /**
     * Reads the picked document into memory and hands it to the core as RESIDENCYPDF; on
     * IOException the user gets a toast, the failure is logged and nothing is sent.
     */
    private void uploadPdfFile(Uri uri) {
        try {
            byte[] pdfFileData = Utils.loadFile(getContentResolver().openInputStream(uri));
            Log.i(TAG, "Load PDF succeed: " + pdfFileData.length + " bytes");
            coreInterface_.gotPhoto(pdfFileData, FileType.RESIDENCYPDF);
        } catch(IOException e) {
            ui_.showMessage("PDF load failed");
            Log.i(TAG, "Can't load pdf file: " + uri.toString() + ": " + e.toString());
        }
    }

    /**
     * Acts only while the NFC screen, recognised by its animView, is current. If
     * nfcReader_.wasStarted() is true the reader resumes; otherwise showReadNfc rebuilds the
     * screen and starts a read, which is how the flow continues after NFC settings.
     */
    void resumeNFC() {
        View content = getContent();
        if (content == null)
            return;
        View animView = content.findViewById(R.id.animView);
        if (animView == null)
            return;
        if (nfcReader_.wasStarted())
            nfcReader_.resume();
        else
            ui_.showReadNfc();
    }

    /**
     * Loads OpenCV only when a camera screen is showing. initDebug tries the bundled native
     * library; if that fails initAsync loads it through the OpenCV Manager and calls back later.
     * Both paths end in onManagerConnected with SUCCESS.
     */
    void resumeOCR() {
        if (getOcrCameraView() != null) {
            if(!OpenCVLoader.initDebug()) {
                Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
                OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, _cvLoaderCallback);
            } else {
                Log.d(TAG, "OpenCV library found inside package. Using it!");
                _cvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            }
        }
    }

    /**
     * Shared by both load paths of resumeOCR; enabling the view is what starts frame delivery to
     * the current listener.
     */
    private BaseLoaderCallback _cvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // Looked up again because an asynchronous load may finish after the screen has
                    // changed; without a camera screen nothing is enabled.
                    if (getOcrCameraView() != null)
                       getOcrCameraView().enableView();
                } break;
                default:
                {
                    // Non-success codes go to the base loader callback's default handling.
                    super.onManagerConnected(status);
                } break;
            }
        }
    };


    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        coreInterface_.onResume();
        if (qrReaderView_ != null) {
            qrReaderView_.startCamera();
        }
        resumeOCR();
        resumeNFC();
        isResumed_ = true;
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        isResumed_ = false;
        if (qrReaderView_ != null) {
            qrReaderView_.stopCamera();
        }
        if (getOcrCameraView() != null) {
            getOcrCameraView().disableView();
        }
        nfcReader_.pause();
        coreInterface_.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopPeriodicChecks();
        Log.i(TAG, "onStop");
        coreInterface_.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (getOcrCameraView() != null)
            getOcrCameraView().disableView();
        Log.i(TAG, "onDestroy");
        if (smsReceiver_ != null)
            unregisterReceiver(smsReceiver_);
        coreInterface_.setUi(null);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i(TAG, "Got new intent: " + intent.toString());
        nfcReader_.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri != null) {
            coreInterface_.processURL(uri.toString());
        }
    }

    /**
     * Reads the activate screen's email and switch; if either view is missing, as on any other
     * screen, the tap is ignored.
     */
    public void onClickActivateContinue(View view) {
        View content = getContent();
        EditText editEmail = (EditText) content.findViewById(R.id.editTextEmail);
        Switch licenseAcceptedSwitch = (Switch) content.findViewById(R.id.switchLicenseAccepted);
        if (editEmail == null || licenseAcceptedSwitch == null)
            return;
        String email = editEmail.getEditableText().toString();
        boolean licenseAccepted = licenseAcceptedSwitch.isChecked();
        coreInterface_.startRegister(email, licenseAccepted);
    }

    public void onClickActivateRestoreAccount(View view) {
    }

    public void onClickEditAddress(View view) {
        coreInterface_.editAddressClicked();
    }

    /**
     * Handlers that need the server check Reachability first and only toast when offline, so the
     * core is not called at all.
     */
    public void addNewEmailClicked(View view) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.addNewEmailClicked();
    }

    /**
     * Assumes the add-email screen is current; the typed text goes to the core without local
     * validation.
     */
    public void onClickAddEmail(View view) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        EditText editEmail = (EditText) getContent().findViewById(R.id.editTextEmail);
        String email = editEmail.getEditableText().toString();
        coreInterface_.addEmailClicked(email);
    }

    /**
     * Cancelling biometric setup uses the same core call as cancelling a request.
     */
    public void onClickChooseFingerprintCancel(View view) {
        coreInterface_.cancelRequest();
    }

    public void onClickIdleShowSettings(View view) {
        coreInterface_.showSettingsClicked();
    }

    public void onClickActivateAddDevice(View v) {
        coreInterface_.showQRScanner();
    }

    /**
     * Starts QR signing through the core, which later calls showQRScannerPageInfo or
     * showQRScannerPageScan.
     */
    public void onClickSignWithQr(View v) {
        coreInterface_.signWithQrClicked();
    }

    public void onClickSettingsChangePin(View v) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.settingsChangePinClicked();
    }

    public void onClickChangePassport(View view) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.changePassportClicked();
    }

    public void onClickChangeAddress(View view) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.changeAddressClicked();
    }

    public void onClickChangePhone(View view) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.changePhoneClicked();
    }

    public void onClickSettingsAddDevice(View v) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.addDeviceClicked();
    }

    public void onClickSettingsMyInfo(View v) {
        coreInterface_.myInfoClicked();
    }

    public void onClickAbout(View v) {
        coreInterface_.aboutClicked();
    }

    /**
     * The settings links only notify the core; the core chooses the page and calls back into ui_.
     */
    public void onClickPrivacyPolicy(View v) {
        coreInterface_.privacyPolicyClicked();
    }

    public void onClickLibrariesLicense(View v) {
        coreInterface_.librariesLicenseClicked();
    }

    public void onClickTermsOfUse(View v) {
        coreInterface_.useTermsClicked();
    }

    public void onClickSendSmsAgain(View v) {
        coreInterface_.sendSmsAgainClicked();
    }

    /**
     * Checks the network before the core continues past the phone number confirmation.
     */
    public void onClickPhoneNumberVerifyContinue(View v) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.continueClicked();
    }

    /**
     * The two test buttons differ only in the flag passed to sendTest.
     */
    public void onClickSendTestSlow(View view) {
        coreInterface_.sendTest(false);
    }

    public void onClickSendTestFast(View view) {
        coreInterface_.sendTest(true);
    }

    public void onClickRequestCancel(View view) {
        coreInterface_.cancelRequest();
    }

    public void onClickContinue(View view) {
        coreInterface_.continueClicked();
    }

    /**
     * On a registered account the button reads "Continue" (see showEmailSentPage) and advances the
     * flow; otherwise it launches the device's email app with ACTION_MAIN and CATEGORY_APP_EMAIL
     * and the flow stays on this screen.
     */
    public void onEmailWaitContinue(View view) {
        if (isAccountRegistered_) {
            coreInterface_.continueClicked();
            return;
        }
        Intent emailIntent = new Intent(Intent.ACTION_MAIN);
        emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
        startActivity(emailIntent);
    }

    /**
     * Cancel and the registered-account continue both call continueClicked.
     */
    public void onEmailWaitCancel(View view) {
        coreInterface_.continueClicked();
    }

    /**
     * Only sets the flag; the next FaceVerifyTask to finish accepts its frame.
     */
    public void onClickSkipSelfieCheck(View view) {
        skipSelfieCheck_ = true;
    }

    /**
     * Same route as the hardware back key in onBackPressed.
     */
    public void onClickBack(View v) {
        coreInterface_.backClicked();
    }

    public void onClickIdleOnboarding(View v) {
        if (!Reachability.isNetworkConnectionAvailable(this)) {
            ui_.showMessage("No Internet Connection!");
            return;
        }
        coreInterface_.onboardingClicked();
    }

    /**
     * Each country appears as "Name (code)" and the map turns the chosen string back into its
     * PhoneCode, so a country N with code C is listed as "N (C)".
     */
    public void onClickCountry(View v) {
        final ArrayList<String> items = new ArrayList<>();
        final HashMap<String, PhoneCode> nameToCode = new HashMap<String, PhoneCode>();
        for (PhoneCode item : getPhoneCodes()) {
            String name = item.countryName + " (" + item.phoneCode + ")";
            items.add(name);
            // Two entries with the same display text share one map key, and the later one wins.
            nameToCode.put(name, item);
        }
        SelectionDialog dialog = new SelectionDialog();
        dialog.show(getSupportFragmentManager(), coreInterface_, items, "Select Country");

        dialog.setOnClickListener(new SelectionDialog.OnClickListener() {
            @Override
            public void onClick(String item) {
                // The dialog may close after the screen has changed, so content and both views are
                // looked up again and the choice is dropped if they are gone.
                View content = getContent();
                if (content == null)
                    return;
                TextView txtCountry = (TextView)content.findViewById(R.id.txtCountry);
                TextView phonePrefixEntry = (TextView)content.findViewById(R.id.phonePrefixEntry);
                if (txtCountry == null || phonePrefixEntry == null)
                    return;
                txtCountry.setText(item);
                PhoneCode code = nameToCode.get(item);
                phonePrefixEntry.setText(code.phoneCode);
                // Stored so the keyboard's done handler can send the country name with the number.
                phoneCodeCached_ = code;
            }
        });
    }


    /**
     * Lists bare country names; setCountryName also shows or hides the state field for the chosen
     * country.
     */
    public void onClickCountryFromResidency(View v) {
        final ArrayList<String> items = new ArrayList<>();
        for (PhoneCode item : getPhoneCodes()) {
            items.add(item.countryName);
        }
        SelectionDialog dialog = new SelectionDialog();
        dialog.show(getSupportFragmentManager(), coreInterface_, items, "Select Country");
        dialog.setOnClickListener(new SelectionDialog.OnClickListener() {
            @Override
            public void onClick(String item) {
                setCountryName(item);
            }
        });
    }


    /**
     * The chosen state goes only into the residency area field; the dialog choice is discarded if
     * that field is gone.
     */
    public void onClickState(View v) {
        final ArrayList<String> items = new ArrayList<>();
        for (String state: getUnitedStates())
            items.add(state);
        SelectionDialog dialog = new SelectionDialog();
        dialog.show(getSupportFragmentManager(), coreInterface_, items, "Select State");
        dialog.setOnClickListener(new SelectionDialog.OnClickListener() {
            @Override
            public void onClick(String item) {
                View content = getContent();
                if (content == null)
                    return;

                TextView areaView = (TextView)content.findViewById(R.id.textViewResidencyArea);
                if (areaView == null)
                    return;
                areaView.setText(item);
            }
        });
    }

    /**
     * Indexes 0 to 2 match the three fields filled by showSelectEmail.
     */
    public void onSelectEmail0(View v) {
        coreInterface_.selectEmail(0);
    }

    public void onSelectEmail1(View v) {
        coreInterface_.selectEmail(1);
    }

    public void onSelectEmail2(View v) {
        coreInterface_.selectEmail(2);
    }

    /**
     * Replaces the listener on the current camera view; from then on each delivered frame is
     * rotated, JPEG-encoded and passed to the core as RESIDENCYPHOTO until the view is disabled,
     * for example by preUpdateState or startWaitSpinner.
     */
    public void onClickTakePhotoResidency(View view) {
        CameraBridgeViewBase cameraView = getOcrCameraView();
        if (cameraView == null)
            return;
        cameraView.setCvCameraViewListener(new CameraBridgeViewBase.CvCameraViewListener2() {
            @Override
            public void onCameraViewStarted(int width, int height) {

            }

            @Override
            public void onCameraViewStopped() {

            }

            @Override
            public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
                Mat rgba = frame.rgba();
                Mat rgbaT = new Mat();

                // Transposing and then flipping around the vertical axis (flip code 1) rotates the
                // frame 90 degrees clockwise, so a 640x480 landscape frame becomes 480 columns by
                // 640 rows.
                Core.transpose(rgba, rgbaT);
                Core.flip(rgbaT, rgbaT, 1);
                Bitmap bmp = Bitmap.createBitmap(rgbaT.cols(), rgbaT.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(rgbaT, bmp);
                // The rotated copy is freed once copied into the bitmap; rgba belongs to the
                // camera and is returned to be drawn.
                rgbaT.release();

                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                // The photo is sent as JPEG at quality 90.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                final byte[] resultJpeg = bao.toByteArray();
                // Frames arrive on the camera thread, so the core is called from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coreInterface_.gotPhoto(resultJpeg, FileType.RESIDENCYPHOTO);
                    }
                });
                // Returning the unrotated frame keeps the preview in its original orientation.
                return rgba;
            }
        });
    }

    /**
     * Opens a PDF picker; the result comes back to onActivityResult under SELECT_PDF_FILE.
     */
    public void onClickTakePhotoResidencyPDF(View view) {
        Intent chooseFile = new Intent();
        chooseFile.setType("application/pdf");
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        Intent intent = Intent.createChooser(chooseFile, "Select PDF file");
        startActivityForResult(intent, SELECT_PDF_FILE);
    }

    /**
     * Validates the residency form in a fixed order, address, postcode, city, country, and stops
     * at the first empty field with a toast; the second address line is optional.
     */
    public void onClickResidencyInfo(View view) {
        View content = getContent();
        if (content == null)
            return;
        TextView editAddress = (TextView) content.findViewById(R.id.editTextResidencyAddress);
        TextView editAddress2 = (TextView) content.findViewById(R.id.editTextResidencyAddress2);
        TextView editPostcode = (TextView) content.findViewById(R.id.editTextResidencyPostcode);
        TextView editCity = (TextView) content.findViewById(R.id.editTextResidencyCity);
        TextView txtArea = (TextView) content.findViewById(R.id.textViewResidencyArea);
        TextView txtCountry = (TextView) content.findViewById(R.id.textViewResidencyCountry);

        // A missing view means another screen is current, and the tap is ignored.
        if (editAddress == null || editAddress2 == null || editPostcode == null || editCity == null || txtCountry == null || txtArea == null)
            return;
        if (TextUtils.isEmpty(editAddress.getText().toString())) {
            ui_.showMessage("Address is not set");
            return;
        }
        if (TextUtils.isEmpty(editPostcode.getText().toString())) {
            ui_.showMessage("Postcode is not set");
            return;
        }
        if (TextUtils.isEmpty(editCity.getText().toString())) {
            ui_.showMessage("City is not set");
            return;
        }
        if (TextUtils.isEmpty(txtCountry.getText().toString())) {
            ui_.showMessage("Country is not set");
            return;
        }

        // The country is sent as its three-letter code; a state is required only when that code is
        // "USA".
        String alpha3Code = coreInterface_.countryNameToAplha3(txtCountry.getText().toString());
        if (alpha3Code.equals("USA") && txtArea.getText().toString().isEmpty()) {
            ui_.showMessage("State is not set");
            return;
        }

        coreInterface_.gotResidencyInfo(editAddress.getText().toString(), editAddress2.getText().toString(), editPostcode.getText().toString(), editCity.getText().toString(), txtArea.getText().toString(), alpha3Code);
    }

    /**
     * Back is decided by the core rather than the default finish; the activity only closes when
     * the core calls ui_.close.
     */
    @Override
    public void onBackPressed() {
        coreInterface_.backClicked();
    }

    /**
     * Guesses the phone country from location: last known fix, first geocoder address, its
     * two-letter country code, the core's country name, then the first phone code with that exact
     * name. Any exception, including geocoder I/O or missing views, is printed and ignored.
     */
    void displayCountryForPhone() {
        LatLng loc = getLocation();
        if (loc == null)
            return;
        try {
            // Locale.ENGLISH asks the geocoder for English results.
            Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
            List<Address> addresses = gcd.getFromLocation(loc.latitude, loc.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                String countryCode = addresses.get(0).getCountryCode();
                if (countryCode == null)
                    return;
                String name = coreInterface_.alpha2ToCountryName(countryCode);
                PhoneCode matchedCode = null;
                View content = getContent();
                TextView txtCountry = (TextView)content.findViewById(R.id.txtCountry);
                PhoneNumberLine phoneNumberLine = (PhoneNumberLine)content.findViewById(R.id.phoneNumberLine);
                // When the name is empty or matches no phone code, the country field and prefix
                // are left as they were.
                if (!TextUtils.isEmpty(name)) {
                    for (PhoneCode item : coreInterface_.getPhoneCodes()) {
                        if (item.countryName.equals(name)) {
                            phoneCodeCached_ = item;
                            matchedCode = phoneCodeCached_;
                            break;
                        }
                    }
                }
                if (matchedCode != null) {
                    txtCountry.setText(matchedCode.countryName + " (" + matchedCode.phoneCode + ")");
                    phoneNumberLine.setPhonePrefix(matchedCode.phoneCode);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the residency country and then shows the state field only for the United States; when
     * the text already equals name it returns before touching the state field.
     */
    void setCountryName(String name) {
        View content = getContent();
        TextView txtCountry = (TextView)content.findViewById(R.id.textViewResidencyCountry);
        if (txtCountry == null)
            return;
        if (txtCountry.getText().equals(name))
            return;
        txtCountry.setText(name);
        TextView txtArea = (TextView)content.findViewById(R.id.textViewResidencyArea);
        if (txtArea == null)
            return;
        // For other countries the state text is cleared as well as hidden, so onClickResidencyInfo
        // sends an empty area.
        if (coreInterface_.isUnitedStates(name)) {
            txtArea.setVisibility(View.VISIBLE);
        } else {
            txtArea.setText("");
            txtArea.setVisibility(View.GONE);
        }
    }

    /**
     * Prefills the residency form from the first geocoder address: city, then country, then for
     * the United States the state, then postcode. Any exception ends the fill where it stopped and
     * is printed.
     */
    void displayAddress() {
        LatLng loc = getLocation();
        if (loc == null)
            return;
        try {
            Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
            List<Address> addresses = gcd.getFromLocation(loc.latitude, loc.longitude, 1);
            if (addresses != null && addresses.size() > 0) {

                View content = getContent();

                EditText editResidencyCity = (EditText)content.findViewById(R.id.editTextResidencyCity);
                // The city is written before the country-code check, so it is filled even when the
                // country is unknown.
                editResidencyCity.setText(addresses.get(0).getLocality());
                String countryCode = addresses.get(0).getCountryCode();
                if (countryCode == null)
                    return;
                String countryName = coreInterface_.alpha2ToCountryName(countryCode);
                setCountryName(countryName);
                if (coreInterface_.isUnitedStates(countryName)) {
                    // The state is looked up from the administrative area first and, if that
                    // yields an empty string, from the first address line; an exception in either
                    // lookup leaves it empty.
                    String state = "";
                    try {
                        String adminArea = addresses.get(0).getAdminArea();
                        if (adminArea != null)
                            state = coreInterface_.findStateFromAddressLine(adminArea);
                        if (state.isEmpty()) {
                            String addressLine = addresses.get(0).getAddressLine(0);
                            if (addressLine != null)
                                state = coreInterface_.findStateFromAddressLine(addressLine);
                        }
                    } catch (Exception e) {
                    }
                    TextView textViewResidencyArea = (TextView) content.findViewById(R.id.textViewResidencyArea);
                    textViewResidencyArea.setText(state);
                }


                // The postcode is written only when the geocoder supplied one, leaving any typed
                // value otherwise.
                String postalCode = addresses.get(0).getPostalCode();
                if (postalCode != null) {
                    TextView editResidencyPostcode = (TextView) content.findViewById(R.id.editTextResidencyPostcode);
                    editResidencyPostcode.setText(postalCode);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the last known fix from the best provider among all providers (enabled or not) and
     * reports it to the core through gotCoords before returning it. With no fix, location is null,
     * the NullPointerException is caught and null comes back.
     */
    LatLng getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(bestProvider);
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            coreInterface_.gotCoords(latitude, longitude);
            return new LatLng(latitude, longitude);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the core's periodic check and then posts itself again, forming a one-second loop on the
     * main thread.
     */
    private Runnable periodicCheck_ = new Runnable() {
        @Override
        public void run() {
            coreInterface_.periodicCheck();
            schedulePeriodicCheck();
        }
    };

    /**
     * Created on the main thread when the activity is constructed, so the loop runs on the UI
     * thread.
     */
    private Handler periodicCheckHandler_ = new Handler();

    /**
     * Delay of 1000 ms between checks.
     */
    private void schedulePeriodicCheck() {
        periodicCheckHandler_.postDelayed(periodicCheck_, 1000);
    }

    /**
     * Removing first keeps a repeated onStart from queuing a second, parallel chain.
     */
    public void startPeriodicChecks() {
        stopPeriodicChecks();
        schedulePeriodicCheck();
    }

    /**
     * Removing the pending runnable breaks the self-posting chain.
     */
    public void stopPeriodicChecks() {
        periodicCheckHandler_.removeCallbacks(periodicCheck_);
    }

    /**
     * Rationale dialog for a denied camera permission: Cancel dismisses and goes back through the
     * core; OK requests CAMERA again under the same code so the result re-enters the same case of
     * onRequestPermissionsResult.
     */
    private void showAlert(String message, final int code) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                code);

                    }
                });
        alertDialog.show();
    }


    /**
     * Blocks the NFC screen until NFC is enabled; the dialog cannot be cancelled, and SETTINGS
     * opens the system NFC settings. The check is redone when showReadNfc runs again after the
     * user returns.
     */
    private void showNFCEnableAlert() {
        if (nfcAlertDialog_ == null) {
            nfcAlertDialog_ = new AlertDialog.Builder(this).create();
            nfcAlertDialog_.setTitle("NFC not enabled");
            nfcAlertDialog_.setMessage("This app uses NFC. Please enable NFC from the device settings dialog before continuing.");
            nfcAlertDialog_.setButton(AlertDialog.BUTTON_POSITIVE, "SETTINGS",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            nfcAlertDialog_ = null;
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), PERMISSIONS_NFC_READER);
                        }
                    });
            nfcAlertDialog_.setCancelable(false);
            nfcAlertDialog_.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            // A granted location permission resumes the phone-country guess that
            // showPhoneNumberEnter deferred.
            case PERMISSIONS_ACCESS_FINE_LOCATION_PHONE: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        displayCountryForPhone();
                    }
                }
            }
            break;

            // Camera for the residency proof: granted opens the camera screen; denied with a
            // rationale allowed shows showAlert; denied permanently goes back.
            case PERMISSIONS_CAMERA_ADDRESS_PROOF:{
                for (String permission : permissions) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED: {
                            initAddressProof();
                        }
                        break;
                        case PackageManager.PERMISSION_DENIED: {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                                showAlert(INFO_PERMISSION_ADDRESS_PROOF, PERMISSIONS_CAMERA_ADDRESS_PROOF);
                            else
                                onBackPressed();
                        }
                        break;
                    }
                }
            }
            break;
            // A granted location permission resumes the address prefill that showResidencyProof
            // deferred.
            case PERMISSIONS_ACCESS_FINE_LOCATION_ADDRESS: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        displayAddress();
                    }
                }
            }
            break;
            // Inflation needs the QR screen recorded in qrViewContent_; without it the grant is
            // ignored.
            case PERMISSIONS_CAMERA_QR_READER: {
                for (String permission : permissions) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED: {
                            if (qrViewContent_ != null)
                                inflateDecoderViewStub();
                        }
                        break;
                        case PackageManager.PERMISSION_DENIED: {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                                showAlert(INFO_PERMISSION_QR, PERMISSIONS_CAMERA_QR_READER);
                            else
                                onBackPressed();
                        }
                        break;
                    }
                }
            } break;
            // Same three outcomes as the residency case, but a grant starts passport OCR.
            case PERMISSIONS_CAMERA_OCR: {
                for (String permission : permissions) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED: {
                            initOCR();
                        }
                        break;
                        case PackageManager.PERMISSION_DENIED: {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                                showAlert(INFO_PERMISSION_OCR, PERMISSIONS_CAMERA_OCR);
                            else
                                onBackPressed();
                        }
                        break;
                    }
                }
            } break;
            // A grant starts the selfie match in initFaceVerify.
            case PERMISSIONS_CAMERA_FACEVERIFY: {
                for (String permission : permissions) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED: {
                            initFaceVerify();
                        }
                        break;
                        case PackageManager.PERMISSION_DENIED: {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                                showAlert(INFO_PERMISSION_FACEVERIFY, PERMISSIONS_CAMERA_FACEVERIFY);
                            else
                                onBackPressed();
                        }
                        break;
                    }
                }
            } break;
            // Its code is only used when opening NFC settings; the return is handled by onResume.
            case PERMISSIONS_NFC_READER:
                break;
        }
    }


    /**
     * INVISIBLE rather than GONE keeps the arrow's space in the layout when hidden.
     */
    void updateGoBackVisibility() {
        View content = getContent();
        if (content == null)
            return;
        ImageView imageViewGoBack = (ImageView) content.findViewById(R.id.imageViewGoBack);
        if (imageViewGoBack != null) {
            imageViewGoBack.setVisibility(showGoBack_ ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the passport OCR screen and points the back camera at ExtractPassportTask; resumeOCR
     * then loads OpenCV and enables the view so frames start.
     */
    private void initOCR() {
        showView(R.layout.onboarding_passport_ocr);

        updateGoBackVisibility();

        CameraBridgeViewBase cameraView = getOcrCameraView();
        // Without a camera view in the layout OCR does not start and isOCRRunning_ stays
        // unchanged.
        if (cameraView == null) {
            return;
        }
        isOCRRunning_ = true;
        cameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        cameraView.setVisibility(SurfaceView.VISIBLE);

        cameraView.setCvCameraViewListener(new CameraBridgeViewBase.CvCameraViewListener2() {
            public void onCameraViewStarted(int width, int height) {

            }

            public void onCameraViewStopped() {

            }

            @Override
            public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
                Mat matRgba = inputFrame.rgba();
                // At most one extraction runs at a time: a frame only starts a task when none
                // exists or the last one finished, and frames arriving meanwhile are just
                // displayed.
                if (isOCRRunning_ && (extractPassportTask_ == null || extractPassportTask_.getStatus() == AsyncTask.Status.FINISHED)) {
                    extractPassportTask_ = new ExtractPassportTask(getApplicationContext(), matRgba, JavaCameraView.rotate);
                    extractPassportTask_.execute(0);
                }
                return matRgba;
            }
        });

        resumeOCR();
    }

    /**
     * Shows the residency screen with the back camera enabled but installs no frame listener;
     * onClickTakePhotoResidency adds it when the user asks for a photo.
     */
    private void initAddressProof() {
        showView(R.layout.onboarding_residency);
        CameraBridgeViewBase cameraView = getOcrCameraView();
        if (cameraView == null) {
            return;
        }
        isOCRRunning_ = true;
        cameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        cameraView.setVisibility(SurfaceView.VISIBLE);
        resumeOCR();
    }

    /**
     * Extracts face features from the passport image read over NFC and, if a face is found, starts
     * matching front-camera frames against it. A null or all-zero feature array counts as no face.
     */
    public void initFaceVerify() {
        showView(R.layout.onboarding_selfie_verify);

        // The passport image comes from the NFC read or from showPassportVerify; without it the
        // user is sent back to rescan.
        if (nfcImageBitmap_ == null) {
            ui_.showErrorDialog("Failed to read passport image. Please rescan passport.");
            coreInterface_.changePassportClicked();
            return;
        }
        byte[] passportFaceFeatures = OCRUtil.sharedInstance(getApplicationContext()).faceEngineLib().bitmapToFaceFeatures(getApplicationContext(), nfcImageBitmap_);
        boolean faceFound = false;
        if (passportFaceFeatures != null)
        for (byte feature : passportFaceFeatures) {
            if (feature != 0) {
                faceFound = true;
                break;
            }
        }
        // A second attempt runs on a copy scaled to twice the size, so a 240x320 image is retried
        // at 480x640.
        if (!faceFound) {
            Bitmap bitmap = Bitmap.createScaledBitmap(nfcImageBitmap_, nfcImageBitmap_.getWidth() * 2, nfcImageBitmap_.getHeight() * 2, true);
            passportFaceFeatures = OCRUtil.sharedInstance(getApplicationContext()).faceEngineLib().bitmapToFaceFeatures(getApplicationContext(), bitmap);
            if (passportFaceFeatures != null)
                for (byte feature : passportFaceFeatures) {
                    if (feature != 0) {
                        faceFound = true;
                        break;
                    }
                }
        }

        if (!faceFound) {
            ui_.showErrorDialog("Failed to read passport image. Please rescan passport.");
            coreInterface_.changePassportClicked();
            return;
        }
        // The match timeout in FaceVerifyTask is measured from this elapsedRealtime value.
        faceVerifyStartTimestamp_ = SystemClock.elapsedRealtime();
        coreInterface_.logFeaturesDetection(true, nfcImageBitmap_.getWidth(), nfcImageBitmap_.getHeight(), faceFound);

        getOcrCameraView().setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
        getOcrCameraView().setVisibility(SurfaceView.VISIBLE);
        // A final copy lets the anonymous listener capture the features chosen above.
        final byte[] passportFaceFeatures_ = passportFaceFeatures;
        getOcrCameraView().setCvCameraViewListener(new CameraBridgeViewBase.CvCameraViewListener2() {
            public void onCameraViewStarted(int width, int height) {

            }

            public void onCameraViewStopped() {

            }

            @Override
            public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
                Mat matRgba = inputFrame.rgba();

                // Like OCR, a new match task starts only when no earlier one is still running.
                if (faceVerifyTask_ == null || faceVerifyTask_.getStatus() == AsyncTask.Status.FINISHED) {
                    faceVerifyTask_ = new FaceVerifyTask(getApplicationContext(), matRgba, JavaCameraView.rotate, passportFaceFeatures_);
                    faceVerifyTask_.execute(0);
                }
                return matRgba;
            }
        });

        resumeOCR();
    }

    /**
     * Inflates the camera decoder on the QR scan screen and wires its result to the core. A
     * ViewStub can be inflated only once, so this must run at most once per QR screen.
     */
    private void inflateDecoderViewStub() {
        ViewStub stub = (ViewStub)qrViewContent_.findViewById(R.id.decoder_stub);
        stub.inflate();
        // The reader is looked up through getContent, which is the QR screen as long as no other
        // screen was shown since showQRScannerPageScan.
        qrReaderView_ = (QRCodeReaderView)getContent().findViewById(R.id.qrdecoderview);
        qrReaderView_.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                Log.i("QRCODE", text);
                // The camera stops before the text is handed over, so the same code is not
                // delivered again on the following frames.
                if (text.length() > 0) {
                    qrReaderView_.stopCamera();
                    coreInterface_.processQrCode(text);
                }
            }
        });
        // Use this function to enable/disable decoding
        qrReaderView_.setQRDecodingEnabled(true);

        // Use this function to change the autofocus interval
        qrReaderView_.setAutofocusInterval(2000L);

        // Use this function to enable/disable Torch
        qrReaderView_.setTorchEnabled(true);

        // Use this function to set back camera preview
        qrReaderView_.setBackCamera();

    }

    /**
     * Reads a raw resource whole into a buffer sized by available(). An I/O error yields an
     * empty array.
     */
    byte[] readResourceAll(int resourceId) {
        try {
            InputStream inputStream = getResources().openRawResource(resourceId);
            byte[] buf = new byte[inputStream.available()];
            // readFully throws EOFException, an IOException, if the stream ends before the buffer
            // is full, which also yields the empty array.
            new DataInputStream(inputStream).readFully(buf);
            inputStream.close();
            return buf;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Created and registered once by createSMSReceive and unregistered in onDestroy.
     */
    BroadcastReceiver smsReceiver_;

    /**
     * The null check keeps repeated visits to the SMS code screen from registering a second
     * receiver.
     */
    void createSMSReceive() {
        if (smsReceiver_ != null)
            return;
        smsReceiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    // The retrieval outcome is carried as a Status in the EXTRA_STATUS extra.
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            Log.i(TAG, "Got SMS");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver_, filter);
    }

    /**
     * Set when a camera screen starts and cleared by preUpdateState; the OCR frame listener and
     * the OCR result both check it, so a result finishing after the screen changed is dropped.
     */
    boolean isOCRRunning_ = false;

    /**
     * Start of the current selfie match in elapsedRealtime milliseconds.
     */
    long faceVerifyStartTimestamp_ = 0;
    /**
     * True between onResume and onPause; showReadNfc resumes the reader at once only while true.
     */
    boolean isResumed_ = false;
    /**
     * Last showGoBack value passed by the core; updateGoBackVisibility applies it to the current
     * screen.
     */
    boolean showGoBack_ = false;
    /**
     * Set by showEmailSentPage and read by onEmailWaitContinue to choose between continuing and
     * opening an email app.
     */
    boolean isAccountRegistered_ = false;



    /**
     * Plain latitude and longitude pair returned by getLocation.
     */
    class LatLng {
        public LatLng(double latitude, double longitude)   {
            this.latitude = latitude;
            this.longitude = longitude;
        }
        double latitude;
        double longitude;
    }

    /**
     * Inflates a layout as the new current screen and returns its root. Before the first screen,
     * or when the core asks for no animation, a fresh flipper replaces the whole content, dropping
     * earlier screens. Otherwise the flipper is trimmed to the displayed screen, the new one is
     * added and showNext animates to it.
     */
    View showView(int layoutId) {
        AnimType animType = coreInterface_.getAnimType();

        View view = getLayoutInflater().inflate(layoutId, null);
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        if (viewFlipper == null || animType == AnimType.NONE) {
            View content = getLayoutInflater().inflate(R.layout.flipper, null);
            setContentView(content);
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
            flipper.addView(view);
            return view;
        }
        // Example: children [A, B] with B displayed; A is removed, C is added to give [B, C], and
        // showNext shows C, which getContent now returns.
        while (viewFlipper.getChildCount() > 1)
            viewFlipper.removeViewAt(0);
        viewFlipper.addView(view);
        // NEXT slides the new screen in from the right, PREV from the left; NONE never reaches
        // here because of the early return.
        switch (animType) {
            case NONE:
                break;
            case NEXT:
                viewFlipper.setInAnimation(this, R.anim.slide_in_right);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
                break;
            case PREV:
                viewFlipper.setInAnimation(this, R.anim.slide_in_left);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
                break;
        }
        viewFlipper.showNext();
        return view;
    }

    /**
     * Matches one camera frame against the passport face features off the UI thread and, when
     * accepted, keeps the frame as JPEG for onPostExecute.
     */
    public class FaceVerifyTask extends AsyncTask<Integer, Void, Float> {
        Mat matRgba;
        OCRUtil ocrUtil;
        int rotate;
        byte[] passportFaceFeatures;
        byte[] resultJpeg;

        public FaceVerifyTask(Context context, Mat matRgba, int rotate, byte[] passportFaceFeatures)
        {
            ocrUtil = OCRUtil.sharedInstance(context);
            this.matRgba = matRgba;
            this.rotate = rotate;
            this.passportFaceFeatures = passportFaceFeatures;
        }

        @Override
        protected Float doInBackground(Integer... params) {
            float result;
            // The rotated frame is used both for feature extraction and for the saved JPEG.
            Mat matRgbaT = ocrUtil.rotate(matRgba, rotate);

            // As with the passport image, an all-zero or null feature array means no face was
            // detected.
            byte[] selfieFeatures = ocrUtil.faceEngineLib().matToFaceFeatures(getApplicationContext(), matRgbaT);
            boolean faceDetected = false;
            if (selfieFeatures != null)
            for (byte feature : selfieFeatures) {
                if (feature != 0) {
                    faceDetected = true;
                    break;
                }
            }
            int width = matRgbaT.cols();
            int height = matRgbaT.rows();
            final boolean faceDetectedF = faceDetected;
            // Detection results are logged through the core on the UI thread; width and height are
            // those of the rotated frame.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    coreInterface_.logFeaturesDetection(false, width, height, faceDetectedF);
                }
            });
            // A missing feature set on either side, or no detected face, gives a score of 0.
            if (selfieFeatures == null || passportFaceFeatures == null || !faceDetected)
                result = 0.0f;
            else {
                result = ocrUtil.faceEngineLib().jniMatchFeature(selfieFeatures, passportFaceFeatures);
                // The score is logged as a percentage, so 0.31 is logged as 31.
                final float resultF = result * 100.0f;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coreInterface_.logFeaturesMatch(resultF);
                    }
                });
            }

            // The match threshold is lowered once the verification has run past the timeout
            float gateForFace = 0.25f;
            // With WAIT_FACEVERIFY_TIMEOUT at 30000 ms, a frame scoring 0.22 is rejected 10
            // seconds into the match but accepted after 30 seconds.
            if (SystemClock.elapsedRealtime() - faceVerifyStartTimestamp_ >= WAIT_FACEVERIFY_TIMEOUT) {
                gateForFace = 0.2f;
            }

            // A frame is accepted when it beats the gate or the user pressed skip, so skipping
            // keeps a frame even with a score of 0.
            if (result > gateForFace || skipSelfieCheck_ || (passportFaceFeatures == null && selfieFeatures != null)) {
                Bitmap bmp = Bitmap.createBitmap(matRgbaT.cols(), matRgbaT.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(matRgbaT, bmp);

                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                resultJpeg = bao.toByteArray();
            }
            // The rotated copy is this task's own; an unrotated frame stays the camera's.
            if (matRgbaT != matRgba)
                matRgbaT.release();
            // The raw score is returned; onPostExecute turns it into the displayed percentage.
            return result;
        }

        @Override
        protected void onPostExecute(Float value) {
            View content = getContent();
            int percentage = (int)(value*100);
            TextView textViewComparison = (TextView)content.findViewById(R.id.txtComparison);
            if (textViewComparison != null)
                textViewComparison.setText(String.format("%d%%", percentage));
            ProgressBar progressBarComparison = (ProgressBar)content.findViewById(R.id.progressBarComparison);
            if (progressBarComparison != null)
                progressBarComparison.setProgress(percentage);
            // Only an accepted frame has resultJpeg set, and only then is it sent to the core as
            // the selfie.
            if (resultJpeg!= null)
                coreInterface_.gotPhoto(resultJpeg, FileType.SELFIEPHOTO);
        }
    }

    /**
     * Rotates and crops one camera frame and runs passport detection on it; a valid result carries
     * the face image, page image and MRZ fields.
     */
    public class ExtractPassportTask extends AsyncTask<Integer, Void, PassportResult> {
        Mat matRgba;
        OCRUtil ocrUtil;
        int rotate;

        public ExtractPassportTask(Context context, Mat matRgba, int rotate)
        {
            ocrUtil = OCRUtil.sharedInstance(context);
            this.matRgba = matRgba;
            this.rotate = rotate;
        }

        @Override
        protected PassportResult doInBackground(Integer... params) {

            Mat matRgbaT = ocrUtil.rotate(matRgba, rotate);
            Mat matCropped = ocrUtil.crop(matRgbaT);
            matRgbaT.release();

            PassInfoType passInfo = new PassInfoType();
            // DetectPassInfo fills passInfo and returns null when nothing was found; the filled
            // fields are attached to the result for onPostExecute.
            PassportResult result = ocrUtil.ocrEngineLib().DetectPassInfo(matCropped, passInfo, coreInterface_);
            matCropped.release();
            if (result != null)
                result.passInfoType = passInfo;
            return result;
        }

        /**
         * onPostExecute already runs on the UI thread, so these runOnUiThread calls execute their
         * runnables at once, in order.
         */
        @Override
        protected void onPostExecute(PassportResult result) {

            // Every attempt is logged as success or failure; only a valid result goes further.
            final boolean success = result != null && result.isValid();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    coreInterface_.logOCR(success);
                }
            });

            if (!success)
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result that finishes after the screen changed is dropped, since
                    // preUpdateState clears the flag.
                    if (!isOCRRunning_)
                        return;
                    Log.e(TAG, "got MRZ");


                    // Any image from an earlier NFC read is discarded; showPassportVerify then
                    // decodes the new OCR face image instead.
                    nfcImageBitmap_ = null;

                    faceImageBytes_ = result.getFaceImageByteArray();
                    passportImageBytes_ = result.getPassportImageByteArray();
                    // These three fields are kept for the NFC read started later in showReadNfc.
                    passportNumCached_ = result.passInfoType.DocumentNum;
                    dateOfBirthCached_ = result.passInfoType.DateofBirth;
                    dateOfExpiryCached_ = result.passInfoType.DateofExpiry;

                    // The core receives the face photo, then the passport photo, then the MRZ
                    // text.
                    coreInterface_.gotPhoto(faceImageBytes_, FileType.PERSONPHOTO);
                    coreInterface_.gotPhoto(passportImageBytes_, FileType.PASSPORTPHOTO);
                    coreInterface_.gotMRZ(result.passInfoType.OriginalCharactor);

                    // The result is released only after its byte arrays and fields were copied
                    // out.
                    result.release();
                }
            });
        }


    }

    /**
     * Face and passport page images from the last successful OCR, as encoded bytes.
     */
    byte[] faceImageBytes_;
    byte[] passportImageBytes_;
    /**
     * Passport face image used by showPassportVerify and initFaceVerify; set by a successful NFC
     * read, decoded from faceImageBytes_ as fallback, and cleared by a new OCR result.
     */
    Bitmap nfcImageBitmap_;

    /**
     * Non-null exactly while the wait spinner is shown.
     */
    KProgressHUD progressHUD_;


    /**
     * Last task started by each frame listener, kept so the listeners can tell whether one is
     * still running.
     */
    ExtractPassportTask extractPassportTask_;

    FaceVerifyTask faceVerifyTask_;

    /**
     * UI callbacks invoked by the core; each show method builds a new screen with showView and
     * binds its views, data and listeners.
     */
    private UiInterface ui_ = new UiInterface() {
        @Override
        public void showMessage(String message) {
            // The application context keeps the toast independent of the current screen.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void showErrorDialog(String message) {
            // The only button continues the flow through the core after dismissing.
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            coreInterface_.continueClicked();
                        }
                    });
            alertDialog.show();
        }
        @Override
        public void showDebug(String message) {
            // Assumes a screen is shown; the message appears only on screens that have a debug
            // text view.
            TextView textViewDebug = (TextView)getContent().findViewById(R.id.textViewDebug);
            if (textViewDebug != null)
                textViewDebug.setText(message);
        }
        @Override
        public void close() {
            finish();
        }

        @Override
        public boolean biometricSecureData(boolean isEncrypting, byte[] data) {
            // Returns the fingerprint handler's answer on whether authentication was started.
            return fingerprintHandler_.startAuth(isEncrypting, data);
        }

        @Override
        public void biometricCancelReading() {
            fingerprintHandler_.cancel();
        }

        @Override
        public void showActivate(String email, boolean licenseAccepted) {
            View content = showView(R.layout.activate);
            TextView editTextLicenseLabel = (TextView)content.findViewById(R.id.textViewLicenseLabel);
            customTextView(editTextLicenseLabel);

            EditText editEmail = (EditText) content.findViewById(R.id.editTextEmail);
            editEmail.setText(email);

            Switch licenseAcceptedSwitch = (Switch) content.findViewById(R.id.switchLicenseAccepted);
            licenseAcceptedSwitch.setChecked(licenseAccepted);
            // A click only notifies the core; the switch state itself is read when continuing.
            licenseAcceptedSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coreInterface_.licenseAcceptedClicked();
                }
            });
        }
        @Override
        public void showLicense() {
            View content = showView(R.layout.license);
            TextView txtTitle = (TextView)content.findViewById(R.id.textTitle);
            TextView txtContent = (TextView)content.findViewById(R.id.textViewLicense);

            if (isTermsOfUsePage_) {
                txtTitle.setText("Terms of Use");
            } else {
                txtTitle.setText("Privacy Policy");
            }
            try {
                InputStream raw;
                if (isTermsOfUsePage_) {
                    raw = getResources().openRawResource(R.raw.terms);
                } else {
                    raw = getResources().openRawResource(R.raw.privacypolicy);
                }
                // The resource is read whole into a buffer sized by available() and decoded with
                // the platform default charset.
                byte[] buf = new byte[raw.available()];
                new DataInputStream(raw).readFully(buf);
                raw.close();
                String text = new String(buf);
                txtContent.setText(text);
            } catch (IOException e) {
                Logger.logException(e);
                txtContent.setText("Error reading license file...");
            }
        }
        @Override
        public void showVerifyIdentityInfo(boolean emailConfirmed, boolean phoneConfirmed, boolean secured) {
            View content = showView(R.layout.onboarding_info);
            if (emailConfirmed)
                ((ImageView)content.findViewById(R.id.one)).setImageResource(R.mipmap.ic_green_check);
            if (phoneConfirmed)
                ((ImageView)content.findViewById(R.id.two)).setImageResource(R.mipmap.ic_green_check);
            if (secured)
                ((ImageView)content.findViewById(R.id.three)).setImageResource(R.mipmap.ic_green_check);
        }
        @Override
        public void showPhoneNumberEnter(String country, String phonePrefix, String phoneNumberCached, boolean showGoBack) {
            View content = showView(R.layout.onboarding_phonenumber);
            TextView txtCountry = (TextView)content.findViewById(R.id.txtCountry);
            PhoneNumberLine phoneNumberLine = (PhoneNumberLine)content.findViewById(R.id.phoneNumberLine);

            phoneNumberLine.init();
            showGoBack_ = showGoBack;
            updateGoBackVisibility();

            if (!TextUtils.isEmpty(phonePrefix)) {
                for (PhoneCode code: coreInterface_.getPhoneCodes()) {
                    // Both prefix and name must match because one calling code can belong to
                    // several countries.
                    if (code.phoneCode.equals(phonePrefix) && code.countryName.equals(country)) {
                        phoneCodeCached_ = code;
                        txtCountry.setText(code.countryName + " (" + code.phoneCode + ")");
                        phoneNumberLine.setPhonePrefix(code.phoneCode);
                        break;
                    }
                }
                // Undoes the "(0)" form the keyboard handler sends, so "(0)123456" is shown as
                // "0123456".
                phoneNumberLine.setPhoneNumber(phoneNumberCached.replace("(", "").replace(")", ""));
            } else {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_ACCESS_FINE_LOCATION_PHONE);
                } else {
                    displayCountryForPhone();
                }
            }

            PhoneKeysKeyboard keys = (PhoneKeysKeyboard)content.findViewById(R.id.phoneKeyboard);
            keys.init(phoneNumberLine);

            // Requires phoneCodeCached_ to have been set by the prefill, the location guess or the
            // country dialog before the user confirms.
            keys.setOnClickListener(new PhoneKeysKeyboard.OnClickListener() {
                @Override
                public void onClick() {
                    String number = phoneNumberLine.getPhoneNumber();
                    // A leading zero is sent as "(0)", so "0123456" becomes "(0)123456".
                    if (number.startsWith("0"))
                        number = "(0)"+number.substring(1);
                    coreInterface_.gotPhoneNumber(phoneCodeCached_.getCountryName(), phoneNumberLine.getPhonePrefix(), number);
                }
            });
        }
        @Override
        public void showPhoneNumberVerify(String phonePrefix, String number) {
            // Shows the number to confirm as prefix and number separated by a space.
            View content = showView(R.layout.onboarding_phonenumber_verify);
            ((TextView)content.findViewById(R.id.txtPhoneNumber)).setText(phonePrefix + " " + number);
        }
        @Override
        public void showPhoneNumberCheck() {
            View content = showView(R.layout.onboarding_phonenumber_check);

            final NumberLine numberLine = (NumberLine)content.findViewById(R.id.smsNumberLine);
            numberLine.init();

            NumberKeyboard keys = (NumberKeyboard)content.findViewById(R.id.numKeyboard);
            keys.init(numberLine);
            keys.setOnClickListener(new NumberKeyboard.OnClickListener() {
                @Override
                public void onClick() {
                    // Offline confirmation only toasts; the code is not sent.
                    if (!Reachability.isNetworkConnectionAvailable(MainActivity.this)) {
                        showMessage("No Internet Connection!");
                        return;
                    }
                    coreInterface_.gotPhoneVerificationCode(numberLine.getNumber());
                }
            });
            createSMSReceive();
            SmsRetriever.getClient(MainActivity.this).startSmsRetriever();
        }
        @Override
        public void showPassportOCR(boolean showGoBack) {
            showGoBack_ = showGoBack;
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.CAMERA}, PERMISSIONS_CAMERA_OCR);
            }
            else {
                initOCR();
            }
        }
        @Override
        public void showPassportVerify(MyInfo myInfo) {
            View content = showView(R.layout.onboarding_verify_passport);

            ((TextView)content.findViewById(R.id.txtName)).setText(myInfo.firstName);
            ((TextView)content.findViewById(R.id.txtSurname)).setText(myInfo.lastName);
            ((TextView)content.findViewById(R.id.txtNationality)).setText(myInfo.nationality);
            ((TextView)content.findViewById(R.id.txtDateOfBirth)).setText(myInfo.dateOfBirth);
            ((TextView)content.findViewById(R.id.txtGender)).setText(myInfo.gender);
            ((TextView)content.findViewById(R.id.txtExpiry)).setText(myInfo.dateOfExpiry);
            ((TextView)content.findViewById(R.id.txtUniqueID)).setText(myInfo.personalNumber);
            ((TextView)content.findViewById(R.id.txtPassportNum)).setText(myInfo.passportNumber);

            ImageView photo = (ImageView)content.findViewById(R.id.imvPhoto);
            if (nfcImageBitmap_ != null) {
                photo.setImageBitmap(nfcImageBitmap_);
            } else {
                if (faceImageBytes_ != null && faceImageBytes_.length > 0) {
                    nfcImageBitmap_ = BitmapFactory.decodeByteArray(faceImageBytes_, 0, faceImageBytes_.length);
                    if (nfcImageBitmap_ != null) {
                        photo.setImageBitmap(nfcImageBitmap_);
                    }
                }
            }
        }
        @Override
        public void showReadNfc() {
            View content = showView(R.layout.onboarding_nfc);
            nfcReadingAnimView_ =
                    (NFCReadingAnimView)content.findViewById(R.id.animView);
            nfcReadingAnimView_.init();
            ((ViewPager)content.findViewById(R.id.viewPager)).setAdapter(new NFCGuidePageAdapter(MainActivity.this));

            if (!ui_.isNfcEnabled()) {
                showNFCEnableAlert();
                return;
            }

            coreInterface_.logNfcStarted();
            nfcReader_.start(passportNumCached_, dateOfBirthCached_, dateOfExpiryCached_, new NfcReader.Callback() {
                @Override
                public void progress(int readingProgress) {
                    // Progress 0 signals that a passport was found and starts the reading
                    // animation.
                    if (readingProgress == 0) {
                        Log.i(TAG, "Passport was detected");
                        if (nfcReadingAnimView_ != null) {
                            nfcReadingAnimView_.start();
                            nfcReadingAnimView_.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.i(TAG, "Progress: " + readingProgress);
                    }
                }
                @Override
                public void succeed(byte[] dg1File, byte[] dg2File, byte[] sodFile, String mrz, byte[] faceImage, String imageType) {
                    if (nfcReadingAnimView_ != null)
                        nfcReadingAnimView_.stop(true);
                    try {
                        nfcImageBitmap_ = ImageUtil.decodeImage(getApplicationContext(), imageType, faceImage);
                    } catch (IOException e) {
                        failed(e, "Image decode failed");
                        return;
                    }
                    coreInterface_.gotNFC(dg1File, dg2File, sodFile, mrz);
                    coreInterface_.logNfcSucceed();
                }
                @Override
                public void detected() {
                    coreInterface_.logNfcDetected();
                }
                @Override
                public void failed(Exception e, String log) {
                    Log.i(TAG, "NFC failed: " + e.toString());
                    ui_.showMessage("NFC failed: " + e.toString());
                    if (nfcReadingAnimView_ != null)
                        nfcReadingAnimView_.stop(false);
                    coreInterface_.nfcFailed();
                    coreInterface_.logNfcFailed(log);
                }
            });
            // When paused, the reader is resumed later by onResume through resumeNFC.
            if (isResumed_)
                nfcReader_.resume();
        }
        @Override
        public void showSelfieVerify() {
            skipSelfieCheck_ = false;
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_CAMERA_FACEVERIFY);
            } else {
                initFaceVerify();
            }
        }

        // Shows the error label while the text contains any non-ASCII character, so "Straße" shows
        // it and "Strasse" hides it.
        void addLatinChecker(EditText editText, TextView textViewErrorMsg) {

            final Pattern pattern = Pattern.compile("^\\p{ASCII}*$");
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Matcher m = pattern.matcher(editable.toString());
                    if (!m.matches()) {
                        textViewErrorMsg.setVisibility(View.VISIBLE);
                    } else {
                        textViewErrorMsg.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void showResidencyProof(MyInfo myinfo, boolean readOnly, boolean showGoBack) {
            View content = showView(R.layout.onboarding_residency_info);
            EditText editAddress = (EditText) content.findViewById(R.id.editTextResidencyAddress);
            editAddress.setText(myinfo.address);
            editAddress.setEnabled(!readOnly);
            EditText editAddress2 = (EditText) content.findViewById(R.id.editTextResidencyAddress2);
            editAddress2.setText(myinfo.address2);
            editAddress2.setEnabled(!readOnly);
            EditText editPostcode = (EditText) content.findViewById(R.id.editTextResidencyPostcode);
            editPostcode.setText(myinfo.postcode);
            editPostcode.setEnabled(!readOnly);
            EditText editCity = (EditText) content.findViewById(R.id.editTextResidencyCity);
            editCity.setText(myinfo.city);
            editCity.setEnabled(!readOnly);
            TextView txtArea = (TextView) content.findViewById(R.id.textViewResidencyArea);
            txtArea.setText(myinfo.area);
            txtArea.setEnabled(!readOnly);
            TextView txtCountry = (TextView) content.findViewById(R.id.textViewResidencyCountry);
            // setCountryName finds the country view through getContent, which is this screen now.
            setCountryName(myinfo.country);
            txtCountry.setEnabled(!readOnly);
            TextView txtEditAddress = (TextView) content.findViewById(R.id.textViewEditAddress);
            txtEditAddress.setVisibility(readOnly?View.VISIBLE:View.GONE);

            showGoBack_ = showGoBack;
            updateGoBackVisibility();

            if (!readOnly) {
                addLatinChecker(editAddress, (TextView) content.findViewById(R.id.textViewResidencyAddressError));
                addLatinChecker(editAddress2, (TextView) content.findViewById(R.id.textViewResidencyAddress2Error));
                addLatinChecker(editCity, (TextView) content.findViewById(R.id.textViewResidencyCityError));
            }

            // The location prefill runs only for an editable, completely empty form: address,
            // second line, postcode, city and country all empty.
            if (!readOnly) {
                if (TextUtils.isEmpty(myinfo.address))
                    if (TextUtils.isEmpty(myinfo.address2))
                        if (TextUtils.isEmpty(myinfo.postcode))
                            if (TextUtils.isEmpty(myinfo.city))
                                if (TextUtils.isEmpty(myinfo.country))
                                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSIONS_ACCESS_FINE_LOCATION_ADDRESS);
                                    } else {
                                        displayAddress();
                                    }
            }
        }
        @Override
        public void showResidencyProofPhoto() {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.CAMERA}, PERMISSIONS_CAMERA_ADDRESS_PROOF);
            }
            else {
                initAddressProof();
            }
        }

        @Override
        public void showResidencyProofVerify(byte[] value, boolean isPdf) {
            View content = showView(R.layout.onboarding_residency_verify);
            Bitmap residenceProof = null;
            if (!isPdf) {
                residenceProof = BitmapFactory.decodeByteArray(value, 0, value.length);
            } else {
                try {
                    residenceProof = Utils.renderPdf(getApplicationContext(), value);
                } catch (Exception e) {
                    Log.e(TAG, "PDF render failed: " + e.toString());
                    residenceProof = null;
                }
            }
            if (residenceProof != null) {
                ImageView photo = (ImageView) content.findViewById(R.id.imageViewResidencyPhoto);
                photo.setImageBitmap(residenceProof);
            } else if (isPdf) {
                TextView textViewPdfFileName = (TextView) content.findViewById(R.id.textViewPdfFileName);
                textViewPdfFileName.setText("PDF preview is not supported");
            }
        }

        @Override
        public void showIdentityInfoReceived(boolean showContinue) {
            View content = showView(R.layout.onboarding_received);

            if (!showContinue) {
                Button button = (Button)content.findViewById(R.id.buttonOnboardingContinue);
                button.setVisibility(View.GONE);
            }
        }

        @Override
        public void showMyInfo(MyInfo myInfo, boolean hasPhone, boolean hasPassport, boolean hasAddress) {
            View content = showView(R.layout.my_info);
            ImageView imvChangePassport = (ImageView) content.findViewById(R.id.imvChangePassport);
            ImageView imvChangePhoneNumber = (ImageView) content.findViewById(R.id.imvChangePhoneNumber);
            ImageView imvChangeAddress = (ImageView) content.findViewById(R.id.imvChangeAddress);
            LinearLayout linearLayoutPassport = (LinearLayout) content.findViewById(R.id.passportDetailsLayout);
            LinearLayout linearLayoutAddress = (LinearLayout) content.findViewById(R.id.addressDetailsLayout);

            if (!hasPassport) {
                imvChangePassport.setImageResource(R.mipmap.ic_add);
                linearLayoutPassport.setVisibility(View.GONE);
                View passportLayoutMargin = content.findViewById(R.id.passportLayoutMargin);
                passportLayoutMargin.setVisibility(View.VISIBLE);
            }
            if (!hasPhone) {
                imvChangePhoneNumber.setImageResource(R.mipmap.ic_add);
            }
            if (!hasAddress) {
                imvChangeAddress.setImageResource(R.mipmap.ic_add);
                linearLayoutAddress.setVisibility(View.GONE);
            }
            ((TextView)content.findViewById(R.id.toolbarHeaderTitle)).setText("My info");
            ((TextView)content.findViewById(R.id.txtName)).setText(myInfo.firstName);
            ((TextView)content.findViewById(R.id.txtSurname)).setText(myInfo.lastName);
            ((TextView)content.findViewById(R.id.txtNationality)).setText(myInfo.nationality);
            ((TextView)content.findViewById(R.id.txtDateOfBirth)).setText(myInfo.dateOfBirth);
            ((TextView)content.findViewById(R.id.txtGender)).setText(myInfo.gender);
            ((TextView)content.findViewById(R.id.txtExpiry)).setText(myInfo.dateOfExpiry);
            ((TextView)content.findViewById(R.id.txtUniqueID)).setText(myInfo.personalNumber);
            ((TextView)content.findViewById(R.id.txtPassportNum)).setText(myInfo.passportNumber);
            ((TextView)content.findViewById(R.id.txtPhoneNumber)).setText(myInfo.phone);

            MyInfoEmailList emailList = (MyInfoEmailList)content.findViewById(R.id.emailList);
            emailList.init(coreInterface_, myInfo.emails, getLayoutInflater());
            ((TextView)content.findViewById(R.id.txtAddress)).setText(myInfo.address);
            ((TextView)content.findViewById(R.id.txtPostcode)).setText(myInfo.postcode);
            ((TextView)content.findViewById(R.id.txtCity)).setText(myInfo.city);
            LinearLayout areaInfoLayout = (LinearLayout)content.findViewById(R.id.linearLayoutArea);
            // The state row is shown only when area is non-empty; area must be non-null.
            areaInfoLayout.setVisibility(myInfo.area.isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView)content.findViewById(R.id.txtArea)).setText(myInfo.area);
            ((TextView)content.findViewById(R.id.txtCountry)).setText(myInfo.country);
            ((TextView)content.findViewById(R.id.txtAnotherAddress)).setText(myInfo.address2);

            // The second address row disappears when it is empty.
            if (TextUtils.isEmpty(myInfo.address2))
                content.findViewById(R.id.anotherAddressLayout).setVisibility(View.GONE);

            // Offline, the photo comes from the local copy saved by an earlier online visit and no
            // request is made.
            if (!Reachability.isNetworkConnectionAvailable(MainActivity.this)) {
                ImageView photo = (ImageView) content.findViewById(R.id.imvPhoto);
                Bitmap personalPhotoBitmap = ImageUtil.getPersonalPhotoBitmap(MainActivity.this);
                if (personalPhotoBitmap != null)
                    photo.setImageBitmap(personalPhotoBitmap);
                return;
            }

            // Online, the person photo is fetched from the core; a decodable photo is shown and
            // saved locally for later offline visits.
            coreInterface_.getFile(FileType.PERSONPHOTO, new FileCallback() {
                    @Override
                    public void gotData(byte[] data) {
                        ImageView photo = (ImageView)content.findViewById(R.id.imvPhoto);
                        if (photo == null)
                            return;
                        if (data == null || data.length <= 0) {
                            return;
                        }
                        Bitmap personPhotoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (personPhotoBitmap != null) {
                            photo.setImageBitmap(personPhotoBitmap);
                            ImageUtil.savePersonalPhoto(MainActivity.this, data);
                        }

                    }
                });
        }
        @Override
        public void showPinCodePage() {
            View content = showView(R.layout.choose_pin_ask);
            final PinCodeLine pinCodeLineChoose = (PinCodeLine)content.findViewById(R.id.choosePinCodeLineChoose);
            pinCodeLineChoose.init(PinCodeLineType.CHOOSE, getLayoutInflater());
            final PinCodeLine pinCodeLineVerify = (PinCodeLine)content.findViewById(R.id.choosePinCodeLineVerify);
            pinCodeLineVerify.init(PinCodeLineType.VERIFY, getLayoutInflater());

            PinKeysKeyboard keys = (PinKeysKeyboard)content.findViewById(R.id.choosePinKeyboard);
            keys.init(Arrays.asList(pinCodeLineChoose, pinCodeLineVerify));
            keys.setOnClickListener(new PinKeysKeyboard.OnClickListener() {
                @Override
                public void onClick() {
                    coreInterface_.setRegisterPinResult(pinCodeLineChoose.getPin(), pinCodeLineVerify.getPin());
                }
            });
            keys.setVisibility(View.VISIBLE);
        }
        @Override
        public void showRegisterBiometric() {
            // The fingerprint registration screen needs no data; its buttons call back through the
            // click handlers.
            showView(R.layout.choose_fingerprint);
        }
        @Override
        public void showSettings(Settings settings) {
            Log.i(TAG, "ShowSettings");
            View content = showView(R.layout.settings);

            ((TextView) content.findViewById(R.id.toolbarHeaderTitle)).setText("Settings");

            Switch fingerprintSwitch = (Switch) content.findViewById(R.id.settingsFingerprintSwitch);
            // The listener is attached after setChecked, so the initial state does not trigger a
            // settings change.
            fingerprintSwitch.setChecked(settings.fingerprintsEnabled);
            fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    coreInterface_.settingsSetUseFingerprints(isChecked);
                }
            });

            EmailList emailList = (EmailList)content.findViewById(R.id.settingsEmailList);
            // Email and device deletions check the network first and only toast when offline.
            emailList.init(settings.emails, getLayoutInflater(), new EmailList.OnClickDeleteEmailListener() {
                @Override
                public void onClickDeleteEmail(String email) {
                    if (!Reachability.isNetworkConnectionAvailable(MainActivity.this)) {
                        showMessage("No Internet Connection!");
                        return;
                    }
                    coreInterface_.deleteEmailClicked(email);
                }
            });

            DeviceList deviceList = (DeviceList)content.findViewById(R.id.settingsDeviceList);
            deviceList.init(settings.devices, getLayoutInflater(), new DeviceList.OnClickDeleteDeviceListener() {
                @Override
                public void onClickDeleteDevice(String device) {
                    if (!Reachability.isNetworkConnectionAvailable(MainActivity.this)) {
                        showMessage("No Internet Connection!");
                        return;
                    }
                    coreInterface_.deleteDevice(device);
                }
            });
        }
        @Override
        public void showPinCodeChange()
        {
            View content = showView(R.layout.settings_change_pin);
            final PinCodeLine changePinLineCurrent = (PinCodeLine)content.findViewById(R.id.changePinLineCurrent);
            changePinLineCurrent.init(PinCodeLineType.CURRENT, getLayoutInflater());
            final PinCodeLine changePinLineNew = (PinCodeLine)content.findViewById(R.id.changePinLineNew);
            changePinLineNew.init(PinCodeLineType.NEW, getLayoutInflater());
            final PinCodeLine changePinLineVerify = (PinCodeLine)content.findViewById(R.id.changePinLineVerify);
            changePinLineVerify.init(PinCodeLineType.VERIFY, getLayoutInflater());

            PinKeysKeyboard keys = (PinKeysKeyboard)content.findViewById(R.id.changePinKeyboard);
            keys.init(Arrays.asList(changePinLineCurrent, changePinLineNew, changePinLineVerify));
            keys.setOnClickListener(new PinKeysKeyboard.OnClickListener() {
                @Override
                public void onClick() {
                    coreInterface_.changePinDone(changePinLineCurrent.getPin(), changePinLineNew.getPin(), changePinLineVerify.getPin());
                }
            });
        }
        @Override
        public void showRequest(final Request request, RequestState state) {
            Log.i(TAG, "showRequest");
            final View content = showView(R.layout.request);

            TextView txtRpName = (TextView)content.findViewById(R.id.requestRpName);
            TextView txtTitle = (TextView)content.findViewById(R.id.requestTitle);
            txtRpName.setText(request.rpName);
            if (TextUtils.isEmpty(request.rpName))
                txtRpName.setVisibility(View.GONE);
            txtTitle.setText(request.title);
            if (TextUtils.isEmpty(request.title))
                txtTitle.setVisibility(View.GONE);
            ProgressBar requestProgressBarTime = (ProgressBar)content.findViewById(R.id.requestProgressBarTime);
            // The time bar runs from request.timeout down, driven by updateTimeout.
            requestProgressBarTime.setMax(request.timeout);


            ViewPager viewPager = (ViewPager)content.findViewById(R.id.viewPager);
            final ArrayList<Integer> layouts = new ArrayList<>();

            if (state == RequestState.APPROVE)
                layouts.add(R.layout.approve_request_layout);

            if (state == RequestState.BIOMETRIC || state == RequestState.PIN_AND_BIOMETRIC)
                layouts.add(R.layout.fingerprint_layout);

            if (state == RequestState.PIN || state == RequestState.PIN_AND_BIOMETRIC)
                layouts.add(R.layout.pin_layout);

            // Pages are inflated on demand from the layout list; the PIN page wires its keyboard
            // to enterRequestPinDone.
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public Object instantiateItem(ViewGroup collection, int position) {
                    int resId = layouts.get(position);
                    ViewGroup view = (ViewGroup) getLayoutInflater().inflate(resId, collection, false);
                    collection.addView(view);
                    if (resId == R.layout.approve_request_layout) {
                        ((TextView) view.findViewById(R.id.textViewDescriptionCaption)).setText(request.descriptionCaption);
                        ((TextView) view.findViewById(R.id.textViewDescription)).setText(request.descr);
                    }
                    if (resId == R.layout.pin_layout) {
                        final PinCodeLine pinCodeLine = (PinCodeLine)view.findViewById(R.id.requestPinLine);
                        pinCodeLine.init(PinCodeLineType.ENTER, getLayoutInflater());
                        PinKeysKeyboard keys = (PinKeysKeyboard)view.findViewById(R.id.requestPinKeyboard);
                        keys.init(Arrays.asList(pinCodeLine));
                        keys.setOnClickListener(new PinKeysKeyboard.OnClickListener() {
                            @Override
                            public void onClick() {
                                coreInterface_.enterRequestPinDone(pinCodeLine.getPin());
                            }
                        });
                    }
                    // The swipe-for-PIN hint is hidden when the fingerprint page is the only page.
                    if (resId == R.layout.fingerprint_layout && layouts.size() == 1) {
                        TextView swipeLeftTxt = view.findViewById(R.id.textViewSwipeForPin);
                        swipeLeftTxt.setVisibility(View.GONE);
                    }

                    return view;
                }
                @Override
                public void destroyItem(ViewGroup collection, int position, Object view) {
                    collection.removeView((View) view);
                }

                @Override
                public int getCount() {
                    return layouts.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });

            // An inline logo is decoded directly; without one the logo is fetched from the core
            // and shown if decodable.
            if (request.logo == null || request.logo.length == 0) {
                coreInterface_.getFile(FileType.RPLOGO, new FileCallback() {
                    @Override
                    public void gotData(byte[] data) {
                        ImageView rpLogo = (ImageView)content.findViewById(R.id.requestLogo);
                        if (rpLogo == null)
                            return;
                        if (data == null || data.length <= 0) {
                            return;
                        }
                        Bitmap rpLogoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (rpLogoBitmap != null) {
                            rpLogo.setImageBitmap(rpLogoBitmap);
                        }
                    }
                });
            } else {
                ImageView rpLogo = (ImageView)content.findViewById(R.id.requestLogo);
                Bitmap rpLogoBitmap = BitmapFactory.decodeByteArray(request.logo, 0, request.logo.length);
                if (rpLogoBitmap != null) {
                    rpLogo.setImageBitmap(rpLogoBitmap);
                }
            }
        }
        @Override
        public void updateTimeout(int secondsLeft) {
            View content = getContent();
            if (content == null)
                return;
            // secondsLeft is used unchanged as the progress value and as the count for the plural
            // "seconds left" string.
            ProgressBar requestProgressBarTime = (ProgressBar)content.findViewById(R.id.requestProgressBarTime);
            TextView textViewTimeLeft = (TextView)content.findViewById(R.id.textViewTimeLeft);
            if (requestProgressBarTime == null ||
                    textViewTimeLeft == null)
                return;
            requestProgressBarTime.setProgress(secondsLeft);
            String timeLeftText = getResources().getQuantityString(R.plurals.secondsLeft, secondsLeft, secondsLeft);
            textViewTimeLeft.setText(timeLeftText);
        }

        @Override
        public void showEmailSentPage(boolean accountRegistered, String email) {
            View content = showView(R.layout.mail_sent);
            ((TextView)content.findViewById(R.id.textViewEmailAddress)).setText(email);
            if (accountRegistered) {
                Button continueButton = (Button) content.findViewById(R.id.buttonContinue);
                TextView txtReenterEmail = (TextView) content.findViewById(R.id.textViewReenterEmail);
                continueButton.setText("Continue");
                txtReenterEmail.setVisibility(View.GONE);
            }
            isAccountRegistered_ = accountRegistered;
        }
        @Override
        public void showAddressUsedPage() {
            showView(R.layout.email_used);
        }
        @Override
        public void showQRScannerPageInfo() {
            qrViewContent_ = showView(R.layout.qr_scanner_info);
        }
        @Override
        public void showQRScannerPageScan() {
            qrViewContent_ = showView(R.layout.qr_scanner_scan);
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.CAMERA}, PERMISSIONS_CAMERA_QR_READER);
            }
            else {
                inflateDecoderViewStub();
            }
        }
        @Override
        public void showRestoreAccountPage() {
            showView(R.layout.restore_account);
        }

        @Override
        public void showIdlePage(boolean isNeedToOnboard, boolean isCheckedByComplyAdvantage) {
            View content = showView(R.layout.idle);
            RelativeLayout layout = (RelativeLayout)content.findViewById(R.id.buttonOnboarding);
            layout.setVisibility(isNeedToOnboard ? View.VISIBLE : View.GONE);
            TextView textView = (TextView)content.findViewById(R.id.description);
            if (isNeedToOnboard)
                textView.setText("To enjoy all the Keystone Pass features,\nplease continue the onboarding process\nby tapping the avatar down and to the left");
            else if (isCheckedByComplyAdvantage)
                textView.setText("Your application is under review.\nThe process may take up to 24 hours.");
            else
                textView.setText("The app is awaiting\nsigning requests");
            // A visible label marks builds talking to the staging server.
            if (coreInterface_.isUsingStagingServer()) {
                TextView textViewUsingStaging = (TextView)content.findViewById(R.id.textViewUsingStaging);
                textViewUsingStaging.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void showAboutPage() {
            View content = showView(R.layout.settings_about);
            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ((TextView)content.findViewById(R.id.txtVersion)).setText("Version " + versionName);
        }

        @Override
        public void showUseTerms() {
            View content = showView(R.layout.terms);
            TextView textViewTerms = (TextView)content.findViewById(R.id.textViewTerms);
            try {
                InputStream raw = getResources().openRawResource(R.raw.terms);
                byte[] buf = new byte[raw.available()];
                new DataInputStream(raw).readFully(buf);
                raw.close();
                String text = new String(buf);
                textViewTerms.setText(text);
            } catch (IOException e) {
                Logger.logException(e);
                textViewTerms.setText("Error reading terms of use file...");
            }
        }
        @Override
        public void showPrivacyPolicy() {
            View content = showView(R.layout.policy);
            TextView textViewPolicy = (TextView)content.findViewById(R.id.textViewPolicy);
            try {
                InputStream raw = getResources().openRawResource(R.raw.privacypolicy);
                byte[] buf = new byte[raw.available()];
                new DataInputStream(raw).readFully(buf);
                raw.close();
                String text = new String(buf);
                textViewPolicy.setText(text);
            } catch (IOException e) {
                Logger.logException(e);
                textViewPolicy.setText("Error reading privacy policy file...");
            }
        }

        @Override
        public void showLibrariesLicense() {
            View content = showView(R.layout.libraries_license);
            TextView txtUrl;
            txtUrl = (TextView)content.findViewById(R.id.textViewProtobuf);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewDjinni);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewSpdlog);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewBotan);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewJson11);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewLibzmq);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewOpencv);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewFirebase);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewCamerakit);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewJnbis);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewJj2000);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewJmrtd);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
            txtUrl = (TextView)content.findViewById(R.id.textViewZxing);
            txtUrl.setLinkTextColor(Color.BLUE);
            Linkify.addLinks(txtUrl, Linkify.ALL);
        }

        @Override
        public void showDeleteDeviceWarning(String device, ArrayList<String> otherDevices) {
            View content = showView(R.layout.delete_device_warning);
            ((TextView)content.findViewById(R.id.textViewDeleteDeviceName)).setText(String.format("Are you sure you want\nto deactivate %s?", device));
            if (otherDevices.size() > 0) {
                TextView textViewDeleteDeviceWarning = (TextView)content.findViewById(R.id.textViewDeleteDeviceWarning);
                CharSequence warningString = getResources().getText(R.string.delete_device_warning);
                textViewDeleteDeviceWarning.setText(warningString);
            }
        }

        @Override
        public boolean isBiometricAvailable() {
            return fingerprintHandler_.isFingerprintsAvailable();
        }

        @Override
        public boolean isNfcAvailable() {
            return nfcReader_.isNfcAvailable();
        }

        @Override
        public boolean isNfcEnabled() {
            return nfcReader_.isNfcEnabled();
        }

        @Override
        public boolean isFaceIDAvailable() {

            return false;
        }

        @Override
        public void showAddDevicePage(String qr) {
            if (qr.length() > 0) {
                View content = showView(R.layout.qr_view);
                ImageView image = content.findViewById(R.id.qrCodeImageView);
                Bitmap code = QRCodeHelper
                        .newInstance(getApplicationContext())
                        .setContent(qr)
                        .setErrorCorrectionLevel(ErrorCorrectionLevel.Q)
                        .setMargin(2)
                        .getQRCOde();
                image.setImageBitmap(code);
            }
        }

        @Override
        public void showAddEmail(String email, String errorMessage) {
            View content = showView(R.layout.add_email);
            ((EditText)content.findViewById(R.id.editTextEmail)).setText(email);
            ((TextView)content.findViewById(R.id.textViewErrorMsg)).setText(errorMessage);
        }

        @Override
        public void showDeleteEmailWarning(String email) {
            View content = showView(R.layout.delete_email_warning);
            ((TextView)content.findViewById(R.id.textViewEmail)).setText(email);
        }

        @Override
        public void showSelectEmail(String email0, String email1, String email2) {
            View content = showView(R.layout.select_email);
            TextView textViewEmail0 = (TextView) content.findViewById(R.id.selectEmail0);
            textViewEmail0.setText(email0);
            TextView textViewEmail1 = (TextView) content.findViewById(R.id.selectEmail1);
            textViewEmail1.setText(email1);
            TextView textViewEmail2 = (TextView) content.findViewById(R.id.selectEmail2);
            textViewEmail2.setText(email2);
            if (textViewEmail2.length() == 0) {
                View viewEmail2Border = content.findViewById(R.id.viewEmail2Border);
                textViewEmail2.setVisibility(View.GONE);
                viewEmail2Border.setVisibility(View.GONE);
            }

        }

        @Override
        public void preUpdateState() {
            nfcReader_.stop();
            if (getOcrCameraView() != null)
                getOcrCameraView().disableView();
            isOCRRunning_ = false;


            View view = MainActivity.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            tryRemovePinKeyboard(R.id.changePinKeyboard);
            tryRemovePinKeyboard(R.id.choosePinKeyboard);
            tryRemovePinKeyboard(R.id.requestPinKeyboard);
        }
        // Safe on screens without that keyboard; only existing keyboards are unblinked.
        private void tryRemovePinKeyboard(int id) {
            View content = getContent();
            if (content == null)
                return;
            PinKeysKeyboard pinKeys = (PinKeysKeyboard)content.findViewById(id);
            if (pinKeys != null)
                pinKeys.unblink();
        }

        // Unlike tryRemovePinKeyboard this assumes a screen is shown; a missing keyboard id is
        // skipped.
        private void tryResetPinKeyboard(int id) {
            PinKeysKeyboard pinKeys = (PinKeysKeyboard)getContent().findViewById(id);
            if (pinKeys != null)
                pinKeys.reset();
        }

        @Override
        public void resetPinKeyboard() {
            tryResetPinKeyboard(R.id.changePinKeyboard);
            tryResetPinKeyboard(R.id.choosePinKeyboard);
            tryResetPinKeyboard(R.id.requestPinKeyboard);
        }
        @Override
        public void startWaitSpinner() {
            if (progressHUD_ != null)
                return;
            progressHUD_ = KProgressHUD.create(MainActivity.this).show();

            progressHUD_.setCancellable(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    coreInterface_.backClicked();
                }
            });

            CameraBridgeViewBase cameraBridgeViewBase = getOcrCameraView();
            if (cameraBridgeViewBase != null)
                cameraBridgeViewBase.disableView();
        }
        @Override
        public void stopWaitSpinner() {
            if (progressHUD_ == null)
                return;
            progressHUD_.dismiss();
            progressHUD_ = null;
        }
        @Override
        public void fixLicenseAcceptedSwitch() {
            View content = getContent();
            Switch licenseAcceptedSwitch = (Switch)content.findViewById(R.id.switchLicenseAccepted);
            if (licenseAcceptedSwitch == null)
                return;
            licenseAcceptedSwitch.setChecked(true);
            licenseAcceptedSwitch.setEnabled(false);
        }

        @Override
        public void signKeyRegenerate(String appId) {
            try {
                Encrypt.createNewSignKeys(MainActivity.this);
            } catch (Exception e) {
                coreInterface_.logException(LogType.LOG_SIGN_FAILED_REGENERATE, e.toString());
            }
        }

        @Override
        public byte[] signPublicKey(String appId) {
            try {
                return Encrypt.signPublicKey(MainActivity.this);
            } catch (Exception e) {
                coreInterface_.logException(LogType.LOG_SIGN_FAILED_PUBLIC, e.toString());
                return new byte[0];
            }
        }

        @Override
        public byte[] signData(byte[] data, String appId) {
            try {
                return Encrypt.signData(MainActivity.this, data);
            } catch (Exception e) {
                coreInterface_.logException(LogType.LOG_SIGN_FAILED_SIGN, e.toString());
                return new byte[0];
            }
        }

        @Override
        public void updateSmsResendWaitPeriod(int secondsLeft) {
            View content = getContent();
            TextView textViewResendSms = (TextView)content.findViewById(R.id.textViewResendSms);
            TextView textViewResendSmsInfo = (TextView)content.findViewById(R.id.textViewResendSmsInfo);
            if (textViewResendSms == null || textViewResendSmsInfo == null)
                return;
            // While secondsLeft is positive the resend link is greyed out.
            if (secondsLeft > 0) {
                textViewResendSmsInfo.setText("Please wait " + secondsLeft + " seconds before trying again");
                textViewResendSms.setTextColor(getResources().getColor(R.color.edittext_inactive_color));
            }
            else {
                textViewResendSmsInfo.setText("Please press Try again if you don't receive an SMS");
                textViewResendSms.setTextColor(getResources().getColor(R.color.textBlue));
            }

        }
    };

    /**
     * Thirty seconds, after which FaceVerifyTask lowers the match gate from 0.25 to 0.2.
     */
    public static final long WAIT_FACEVERIFY_TIMEOUT = 30000;
}
