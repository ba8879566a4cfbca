package com.eldetra.app;

/**
 * Work handed to PlatformInterface.callBackgroundThread / callMainThread
 */
public abstract class SimpleCallback {
    /**
     * Runs on the thread the callback was handed to.
     */
    public abstract void call();
}
