package jp.co.soltalix.esm.remix.ocr.showfrag;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.co.soltalix.esm.remix.R;
import jp.co.soltalix.esm.remix.ocr.CameraActivity;
import jp.co.soltalix.esm.remix.ocr.camerafrag.opencv_fragment;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class show extends Fragment {
    public ArrayList<Mat> imagelist = new ArrayList<>();
    public ArrayList<ArrayList<Point>> ListOfCourner;
    private ArrayList<Mat> cutted_mat_list = new ArrayList<>();
    private LinearLayout.LayoutParams layoutParams;
    private View view;
    private View view2;
    private double GetRate;
    LinearLayout linearLayout;
    ImageView imageView;
    int size_flag;
    int rotate = 0;
    ArrayList<Bitmap> BitmapList = new ArrayList<>();
    Bitmap send_bitmap;
    int flag_no_card;

    public static show newInstance() {
        show fragment = new show();
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Locked to portrait so the display width and height read below match the image layout.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.show_ocr, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The layout comes from the activity, not this fragment's view. Image views are inserted
        // at index 0, ahead of the view2 spacer.
        linearLayout = (LinearLayout) getActivity().findViewById(R.id.liniearlayout);

        //画像表示用のスペースをつくる
        view2 = new View(getActivity().getApplicationContext());
        linearLayout.addView(view2);


        ImageButton imagebutton = (ImageButton) view.findViewById(R.id.button1);
        imagebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, opencv_fragment.newInstance());
                ft.commit();


            }
        });

        if (flag_no_card == 1) {
            int i = 0;
            for (Mat pic : imagelist) {
                // Each image uses the corner list at the same index, so ListOfCourner must hold at
                // least as many entries as imagelist.
                Mat mat = CutCourner.cutcourner(pic, ListOfCourner.get(i), size_flag);
                cutted_mat_list.add(mat);
                i++;
                Log.d("debug", "透視変換回数" + i);
            }
            MatBitmap(cutted_mat_list);
        } else {
            MatBitmap(imagelist);
        }

        final ArrayList<Bitmap> BtimagelistRotateOut = new ArrayList<Bitmap>();
        final ArrayList<Bitmap> forSaveBitmap = new ArrayList<>();

        // 先頭の画像のみ表示する
        for (Bitmap pic : BitmapList) {
            // Only the first bitmap is handled because the loop breaks after one pass. With no
            // bitmaps, imageView and send_bitmap stay null.
            imageView = new ImageView(getActivity().getApplicationContext());
            imageView.setId(R.id.image);

            int imgw = pic.getWidth();
            int imgh = pic.getHeight();
            Bitmap btImage;
            Matrix matrix = new Matrix();

            //画像が横長かで場合分け
            if (imgh > imgw) {
                // Portrait images end up turned 270° in total: 90° here, then 180° below.
                // Landscape images are only turned 180°.
                matrix.setRotate(90, imgw / 2, imgh / 2);
                Bitmap btimage = Bitmap.createBitmap(pic, 0, 0, imgw, imgh, matrix, true);
                matrix.setRotate(180, imgw / 2, imgh / 2);
                // The first turn swapped the sides, so width and height are passed swapped here,
                // e.g. a 600x800 image becomes 800x600.
                btImage = Bitmap.createBitmap(btimage, 0, 0, imgh, imgw, matrix, true);
            } else {
                matrix.setRotate(180, imgw / 2, imgh / 2);
                btImage = Bitmap.createBitmap(pic, 0, 0, imgw, imgh, matrix, true);
            }
            imageView.setImageBitmap(btImage);
            Log.d("debug", "pssing here");

            // This gives a nearly square box from the screen width, e.g. 1070x1080 on a 1080-wide
            // display.
            layoutParams = new LinearLayout.LayoutParams(width - 10, width);
            imageView.setLayoutParams(layoutParams);
            linearLayout.addView(imageView, 0);
            BtimagelistRotateOut.add(btImage); //一時保存リストに追加
            forSaveBitmap.add(btImage);
            send_bitmap = forSaveBitmap.get(0);
            break;
        }

        ImageButton imagebutton_rotate = (ImageButton) view.findViewById(R.id.button_rotate);
        imagebutton_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rotate only drives the view's on-screen rotation and is never wrapped, so it can
                // pass 360. The saved bitmap is turned separately below.
                rotate = rotate + 90;
                linearLayout.removeView(imageView);

                layoutParams = new LinearLayout.LayoutParams(width, height);
                imageView.setRotation(rotate);
                imageView.setLayoutParams(layoutParams);
                linearLayout.addView(imageView, 0);

                final Bitmap reals = forSaveBitmap.get(0); //リストからbitmapを取り出す
                int h = reals.getHeight();
                int w = reals.getWidth();
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap bitmapfirst = Bitmap.createBitmap(reals, 0, 0, w, h, matrix, true);

                // The list always holds one bitmap, the latest turned version, which is what the
                // next button sends.
                forSaveBitmap.clear();
                forSaveBitmap.add(bitmapfirst);
                send_bitmap = forSaveBitmap.get(0);
            }


        });
        ImageButton imagebutton_rerotate = (ImageButton) view.findViewById(R.id.button_rerotate);
        imagebutton_rerotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate = rotate - 90;
                linearLayout.removeView(imageView);

                layoutParams = new LinearLayout.LayoutParams(width, height);
                imageView.setRotation(rotate);
                imageView.setLayoutParams(layoutParams);
                linearLayout.addView(imageView, 0);

                final Bitmap reals = forSaveBitmap.get(0); //リストからbitmapを取り出す
                int h = reals.getHeight();
                int w = reals.getWidth();
                Matrix matrix = new Matrix();
                // This mirrors the rotate button but turns the saved bitmap by -90°.
                matrix.postRotate(-90);
                Bitmap bitmapfirst = Bitmap.createBitmap(reals, 0, 0, w, h, matrix, true);
                forSaveBitmap.clear();
                forSaveBitmap.add(bitmapfirst);
                send_bitmap = forSaveBitmap.get(0);
            }
        });
        // The host must be a CameraActivity. It receives the most recently turned bitmap.
        ImageButton next_but = (ImageButton) view.findViewById(R.id.button_next);
        next_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getContext()).setBitmap(send_bitmap);
                Log.d("debug", "passing button_next");
            }
        });

    }

    /**
     * Mats are cloned and appended, so repeated calls add to the list. A width of 1920 or more
     * gives size_flag 0, otherwise 1, and the flag is passed to CutCourner.
     */
    public void set_mat(ArrayList<Mat> list, ArrayList<ArrayList<Point>> LisOfCorenr, int width, double Rate, int No_card) {
        ListOfCourner = LisOfCorenr;
        GetRate = Rate;
        flag_no_card = No_card;

        for (Mat list1 : list) {
            Log.d("debug", "size of imagelist : " + list1.width());
            imagelist.add(list1.clone());
        }
        if (width >= 1920) {
            size_flag = 0;
        } else {
            size_flag = 1;

        }
    }

    /**
     * Appends to BitmapList rather than replacing it. Each bitmap is ARGB_8888 with the Mat's own
     * size, since matToBitmap needs equal dimensions.
     */
    public void MatBitmap(List<Mat> imagelist) {
        for (Mat mat : imagelist) {
            Log.d("debug", "size of imagelist : " + mat.width());
            Bitmap bitmapfirst = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bitmapfirst);
            BitmapList.add(bitmapfirst);
        }

    }
}
