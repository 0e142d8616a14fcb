package jp.co.soltalix.esm.remix.ocr.camerafrag;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Camera preview fragment that periodically analyses a frame and overlays pulsing buttons at the
 * detected points, plus a capture icon that opens the show fragment.
 */
public class opencv_fragment extends Fragment implements CameraBridgeViewBase.CvCameraViewListener{
    private CameraBridgeViewBase m_cameraView;
    private  ReturnValues2 value = new ReturnValues2();
    private FrameLayout framelayout;
    private Context context;
    private View view;
    private List<Mat> get_mat_list = new ArrayList<Mat>();
    private List<Button> ButtonList = new ArrayList<>();
    private int RoopCounter,TestCounter;
    private View view2;
    private ArrayList<ArrayList<Point>> get_courner_list = new ArrayList<ArrayList<Point>>();
    private  ArrayList<ArrayList<Point>> use_courner_list = new ArrayList<ArrayList<Point>>() ;
    /**
     * Static and starting far above 30, so the first frame after loading triggers analysis at
     * once.
     */
    private static int counter = 100000;
    private  ArrayList<Mat> use_mat_list = new ArrayList<>();
    private Bundle bundle = new Bundle();
    private int TestNumber = 4;
    private boolean flag = true ;
    private TextView textView;
    private Button allButtonkeep;
    private ImageButton imgallButtonkeep;
    private ImageView iconkeep;
    /** The latest run's own copy of its frame, handed on when that run found no crops. */
    private Mat get_frame;
    int heightsize,widesize ;
    int realScreenWidth ;
    int realScreenHeight ;
    static {
        // The OpenCV native library must be loaded before any Mat is created; the static block
        // runs once per class load.
        System.loadLibrary("opencv_java4");
    }
    private List<Point> momentList;
    public static opencv_fragment newInstance(){
        return new opencv_fragment();
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater,
                                          @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Landscape is locked so the camera frame and the screen size measured in onViewCreated
        // share one orientation for the coordinate mapping.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        view = inflater.inflate(R.layout.camera_fragment_ocr, container, false);
        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)((Activity)getContext()).getWindowManager();
        // Real metrics include the system bars, so the mapping uses the full physical screen.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        realScreenWidth = displayMetrics.widthPixels;
        realScreenHeight = displayMetrics.heightPixels;
        Log.d("debug","the size of screen"+realScreenHeight+"and"+realScreenWidth);
        framelayout = (FrameLayout)getActivity().findViewById(R.id.frameLayout1);
        view2 = new View(getActivity().getApplicationContext());
        framelayout.addView(view2);
        context = getActivity().getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        m_cameraView = (CameraBridgeViewBase) view.findViewById(R.id.camera_view);
        // Caps the frame size at 1920x1080, which bounds the cost of each analysis run.
        m_cameraView.setMaxFrameSize(1920,1080);
        m_cameraView.setCvCameraViewListener(this);
        // Starts frame delivery to onCameraFrame.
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
        // After a run the counter resets to 0 and is then incremented, so analysis runs on every
        // 31st frame.
        if(counter > 30){
                // onCameraFrame runs off the UI thread, so view changes are posted through a
                // main-looper handler.
                Handler handler = new Handler(Looper.getMainLooper());
                Log.i("debug", "Thread is a " + Thread.currentThread().getName());
                // The camera reuses the frame buffer once this method returns, so the run works on
                // its own copy.
                final Mat frame = image.clone();
                // Analysis runs on its own thread so this method can return the frame without
                // waiting.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("debug","enter the opencv");
                        ReturnValues2 result = opencv_func4.opencv_func4(frame);
                        Log.d("debug","get out from the opencv");
                        Log.d("debug","get rate mat list size"+result.listOfMat.size());
                        if(!flag){
                            RoopCounter++;
                           TestCounter = TestCounter + result.listOfMat.size();
                            Log.d("debug","get rate mat list size"+result.listOfMat.size());
                        }
                        if(result.listOfMat.size() != 0) {
                            Log.d("debug", "height of first mat : " + result.listOfMat.get(0).height());
                        }

                        handler.post(new Runnable() {
                            public void run() {
                                // The results are published on the UI thread, which alone reads
                                // them, so neither a click nor an overlapping run sees lists of
                                // two different runs.
                                value = result;
                                get_mat_list.clear();
                                momentList = value.listOfMoment;
                                get_mat_list = value.listOfMat;
                                get_courner_list = value.listOfCorner;
                                widesize = value.widesize;
                                heightsize = value.heightsize;
                                if(get_frame != null){
                                    get_frame.release();
                                }
                                get_frame = frame;
                                //UIスレッドでUI変更メソッドを呼ぶ
                                if(getActivity()!=null) {
                                    // Earlier buttons and icon are removed and their listeners
                                    // dropped before the new set is drawn.
                                    for (Button button : ButtonList) {
                                        button.setOnClickListener(null);
                                        framelayout.removeView(button);
                                    }
                                    ButtonList.clear();
                                    if(iconkeep != null){
                                        framelayout.removeView(iconkeep);
                                    }
                                    if(allButtonkeep != null){
                                        allButtonkeep.setOnClickListener(null);
                                        allButtonkeep.setVisibility(View.GONE);
                                    }
                                    Log.d("debug", "camera wide size is " + widesize);
                                    ImageView icon = new ImageView(getActivity().getApplicationContext());
                                    icon.setImageResource(R.drawable.ocr_camera_white);
                                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(150, 150);
                                    // A 150x150 icon near the right edge, vertically centred: on a
                                    // 1920x1080 screen the left margin is 1750 and the top 465.
                                    layoutParams2.setMargins(realScreenWidth - 170, realScreenHeight / 2 - 75, 75, realScreenHeight / 2 - 75);
                                    icon.setLayoutParams(layoutParams2);
                                    framelayout.addView(icon);
                                    iconkeep = icon;

                                        icon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Copies the latest crops and corners into the lists
                                            // handed to the show fragment.
                                            for (Mat mat : get_mat_list) {
                                                use_mat_list.add(mat);
                                            }
                                            for (ArrayList<Point> list : get_courner_list) {
                                                use_courner_list.add(list);
                                            }
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();

                                            show show_frag = new show();


                                            // With no crops, the run's copy of the whole frame is
                                            // passed instead, with a last argument of 0 rather than 1.
                                            if (use_mat_list.size() != 0) {
                                                show_frag.set_mat(use_mat_list, use_courner_list, widesize, 0.0, 1);
                                                transaction.replace(R.id.container, show_frag);
                                                transaction.commit();
                                            } else {
                                                use_mat_list.add(get_frame.clone());
                                                show_frag.set_mat(use_mat_list, use_courner_list, widesize, 0.0, 0);

                                                transaction.replace(R.id.container, show_frag);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    int buttoncounter = 0;
                                    // buttoncounter indexes listOfSize, so listOfSize needs at
                                    // least as many entries as momentList.
                                    for (Point point : momentList) {
                                        Button button = new Button(getActivity().getApplicationContext());
                                        ButtonList.add(button);
                                        // The cast applies before the division, so this is integer
                                        // division: a size of 25050 gives 250 px.
                                        int ButtonSize = (int) value.listOfSize.get(buttoncounter).doubleValue() / 100;
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ButtonSize, ButtonSize);

                                        // Scales frame coordinates to screen pixels: x 960 in a
                                        // 1920-wide frame on a 2400-wide screen gives 1200.
                                        int trans_x = (int) ((double) (point.x) / widesize * realScreenWidth);
                                        int trans_y = (int) ((double) (point.y) / heightsize * realScreenHeight);
                                        Log.i("debug", "変換後の座標は" + trans_x + "  " + trans_y);
                                        // The margins centre the button on the mapped point.
                                        layoutParams.setMargins(trans_x - ButtonSize / 2, trans_y - ButtonSize / 2, realScreenWidth - trans_x - ButtonSize / 2, realScreenHeight - trans_y - ButtonSize / 2);
                                        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.4f);
                                        alpha.setDuration(1000);
                                        alpha.setFillAfter(false);
                                        // 縮・拡大を指定
                                        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.8f, 1.0f, 1.8f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                        scale.setDuration(500);
                                        scale.setFillAfter(false);
                                        scale.setRepeatMode(Animation.REVERSE);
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
                                        // The radius is far above half the side, so the button is
                                        // drawn fully rounded.
                                        gradientDrawable.setCornerRadius(ButtonSize * 10);
                                        gradientDrawable.setColor(Color.argb(90, 204, 204, 204));
                                        gradientDrawable.setStroke(8, Color.parseColor("#008b8b"));
                                        button.setLayoutParams(layoutParams);
                                        button.setBackground(gradientDrawable);
                                        // Index 0 puts each button below the frame layout's
                                        // existing children, such as the capture icon.
                                        framelayout.addView(button, 0);
                                        buttoncounter++;
                                    }
                                }
                            }
                        });
                    }

                }).start();
            counter = 0;
        }
        counter++;
        // The frame is returned unchanged so the preview shows it as captured.
        return image;
    }






}
