/*
 * Abstract set of device services that a platform-specific subclass supplies: build and model
 * info, callbacks run on a background or the main thread, notifications with sound and vibration,
 * opening URLs, loading files by FileType, and a wake lock.
 */
package com.eldetra.app;

public abstract class PlatformInterface
{
    public abstract String buildVersion();
    public abstract void callBackgroundThread(SimpleCallback p_callback);
    public abstract void callMainThread(SimpleCallback p_callback);
    public abstract String getModelInfo();
    public abstract void hideNotification();
    public abstract String loadFile(FileType p_fileType);
    public abstract void openURL(String p_url);
    public abstract void playNotificationSound();
    public abstract void playVibration();
    public abstract void showApp();
    public abstract void showNotification(String p_title, String p_text);
    public abstract void wakeLock();
}
