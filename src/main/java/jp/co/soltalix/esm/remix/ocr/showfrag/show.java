/*
 * Shows the result of an OCR camera capture. setMats stores cloned frames, their corner lists, a
 * size flag and a card-found flag. When the view is created, the frames are cut along their
 * corners if a card was found, then turned into bitmaps, and only the first one is turned upright
 * and shown in a layout owned by the activity. The rotate buttons turn both the shown view and the
 * kept bitmap, Retake swaps in the camera fragment, and Next hands the kept bitmap to
 * CameraActivity.
 */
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
    /**
     * Clones of the frames given to setMats. They are read in onViewCreated, so setMats has to run
     * before the view is created.
     */
    public ArrayList<Mat> images = new ArrayList<>();
    public ArrayList<ArrayList<Point>> cornerLists;
    private ArrayList<Mat> cutMats = new ArrayList<>();
    private LinearLayout.LayoutParams layoutParams;
    private View view;
    private View spacer;
    LinearLayout linearLayout;
    ImageView imageView;
    /**
     * Set to 0 when the frame width passed to setMats is 1920 or more, else 1, and handed to
     * CutCourner.cutCorners.
     */
    int size_flag;
    /**
     * Running total of degrees applied to the shown view. It is not wrapped, so three back presses
     * give -270.
     */
    int rotate = 0;
    ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Bitmap that Next hands to CameraActivity, kept equal to the single entry of forSaveBitmap
     * after display or a rotate.
     */
    Bitmap send_bitmap;
    /**
     * Only the value 1 makes onViewCreated cut each frame with its corner list; any other value
     * shows the frames as given.
     */
    int cardsFound;

    public static show newInstance() {
        return new show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Requests portrait orientation before the layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.show_ocr, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Real metrics include the system bar areas. The width sizes the first shown image, and
        // width and height size it after a rotate.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The layout comes from the activity, not this fragment's view. Image views are inserted
        // at index 0, ahead of the spacer.
        linearLayout = getActivity().findViewById(R.id.liniearlayout);

        //画像表示用のスペースをつくる
        spacer = new View(getActivity().getApplicationContext());
        linearLayout.addView(spacer);


        ImageButton retakeButton = view.findViewById(R.id.button1);
        retakeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, opencv_fragment.newInstance());
                ft.commit();


            }
        });

        // For example, two frames and two corner lists give two cut Mats, which addBitmaps turns
        // into two bitmaps.
        if (cardsFound == 1) {
            int i = 0;
            for (Mat pic : images) {
                // Each image uses the corner list at the same index, so cornerLists must hold at
                // least as many entries as images.
                Mat mat = CutCourner.cutCorners(pic, cornerLists.get(i), size_flag);
                cutMats.add(mat);
                i++;
                Log.d("debug", "透視変換回数" + i);
            }
            addBitmaps(cutMats);
        } else {
            addBitmaps(images);
        }

        // Holds at most one bitmap, the one currently kept for sending; the rotate handlers
        // replace its entry.
        final ArrayList<Bitmap> forSaveBitmap = new ArrayList<>();

        // 先頭の画像のみ表示する
        for (Bitmap pic : bitmapList) {
            imageView = new ImageView(getActivity().getApplicationContext());
            imageView.setId(R.id.image);

            int imgw = pic.getWidth();
            int imgh = pic.getHeight();
            Bitmap turned;
            Matrix matrix = new Matrix();

            //画像が横長かで場合分け
            if (imgh > imgw) {
                matrix.setRotate(90, imgw / 2, imgh / 2);
                Bitmap turned90 = Bitmap.createBitmap(pic, 0, 0, imgw, imgh, matrix, true);
                matrix.setRotate(180, imgw / 2, imgh / 2);
                turned = Bitmap.createBitmap(turned90, 0, 0, imgh, imgw, matrix, true);
            } else {
                matrix.setRotate(180, imgw / 2, imgh / 2);
                turned = Bitmap.createBitmap(pic, 0, 0, imgw, imgh, matrix, true);
            }
            imageView.setImageBitmap(turned);
            Log.d("debug", "pssing here");

            // A box of width-10 by width pixels, for example 1070 by 1080 on a 1080-pixel-wide
            // screen.
            layoutParams = new LinearLayout.LayoutParams(width - 10, width);
            imageView.setLayoutParams(layoutParams);
            // Index 0 places the image ahead of the spacer added earlier.
            linearLayout.addView(imageView, 0);
            forSaveBitmap.add(turned);
            send_bitmap = forSaveBitmap.get(0);
            break;
        }

        ImageButton rotateButton = view.findViewById(R.id.button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view rotation is set to the running total, while the bitmap below turns 90
                // degrees from its last state on each press, so both stay at the same angle.
                rotate = rotate + 90;
                // The view is removed and re-added at index 0 so the new width-by-height params
                // apply and it stays ahead of the spacer.
                linearLayout.removeView(imageView);

                layoutParams = new LinearLayout.LayoutParams(width, height);
                imageView.setRotation(rotate);
                imageView.setLayoutParams(layoutParams);
                linearLayout.addView(imageView, 0);

                final Bitmap current = forSaveBitmap.get(0); //リストからbitmapを取り出す
                int h = current.getHeight();
                int w = current.getWidth();
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap rotated = Bitmap.createBitmap(current, 0, 0, w, h, matrix, true);

                // Clearing before adding keeps exactly one entry, so get(0) is always the latest
                // turn.
                forSaveBitmap.clear();
                forSaveBitmap.add(rotated);
                send_bitmap = forSaveBitmap.get(0);
            }


        });
        ImageButton rotateBackButton = view.findViewById(R.id.button_rerotate);
        rotateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the rotate handler, but with -90 degrees for both the view and the
                // bitmap.
                rotate = rotate - 90;
                linearLayout.removeView(imageView);

                layoutParams = new LinearLayout.LayoutParams(width, height);
                imageView.setRotation(rotate);
                imageView.setLayoutParams(layoutParams);
                linearLayout.addView(imageView, 0);

                final Bitmap current = forSaveBitmap.get(0); //リストからbitmapを取り出す
                int h = current.getHeight();
                int w = current.getWidth();
                Matrix matrix = new Matrix();
                matrix.postRotate(-90);
                Bitmap rotated = Bitmap.createBitmap(current, 0, 0, w, h, matrix, true);
                forSaveBitmap.clear();
                forSaveBitmap.add(rotated);
                send_bitmap = forSaveBitmap.get(0);
            }
        });
        ImageButton nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getContext()).setBitmap(send_bitmap);
                Log.d("debug", "passing button_next");
            }
        });

    }

    public void setMats(ArrayList<Mat> mats, ArrayList<ArrayList<Point>> cornerLists, int frameWidth, double rate, int cardsFound) {
        this.cornerLists = cornerLists;
        this.cardsFound = cardsFound;

        for (Mat mat : mats) {
            Log.d("debug", "size of imagelist : " + mat.width());
            // Each frame is cloned, so later changes to the caller's Mats do not reach images;
            // cornerLists is kept by reference.
            images.add(mat.clone());
        }
        // For example, a 1280-pixel frame width gives size_flag 1, and 1920 gives 0.
        if (frameWidth >= 1920) {
            size_flag = 0;
        } else {
            size_flag = 1;

        }
    }

    /**
     * Appends to bitmapList rather than replacing it. Each bitmap is ARGB_8888 with the Mat's own
     * size, since matToBitmap needs equal dimensions.
     */
    public void addBitmaps(List<Mat> mats) {
        for (Mat mat : mats) {
            Log.d("debug", "size of imagelist : " + mat.width());
            Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bitmap);
            bitmapList.add(bitmap);
        }

    }
}
