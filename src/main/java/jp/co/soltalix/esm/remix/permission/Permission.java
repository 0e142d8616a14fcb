/*
 * Pairs a runtime permission name with the request code used when asking for it. Instances come
 * only from Builder.
 */
package jp.co.soltalix.esm.remix.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 実行時パーミッション.
 */
public class Permission {

	private final String mName;
	private final int mRequestCode;

	private Permission(String name, int requestCode) {
		mName = name;
		mRequestCode = requestCode;
	}

	/**
	 * パーミッションが許可済みかを判定.
	 *
	 * @param context コンテキスト
	 * @return 判定結果
	 */
	public boolean isGranted(Context context) {
		// Queried again on every call, so a grant or revoke made later is seen.
		return ContextCompat.checkSelfPermission(context, mName) == PackageManager.PERMISSION_GRANTED;
	}

	/** 許可を求めるときの要求コード */
	public int getRequestCode() {
		return mRequestCode;
	}

	public static class Builder {
		private final String mName;
		/**
		 * Stays 0 unless setRequestCode is called before build.
		 */
		private int mRequestCode;

		public Builder(String name) {
			mName = name;
		}

		public Builder setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}

		public Permission build() {
			return new Permission(mName, mRequestCode);
		}
	}
}
