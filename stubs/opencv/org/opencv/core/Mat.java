// Stand-in for the maker's modified OpenCV Android module.
package org.opencv.core;

/**
 * A matrix of 8-bit pixels held in a Java array, rows after each other, channels interleaved.
 * Types are OpenCV's 8-bit ones: CV_8UC1 = 0, CV_8UC3 = 16, CV_8UC4 = 24.
 */
public class Mat {
    int rows, cols, type;
    byte[] data = new byte[0];

    public Mat() {
    }

    /** The region roi of m; unlike OpenCV it is a copy, as the callers only read it. */
    public Mat(Mat m, Rect roi) {
        if (roi.x < 0 || roi.y < 0 || roi.width < 0 || roi.height < 0
                || roi.x + roi.width > m.cols || roi.y + roi.height > m.rows)
            throw new IllegalArgumentException("ROI lies outside the matrix");
        int n = m.channels(), rowBytes = roi.width * n;
        set(roi.height, roi.width, m.type, new byte[roi.height * rowBytes]);
        for (int r = 0; r < rows; r++)
            System.arraycopy(m.data, ((roi.y + r) * m.cols + roi.x) * n, data, r * rowBytes, rowBytes);
    }

    void set(int rows, int cols, int type, byte[] data) {
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        this.data = data;
    }

    public int rows() { return rows; }
    public int cols() { return cols; }
    public int width() { return cols; }
    public int height() { return rows; }
    public int type() { return type; }
    public int channels() { return (type >> 3) + 1; }

    public Mat t() {
        Mat result = new Mat();
        Core.transpose(this, result);
        return result;
    }

    public void release() {
        set(0, 0, type, new byte[0]);
    }

    /** There is no native object behind this Mat. */
    public long getNativeObjAddr() {
        return 0;
    }

    /** Makes this an all-zero matrix of the size and type. */
    public void create(int rows, int cols, int type) {
        set(rows, cols, type, new byte[rows * cols * ((type >> 3) + 1)]);
    }

    /** Copies buf into the pixels from (row, col) on; returns the number of bytes copied. */
    public int put(int row, int col, byte[] buf) {
        int off = (row * cols + col) * channels(), n = Math.min(buf.length, data.length - off);
        System.arraycopy(buf, 0, data, off, n);
        return n;
    }

    /** Copies pixels from (row, col) on into buf; returns the number of bytes copied. */
    public int get(int row, int col, byte[] buf) {
        int off = (row * cols + col) * channels(), n = Math.min(buf.length, data.length - off);
        System.arraycopy(data, off, buf, 0, n);
        return n;
    }
}
