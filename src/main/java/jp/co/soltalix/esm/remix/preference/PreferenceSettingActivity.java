/*
 * Builds the settings screen from the preference XML and disables the shake-gesture checkbox when
 * MainViewActivity.isSpeechRecognizeLicese is false.
 */
package jp.co.soltalix.esm.remix.preference;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import jp.co.soltalix.esm.remix.MainViewActivity;
import jp.co.soltalix.esm.remix.R;

public class PreferenceSettingActivity extends PreferenceActivity {
	/**
	 * 設定画面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		// The key has to name a CheckBoxPreference in R.xml.preference, as the cast assumes.
		CheckBoxPreference shakePref = (CheckBoxPreference) getPreferenceScreen().findPreference("shake_gesture");
		if(!MainViewActivity.isSpeechRecognizeLicese) {
            // 音声認識が利用できない場合は無効化
			shakePref.setEnabled(false);
		}
	}

}
