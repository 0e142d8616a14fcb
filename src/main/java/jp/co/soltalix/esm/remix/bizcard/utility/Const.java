/*
 * Groups the app's fixed values in one place: float layout sizes for the camera and trimming
 * screens, minimum, default and maximum triples for the brightness, contrast and unsharp seek
 * bars, Intent extra keys, reading-mode strings, and integer request and result codes. Every
 * member is a static final primitive or String, so each is a compile-time constant that javac
 * copies into the classes that use it, and a changed value only takes effect in callers that are
 * recompiled. Each seek-bar triple keeps MIN ≤ DEF ≤ MAX, for example brightness 0.0 ≤ 1.0 ≤ 3.0
 * and unsharp 1.0 ≤ 2.67 ≤ 6.0.
 */
package jp.co.soltalix.esm.remix.bizcard.utility;

/**
 * Every int request and result code below is distinct, including 10022 and 10023 next to 1002, so
 * a result handler can switch on them without two cases colliding. Each Intent key string equals
 * its own constant name, so a new key must not reuse one of these strings.
 */
public class Const {
	
	// フォーカス範囲
	public static final float	ANGLE_TARGET_RANGE = 10.0f;
	// トリミング用点サイズ
	public static final float	TRIM_POINT_SIZE = 24.0f;
	// トリミング用線幅
	public static final int		TRIM_LINE_THICKNESS = 3;
	// カメラプレビュー画面幅
	public static final float	BMP_WIDTH = 960.0f;
	// カメラプレビュー画面高さ
	public static final float	BMP_HEIGHT = 1140.0f;
	// トリミング画面（元画像）幅
	public static final float	TRIM_BMP_WIDTH = 270.0f;
	// トリミング画面（元画像）高さ
	public static final float	TRIM_BMP_HEIGHT = 410.0f;
	// トリミング画面（ViewPort）幅
	public static final float	TRIM_VIEW_WIDTH = 320.0f;
	// トリミング画面（ViewPort）高さ
	public static final float	TRIM_VIEW_HEIGHT = 460.0f;
	// シークバー輝度デフォルト値
	public static final float	SB_BRIGHT_DEF = 1.0f;
	// シークバー輝度最大値
	public static final float	SB_BRIGHT_MAX = 3.0f;
	// シークバー輝度最小値
	public static final float	SB_BRIGHT_MIN = 0.0f;
	// シークバーコントラスト高さデフォルト値
	public static final float	SB_CONTRAST_DEF = 9.0f;
	// シークバーコントラスト高さ最大値
	public static final float	SB_CONTRAST_MAX = 27.0f;
	// シークバーコントラスト高さ最小値
	public static final float	SB_CONTRAST_MIN = 0.0f;
	// シークバーアンシャープデフォルト値
	public static final float	SB_UNSHARP_DEF = 2.67f;
	// シークバーアンシャープ最大値
	public static final float	SB_UNSHARP_MAX = 6.0f;
	// シークバーアンシャープ最小値
	public static final float	SB_UNSHARP_MIN = 1.0f;
	// シークバーOFF送信時間
	public static final long	SEEKBAR_STOP_TIMER = 200;
	// Intent用パラメータ　from
	public static final String	INTENT_FROM_VIEW = "INTENT_FROM_VIEW";
	// Intent用パラメータ　読取モード
	public static final String	INTENT_REGIST_MODE = "INTENT_REGIST_MODE";
	// Intent用パラメータ　OCR言語
	public static final String	INTENT_OCR_LANGUAGE = "INTENT_OCR_LANGUAGE";
	// Intent用パラメータ　撮影画像保存先URI
	public static final String	INTENT_URI_CAMERA = "INTENT_URI_CAMERA";
	// Intent用パラメータ　編集画像保存先URI
	public static final String	INTENT_URI_TRIM = "INTENT_URI_TRIM";
	// Intent用パラメータ　結果画像保存先URI
	public static final String	INTENT_URI_RESULT = "INTENT_URI_RESULT";
	// Intent用パラメータ　ギャラリー保存先URI（名刺追加用、一旦Sdcardに保存）
	public static final String	INTENT_URI_GALLERY = "INTENT_URI_GALLERY";
	// Intent用パラメータ　修正画像保存先URI
	public static final String	INTENT_URI_MODIFY = "INTENT_URI_MODIFY";
	// 読み取りモード　データのみ
	public static final String	REGIST_MODE_END = "1";
	// 読み取りモード　連続読込
	public static final String	REGIST_MODE_CONTINUE = "2";
	// OCR言語サーバー手動入力
	public static final String	SEND_OCR_SERVER = "3";
	// 名刺編修画面からの読取
	public static final String	UPDATE_MODIFY_BIZCARD = "4";
	// 名刺カメラ（機種判定）
	public static final int		REQ_WEB_CAMERA = 1001;
	// 名刺取込プレビュー画面
	public static final int		REQ_WEB_GALLERY = 1002;
	// 名刺取込プレビュー画面(名刺追加)
	public static final int		REQ_WEB_GALLERY_ADD = 10022;
	// 名刺取込プレビュー画面(送信)
	public static final int		REQ_WEB_GALLERY_SEND = 10023;
	// 名刺カメラ（規定値）
	public static final int		REQ_WEB_CAMERA_BIZCARD = 1111;
	// 名刺カメラ（カメラ選択）
	public static final int		REQ_WEB_CAMERA_BIZCARD_MODIFY = 1112;
	// トリミング（ギャラリー）
	public static final int		REQ_GALLERY_TRIM = 1003;
	// トリミング（修正）
	public static final int		REQ_MODIFY_TRIM = 1004;
	// トリミング（カメラ）
	public static final int		REQ_CAMERA_TRIM = 1005;
	// トリミング結果
	public static final int		REQ_TRIM_RESULT = 1006;
	// 保存完了
	public static final int		RST_SAVED = 1007;
	// ギャラリートリミング
	public static final int		RST_TRIM_GALLERY = 1008;
	// DROPBOX共有ファイル選択
	public static final int		REQ_DROPBOX_CHOOSER = 1009;
	// BOXストレージピッカー(選択)
	public static final int		REQ_BOXSTORAGE_PICKER = 1010;
	

}
