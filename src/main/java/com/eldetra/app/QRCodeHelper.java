/*
 * Renders text as a black-on-white QR code bitmap using ZXing. newInstance fixes the size from the
 * screen, and the setters return this so calls can be chained. getQRCOde then encodes the content
 * with the chosen error correction level (L by default) and quiet zone (4 modules by default).
 */
package com.eldetra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Builds a QR code bitmap with ZXing, sized to three quarters of the screen's shorter side.
 */
public class QRCodeHelper {

    private final int size_;
    private String content_;
    private ErrorCorrectionLevel errorCorrectionLevel_ = ErrorCorrectionLevel.L;
    private int margin_ = 4;

    private QRCodeHelper(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Three quarters of the shorter screen side, but never below 100 px; a 1080 x 1920 screen
        // gives 810.
        size_ = Math.max(Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4, 100);
    }

    public static QRCodeHelper newInstance(Context context) {
        return new QRCodeHelper(context);
    }

    public QRCodeHelper setContent(String content) {
        content_ = content;
        return this;
    }

    public QRCodeHelper setErrorCorrectionLevel(ErrorCorrectionLevel level) {
        errorCorrectionLevel_ = level;
        return this;
    }

    /** Quiet zone, in modules */
    public QRCodeHelper setMargin(int margin) {
        margin_ = margin;
        return this;
    }

    /**
     * The code as a black on white bitmap, or null if the content can't be encoded.
     */
    public Bitmap getQRCOde() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel_);
        hints.put(EncodeHintType.MARGIN, margin_);
        BitMatrix matrix;
        try {
            // ZXing scales the modules to fill a size_ square; empty content raises
            // IllegalArgumentException, which is caught together with WriterException.
            matrix = new QRCodeWriter().encode(content_, BarcodeFormat.QR_CODE, size_, size_, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Logger.logException(e);
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
