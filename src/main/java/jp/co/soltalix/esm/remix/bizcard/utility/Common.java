package jp.co.soltalix.esm.remix.bizcard.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

// 汎用クラス
public class Common {

	public Common() {}
	
	/**
	 * デバッグログ出力
	 * 
	 * @param className class名
	 * @param strLog ログメッセージ
	 * @param enabled trueの場合のみ出力
	 */
	public static void debugLog(String className, String strLog, boolean enabled) {
		if(enabled) Log.i(className, strLog);
	}

	/**
	 * 画面サイズ変換
	 * 
	 * @return 数値
	 */
	public static int fitDisplay(float value, float width, float height) {
		// Scales value from a 320-unit base to the shorter screen side, e.g. width=720, height=1280, value=24
		// gives 720*24/320 = 54; the cast truncates toward zero.
		return (int) (Common.getMin(width, height) * value / 320);
	}

	/***
	 * getSize非対応端末用getSize操作
	 * 
	 */
	public static Point overrideGetSize(Display display) {
		
		Point size = new Point();
		
		try {
			// getSize is looked up by reflection so this class still loads where Display lacks it;
			// any failure falls back to getWidth/getHeight.
			Display.class.getMethod("getSize", Class.forName("android.graphics.Point"))
				.invoke(display, size);
		} catch (Exception e) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		} 
		
		return size;
		
	}

	/**
	 * double大小比較
	 * 
	 * @return 小さい方の値
	 */
	public static Double getMin(Double v1, Double v2) {
		// Auto-unboxing throws NullPointerException on a null argument; on equal values v2 is
		// returned.
		return v1 < v2 ? v1 : v2;
	}

	/**
	 * float大小比較
	 * 
	 * @return 小さい方の値
	 */
	public static Float getMin(Float v1, Float v2) {
		return v1 < v2 ? v1 : v2;
	}

	/**
	 * タブレットの判定
	 * 
	 * @return true/false
	 */
	public static boolean isHoneycombTablet(Context context) {
		// True only on Honeycomb or later with an xlarge screen layout; large screens count as not
		// tablet.
		return isHoneycomb() && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Androidのバージョン（Honeycomb以上）の判定
	 * 
	 * @return true/false
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

}
