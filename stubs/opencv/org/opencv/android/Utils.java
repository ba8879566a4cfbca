// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.opencv.core.Mat;

public class Utils {
    /** Reads the whole stream and closes it. */
    public static byte[] loadFile(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The first page of the PDF on white, one pixel per point, rendered by Apache PDFBox. */
    public static Bitmap renderPdf(Context context, byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            BufferedImage page = new PDFRenderer(document).renderImage(0);
            int w = page.getWidth(), h = page.getHeight();
            return Bitmap.createBitmap(page.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /** mat (8-bit, 1, 3 or 4 channels: grey, RGB, RGBA) must have the bitmap's size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), n = mat.channels();
        if (bmp.getWidth() != w || bmp.getHeight() != h)
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        byte[] px = new byte[w * h * n];
        mat.get(0, 0, px);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int r = px[i * n] & 0xff;
            int g = n >= 3 ? px[i * n + 1] & 0xff : r;
            int b = n >= 3 ? px[i * n + 2] & 0xff : r;
            int a = n == 4 ? px[i * n + 3] & 0xff : 0xff;
            argb[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }

    /** The bitmap's pixels into mat as 8-bit RGBA (CV_8UC4), as the camera hands its frames. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] px = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            px[i * 4] = (byte) (argb[i] >> 16);
            px[i * 4 + 1] = (byte) (argb[i] >> 8);
            px[i * 4 + 2] = (byte) argb[i];
            px[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(h, w, 24);
        mat.put(0, 0, px);
    }
}
