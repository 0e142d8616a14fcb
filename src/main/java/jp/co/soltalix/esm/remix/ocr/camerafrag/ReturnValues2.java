package jp.co.soltalix.esm.remix.ocr.camerafrag;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Results of one Called2 pass: per card its image, its four corners (bottom-left, bottom-right,
 * top-right, top-left), its centre and its contour area, plus the frame size.
 */
public class ReturnValues2 {
    public List<Mat> listOfMat = new ArrayList<>();
    public ArrayList<ArrayList<Point>> listOfCorner = new ArrayList<>();
    public List<Point> listOfMoment = new ArrayList<>();
    public List<Double> listOfSize = new ArrayList<>();
    public int frameWidth;
    public int frameHeight;
}
