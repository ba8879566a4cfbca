// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

/** A plain view: there is no camera behind it, so its listener never gets a frame. */
public abstract class CameraBridgeViewBase extends View {
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    protected int mCameraIndex;
    protected CvCameraViewListener2 mListener;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableView() {
    }

    public void disableView() {
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }
}
