/*
 * Static entry that hands a frame to a new Called2 and returns its result.
 */
package jp.co.soltalix.esm.remix.ocr.camerafrag;

import org.opencv.core.Mat;

class opencv_func4 {
    public static ReturnValues2 findCards(Mat frame){
        return new Called2().findCards(frame);
    }
}
