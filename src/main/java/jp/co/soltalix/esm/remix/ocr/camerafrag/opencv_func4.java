package jp.co.soltalix.esm.remix.ocr.camerafrag;

import org.opencv.core.Mat;

/**
 * Runs one Called2 pass on a frame and returns its results.
 */
class opencv_func4 {
    public static ReturnValues2 opencv_func4(Mat image){
        Called2 called2 = new Called2();
        ReturnValues2 value = called2.method(image);
        return value;
    }
}
