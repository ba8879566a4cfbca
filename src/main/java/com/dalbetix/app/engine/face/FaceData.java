/*
 * Holds a face image buffer with its width and height in one of two layouts. The raw layout starts
 * with an 8-byte little-endian width and height header, followed by one byte per pixel. The crop
 * layout has four bytes per pixel and no header. extractFaceData builds the crop layout: it asks
 * the native detector for a face box, widens it, copies that region out of the RGBA frame, and
 * shrinks it with jniStretchImage when either side exceeds MAX_STRETCH_WIDTH. toRawBytes returns
 * the data array as stored, whichever layout it holds.
 */
package com.dalbetix.app.engine.face;

import android.content.Context;
import android.util.Log;

import com.eldetra.app.OCRUtil;

public class FaceData {
    int width;
    int height;
    public byte[] data;
    private static String TAG = "FaceData";

    private static int MAX_STRETCH_WIDTH = 300;


    /**
     * Writes the value little-endian, lowest byte at offset, so 300 is stored as 44, 1, 0, 0;
     * getIntValueFromByteArray reverses this.
     */
    private void setIntValueToByteArray(byte[] data, int value, int offset)
    {
        data[offset] = (byte)(value&0xff);
        data[offset+1] = (byte)((value>>8)&0xff);
        data[offset+2] = (byte)((value>>16)&0xff);
        data[offset+3] = (byte)((value>>24)&0xff);
    }

    public static int getIntValueFromByteArray(byte[] data, int offset)
    {
        return ((data[offset+3]&0xff)<<24)
                | ((data[offset+2]&0xff)<<16)
                | ((data[offset+1]&0xff)<<8)
                | (data[offset]&0xff);
    }

    //crop_face
    public FaceData(int w, int h, byte[] src)
    {
        width = w;
        height = h;
        int count = w*h;
        // The 8 extra bytes hold the header, so w=2 and h=3 give 14 bytes with pixels starting at
        // index 8.
        data = new byte[count+8];   // int width, int height
        setIntValueToByteArray(data, w, 0);
        setIntValueToByteArray(data, h, 4);

        System.arraycopy(src,0,data,8,count);
    }

    //for matrix
    public FaceData(int w, int h, int left, int top, int right, int bottom, byte[] src)
    {
        width = w;
        height = h;
        // src must hold at least w*4*h bytes, or arraycopy throws.
        int count = w *4* h;
        data = new byte[count ];
        System.arraycopy(src,0,data,0,count);
    }


    private FaceData(byte[] src)
    {
        data = src;
        width = (src[0]&0xff)|((src[1]&0xff)<<8)|((src[2]&0xff)<<16)|((src[3]&0xff)<<24);
        height = (src[4]&0xff)|((src[5]&0xff)<<8)|((src[6]&0xff)<<16)|((src[7]&0xff)<<24);
    }

    private FaceData(int w, int h, byte[] data, int offset)
    {
        // The header and pixels are copied together, so data needs w*h+8 bytes from offset.
        int len = w*h+8;
        this.data = new byte[len];
        System.arraycopy(data, offset, this.data, 0, len);
        width = w;
        height = h;
    }

    public static byte[] toRawBytes(FaceData data)
    {
        return data.data;
    }

    //直接解析的字节数组
    public static FaceData fromRawBytes(byte[] data, int offset)
    {
        final int width = (data[offset]&0xff)|((data[offset+1]&0xff)<<8)|((data[offset+2]&0xff)<<16)|((data[offset+3]&0xff)<<24);
        final int height = (data[offset+4]&0xff)|((data[offset+5]&0xff)<<8)|((data[offset+6]&0xff)<<16)|((data[offset+7]&0xff)<<24);
        Log.e(TAG, String.format("w = %d, h=%d", width, height));
        return new FaceData(width, height, data, offset);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public static FaceData extractFaceData(Context context, byte[] data,int w,int h)
    {
        Log.i("CameraTest", "start scanFace - width: "+w+ "height: "+h);
        int faces[] = new int[4];

        // The detector fills faces with left, top, right and bottom; any return value other than 0
        // makes this method return null.
        int ret = OCRUtil.sharedInstance(context).faceEngineLib().jniDetectFace(data, w,h,32, 0, faces);
        Log.e("FaceEngine", String.format("Face Scanned background --- ret = %d left = %d, top = %d, right = %d, bottom = %d",ret, faces[0], faces[1], faces[2], faces[3]));
        if (ret == 0)
        {
            int width;
            int height;
            int faceLeft = 0,faceRight=0,faceTop=0,faceBottom=0;

            int cx = (faces[0] + faces[2]) / 2;
            int cy = (faces[1] + faces[3]) / 2;

            // Example: box 100,120,200,240 in a 640 by 480 frame gives centre 150,180 and half
            // sizes 50,60. The widened, clamped crop is l=70, r=230, t=84, b=276, which is 160 by
            // 192, and the face box inside it is 30,36,130,156.
            int wid = Math.abs(faces[0] - faces[2]) / 2;
            int hig = Math.abs(faces[1] - faces[3]) / 2;

            // 얼굴 영역을 1.6배로 넓혀서 이미지 범위 안으로 자른다.
            final float scale = 1.6f;
            int l = (int)(cx - scale*wid);
            l = Math.max(0,l);
            int r = (int)(cx + scale*wid);
            r = Math.min(w-1, r);

            int t = (int)(cy - scale*hig);
            t = Math.max(0, t);
            int b = (int)(cy + scale*hig);
            b = Math.min(h-1, b);

            faceLeft = faces[0] - l;
            faceTop = faces[1] - t;
            faceRight = faces[2] - l;
            faceBottom = faces[3] - t;


            width = r-l;
            height = b-t;

            Log.e("FaceEngine", String.format("Face Scanned --- width = %d, height = %d, l = %d, t = %d, r = %d, b = %d", width, height, l, t, r, b));




            // 잘라낸 크기 검사
            if (width < 0 || height < 0 || width >= w || height >= h)
                return null;

            // 얼굴 영역을 복사한다
            byte[] image = new byte[width*height*4];

            // 일렬식으로 복사한다
            for (int i=t; i<b; i++)
            {
                // Source rows are w*4 bytes apart and crop rows width*4 apart; each copy takes
                // width*4 bytes starting at column l.
                System.arraycopy(data, i*w*4+l*4, image, (i-t)*width*4, width*4);
            }

            if (width > MAX_STRETCH_WIDTH || height > MAX_STRETCH_WIDTH)
            {
                // 300보다 크면 축소한다
                float ratio = (width > height) ? (MAX_STRETCH_WIDTH/(float)width) : (MAX_STRETCH_WIDTH/(float)height);
                // The ratio brings the longer side to MAX_STRETCH_WIDTH, so a 400 by 200 crop
                // gives ratio 0.75 and a 300 by 150 output.
                int outwidth = (int)(width*ratio);
                int outHeight = (int)(height*ratio);
                int color = 32;

                byte[] out = new byte[outwidth * outHeight * 4];

                ret = OCRUtil.sharedInstance(context).faceEngineLib().jniStretchImage(image, width, height, color, 0, out, outwidth, outHeight);
                if (ret != 0)
                    return null;
                width = outwidth;
                height = outHeight;
                image = out;

                // The face box is scaled with the image so it stays in crop coordinates, and
                // compound assignment truncates each result back to int.
                faceTop *= ratio;
                faceBottom *= ratio;
                faceLeft *= ratio;
                faceRight *= ratio;
            }

            return new FaceData(width, height, faceLeft,faceTop,faceRight,faceBottom, image);
        }

        return null;
    }
}
