// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS)
            Log.e("OpenCVLoader", "OpenCV initialisation failed, status " + status);
    }
}
