// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.core;

public class Core {
    public static void transpose(Mat src, Mat dst) {
        int n = src.channels();
        byte[] out = new byte[src.data.length];
        for (int r = 0; r < src.rows; r++)
            for (int c = 0; c < src.cols; c++)
                System.arraycopy(src.data, (r * src.cols + c) * n, out, (c * src.rows + r) * n, n);
        dst.set(src.cols, src.rows, src.type, out);
    }

    /** flipCode 0 flips around the x axis, a positive one around the y axis, a negative one around both. */
    public static void flip(Mat src, Mat dst, int flipCode) {
        int n = src.channels();
        byte[] out = new byte[src.data.length];
        for (int r = 0; r < src.rows; r++)
            for (int c = 0; c < src.cols; c++) {
                int sr = flipCode <= 0 ? src.rows - 1 - r : r;
                int sc = flipCode != 0 ? src.cols - 1 - c : c;
                System.arraycopy(src.data, (sr * src.cols + sc) * n, out, (r * src.cols + c) * n, n);
            }
        dst.set(src.rows, src.cols, src.type, out);
    }
}
