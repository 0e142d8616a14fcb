package jp.co.soltalix.esm.remix.boxstorage.auth;

import android.os.Bundle;
import android.view.View;

import com.box.androidsdk.content.auth.OAuthActivity;

import jp.co.soltalix.esm.remix.R;

/**
 * OAuthActivityをesmRemixのクラスにオーバーライド
 */
public class EsmOAuthActivity extends OAuthActivity {

	/**
	 * (非 Javadoc)
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * キャンセルボタン押下時に画面を閉じる
	 * @param myButton
	 */
	public void buttonCancelClickHandler(View myButton){
		finish();
		overridePendingTransition(R.anim.in_close, R.anim.out_close);
	}

	/**
	 * (非 Javadoc)
	 * @return
	 * @see com.box.androidsdk.content.auth.OAuthActivity#getContentView()
	 */
	@Override
	public int getContentView(){
		return R.layout.esm_box_oauthview;
	}

	/**
	 * (非 Javadoc)
	 * @return
	 * @see com.box.androidsdk.content.auth.OAuthActivity#getOAuthWebViewRId()
	 */
	@Override
	public int getOAuthWebViewRId(){
		return R.id.esm_box_oauthview;
	}
}
