/*
 * Produces the device identifier for the configured use mode and asks the server whether an
 * employee may use this device. getMobileId returns the Wi-Fi MAC address in mode 1, or the
 * SHA-256 of the selected login row's stored id in mode 2, and an empty string in every other
 * case. check then posts that value with the employee code as a form body and reads a single
 * answer line. Mode 0 allows use without contacting the server.
 */
package jp.co.soltalix.esm.remix.mobid;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.soltalix.esm.remix.com.EsmConst;
import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;

/**
 * 端末認証（MobileID）情報.
 * 利用区分 0:利用しない 1:端末のWi-Fi MACアドレス 2:アプリが発行したUUID（SHA-256で送信）
 */
public class MobileIdInfo {

	/** サーバの端末認証の回答キー */
	public static final String RESP_MOBILE_ID_CHECK = "mobid_check";

	/**
	 * Fixed at construction. Only 1 and 2 yield a non-empty id, and only 0 makes check skip the
	 * request.
	 */
	private final int mUseMobidFlag;

	public MobileIdInfo(int useMobidFlag) {
		mUseMobidFlag = useMobidFlag;
	}

	/**
	 * サーバへ送るMobileIDを取得.
	 *
	 * @return MobileID（未発行・利用なしの場合は空文字）
	 */
	public String getMobileId(WifiManager wifi, Context context) {
		if (mUseMobidFlag == 1) {
			// With no Wi-Fi service or no connection info, the method falls through to the empty
			// string.
			if (wifi != null && wifi.getConnectionInfo() != null) {
				String mac = wifi.getConnectionInfo().getMacAddress();
				return mac == null ? "" : mac;
			}
		} else if (mUseMobidFlag == 2) {
			LoginUserRec selectedRec = LoginUserRec.getSelectedRecord(context);
			// If no row is selected or its id is blank, the empty string is sent.
			if (selectedRec != null && EsmUtil.isNotBlank(selectedRec.getMobileid())) {
				return EsmUtil.getSHA256(selectedRec.getMobileid());
			}
		}
		return "";
	}

	/**
	 * この社員がこの端末を利用できるかをサーバに確認.
	 *
	 * @return 利用可否
	 */
	public boolean check(String reqUrl, String empCode, String mobid) {
		if (mUseMobidFlag == 0) {
			return true;
		}
		try {
			URLConnection con = new URL(reqUrl).openConnection();
			con.setDoOutput(true);
			PrintStream ps = new PrintStream(con.getOutputStream());
			// Both values pass through String.valueOf first, so a null is sent as the text null
			// and never throws.
			ps.print(EsmConst.PARAM_PAGE + "=app&" + EsmConst.PARAM_APP + "=" + EsmConst.PARAM_APP_ACCESS
					+ "&" + EsmConst.PARAM_ACTION + "=" + EsmConst.PARAM_MOBILE_ID
					+ "&" + EsmConst.PARAM_EMP_NUM + "=" + URLEncoder.encode(String.valueOf(empCode), "UTF-8")
					+ "&" + EsmConst.PARAM_MOBILE_ID + "=" + URLEncoder.encode(String.valueOf(mobid), "UTF-8"));
			ps.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = br.readLine();
			br.close();
			// A missing first line counts as refusal. Otherwise the line is parsed into key/value
			// pairs and only the exact text true for mobid_check allows use.
			Map<String, String> result = line == null ? null : EsmUtil.getResultSetMap(line);
			return result != null && "true".equals(result.get(RESP_MOBILE_ID_CHECK));
		} catch (Exception e) {
			// Any failure, such as a malformed URL, an I/O error or an encoding error, is logged
			// and treated as not allowed.
			e.printStackTrace();
			return false;
		}
	}
}
