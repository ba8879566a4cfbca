/*
 * Drives a native passport reader, and Initialize must run first because DetectPassInfo returns
 * null while the dictionary path is unset. DetectPassInfo passes the input Mat and three empty
 * output Mats to detectPassInfo by native address. It accepts the outcome only when that call
 * returns true, passinfoType.OriginalCharactor is non-null and coreInterface.isValidMRZ accepts
 * it. On success the three output Mats are copied into ARGB_8888 bitmaps on a new PassportResult.
 */
package com.dalbetix.app.engine;

import android.graphics.Bitmap;

import com.eldetra.app.CoreInterface;
import com.eldetra.app.Models.PassInfoType;
import com.eldetra.app.Models.PassportResult;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class PassportEngineLib {
    private String mDicPath = null;
    static{
        // Both libraries load when the class is first initialized, and a missing one throws
        // UnsatisfiedLinkError.
        System.loadLibrary("ocr-lib");
        System.loadLibrary("opencv_java3");
    }
    public PassportEngineLib(){

    }
    public void Initialize(String dic_path){
        // The stored path also acts as the initialized flag, and the same path is sent again on
        // each detectPassInfo call.
        mDicPath = dic_path;
        initApi(mDicPath);
    }
    public PassportResult DetectPassInfo(Mat rgba, PassInfoType passinfoType, CoreInterface coreInterface){
        if(mDicPath == null)
            return null;
        Mat mrzBitmap = new Mat();
        Mat passportBitmap = new Mat();
        Mat faceBitmap = new Mat();
        // The three Mats are released on every return, once their pixels are copied out.
        try {
            boolean result = detectPassInfo(mDicPath,rgba.getNativeObjAddr(),mrzBitmap.getNativeObjAddr(),passportBitmap.getNativeObjAddr(),faceBitmap.getNativeObjAddr(),passinfoType);
            if(!result)
                return null;
            if(passinfoType.OriginalCharactor==null)
                return null;
            if(!coreInterface.isValidMRZ(passinfoType.OriginalCharactor))
                return null;
            final PassportResult retResult=new PassportResult();
            try {
                // Each conversion has its own try, so a failure leaves only that bitmap field
                // unassigned while the others are still returned.
                retResult.mrzBitmap = Bitmap.createBitmap(mrzBitmap.cols(), mrzBitmap.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mrzBitmap, retResult.mrzBitmap);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            try {
                retResult.passportBitmap = Bitmap.createBitmap(passportBitmap.cols(), passportBitmap.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(passportBitmap, retResult.passportBitmap);
            }
            catch(Exception e){
                e.printStackTrace();
            }


            try {
                retResult.faceBitmap = Bitmap.createBitmap(faceBitmap.cols(), faceBitmap.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(faceBitmap, retResult.faceBitmap);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return retResult;
        } finally {
            mrzBitmap.release();
            passportBitmap.release();
            faceBitmap.release();
        }
    }
    private native void initApi(String dic_path);
    private native boolean detectPassInfo(String dic_path,long inputImg, long Mrz, long Passport,long Face,PassInfoType passinfoType);
    private native void releaseApi();
}
