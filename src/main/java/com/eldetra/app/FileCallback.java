package com.eldetra.app;

/**
 * Receives the file data requested with getFile
 */
public abstract class FileCallback {
    /**
     * Receives the bytes of the file asked for with getFile.
     */
    public abstract void gotData(byte[] data);
}
