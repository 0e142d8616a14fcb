package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android Utils: copies Mat pixels into a Bitmap in plain Java.
 */
public class Utils {
    /** mat is CV_8UC4 RGBA, CV_8UC3 RGB or CV_8UC1 grey; bmp an ARGB_8888 bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), type = mat.type();
        if (bmp.getWidth() != w || bmp.getHeight() != h)
            throw new IllegalArgumentException("Bitmap " + bmp.getWidth() + "x" + bmp.getHeight() + " != Mat " + w + "x" + h);
        if (type != CvType.CV_8UC4 && type != CvType.CV_8UC3 && type != CvType.CV_8UC1)
            throw new IllegalArgumentException("Mat type must be CV_8UC4, CV_8UC3 or CV_8UC1: " + CvType.typeToString(type));
        int ch = mat.channels();
        byte[] data = new byte[w * h * ch];
        (mat.isContinuous() ? mat : mat.clone()).get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += ch) {
            int r = data[j] & 0xff;
            int g = ch == 1 ? r : data[j + 1] & 0xff;
            int b = ch == 1 ? r : data[j + 2] & 0xff;
            int a = ch == 4 ? data[j + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
