/*
 * Reads an e-passport chip over NFC and hands its SOD, DG1 and DG2 files, the MRZ text and the
 * first face image to a Callback. The caller calls start() with the passport number, birth date
 * and expiry date. It then uses resume() and pause() to switch foreground NFC dispatch on and off,
 * and forwards the activity's new intents to onNewIntent(). When an IsoDep tag arrives, an
 * NfcAsyncReader runs on a new thread: it authenticates (first without protection, then BAC, then
 * PACE), reads the files and posts progress and the result to the main looper. A watchdog shared
 * by both threads reports failure if no tag arrives within 30 s, or if reading makes no progress
 * for 15 s; stop() ends the session.
 */
package com.eldetra.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class NfcReader {
    private static final String TAG = "AuthApp/NfcReader";
    /**
     * Static, so the security provider is inserted once per process until stop() removes it; the
     * next start() inserts it again.
     */
    private static boolean wasInitialized = false;

    /**
     * Watchdog delays in milliseconds: WAIT_NFC_TIMEOUT covers the wait for a tag after start(),
     * and READ_NFC_TIMEOUT the longest allowed gap between progress steps once a tag is being
     * read.
     */
    private static final long WAIT_NFC_TIMEOUT = 30000;
    private static final long READ_NFC_TIMEOUT = 15000;

    /**
     * Set only when start() found an enabled adapter; resume(), pause() and onNewIntent() do
     * nothing while it is false.
     */
    private boolean wasStarted_;
    private AppCompatActivity activity_;
    private NfcAdapter adapter_;
    /**
     * Inputs for the BAC key; the reader thread replaces the passport number with its trimmed
     * form.
     */
    private String passportNumber_;
    private String birthDate_;
    private String expirationDate_;

    private Callback callback_;

    /**
     * Runs client callbacks from the reader thread on the activity's main looper.
     */
    private Handler mainHandler_;
    private Runnable watchdogTimeout_;
    /**
     * Bound to the looper of the thread that built this object, so the timeout Runnable runs on
     * that thread.
     */
    private Handler watchdogHandler_;
    /**
     * Delay used by every resetWatchdog(): each reset cancels the pending timeout and schedules a
     * new one this far ahead.
     */
    private long watchdogTime_;

    // Interface: class client has to implement callbacks from  passport reader
    public interface Callback {
        /**
         * detected() is called on the thread that delivered the tag intent. The reader's progress,
         * succeed and failed calls come through the main looper, while a watchdog failure runs on
         * the watchdog handler's thread.
         */
        void detected();
        void progress(int percent);
        /**
         * succeed receives the raw SOD, DG1 and DG2 bytes, the MRZ text parsed from DG1, and the
         * first DG2 face image with its MIME type, or null and an empty string when DG2 holds no
         * image; failed receives the timing log, which is empty when the watchdog fires.
         */
        void succeed(byte[] dg1, byte[] dg2, byte[] sod, String dg1_mrz, byte[] dg2_photo, String dg2_photo_mime);
        void failed(Exception error, String log);
    }

    /**
     * The no-argument Handler binds to the current thread's looper, so the constructor must run on
     * a thread that has one.
     */
    public NfcReader(AppCompatActivity activity) {
        this.wasStarted_ = false;
        this.watchdogHandler_ = new Handler();
        this.activity_ = activity;
        this.mainHandler_ = new Handler(activity.getMainLooper());
    }

    /**
     * Replaces any pending timeout with one that reports failure to the given callback after
     * shortMillis. The Runnable keeps its own callback reference, so it does not depend on
     * callback_, which start() assigns only afterwards.
     */
    private void startWatchdog(Callback callback, long shortMillis ) {
        stopWatchdog();

        watchdogTimeout_= new Runnable() {
            public void run() {
                callback.failed(new Exception("NFC watchdog timeout"), "");
            } } ;
        watchdogTime_ = shortMillis;
        resetWatchdog();
    }

    private void resetWatchdog() {
        if (watchdogHandler_ == null) {
            return;
        }
        // Clearing all messages before posting keeps at most one timeout pending, so a burst of
        // resets still leaves a single deadline.
        watchdogHandler_.removeCallbacksAndMessages(null);
        watchdogHandler_.postDelayed(watchdogTimeout_, watchdogTime_);
    }

    /**
     * After this, a late resetWatchdog() from the reader thread posts a message without a Runnable,
     * which does nothing.
     */
    private void stopWatchdog() {
        if (watchdogTimeout_ == null) {
            return;
        }

        watchdogHandler_.removeCallbacksAndMessages(null);
        watchdogTimeout_ = null;
    }

    /**
     * True when the device has an NFC adapter, whether or not it is switched on; isNfcEnabled()
     * also requires it to be on.
     */
    public boolean isNfcAvailable() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity_);
        if (adapter == null) {
            Log.i(TAG, "Can't get NfcAdapter");
            return false;
        }
        return true;
    }

    public boolean isNfcEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity_);
        if (adapter == null) {
            return false;
        }

        if (adapter.isEnabled() == false) {
            return false;
        }

        return true;
    }

    public boolean wasStarted() {
        return wasStarted_;
    }

    /**
     * Returns with no effect when there is no adapter or NFC is off, which leaves wasStarted()
     * false for the caller to check. Otherwise it begins the 30 s wait for a tag and stores the
     * credentials and the callback that onNewIntent() passes to the reader.
     */
    public void start(
            String passportNumber,
            String birthDate,
            String expirationDate,
            Callback callback
            )
    {
        adapter_ = NfcAdapter.getDefaultAdapter(activity_);
        if (adapter_ == null) {
            return;
        }

        if (adapter_.isEnabled() == false) {
            return;
        }

        wasStarted_ = true;
        startWatchdog(callback, WAIT_NFC_TIMEOUT);

        // Need to initialize SC library once
        if (wasInitialized == false) {
            // Position 1 gives this provider the highest priority, ahead of the platform
            // providers, for the passport cryptography.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            wasInitialized = true;
        }

        passportNumber_ = passportNumber;
        birthDate_ = birthDate;
        expirationDate_ = expirationDate;
        callback_ = callback;
    }

    public void resume() {
        if (wasStarted_ == false) {
            return;
        }
        // The pending intent targets this same activity with SINGLE_TOP, so a running instance
        // receives the tag through onNewIntent() instead of a new instance being started.
        // FLAG_MUTABLE lets the system add the tag extras to it.
        Intent intent = new Intent(activity_, activity_.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                activity_, 0, intent,
                PendingIntent.FLAG_MUTABLE| PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Only tags that list IsoDep among their technologies are dispatched to the activity.
        final String[][] techList = new String[][] {{ IsoDep.class.getName() }};
        adapter_.enableForegroundDispatch(activity_, pending, null, techList);

        Log.i(TAG, "NfcAdapter is started");
    }

    public void pause() {
        if (wasStarted_ == false) {
            return;
        }
        if (adapter_ != null) {
            adapter_.disableForegroundDispatch(activity_);
        }
    }

    /**
     * Clears the process-wide provider flag so the next start() registers the provider again, then
     * cancels the watchdog and drops the adapter; disabling foreground dispatch is left to
     * pause().
     */
    public void stop() {
        // SC is the name under which the inserted BouncyCastleProvider registers itself.
        Security.removeProvider("SC");
        wasInitialized = false;
        wasStarted_ = false;
        stopWatchdog();

        if (adapter_ == null) {
            return;
        }
        adapter_ = null;
    }

    /**
     * Ignores intents until start() has succeeded, and ignores anything other than a
     * tech-discovered tag. A null action, extras, tag or tech list ends the call silently and
     * leaves the 30 s wait running.
     */
    public void onNewIntent(Intent intent) {
        if (wasStarted_ == false) {
            return;
        }

        if(intent.getAction() == null || !intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)){
            return;
        }

        Log.i(TAG, "Starting async task...");
        if (intent.getExtras() == null) {
            return;
        }
        Tag tag = (Tag) intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        String[] techList = tag.getTechList();

        if (techList == null) {
            return;
        }

        if (Arrays.asList(techList).contains(IsoDep.class.getName())) {
            // Switches from the wait timeout to the read timeout before the reader thread starts,
            // so the reader's first resetWatchdog() already uses 15 s.
            startWatchdog(callback_, READ_NFC_TIMEOUT);
            IsoDep isoDep = IsoDep.get(tag);
            // A 5 s limit per command on the chip link, separate from the watchdog.
            isoDep.setTimeout(5000);

            NfcAsyncReader nfcAsyncReader = new NfcAsyncReader(activity_, callback_, isoDep, passportNumber_, birthDate_, expirationDate_ );
            // Each IsoDep tag delivered while started gets its own reader thread; detected() below
            // is called directly on the calling thread, not through mainHandler_.
            new Thread(nfcAsyncReader).start();
            if (callback_ != null) {
                callback_.detected();
            }
        }
    }

    /**
     * Handles one tag: run() opens the chip, authenticates, reads SOD, DG1 and DG2, parses the MRZ
     * and the photo, and posts one succeed or one failed call to the main looper, resetting the
     * shared watchdog as it goes.
     */
    private class NfcAsyncReader implements Runnable {
         /**
          * Start time of the run from elapsedRealtime(); log() prints offsets from it.
          */
         long logStartTimestamp_ = 0;

        private IsoDep isoDep_;
        private Callback callback_;
        String log_;
        Context context_;

        /**
         * Writes the trimmed passport number and the two dates back into the outer fields, which
         * the BAC key in run() reads.
         */
        public NfcAsyncReader(Context context, Callback callback, IsoDep isoDep, String passportNumber, String birthDate, String expirationDate) {
            this.context_ = context;
            this.callback_ = callback;
            this.isoDep_ = isoDep;
            NfcReader.this.passportNumber_ = passportNumber.trim();
            NfcReader.this.birthDate_ = birthDate;
            NfcReader.this.expirationDate_ = expirationDate;
        }

        //==== log data for UI or for diagnistics============================================
        void log(String message) {
            Log.d(TAG, message);
            long offsetMsec = SystemClock.elapsedRealtime() - logStartTimestamp_;
            log_ += offsetMsec + " " + message + "\n";
        }


        //==== clients callback =============================================================
        private void updateProgress(int progress) {
            mainHandler_.post(new Runnable() {
                @Override
                public void run() {
                    if(callback_ == null) {
                        return;
                    }
                    callback_.progress(progress);
                }}
            );
            resetWatchdog();
        }

        // Split PACEInfo objects out of the generic SecurityInfo objects contained in the collection
        private ArrayList<PACEInfo> getPACEInfos(Collection<SecurityInfo> securityInfoCollection) {
            ArrayList<PACEInfo> paceInfos = new ArrayList<>();
            for (SecurityInfo securityInfo : securityInfoCollection) {
                if (securityInfo instanceof PACEInfo) paceInfos.add((PACEInfo)securityInfo);
            }
            return paceInfos;
        }

        /**
         * Reads a whole elementary file one byte at a time into a buffer sized by the length the
         * stream reports. Each byte resets the watchdog, so a slow file that keeps flowing never
         * times out, but a 15 s stall does. The returned array always has the reported length: if
         * the stream ends early the tail stays zero, and extra bytes would make put() throw
         * BufferOverflowException, which run() reports as a failure.
         */
        private byte[] readAll(PassportService service, short fileId) throws IOException, CardServiceException {
            log("getInputStream: " + fileId);
            CardFileInputStream in = service.getInputStream(fileId);
            int fileLength = in.getLength();
            log("stream size: " + fileLength);
            ByteBuffer fileData = ByteBuffer.allocate(fileLength);
            int bytesRead = 0;
            while (true) {
                int byteData = in.read();
                if(byteData < 0) {
                    break;
                }
                fileData.put((byte)byteData);
                bytesRead++;
                resetWatchdog();
            }
            log("read done: " + bytesRead);

            byte[] result =fileData.array();
            log("got array: " + result.length);

            return result;
        }

        @Override
        public void run() {
            // Posting 0% first also resets the watchdog before the card is opened.
            updateProgress(0);
            // The log is cleared for each run and the clock is set after it, so offsets count from
            // this point.
            log_ = "";
            logStartTimestamp_= SystemClock.elapsedRealtime();
            log("Start background reading");

            Exception exception = null;

            try {

                resetWatchdog();
                CardService cardService = CardService.getInstance(isoDep_);
                log("CardService.open start");
                cardService.open();
                log("CardService.open done");
                log("create PassportService");
                PassportService service = new PassportService(cardService, 256, 224, false, false);
                log("set addAPDUListener");
                service.addAPDUListener(new APDUListener() {
                    @Override
                    public void exchangedAPDU(APDUEvent e) {
                        e.getCommandAPDU();
                        e.getResponseAPDU();
                    }
                });

                log("PassportService.open start");
                service.open();
                log("PassportService.open done");
                resetWatchdog();

                // Access cascade: first select the applet without PACE and try to open EF_COM. If
                // the chip refuses, BAC is tried with a key built from the document data; if BAC
                // fails, PACE is tried with the same key.
                try {
                    log("PassportService.sendSelectApplet start (hasPACESucceeded=false)");
                    service.sendSelectApplet(false);
                    log("PassportService.sendSelectApplet done");
                    log("get EF_COM start");
                    service.getInputStream(PassportService.EF_COM);
                    log("get EF_COM succeed, looks like passport does not use protection");

                } catch (CardServiceException commException) {
                    log("get EF_COM failed, try with doBAC: " + commException.toString());
                    BACKey bacKey;
                    Log.i(TAG, "Create BACKey");
                    bacKey = new BACKey(passportNumber_, birthDate_, expirationDate_);

                    try {
                        log("doBAC start");
                        service.doBAC(bacKey);
                        log("doBAC succeed");
                    } catch (CardServiceException e) {
                        log("doBAC failed: " + e.toString());
                        log("try with PACE" );

                        // If EF_CARD_ACCESS cannot be read, or PACE fails, the exception leaves
                        // this catch block and goes straight to the outer handler in run().
                        log("get EF_CARD_ACCESS start");
                        CardAccessFile cardAccessFile = new CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS));
                        log("get EF_CARD_ACCESS done");
                        log("getSecurityInfos start");

                        @SuppressWarnings("unchecked")
                        Collection<SecurityInfo> securityInfoCollection = cardAccessFile.getSecurityInfos();
                        log("getSecurityInfos done");
                        log("got secInfo: " + securityInfoCollection.size());
                        ArrayList<PACEInfo> paceInfos = getPACEInfos(securityInfoCollection);
                        log("got paceInfos: " + paceInfos.size());

                        if(paceInfos.size() > 0) {
                            try {
                                // Only the first PACEInfo listed in EF_CARD_ACCESS is tried; its
                                // parameter id is turned into the domain parameters that doPACE
                                // needs.
                                PACEInfo paceInfo = paceInfos.get(0);
                                log("try doPACE: " + paceInfo.getObjectIdentifier());
                                service.doPACE(bacKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()));
                                log("try doPACE done (success)");
                            } catch(Exception paceException){
                                log("doPACE failed: " + paceException.toString());
                                throw paceException;
                            }
                        } else {
                            // With no PACEInfo, doPACE is skipped and the applet is still selected
                            // in PACE mode below.
                            log("PACE success (empty list)");
                        }

                        log("PassportService.sendSelectApplet start (hasPACESucceeded=true)");
                        service.sendSelectApplet(true);
                        log("PassportService.sendSelectApplet done");
                    } catch(Exception accessException) {
                        log("EF_CARD_ACCESS failed: " + accessException.toString());
                        throw accessException;
                    }
                }

                // Progress marks are fixed: 10 after access, 30 after SOD, 40 after DG1 and 100
                // after DG2, and each one also resets the watchdog.
                updateProgress(10);
                log("get EF_SOD start");
                byte[] sod = readAll(service, PassportService.EF_SOD);
                updateProgress(30);
                log("get EF_SOD done");

                log("get EF_DG1 start");
                byte[] dg1 = readAll(service, PassportService.EF_DG1);
                updateProgress(40);
                log("get EF_DG1 done");

                log("get EF_DG2 start");
                byte[] dg2 = readAll(service, PassportService.EF_DG2);
                updateProgress(100);
                log("get EF_DG2 done");

                // The fetched bytes are parsed again from memory, so a parse error here fails the
                // whole read even though all files were fetched.
                DG1File dg1File = new DG1File(new ByteArrayInputStream(dg1));
                String mrzData = dg1File.getMRZInfo().toString();

                DG2File dg2File = new DG2File(new ByteArrayInputStream(dg2));
                byte[] photoData = null;
                String mimeType = "";

                {
                    // Face images are gathered across every FaceInfo in DG2, and only the first
                    // one is returned.
                    List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
                    List<FaceInfo> allFaceInfos = dg2File.getFaceInfos();
                    for (FaceInfo faceInfo : allFaceInfos) {
                        allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
                    }

                    if (allFaceImageInfos.isEmpty() == false) {
                        FaceImageInfo faceImageInfo = allFaceImageInfos.iterator().next();
                        int imageLength = faceImageInfo.getImageLength();
                        DataInputStream dataInputStream = new DataInputStream(faceImageInfo.getImageInputStream());
                        photoData = new byte[imageLength];
                        // readFully fills exactly the length the image header declares, or throws
                        // EOFException if the stream is shorter.
                        dataInputStream.readFully(photoData, 0, imageLength);
                        mimeType = faceImageInfo.getMimeType();
                    }
                }

                // The watchdog is cancelled before posting, so no timeout is pending once success
                // is queued.
                stopWatchdog();
                final byte[] final_photoData = photoData;
                final String final_mimeType = mimeType;

                mainHandler_.post(new Runnable() {
                    @Override
                    public void run() {
                    if(callback_ == null) {
                            return;
                    }
                    callback_.succeed(dg1, dg2, sod, mrzData, final_photoData, final_mimeType);
                    }
                });

            } catch (Exception somethingHappened) {
                exception = somethingHappened;
                log("NfcReader failed: " + exception.toString());
            }
            // The IsoDep link is closed on both the success path and the failure path.
            try {
                isoDep_.close();
            } catch (IOException e) {
                log("IsoDep.close failed: " + e.toString());
            }

            // Failures are reported only after the link is closed, together with the full timing
            // log.
            if (exception != null) {
                stopWatchdog();
            final Exception final_exception = exception;
            mainHandler_.post(new Runnable() {
                @Override
                public void run() {
                if(callback_ == null) {
                        return;
                    }
                    callback_.failed(final_exception, log_);
                }});
            }
        }
    }
}
