package jp.co.soltalix.esm.remix.ocr.camerafrag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * Finds business cards in a camera frame: four-cornered convex outlines of card size and card
 * shape (91x55 mm, about 1.65:1) in an Otsu threshold and in a Canny edge map.
 */
public class Called2 {
    static final double MIN_AREA = 0.02, MAX_AREA = 0.90; // share of the frame area
    static final double MIN_RATIO = 1.2, MAX_RATIO = 2.2; // long side / short side

    public ReturnValues2 findCards(Mat frame) {
        ReturnValues2 value = new ReturnValues2();
        value.frameWidth = frame.width();
        value.frameHeight = frame.height();
        if (frame.empty()) return value;
        // The camera may reuse the frame buffer, so the corners refer to a private copy.
        Mat image = frame.clone();

        Mat gray = new Mat();
        if (image.channels() == 4) Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGBA2GRAY);
        else if (image.channels() == 3) Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGB2GRAY);
        else image.copyTo(gray);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

        // Otsu outlines lie on the card edge itself, so they are tried before the Canny ones,
        // which catch cards with little contrast to the table.
        Mat binary = new Mat();
        Imgproc.threshold(gray, binary, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 50, 150);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        double frameArea = (double) image.width() * image.height();
        List<MatOfPoint2f> found = new ArrayList<>();
        for (Mat map : new Mat[]{binary, edges}) {
            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(map, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            // Largest first, so a card's outline wins over printed frames inside it.
            contours.sort(Comparator.comparingDouble((MatOfPoint c) -> -Imgproc.contourArea(c)));
            for (MatOfPoint contour : contours) {
                double area = Imgproc.contourArea(contour);
                if (area < MIN_AREA * frameArea || area > MAX_AREA * frameArea) continue;
                Point[] quad = cardQuad(contour);
                if (quad == null) continue;
                Moments m = Imgproc.moments(contour);
                Point centre = new Point(m.m10 / m.m00, m.m01 / m.m00);
                // A centre inside a card already found means the same card (or something on it).
                boolean dup = false;
                for (MatOfPoint2f q : found) dup |= Imgproc.pointPolygonTest(q, centre, false) >= 0;
                if (dup) continue;
                found.add(new MatOfPoint2f(quad));
                value.listOfMat.add(image);
                value.listOfCorner.add(new ArrayList<>(Arrays.asList(quad)));
                value.listOfMoment.add(centre);
                value.listOfSize.add(area);
            }
        }
        return value;
    }

    /** The outline's corners as a bottom-left, b bottom-right, c top-right, d top-left, or null. */
    static Point[] cardQuad(MatOfPoint contour) {
        MatOfPoint2f c2f = new MatOfPoint2f(contour.toArray());
        MatOfPoint2f approx = new MatOfPoint2f();
        Imgproc.approxPolyDP(c2f, approx, 0.02 * Imgproc.arcLength(c2f, true), true);
        Point[] p = approx.toArray();
        if (p.length != 4 || !Imgproc.isContourConvex(new MatOfPoint(p))) return null;

        // Clockwise on screen (y down) by angle around the centre, starting at the top-left.
        double cx = 0, cy = 0;
        for (Point q : p) { cx += q.x / 4; cy += q.y / 4; }
        final double fx = cx, fy = cy;
        Arrays.sort(p, Comparator.comparingDouble((Point q) -> Math.atan2(q.y - fy, q.x - fx)));
        int tl = 0;
        for (int i = 1; i < 4; i++) if (p[i].x + p[i].y < p[tl].x + p[tl].y) tl = i;
        Point d = p[tl], c = p[(tl + 1) % 4], b = p[(tl + 2) % 4], a = p[(tl + 3) % 4];

        double w = (dist(a, b) + dist(c, d)) / 2, h = (dist(b, c) + dist(a, d)) / 2;
        double ratio = Math.max(w, h) / Math.min(w, h);
        if (ratio < MIN_RATIO || ratio > MAX_RATIO) return null;
        return new Point[]{a, b, c, d};
    }

    static double dist(Point p, Point q) {
        return Math.hypot(p.x - q.x, p.y - q.y);
    }
}
