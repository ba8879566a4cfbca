// Stand-in for the vendor's face engine (the native faceapiclient library behind FaceEngineLib),
// which can't be had: a Robolectric shadow that skips the library load and does the native
// methods' work plainly in Java. The face is the middle of the picture, its feature a 32x32 grey
// thumbnail, and two features match by how well their thumbnails correlate.
package com.eldetra.stubs.engines;

import android.content.Context;

import com.dalbetix.app.engine.FaceEngineLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FaceEngineLib.class)
public class ShadowFaceEngineLib {
    /** Side of the thumbnail: SIDE * SIDE is FEATURE_LEN. */
    private static final int SIDE = 32;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int jniFaceAPIInitialize(Context context, String dir0, int threshHold) {
        return 0;
    }

    @Implementation
    protected int jniFaceAPIRelease() {
        return 0;
    }

    /** Finds the face in the middle half of the picture. */
    @Implementation
    protected int jniDetectFace(byte[] input, int inWidth, int inHeight, int inColorMode, int orientation, int[] faceRect) {
        faceRect[0] = inWidth / 4;
        faceRect[1] = inHeight / 4;
        faceRect[2] = inWidth * 3 / 4;
        faceRect[3] = inHeight * 3 / 4;
        return 0;
    }

    /** The face's grey thumbnail: each byte the mean of the colour bytes of its part of the picture. */
    @Implementation
    protected int jniExtractFeature(byte[] inputRGB, int nWidth, int nHeight, int colorMode, int direction, byte[] faceFeature) {
        int[] sum = new int[SIDE * SIDE], count = new int[SIDE * SIDE];
        for (int y = 0; y < nHeight; y++)
            for (int x = 0; x < nWidth; x++) {
                int i = (y * nWidth + x) * 4, cell = y * SIDE / nHeight * SIDE + x * SIDE / nWidth;
                sum[cell] += (inputRGB[i] & 0xff) + (inputRGB[i + 1] & 0xff) + (inputRGB[i + 2] & 0xff);
                count[cell] += 3;
            }
        for (int c = 0; c < sum.length; c++)
            faceFeature[c] = (byte) (count[c] == 0 ? 0 : sum[c] / count[c]);
        return 0;
    }

    /** Resizes a four-byte-a-pixel image to the output's size, nearest pixel. */
    @Implementation
    protected int jniStretchImage(byte[] input, int inWidth, int inHeight, int inColorMode, int drawMode,
                                  byte[] output, int outWidth, int outHeight) {
        for (int y = 0; y < outHeight; y++)
            for (int x = 0; x < outWidth; x++)
                System.arraycopy(input, (y * inHeight / outHeight * inWidth + x * inWidth / outWidth) * 4, output, (y * outWidth + x) * 4, 4);
        return 0;
    }

    /** The correlation of the two thumbnails, 0 where they do not go together. */
    @Implementation
    protected float jniMatchFeature(byte[] feat1, byte[] feat2) {
        double mean1 = 0, mean2 = 0;
        for (int i = 0; i < feat1.length; i++) {
            mean1 += feat1[i] & 0xff;
            mean2 += feat2[i] & 0xff;
        }
        mean1 /= feat1.length;
        mean2 /= feat2.length;
        double both = 0, only1 = 0, only2 = 0;
        for (int i = 0; i < feat1.length; i++) {
            double d1 = (feat1[i] & 0xff) - mean1, d2 = (feat2[i] & 0xff) - mean2;
            both += d1 * d2;
            only1 += d1 * d1;
            only2 += d2 * d2;
        }
        if (only1 == 0 || only2 == 0)
            return 0;
        return (float) Math.max(0, both / Math.sqrt(only1 * only2));
    }
}
