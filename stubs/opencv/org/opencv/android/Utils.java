// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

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

    /** The first page of the PDF on white, one pixel per point. */
    public static Bitmap renderPdf(Context context, byte[] pdf) throws IOException {
        File file = File.createTempFile("render", ".pdf", context.getCacheDir());
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(pdf);
            }
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd);
                 PdfRenderer.Page page = renderer.openPage(0)) {
                Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bmp;
            }
        } catch (LinkageError e) {
            // No PDF engine on this host.
            throw new IOException(e);
        } finally {
            file.delete();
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
}
