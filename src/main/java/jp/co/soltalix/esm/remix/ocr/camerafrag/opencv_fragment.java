/*
 * Shows a landscape OpenCV camera preview and, on the first frame and then on every 31st frame,
 * copies the frame and runs opencv_func4.findCards on a new background thread. Each run's
 * ReturnValues2 is posted to the main looper. There it replaces the latest* fields and the kept
 * frame copy, and the overlay is rebuilt: old buttons and icon come off, a capture icon goes near
 * the right edge, and one pulsing round button appears at each found centre, scaled from frame
 * pixels to screen pixels. Tapping the icon replaces R.id.container with a show fragment given the
 * crops and corners, or the whole frame when there are none. onViewCreated reads the screen size
 * and finds the frame layout before onStart enables the camera, so both are set before any result
 * is posted.
 */
package jp.co.soltalix.esm.remix.ocr.camerafrag;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.co.soltalix.esm.remix.R;
import jp.co.soltalix.esm.remix.ocr.showfrag.show;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * As the camera view's listener, only onCameraFrame does work, and its results reach the views
 * only through a Handler on the main looper.
 */
public class opencv_fragment extends Fragment implements CameraBridgeViewBase.CvCameraViewListener{
    private CameraBridgeViewBase m_cameraView;
    /**
     * Result of the most recent published run; button sizes are read from its listOfSize while the
     * buttons are drawn.
     */
    private  ReturnValues2 latestResult = new ReturnValues2();
    private FrameLayout framelayout;
    private View view;
    /**
     * Crops of the latest run, which a tap on the icon appends to matsToShow.
     */
    private List<Mat> latestMats = new ArrayList<Mat>();
    /**
     * Buttons currently on framelayout, kept so the next published run can remove them and drop
     * their listeners.
     */
    private List<Button> buttonList = new ArrayList<>();
    private View placeholderView;
    /**
     * Corner point lists of the latest run, copied together with the crops on a tap.
     */
    private ArrayList<ArrayList<Point>> latestCorners = new ArrayList<ArrayList<Point>>();
    /**
     * This list and matsToShow are the lists handed to show.setMats, and each tap appends to them.
     */
    private  ArrayList<ArrayList<Point>> cornersToShow = new ArrayList<ArrayList<Point>>() ;
    /**
     * Static, so all instances share it; starting far above 30 makes the very first delivered
     * frame start a run.
     */
    private static int counter = 100000;
    private  ArrayList<Mat> matsToShow = new ArrayList<>();
    private ImageView captureIcon;
    /** The latest run's own copy of its frame, handed on when that run found no crops. */
    private Mat latestFrame;
    /**
     * Size of the analysed frame as reported by the result, used as the divisor when mapping
     * centres onto the screen.
     */
    int frameHeight,frameWidth ;
    /**
     * Full display size in pixels, including system bars, from getRealMetrics.
     */
    int realScreenWidth ;
    int realScreenHeight ;
    static {
        // Loads the OpenCV native library when the class is initialised, before any Mat is created
        // here.
        System.loadLibrary("opencv_java4");
    }
    /**
     * Centres found by the latest run; one button is drawn per entry.
     */
    private List<Point> cardCentres;
    public static opencv_fragment newInstance(){
        return new opencv_fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                          @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        view = inflater.inflate(R.layout.camera_fragment_ocr, container, false);
        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = ((Activity)getContext()).getWindowManager();
        // getRealMetrics covers the whole display, so centres are mapped onto the full screen
        // rather than onto the app window only.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        realScreenWidth = displayMetrics.widthPixels;
        realScreenHeight = displayMetrics.heightPixels;
        Log.d("debug","the size of screen"+realScreenHeight+"and"+realScreenWidth);
        // Looked up in the activity rather than in this fragment's view, so the icon and buttons
        // are added to the activity's layout.
        framelayout = getActivity().findViewById(R.id.frameLayout1);
        placeholderView = new View(getActivity().getApplicationContext());
        framelayout.addView(placeholderView);
    }

    @Override
    public void onStart() {
        super.onStart();
        m_cameraView = view.findViewById(R.id.camera_view);
        // Caps the frame size; the size actually analysed is taken from each result, not from
        // these numbers.
        m_cameraView.setMaxFrameSize(1920,1080);
        m_cameraView.setCvCameraViewListener(this);
        // From here the camera view calls onCameraFrame once per frame.
        m_cameraView.enableView();
    }
    @Override
    public void onCameraViewStarted(int width, int height) {

    }

    @Override
    public void onCameraViewStopped() {

    }

    @Override
    public Mat onCameraFrame(Mat image) {
        // After a run starts, counter is reset to 0 and then incremented to 1, so the next 30
        // frames see values 1 to 30 and the 31st frame starts the next run. A run still busy at
        // that point overlaps with the new one.
        if(counter > 30){
                Handler handler = new Handler(Looper.getMainLooper());
                Log.i("debug", "Thread is a " + Thread.currentThread().getName());
                // The camera reuses the frame buffer once this method returns, so the run works on
                // its own copy.
                final Mat frame = image.clone();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("debug","enter the opencv");
                        // Detection runs on this worker thread, so onCameraFrame returns at once
                        // and the preview keeps flowing.
                        ReturnValues2 result = opencv_func4.findCards(frame);
                        Log.d("debug","get out from the opencv");
                        Log.d("debug","get rate mat list size"+result.listOfMat.size());
                        if(result.listOfMat.size() != 0) {
                            Log.d("debug", "height of first mat : " + result.listOfMat.get(0).height());
                        }

                        // Views may only be changed on the UI thread, so the whole
                        // publish-and-redraw step is posted to the main looper.
                        handler.post(new Runnable() {
                            public void run() {
                                // The results are published on the UI thread, which alone reads
                                // them, so neither a click nor an overlapping run sees lists of
                                // two different runs.
                                latestResult = result;
                                // Empties the previous run's list before the field is pointed at
                                // the new result's list.
                                latestMats.clear();
                                cardCentres = latestResult.listOfMoment;
                                latestMats = latestResult.listOfMat;
                                latestCorners = latestResult.listOfCorner;
                                frameWidth = latestResult.frameWidth;
                                frameHeight = latestResult.frameHeight;
                                // The previous run's frame copy is released here. A tap passes a
                                // clone rather than this Mat, so this release never frees a Mat
                                // the show fragment holds.
                                if(latestFrame != null){
                                    latestFrame.release();
                                }
                                latestFrame = frame;
                                //UIスレッドでUI変更メソッドを呼ぶ
                                if(getActivity()!=null) {
                                    // Earlier buttons and icon are removed and their listeners
                                    // dropped before the new set is drawn.
                                    for (Button button : buttonList) {
                                        button.setOnClickListener(null);
                                        framelayout.removeView(button);
                                    }
                                    buttonList.clear();
                                    if(captureIcon != null){
                                        framelayout.removeView(captureIcon);
                                    }
                                    Log.d("debug", "camera wide size is " + frameWidth);
                                    ImageView icon = new ImageView(getActivity().getApplicationContext());
                                    icon.setImageResource(R.drawable.ocr_camera_white);
                                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(150, 150);
                                    // The 150-pixel icon's left margin puts it 170 px in from the
                                    // right edge, and its top margin centres it vertically; on a
                                    // 2400x1080 screen that gives left 2230 and top 465.
                                    iconParams.setMargins(realScreenWidth - 170, realScreenHeight / 2 - 75, 75, realScreenHeight / 2 - 75);
                                    icon.setLayoutParams(iconParams);
                                    framelayout.addView(icon);
                                    captureIcon = icon;

                                        // The listener reads the fields when clicked, not when
                                        // created, so a tap always uses the newest published run.
                                        icon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            for (Mat mat : latestMats) {
                                                matsToShow.add(mat);
                                            }
                                            for (ArrayList<Point> list : latestCorners) {
                                                cornersToShow.add(list);
                                            }
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();

                                            show showFragment = new show();


                                            // With no crops, the run's copy of the whole frame is
                                            // passed instead, with a last argument of 0 rather than 1.
                                            if (matsToShow.size() != 0) {
                                                showFragment.setMats(matsToShow, cornersToShow, frameWidth, 0.0, 1);
                                                transaction.replace(R.id.container, showFragment);
                                                transaction.commit();
                                            } else {
                                                // latestFrame is set in the same posted block before
                                                // the icon is created, so it is non-null whenever
                                                // the icon can be tapped.
                                                matsToShow.add(latestFrame.clone());
                                                showFragment.setMats(matsToShow, cornersToShow, frameWidth, 0.0, 0);

                                                transaction.replace(R.id.container, showFragment);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    int buttonIndex = 0;
                                    // buttonIndex indexes listOfSize, so listOfSize needs at
                                    // least as many entries as cardCentres.
                                    for (Point point : cardCentres) {
                                        Button button = new Button(getActivity().getApplicationContext());
                                        buttonList.add(button);
                                        // The cast applies before the division, so the size is
                                        // truncated and then integer-divided by 100; 25000.7
                                        // becomes 25000 and then 250 px.
                                        int buttonSize = (int) latestResult.listOfSize.get(buttonIndex).doubleValue() / 100;
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);

                                        // point.x is a double, so the ratio is not integer
                                        // division; for a centre x of 960 in a 1920-wide frame on
                                        // a 2400-wide screen, trans_x is 1200.
                                        int trans_x = (int) (point.x / frameWidth * realScreenWidth);
                                        int trans_y = (int) (point.y / frameHeight * realScreenHeight);
                                        Log.i("debug", "変換後の座標は" + trans_x + "  " + trans_y);
                                        // The margins centre the square on the mapped point; with
                                        // size 250 and trans_x 1200 the left margin is 1075 and,
                                        // on a 2400-wide screen, the right margin is 1075.
                                        layoutParams.setMargins(trans_x - buttonSize / 2, trans_y - buttonSize / 2, realScreenWidth - trans_x - buttonSize / 2, realScreenHeight - trans_y - buttonSize / 2);
                                        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.4f);
                                        alpha.setDuration(1000);
                                        alpha.setFillAfter(false);
                                        // 縮・拡大を指定
                                        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.8f, 1.0f, 1.8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                        scale.setDuration(500);
                                        scale.setFillAfter(false);
                                        scale.setRepeatMode(Animation.REVERSE);
                                        // One reversed repeat makes the scale grow to 1.8 and
                                        // shrink back within 1000 ms, the same length as the fade.
                                        scale.setRepeatCount(1);

                                        // AnimationSetに登録
                                        AnimationSet animationSet = new AnimationSet(false); // シェアドInterpolatorをfalseに
                                        animationSet.addAnimation(alpha);
                                        animationSet.addAnimation(scale);
                                        animationSet.setRepeatCount(Animation.INFINITE); // 無限ループ
                                        animationSet.setRepeatMode(Animation.REVERSE); // リバース

                                        // アニメーション開始
                                        button.startAnimation(animationSet);

                                        GradientDrawable gradientDrawable = new GradientDrawable();
                                        // A radius far beyond half the side rounds the square
                                        // background into a circle.
                                        gradientDrawable.setCornerRadius(buttonSize * 10);
                                        gradientDrawable.setColor(Color.argb(90, 204, 204, 204));
                                        gradientDrawable.setStroke(8, Color.parseColor("#008b8b"));
                                        button.setLayoutParams(layoutParams);
                                        button.setBackground(gradientDrawable);
                                        // Index 0 is drawn first in a FrameLayout, so the buttons
                                        // sit beneath the icon and any views added earlier.
                                        framelayout.addView(button, 0);
                                        buttonIndex++;
                                    }
                                }
                            }
                        });
                    }

                }).start();
            counter = 0;
        }
        counter++;
        // The frame is returned unchanged, so the preview shows the raw camera image and every
        // overlay is made of views.
        return image;
    }
}
