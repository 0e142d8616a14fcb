/*
 * Rectifies one four-corner region of an RGBA image into a flat card image. The quadrilateral is
 * perspective-warped to a rectangle as large as its longer opposite sides, resized to 600x375 or
 * 375x600 by orientation, brightened with a gamma table, sharpened, and smoothed by five bilateral
 * passes. light_flag 0 picks gamma 0.5 with spatial sigma 20, and any other value picks gamma 0.4
 * with sigma 30. The caller owns the returned RGBA Mat.
 */
package jp.co.soltalix.esm.remix.ocr.showfrag;

import android.util.Log;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CutCourner {
    /**
     * Needs at least four corners, of which a to d are the first four, and a 4-channel 8-bit
     * source, since the table lookup and the RGBA-to-BGR conversion below require those.
     */
    public static Mat cutCorners(Mat source, ArrayList<Point> corners,int light_flag) {
        Mat sharpened = new Mat();
        Mat sharpenedBgr = new Mat();
        Mat smoothedBgr = new Mat();
        Mat smoothedRgba = new Mat();
        Mat nextPassBgr = new Mat();
        Point a = corners.get(0);
        Point b = corners.get(1);
        Point c = corners.get(2);
        Point d = corners.get(3);
        // For d(10,10), c(210,20), b(200,140) and a(0,130), both widths are about 200.25 and both
        // heights about 120.4.
        double topWidth = Math.sqrt(Math.pow((c.x -d.x),2.0)+ Math.pow((c.y -d.y),2.0));
        double bottomWidth = Math.sqrt(Math.pow((b.x -a.x),2.0)+ Math.pow((b.y -a.y),2.0));
        double rightHeight = Math.sqrt(Math.pow((b.x -c.x),2.0)+ Math.pow((b.y -c.y),2.0));
        double leftHeight = Math.sqrt(Math.pow((a.x -d.x),2.0)+ Math.pow((a.y -d.y),2.0));

        // The longer side of each opposite pair is kept, so neither edge is shrunk by the warp.
        double cutWidth = (topWidth>bottomWidth) ? topWidth:bottomWidth;
        double cutHeight = (rightHeight>leftHeight) ? rightHeight:leftHeight;
        Log.d("debug","透視変換に入った");

        // d, c, b, a を左上・右上・右下・左下へ写す
        MatOfPoint2f srcPoints = new MatOfPoint2f(d,c,b,a);

        MatOfPoint2f dstPoints = new MatOfPoint2f(
                new Point(0,0),
                new Point(cutWidth-1,0),
                new Point(cutWidth-1, cutHeight-1),
                new Point(0,  cutHeight-1 )
        );
        Size cutSize = new Size(cutWidth, cutHeight);
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);// 透視変換マトリクスの作成
        Mat warped = new Mat();

        Log.d("debug", "mat size" + source.height() + "  " + source.width());
        long startTime = System.currentTimeMillis();
        Imgproc.warpPerspective(source, warped, perspectiveTransform, cutSize);

        long elapsed = System.currentTimeMillis() - startTime;
        Log.d("debug", "所要時間" + elapsed + "ms");
        Log.d("debug", "warp size" + warped.height() + "  " + warped.width());
        double gamma = 0;
        double sigma_space = 0;


      Mat resized = new Mat();
        // Only a strictly wider region goes landscape; a square region, where cutWidth equals
        // cutHeight, becomes 375x600.
        if(cutWidth > cutHeight){
            Imgproc.resize(warped,resized,new  Size(600,375));
        }else{
            Imgproc.resize(warped,resized,new  Size(375,600));
        }
        if(light_flag == 0){
            gamma = 0.5;
            sigma_space = 20;
        }else{
            gamma = 0.4;
            sigma_space = 30;
        }

        Mat brightened = new Mat();
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        lut.setTo(new Scalar(0));
        // v1 = 255 * (i/255)^gamma, and a gamma below 1 lifts dark values; with gamma 0.5, an
        // input of 64 maps to about 128.
        for(int i = 0 ; i < 256 ; i++){
            double v0 =  i / 255.0;
            double v1 = 255.0 * Math.pow(v0, gamma);
            lut.put(0,i,v1);
        }
        // A single-channel table is applied to every channel of the image alike.
        Core.LUT(resized,lut,brightened);
        //鮮鋭化
        float[] kernelValues = {0, -5, 0,-5, 21, -5,0, -5, 0};
        Mat kernel = new Mat(3,3, CvType.CV_32FC1);
        kernel.put(0,0,kernelValues);
        Imgproc.filter2D(brightened,sharpened,-1, kernel);

        // bilateralFilter takes 1- or 3-channel 8-bit images, so each pass runs on BGR and its
        // output is converted back to RGBA.
        Imgproc.cvtColor(sharpened, sharpenedBgr, Imgproc.COLOR_RGBA2BGR);
        // Neighbourhood diameter 20 and colour sigma 20 stay fixed; only the spatial sigma follows
        // light_flag. The output goes to a separate Mat because the filter does not work in place.
        Imgproc.bilateralFilter(sharpenedBgr,smoothedBgr,20,20,sigma_space);
        Imgproc.cvtColor(smoothedBgr, smoothedRgba, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(smoothedRgba, nextPassBgr, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(nextPassBgr,smoothedBgr,20,20,sigma_space);
        Imgproc.cvtColor(smoothedBgr, smoothedRgba, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(smoothedRgba, nextPassBgr, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(nextPassBgr,smoothedBgr,20,20,sigma_space);
        Imgproc.cvtColor(smoothedBgr, smoothedRgba, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(smoothedRgba, nextPassBgr, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(nextPassBgr,smoothedBgr,20,20,sigma_space);
        Imgproc.cvtColor(smoothedBgr, smoothedRgba, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(smoothedRgba, nextPassBgr, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(nextPassBgr,smoothedBgr,20,20,sigma_space);
        Imgproc.cvtColor(smoothedBgr, smoothedRgba, Imgproc.COLOR_BGR2RGBA);



        // Only the result is kept; the intermediate Mats are freed here.
        warped.release();
        perspectiveTransform.release(); resized.release(); brightened.release(); lut.release(); kernel.release();
        sharpened.release(); sharpenedBgr.release(); smoothedBgr.release(); nextPassBgr.release();
        return smoothedRgba;
    }
}
