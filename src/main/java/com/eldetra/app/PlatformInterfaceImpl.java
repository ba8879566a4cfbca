/*
 * Implements the app's platform hooks on Android: running callbacks on a background or main
 * thread, notifications with sound, vibration and screen wake-up, opening URLs or the main
 * activity, and reading the bundled countries file. getPlatformInterface keeps one instance per
 * application context, and every system call goes through that context. Background callbacks run
 * one at a time, in submission order, on a single executor thread, while main-thread callbacks are
 * posted to the main looper. showNotification and hideNotification share one notification id, so a
 * new notification replaces the one shown.
 */
package com.eldetra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PlatformInterface for Android; one instance per process, bound to the application context.
 */
public class PlatformInterfaceImpl extends PlatformInterface {

    private static final String CHANNEL_ID = "requests";
    private static final int NOTIFICATION_ID = 1;
    private static final long WAKE_LOCK_TIMEOUT_MS = 10000;
    private static final long VIBRATION_MS = 500;

    /**
     * Read and replaced only under the class lock taken by getPlatformInterface.
     */
    private static PlatformInterfaceImpl instance_;

    private final Context context_;
    private final Handler mainHandler_ = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread means background callbacks never overlap and run in the order they
     * were submitted.
     */
    private final ExecutorService background_ = Executors.newSingleThreadExecutor();

    private PlatformInterfaceImpl(Context context) {
        // Only the application context is kept, so the instance holds no reference to any
        // activity.
        context_ = context.getApplicationContext();
    }

    public static synchronized PlatformInterfaceImpl getPlatformInterface(Context context) {
        // A new application object (as each Robolectric test makes) gets a new instance.
        if (instance_ == null || instance_.context_ != context.getApplicationContext())
            instance_ = new PlatformInterfaceImpl(context);
        return instance_;
    }

    @Override
    public String buildVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public void callBackgroundThread(final SimpleCallback p_callback) {
        background_.execute(new Runnable() {
            @Override
            public void run() {
                p_callback.call();
            }
        });
    }

    @Override
    public void callMainThread(final SimpleCallback p_callback) {
        // The callback is posted, not run inline, even when the caller is already on the main
        // thread.
        mainHandler_.post(new Runnable() {
            @Override
            public void run() {
                p_callback.call();
            }
        });
    }

    @Override
    public String getModelInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void hideNotification() {
        NotificationManager manager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Only COUNTRIESJSON is shipped with the app; other types give null.
     */
    @Override
    public String loadFile(FileType p_fileType) {
        if (p_fileType != FileType.COUNTRIESJSON)
            return null;
        try (InputStream raw = context_.getResources().openRawResource(R.raw.countries)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((n = raw.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }

    @Override
    public void openURL(String p_url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(p_url));
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context_.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, the error is logged and nothing opens.
            Logger.logException(e);
        }
    }

    @Override
    public void playNotificationSound() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(context_, uri);
        if (ringtone != null)
            ringtone.play();
    }

    @Override
    public void playVibration() {
        Vibrator vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator())
            return;
        // Android O and later take a VibrationEffect; older versions use the duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(VIBRATION_MS);
    }

    @Override
    public void showApp() {
        context_.startActivity(mainActivityIntent());
    }

    @Override
    public void showNotification(String p_title, String p_text) {
        NotificationManager manager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        // From Android O a notification must name a channel; the channel is created on every call,
        // and an existing channel with this id is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Requests", NotificationManager.IMPORTANCE_HIGH));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, and newer Android versions require each PendingIntent
        // to state whether it is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context_, 0, mainActivityIntent(), flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context_, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(p_title)
                .setContentText(p_text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Auto-cancel means tapping opens the main activity and also removes the notification.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Turns the screen on for a while so an incoming request is seen; released by the timeout.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void wakeLock() {
        PowerManager powerManager = (PowerManager) context_.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return;
        PowerManager.WakeLock lock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "eldetra:request");
        // The timed acquire releases the lock by itself after 10 seconds, so no release call is
        // needed.
        lock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    private Intent mainActivityIntent() {
        Intent intent = new Intent(context_, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
