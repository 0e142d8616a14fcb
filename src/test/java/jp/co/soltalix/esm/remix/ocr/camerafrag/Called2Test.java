/*
 * Checks `Called2.findCards` on synthetic 1280x720 RGBA frames. A light convex quadrilateral drawn
 * on a dark background must come back as one card, with its four corners in drawing order and its
 * centre. An empty frame, or one holding a filled square, must give no corners.
 */
package jp.co.soltalix.esm.remix.ocr.camerafrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** Called2's rules: a card's corners (a bottom-left, b bottom-right, c top-right, d top-left) and centre; no card, no result. */
@RunWith(RobolectricTestRunner.class)
public class Called2Test {

    private static final Scalar LIGHT = new Scalar(235, 235, 230, 255);

    private static Mat table() {
        // The OpenCV native library must be loaded before any `Mat` is built, so each test gets
        // its frame from here first.
        System.loadLibrary("opencv_java4");
        return new Mat(720, 1280, CvType.CV_8UC4, new Scalar(40, 50, 45, 255));
    }

    private static void assertNear(Point expected, Point actual) {
        // Two points count as equal when they are at most 3 pixels apart in straight-line
        // distance; the failure message shows both.
        assertTrue(expected + " " + actual, Math.hypot(expected.x - actual.x, expected.y - actual.y) <= 3);
    }

    @Test
    public void findsCardCornersAndCentre() {
        Point[] abcd = {new Point(400, 520), new Point(900, 500), new Point(880, 200), new Point(380, 220)};
        Mat frame = table();
        Imgproc.fillConvexPoly(frame, new MatOfPoint(abcd), LIGHT);
        ReturnValues2 value = new Called2().findCards(frame);
        assertEquals(1, value.listOfCorner.size());
        for (int i = 0; i < 4; i++) {
            // Corners are matched by index, so `findCards` must return them in the same order they
            // were drawn.
            assertNear(abcd[i], value.listOfCorner.get(0).get(i));
        }
        // The expected centre is the mean of the corners: x = (400+900+880+380)/4 = 640 and y =
        // (520+500+200+220)/4 = 360.
        assertNear(new Point(640, 360), value.listOfMoment.get(0));
        assertEquals(1, value.listOfMat.size());
        assertEquals(1, value.listOfSize.size());
    }

    @Test
    public void findsNothingWithoutCard() {
        Mat frame = table();
        assertTrue(new Called2().findCards(frame).listOfCorner.isEmpty());
        Imgproc.rectangle(frame, new Point(500, 200), new Point(800, 500), LIGHT, -1); // square, not a card's shape
        ReturnValues2 value = new Called2().findCards(frame);
        assertTrue(value.listOfCorner.isEmpty() && value.listOfMoment.isEmpty() && value.listOfMat.isEmpty());
    }
}
