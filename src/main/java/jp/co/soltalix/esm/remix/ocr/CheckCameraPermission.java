/*
 * Opens the camera screen when camera permission is already held or is granted now, and otherwise
 * finishes with no result. The camera screen's result goes straight to this activity's caller.
 */
package jp.co.soltalix.esm.remix.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import jp.co.soltalix.esm.remix.com.EsmUtil;

/**
 * カメラの利用許可を確認し、許可されていればカメラ画面を開く.
 * カメラ画面の結果は呼び出し元に返る。許可されなければ結果なしで終了する。
 */
public class CheckCameraPermission extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (EsmUtil.mCameraPermission.isGranted(this)) {
			openCamera();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					EsmUtil.mCameraPermission.getRequestCode());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grant array, as when the request is cancelled, is handled like a refusal.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			finish();
		}
	}

	private void openCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		// Copies the caller's extras, such as the registration mode, onto the camera intent.
		intent.putExtras(getIntent());
		// Forwarding the result requires this activity to finish at once. The next step does that,
		// so the camera's answer reaches the original caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
}
