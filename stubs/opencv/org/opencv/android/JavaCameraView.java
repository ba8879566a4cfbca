// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {
    /** Degrees by which frames must be turned to stand upright; no camera here, so none. */
    public static int rotate = 0;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
