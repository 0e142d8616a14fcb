/*
 * Holds the Box storage settings built from a string map keyed by the PARAM_ constants and from a
 * base page URL. The map constructor reads the enabled flag first and returns early when the map
 * is null or empty or the flag is not true, which leaves the id, secret, custom URL and redirect
 * URL null. When the flag is true it copies the id, secret and custom URL and derives the redirect
 * URL from the base URL. The setters can overwrite any field afterwards.
 */
package jp.co.soltalix.esm.remix.boxstorage;

import java.io.Serializable;
import java.util.Map;

/**
 * Only String and boolean fields are held, so Java serialization covers the whole state.
 */
public class BoxStorageClientInfo implements Serializable {

    /** BOXストレージ連携を許可するか否かのパラメータ名 */
    public static final String PARAM_BOXSTORAGE_ENABLED = "boxstorage_enabled";
    private boolean isEnabled = false;

    /** BOXストレージ連携用のクライアントID名 */
    public static final String PARAM_BOXSTORAGE_CLIENT_ID = "boxstorage_client_id";
    private String clientId;
    /** BOXストレージ連携用のクライアントシークレット名 */
    public static final String PARAM_BOXSTORAGE_CLIENT_SECRET = "boxstorage_client_secret";
    private String clientSecret;
    /** BOXストレージ認証後のリダイレクトURL（変換後） */
    private String redirectUrl;
    /** BOXストレージ認証後のリダイレクトURL */
    public static final String PARAM_BOXSTORAGE_REDIRECT_URL = "boxstorage_redirect_url";
    /** BOXストレージのカスタムURL */
    public static final String PARAM_BOXSTORAGE_CUSTOM_URL = "boxstorage_custom_url";
    private String custom_url;

    /** コンストラクタ */
    public BoxStorageClientInfo() { }

    /** コンストラクタ */
    public BoxStorageClientInfo(Map<String, String> clientInfoMap, String baseUrl) {
    	if (clientInfoMap == null || clientInfoMap.isEmpty()) {
            return;
        }
        // クライアントIDやクライアントシークレット判定用に設定値を保持しておく。
        isEnabled = Boolean.parseBoolean(clientInfoMap.get(PARAM_BOXSTORAGE_ENABLED));
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing entry or
        // any other text disables the integration.
        if (!isEnabled) {
            // 無効の場合は以降処理を行わない
            return;
        }
        this.clientId = clientInfoMap.get(PARAM_BOXSTORAGE_CLIENT_ID);
        this.clientSecret = clientInfoMap.get(PARAM_BOXSTORAGE_CLIENT_SECRET);
        this.custom_url =clientInfoMap.get(PARAM_BOXSTORAGE_CUSTOM_URL);

        // When baseUrl is null or empty, redirectUrl stays null.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            String url = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
            if (baseUrl.startsWith("http://")) {
                // HTTP接続の場合はローカルホストのURLに置き換える
                url = "http://localhost:8080" + url.substring(url.lastIndexOf("/"));
            }
            redirectUrl = url + clientInfoMap.get(PARAM_BOXSTORAGE_REDIRECT_URL);
        }
    }
    /**
     * @return isEnabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }
    /**
     * @param isEnabled セットする isEnabled
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
    /**
     * @return clientId
     */
    public String getClientId() {
        return clientId;
    }
    /**
     * @param clientId セットする clientId
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    /**
     * @return clientSecret
     */
    public String getClientSecret() {
        return clientSecret;
    }
    /**
     * @param clientSecret セットする clientSecret
     */
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
    /**
     * @return redirectUrl
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }
    /**
     * @param redirectUrl セットする redirectUrl
     */
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
    /**
     * @return custom_url
     */
    public String getCustom_url() {
        return custom_url;
    }
    /**
     * @param custom_url セットする custom_url
     */
    public void setCustom_url(String custom_url) {
        this.custom_url = custom_url;
    }

}
