/*
 * Sets up the native passport-reading and face engines and offers OpenCV helpers for turning and
 * cropping images. The constructor runs init, which loads the native libraries, creates a data
 * directory under the app's files dir, copies the bundled "ocrdata" assets into it, and only then
 * hands that directory to both engines. If the libraries fail to load, init stops early and both
 * engine getters return null. sharedInstance keeps one lazily created instance, while rotate and
 * crop work on Mat objects without using the engines.
 */
package com.eldetra.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.dalbetix.app.engine.FaceEngineLib;
import com.dalbetix.app.engine.PassportEngineLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class OCRUtil {
    private static OCRUtil instance = null;
    private PassportEngineLib mOcrEngine = null;
    private FaceEngineLib mFaceEngine = null;
    private Context mContext;
    private String mDicPath;

    /**
     * Creates the shared instance on first use; only the context from that first call is kept, and
     * later arguments are ignored.
     */
    public static OCRUtil sharedInstance(Context context) {
        if(instance == null) {
            instance = new OCRUtil(context);
        }
        return instance;
    }

    public OCRUtil(Context _context) {
        mContext = _context;
        init();
    }

    public PassportEngineLib ocrEngineLib() { return mOcrEngine; }
    public FaceEngineLib faceEngineLib() { return mFaceEngine; }

    /**
     * Runs on every init, not only the first launch, because the copy skips files already present;
     * its result is always true and init does not read it.
     */
    private boolean checkAndProcessFirstLaunch() {

        copyAssetToAppPath("ocrdata");

        return true;
    }

    private void init() {
        if (FaceEngineLib.loadLibs() == false) {
            return;
        }

        mDicPath = mContext.getFilesDir().getAbsolutePath() + "/SmartFace/data";
        File f = new File(mDicPath);
        if (f.exists() == false) {
            f.mkdirs();
        }
        checkAndProcessFirstLaunch();

        // The engines are created only after the copy, so they receive the path once the data
        // files are in place.
        mOcrEngine = new PassportEngineLib();
        mOcrEngine.Initialize(mDicPath);

        mFaceEngine = new FaceEngineLib();

        mFaceEngine.jniFaceAPIInitialize(mContext, mDicPath, 2);
    }

    // Copies every asset under _src into mDicPath, skipping files that already exist
    private void copyAssetToAppPath(String _src)
    {
        AssetManager am = mContext.getAssets();
        if(am == null) {
            return;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // Files land directly in mDicPath, not in a subfolder named after _src; if listing
            // fails, the outer catch swallows it and nothing is copied.
            String[] paths = am.list(_src);
            for(int i=0; i<paths.length; i++) {
                String destpath = mDicPath + "/" + paths[i];
                Log.i("copyAssetToAppDir", String.format("outputPath=%s", destpath));
                try {
                    // Reset for each entry so that the catch deletes a file only when this entry
                    // got as far as opening its output stream.
                    fos = null;
                    is = am.open(_src + "/" + paths[i]);

                    File f = new File(destpath);
                    // An existing file is never overwritten; a copy that fails removes its partly
                    // written file below, so the next launch copies it again.
                    if (f.exists()){
                        continue;
                    }
                    f.createNewFile();
                    fos = new FileOutputStream(destpath);
                    int size = 2048;
                    byte[] buffer = new byte[size];
                    int nRead = 0;
                    while((nRead=is.read(buffer)) > -1) {
                        fos.write(buffer, 0, nRead);
                    }
                } catch (Exception e) {
                    Log.e("almond", e.toString());
                    if (fos != null)
                        new File(destpath).delete();
                } finally {
                    if(is != null) {
                        try {
                            is.close();
                        } catch (Exception ig) {}
                    }

                    if(fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ig) {}
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    // Rotate image by a multiple of 90 degrees; other angles return the source unchanged
    public Mat rotate(Mat src, int angle)
    {
        Mat result = new Mat();

        switch(angle)
        {
            case 270:
            case -90:
            {
                // Transposing and then flipping around the x axis turns the image 90 degrees
                // counterclockwise, so a 640-wide, 480-high source becomes 480 wide and 640 high.
                Mat temp = src.t(); // transpose

                Core.flip(temp, result, 0);
                temp.release();

                break;
            }
            case 90:
            case -270:
            {
                // transpose
                Mat temp = src.t();

                // flip along y
                Core.flip(temp, result, 1);
                temp.release();

                break;
            }
            case 180:
            case -180:
            {
                Core.flip(src, result, -1);

                break;
            }
            default:
            {
                // The returned Mat is src itself, not a copy.
                result = src;
            }
        }

        return result;
    }

    // Crop a vertically centered full-width band of the image.
    public Mat crop(Mat src)
    {
        int cropWidth = src.width();
        // The band's height is 15/19 of the width, centred vertically: a 1900x2000 image gives a
        // 1900x1500 band starting at y = 250. The new Mat is a region of src and shares its pixel
        // data.
        int cropHeight = (int)(src.width() * 15.0f / 19.0f);
        int cropXPos = 0;
        int cropYPos = (src.height() - cropHeight) / 2;

        // Define and crop an ROI - 15/19
        return new Mat(src, new Rect(cropXPos, cropYPos, cropWidth, cropHeight));
    }
}
