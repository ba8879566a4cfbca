/*
 * Wraps a native face library behind JNI methods and adds Java helpers that turn an OpenCV Mat or
 * an Android Bitmap into buffers of four bytes per pixel. Those buffers go to
 * FaceData.extractFaceData for detection and cropping, and the crop then goes to
 * jniExtractFeature. The static block loads the native library once, and only when loadLibs
 * accepts the device architecture. Both feature helpers return either FEATURE_LEN bytes or null,
 * so callers must check for null.
 */
package com.dalbetix.app.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalbetix.app.engine.face.FaceData;

import java.nio.ByteBuffer;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

///////////////////////////////////////////////////////
// FaceAPI原生库的JNI封装类
///////////////////////////////////////////////////////

public class FaceEngineLib {
    public static final int ERROR_INITALIZED = -1006;

    public static boolean loadLibs()
    {
        String arch = System.getProperty("os.arch");

        if (arch.equals("i686") || arch.equals("x86_64"))
            return false;

        return true;
    }
    //加载.so文件
    static {
        // When the library is skipped, any call to a native method here throws
        // UnsatisfiedLinkError.
        if (loadLibs())
            System.loadLibrary("faceapiclient");
    }
    //初始化FaceAPI系统
    public native int jniFaceAPIInitialize(Context context, String dir0, int threshHold);

    //释放FaceAPI系统的资源
    public native int jniFaceAPIRelease();

    //Face Detect人脸检测函数
    public native int jniDetectFace(byte[] input,
                                    int inWidth, int inHeight, int inColorMode, int Orientation,
                                    int[] faceRect);  //此参数的数值为faces[0],[1],[2],[3]的人脸识别区域。

    //Extract人脸特征获取
    public native int jniExtractFeature(byte[] inputRGB,
                                        int nWidth, int nHeight, int colorMode, int direction, byte[] faceFeature);

    //Stretch函数（而且可以进行放大缩小等处理）
    public native int jniStretchImage(byte[] input, int inWidth, int inHeight, int inColorMode, int DrawMode,
                                      byte[] output, int outWidth, int outHeight);

    // 人脸比对
    public native float jniMatchFeature(byte[] feat1, byte[] feat2);

    /**
     * Size of the output buffer that the feature helpers allocate and pass to jniExtractFeature.
     */
    public static final int FEATURE_LEN = 1024;
    //灰度字节数组转换为ARGB位图
    public static Bitmap getBitmapFromByte(byte[] temp, int width){
        if(temp == null)
            return null;

        // Each gray byte is repeated in bytes 0 to 2 of its pixel, with 0xff opacity in byte 3, so
        // a 12-byte input with width 4 becomes a fully opaque 4 by 3 bitmap built from 48 bytes.
        byte[] array = new byte[temp.length * 4];
        for(int i = 0; i < temp.length; i++){

            array[i * 4 + 2] = temp[i];
            array[i * 4 + 1] = temp[i];
            array[i * 4] = temp[i];
            array[i * 4 + 3] = (byte) 0xff;
        }
        // Height is the integer quotient of length by width, so any partial last row is left out
        // of the bitmap.
        Bitmap bmp = Bitmap.createBitmap(width, temp.length / width, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(array);
        bmp.copyPixelsFromBuffer(buffer);
        return bmp;
    }

    /**
     * Returns null when no face is detected or jniExtractFeature fails; otherwise the FEATURE_LEN
     * bytes it filled.
     */
    public byte[] matToFaceFeatures(Context context, Mat image)
    {
        // The Mat is flattened to RGBA bytes, and extractFaceData crops the face from them. The
        // crop is then passed with color mode 32 and orientation 0, the same values
        // extractFaceData gives jniDetectFace.
        byte[] data = matToByteArray(image);
        FaceData faceData = FaceData.extractFaceData(context, data,image.cols(),image.rows());

        if (faceData != null) {

            byte[] feats = new byte[FEATURE_LEN];

            if (jniExtractFeature(faceData.data, faceData.getWidth(), faceData.getHeight(), 32, 0, feats) != 0)
                return null;
            return feats;
        }
        return null;
    }

    public byte[] bitmapToFaceFeatures(Context context, Bitmap bitmap)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        // The buffer is sized for four bytes per pixel, matching ARGB_8888; copyPixelsToBuffer
        // throws if the pixels need more room.
        final int size = w * h * 4;

        ByteBuffer buffer = ByteBuffer.allocate(size);
        bitmap.copyPixelsToBuffer(buffer);

        byte[] data = buffer.array();

        FaceData faceData = FaceData.extractFaceData(context, data,w,h);

        if (faceData != null) {

            byte[] feats = new byte[FEATURE_LEN];

            if (jniExtractFeature(faceData.data, faceData.getWidth(), faceData.getHeight(), 32, 0, feats) != 0)
                return null;
            return feats;
        }
        return null;
    }

    public byte[] matToByteArray(Mat mat) {
        try {

            // A temporary ARGB_8888 bitmap carries the Mat into a byte array and is recycled once
            // its pixels are copied.
            Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bmp);

            if (bmp != null) {
                final int size = bmp.getWidth() * bmp.getHeight() * 4;

                ByteBuffer buffer = ByteBuffer.allocate(size);
                bmp.copyPixelsToBuffer(buffer);
                byte[] rgba = buffer.array();
                bmp.recycle();
                return rgba;
            }
        } catch (Exception e) {
            // Any failure, such as a Mat type that matToBitmap cannot convert, is printed and
            // turned into a null return.
            e.printStackTrace();
        }
        return null;
    }
}
