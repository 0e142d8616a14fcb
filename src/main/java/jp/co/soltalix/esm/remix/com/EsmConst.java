/*
 * Holds the app's shared constants as static finals, so it keeps no state. They cover keys
 * prefixed "key_" for stored or passed values, names of URL-scheme and request parameters, names
 * of response fields, and limits on input length. Code that reads a value through one of these
 * constants must use the same constant as the code that wrote it. The string value, not the
 * constant's name, is what is matched at run time, so changing a value changes the key wherever
 * that constant is used.
 */
package jp.co.soltalix.esm.remix.com;

/**
 * esmRemix共通定数クラス.
 *
 */
public class EsmConst {

	/** スキーマ */
	public static final String APP_URL_SCHEME = "esmremix";
	/** フラグ（ON） */
	public static final String FLAG_ON = "1";
	/** フラグ（OFF） */
	public static final String FLAG_OFF = "0";

	/** 初期表示パラメータ */
	public static final String KEY_IS_API = "key_is_api";
	/**
	 * Each key string must be read and written through the same constant. A lookup under any other
	 * spelling finds no value.
	 */
	public static final String KEY_API_PATH = "key_api_path";
	public static final String KEY_API_PARAM = "key_api_param";

	public static final String KEY_ACTION = "key_action";
	public static final String KEY_MOBILEID = "key_mobileid";
	public static final String KEY_REQ_URL = "key_req_url";
	public static final String KEY_DEVICE = "key_device";
	public static final String KEY_USE_SAML = "key_use_saml";
	public static final String KEY_URL = "key_url";
	public static final String KEY_USE_MOBILEID_FLAG = "key_use_mobileid_flag";
	public static final String KEY_VERSION = "key_version";
	public static final String KEY_AUTH_KEY = "key_authKey";
	public static final String KEY_AUTH_KEY_INPUT = "key_authKeyInput";
	public static final String KEY_EMP_CD = "key_empCode";
	public static final String KEY_LAST_LOGIN_DATE = "key_lastLoginDate";
	public static final String KEY_HAS_MAP_LICESE = "key_has_map_license";
	public static final String KEY_HAS_SPEECH_RECOGNIZE_LICESE = "key_has_speech_recognize_license";
	public static final String KEY_BOXSTORAGE_CLIENT_INFO = "key_boxstorage_client_info";
	public static final String KEY_ROW_ID = "key_row_id";
	public static final String KEY_CALLBACK_URL = "key_callback_url";
	public static final String KEY_PASS = "key_pass";
	public static final String KEY_PASSPHRASE = "key_passphrase";
	public static final String KEY_ANALYTICS = "key_analytics";
	public static final String KEY_SSO_PARAM = "key_sso_param";

	/** URLパラメータ */
	public static final String ACTION_SSO_APP = "ssoApp";
	/**
	 * These are names of values carried in URLs that use APP_URL_SCHEME. ACTION_SSO_APP is an
	 * action value rather than a key.
	 */
	public static final String URL_SCHEME_KEY_URL = "url";
	public static final String URL_SCHEME_KEY_SSO = "sso";
	public static final String URL_SCHEME_KEY_CALLBACK_URL = "CallbackURL";

	/** パラメータ */
	public static final String PARAM_ACTION = "action";
	/**
	 * The short strings such as "pg", "nm", "pw" and "pap" are the parameter names that go into
	 * the request. Renaming a constant leaves them unchanged, but editing a string changes what is
	 * sent.
	 */
	public static final String PARAM_MOBILE_ID = "mobid";
	public static final String PARAM_DEVICE ="device";
	public static final String PARAM_APP = "apt";
	public static final String PARAM_APP_VERSION = "appVersion";
	public static final String PARAM_IS_API = "isApi";
	public static final String PARAM_PAGE = "pg";
	public static final String PARAM_EMP_NUM = "nm";
	public static final String PARAM_ID = "id";
	public static final String PARAM_PASSWORD = "pw";
	public static final String PARAM_PASSPHRASE = "pap";
	public static final String PARAM_APP_AUTH_KEY = "appAuthKey";
	public static final String PARAM_ISTABLET = "isTablet";
	public static final String PARAM_WINDOW_SIZE_WIDTH = "sp_width";
	public static final String PARAM_WINDOW_SIZE_HEIGHT = "sp_height";
	public static final String PARAM_USE_MOBILEID_FLAG = "useMobileidFlag";
	public static final String PARAM_APP_ACCESS = "appa";
	public static final String PARAM_AUTH_COMMAND = "authCommand";
	public static final String PARAM_LAST_LOGIN_DATE = "lastLoginDate";
	public static final String PARAM_AUTH_KEY_INPUT = "authKeyInput";
	public static final String PARAM_PASSWORD_RESET_ENABLE = "passwordResetEnable";
	public static final String PARAM_SSO_PARAM = "ssoParam";
	public static final String PARAM_CALLBACK_URL = "callbackUrl";

	/** レスポンス パラメータ */
	public static final String RESP_VERSION = "version";
	/**
	 * These are field names read back from server responses. Lookups by name are case sensitive,
	 * so the mixed case of "SAML_IS_Enabled" must be kept exactly.
	 */
	public static final String RESP_ENABLE_LDAP = "enable_ldap";
	public static final String RESP_ENABLE_SSO = "enable_sso";
	public static final String RESP_MOBILE_LICENSE = "mobile_license";
	public static final String RESP_NO_MOBILE_LICENSE_ERR_MSG = "no_mobile_license_err_msg";
	public static final String RESP_DISP_NAME = "dispName";
	public static final String RESP_SAML_IS_ENABLED = "SAML_IS_Enabled";


	public static final String SAML_LOGIN_URL = "samlSsoLogin";
	/**
	 * JSESSIONID is the standard Java servlet session cookie name.
	 */
	public static final String KEY_JSESSIONID = "JSESSIONID";
	public static final String MOBILE_ID_PROTECTION_KEY = "YOUR_MOBILE_ID_PROTECTION_KEY";
	/**
	 * 21 is the Android SDK level of Lollipop, for comparison with Build.VERSION.SDK_INT.
	 */
	public static final int API_LEVEL_LOLLIPOP = 21;

	/** 文字数(ユーザ名) */
	public static final int MAX_LENGTH_ID = 100;
	/** 文字数(パスワード) */
	public static final int MAX_LENGTH_PASS = 32;
	/** 文字数(URL) */
	public static final int MAX_LENGTH_URL = 1000;

	/**
	 * EsmUtil.getRegistrationId puts KEY_IS_GET_REG_ID as a true extra on the main intent once a
	 * push token has been fetched.
	 */
	public static final String KEY_SAVE_TO_STORAGE = "key_sts";
	public static final String KEY_IS_GET_REG_ID = "key_is_get_reg_id";
}
