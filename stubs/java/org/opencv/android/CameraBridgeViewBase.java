package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Stand-in for OpenCV's Android camera view: instead of a device camera it shows a still picture.
 * While enabled, a daemon thread hands the listener RGBA (CV_8UC4) frames of the picture named by
 * the system property esm.camera.picture (PNG/JPEG path), scaled down to the maximum frame size:
 * onCameraViewStarted once, then onCameraFrame every 33 ms, then onCameraViewStopped after
 * disableView() or detaching from the window. No picture set or unreadable: no frames.
 */
public class CameraBridgeViewBase extends View {
    private static final String TAG = "CameraBridgeViewBase";
    public static final String PICTURE_PROPERTY = "esm.camera.picture";

    private volatile CvCameraViewListener listener;
    private volatile Thread worker;
    private int maxWidth = -1, maxHeight = -1;

    public interface CvCameraViewListener {
        void onCameraViewStarted(int w, int h);
        void onCameraViewStopped();
        Mat onCameraFrame(Mat inputFrame);
    }

    public CameraBridgeViewBase(Context context) {
        super(context);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setCvCameraViewListener(CvCameraViewListener listener) {
        this.listener = listener;
    }

    public synchronized void enableView() {
        if (worker != null) return;
        worker = new Thread(this::deliver, "CameraBridgeViewBase");
        worker.setDaemon(true);
        worker.start();
    }

    public void disableView() {
        Thread t;
        synchronized (this) { t = worker; worker = null; }
        if (t == null) return;
        t.interrupt();
        // Like the real view, waits for the frame thread to finish (bounded here).
        if (t != Thread.currentThread()) {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disableView();
    }

    private void deliver() {
        Mat picture = loadPicture();
        if (picture == null) return;
        Mat frame = new Mat();
        boolean started = false;
        try {
            while (worker == Thread.currentThread()) {
                CvCameraViewListener l = listener;
                if (l != null) {
                    if (!started) { l.onCameraViewStarted(picture.width(), picture.height()); started = true; }
                    picture.copyTo(frame); // fresh pixels each frame, as a camera would give
                    l.onCameraFrame(frame);
                }
                Thread.sleep(33);
            }
        } catch (InterruptedException e) {
            // disableView() or detach
        } finally {
            CvCameraViewListener l = listener;
            if (started && l != null) l.onCameraViewStopped();
        }
    }

    /** The picture as RGBA, scaled down to fit the maximum frame size, or null. */
    private Mat loadPicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        Mat bgr = path == null ? new Mat() : Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
        if (bgr.empty()) {
            Log.w(TAG, "no camera picture: set -D" + PICTURE_PROPERTY + " to a readable PNG/JPEG (got " + path + ")");
            return null;
        }
        Mat rgba = new Mat();
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        double scale = 1;
        if (maxWidth > 0) scale = Math.min(scale, (double) maxWidth / rgba.width());
        if (maxHeight > 0) scale = Math.min(scale, (double) maxHeight / rgba.height());
        if (scale < 1) {
            Size size = new Size(Math.max(1, Math.round(rgba.width() * scale)), Math.max(1, Math.round(rgba.height() * scale)));
            Imgproc.resize(rgba, rgba, size, 0, 0, Imgproc.INTER_AREA);
        }
        return rgba;
    }
}
