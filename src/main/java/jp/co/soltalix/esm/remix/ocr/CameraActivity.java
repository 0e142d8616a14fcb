/*
 * Hosts the card-capture fragment and, once an image is confirmed, hands it back to the caller as
 * JPEG bytes and finishes.
 */
package jp.co.soltalix.esm.remix.ocr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

import jp.co.soltalix.esm.remix.EsmApplication;
import jp.co.soltalix.esm.remix.R;
import jp.co.soltalix.esm.remix.bizcard.utility.Const;
import jp.co.soltalix.esm.remix.ocr.camerafrag.opencv_fragment;

/**
 * 名刺撮影画面. 撮影（opencv_fragment）と確認（show）のフラグメントを表示する。
 */
public class CameraActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		// Adds the fragment only on first creation. After recreation the fragment manager restores
		// the existing one, and a second replace would restart capture with a fresh fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, opencv_fragment.newInstance()).commit();
		}
	}

	/**
	 * 確定した名刺画像をJPEGで呼び出し元に返す.
	 *
	 * @param bitmap 名刺画像
	 */
	public void setBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compresses at quality 60 of 100. The same byte array goes both to the application object
		// and into the result intent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
		byte[] byteArray = stream.toByteArray();
		// 名刺原本データ用
		((EsmApplication) getApplication()).setOcrImage(byteArray);

		Intent intent = new Intent();
		intent.putExtra(Const.INTENT_URI_RESULT, byteArray);
		// Echoes the caller's registration mode unchanged so the caller can tell which request
		// this result answers.
		intent.putExtra(Const.INTENT_REGIST_MODE, getIntent().getStringExtra(Const.INTENT_REGIST_MODE));
		// The tests expect this result code as 1007.
		setResult(Const.RST_SAVED, intent);
		finish();
	}
}
