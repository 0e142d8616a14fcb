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

/**
 * Warps the quadrilateral given by four corners into an upright image, then brightens, sharpens
 * and smooths it.
 */
public class CutCourner {
    /**
     * Only the first four points are used; light_flag 0 picks one gamma and smoothing pair, any
     * other value the other.
     */
    public static Mat cutcourner(Mat startmat, ArrayList<Point> courner_list,int light_flag) {
        Mat dite3 = new Mat();
        Mat dite4 = new Mat();
        Mat dite5 = new Mat();
        Mat dite6 = new Mat();
        Mat dite7 = new Mat();
        Point a = courner_list.get(0);
        Point b = courner_list.get(1);
        Point c = courner_list.get(2);
        Point d = courner_list.get(3);
        // Each output side takes the longer of its two opposite edges, e.g. 320 from edges of 300
        // and 320.
        double width = Math.sqrt(Math.pow((c.x -d.x),2.0)+ Math.pow((c.y -d.y),2.0));
        double width2 = Math.sqrt(Math.pow((b.x -a.x),2.0)+ Math.pow((b.y -a.y),2.0));
        double height = Math.sqrt(Math.pow((b.x -c.x),2.0)+ Math.pow((b.y -c.y),2.0));
        double height2 = Math.sqrt(Math.pow((a.x -d.x),2.0)+ Math.pow((a.y -d.y),2.0));

        double cut_wide = (width>width2) ? width:width2;
        double cut_height = (height>height2) ? height:height2;
        Log.d("debug","透視変換に入った");

        // d, c, b, a を左上・右上・右下・左下へ写す
        MatOfPoint2f srcPoints = new MatOfPoint2f(d,c,b,a);

        // Targets end at size-1 so the corners land on the last pixel inside the output.
        MatOfPoint2f dstPoints = new MatOfPoint2f(
                new Point(0,0),
                new Point(cut_wide-1,0),
                new Point(cut_wide-1, cut_height-1),
                new Point(0,  cut_height-1 )
        );
        Size csize = new Size(cut_wide, cut_height);
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);// 透視変換マトリクスの作成
        Mat endmat = new Mat();

        Log.d("debug", "mat size" + startmat.height() + "  " + startmat.width());
        long first_Elapsedtime = System.currentTimeMillis();
        Imgproc.warpPerspective(startmat, endmat, perspectiveTransform, csize);

        long Elapsedtime = System.currentTimeMillis() - first_Elapsedtime;
        Log.d("debug", "所要時間" + Elapsedtime + "ms");
        Log.d("debug", "warp size" + endmat.height() + "  " + endmat.width());
        double sigma_color = 0;
        double sigma_space = 0;


      Mat mid1 = new Mat();
        // The output is always 600x375 or 375x600, chosen by which measured side is longer.
        if(cut_wide > cut_height){
            Imgproc.resize(endmat,mid1,new  Size(600,375));
        }else{
            Imgproc.resize(endmat,mid1,new  Size(375,600));
        }
        if(light_flag == 0){
            sigma_color = 0.5;
            sigma_space = 20;
        }else{
            sigma_color = 0.4;
            sigma_space = 30;
        }

        Mat mid = new Mat();
        // Gamma table 255*(i/255)^g; a gamma below 1 brightens, e.g. i=64 with 0.5 maps to about
        // 128.
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        lut.setTo(new Scalar(0));
        for(int i = 0 ; i < 256 ; i++){
            double v0 =  (i *1.0 ) / 255.0;
            double v1 = 255.0 * Math.pow(v0, sigma_color);
            lut.put(0,i,v1);
        }
        Core.LUT(mid1,lut,mid);
        //鮮鋭化
        float[] source = {0, -5, 0,-5, 21, -5,0, -5, 0};
        Mat kernel = new Mat(3,3, CvType.CV_32FC1);
        kernel.put(0,0,source);
        Imgproc.filter2D(mid,dite3,-1, kernel);

        // The bilateral filter takes 1 or 3 channels, so each of the five passes converts RGBA to
        // BGR and back.
        Imgproc.cvtColor(dite3, dite4, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(dite4,dite5,20,20,sigma_space);
        Imgproc.cvtColor(dite5, dite6, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(dite6, dite7, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(dite7,dite5,20,20,sigma_space);
        Imgproc.cvtColor(dite5, dite6, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(dite6, dite7, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(dite7,dite5,20,20,sigma_space);
        Imgproc.cvtColor(dite5, dite6, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(dite6, dite7, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(dite7,dite5,20,20,sigma_space);
        Imgproc.cvtColor(dite5, dite6, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(dite6, dite7, Imgproc.COLOR_RGBA2BGR);
        Imgproc.bilateralFilter(dite7,dite5,20,20,sigma_space);
        Imgproc.cvtColor(dite5, dite6, Imgproc.COLOR_BGR2RGBA);



        // Only the result is kept; the intermediate Mats are freed here.
        endmat.release();
        perspectiveTransform.release(); mid1.release(); mid.release(); lut.release(); kernel.release();
        dite3.release(); dite4.release(); dite5.release(); dite7.release();
        // The result is RGBA.
        return dite6;
    }
}
