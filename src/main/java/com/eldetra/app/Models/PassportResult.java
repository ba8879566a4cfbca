package com.eldetra.app.Models;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Result of one passport scan: the MRZ fields and the crops of the MRZ, the page and the face.
 */
public class PassportResult {
    private static final int JPEG_QUALITY = 90;

    public PassInfoType passInfoType;
    public Bitmap mrzBitmap;
    public Bitmap passportBitmap;
    public Bitmap faceBitmap;

    /**
     * True when the scan has a document number, the MRZ text and both photos.
     */
    public boolean isValid() {
        return passInfoType != null
                && passInfoType.DocumentNum != null && !passInfoType.DocumentNum.isEmpty()
                && passInfoType.OriginalCharactor != null
                && faceBitmap != null && passportBitmap != null;
    }

    /** JPEG of the face, or null */
    public byte[] getFaceImageByteArray() {
        return toJpeg(faceBitmap);
    }

    /** JPEG of the passport page, or null */
    public byte[] getPassportImageByteArray() {
        return toJpeg(passportBitmap);
    }

    /** Frees the bitmaps; the result can't be used for images afterwards. */
    public void release() {
        if (mrzBitmap != null)
            mrzBitmap.recycle();
        if (passportBitmap != null)
            passportBitmap.recycle();
        if (faceBitmap != null)
            faceBitmap.recycle();
        mrzBitmap = null;
        passportBitmap = null;
        faceBitmap = null;
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }
}
