// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.android;

import android.content.Context;

/** The Java stand-in needs no native library, so it is always loaded. */
public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    public static boolean initDebug() {
        return true;
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        return true;
    }
}
