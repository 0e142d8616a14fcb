/*
 * Lets the user browse Box storage and pick a file or bookmark, then returns it with a callback
 * script built from a template. getBoxAuthenticate copies the credentials of a
 * BoxStorageClientInfo into the static BoxConfig fields and starts authentication.
 * getBoxStorageFilePickerIntent then builds a launch intent that opens at folder id "0" and
 * carries the template. When a file or bookmark is tapped, the template's ${id}, ${name}, ${size}
 * and ${url} placeholders are replaced by quoted, escaped item values, and the activity finishes
 * with RESULT_OK. Any other item is passed on to the base class's browse handling.
 */
package jp.co.soltalix.esm.remix.boxstorage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.box.androidsdk.browse.activities.BoxBrowseFileActivity;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.models.BoxBookmark;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxSharedLink;

public class BoxStorageFilePickerActivity extends BoxBrowseFileActivity {

    /** コールバックスクリプト */
    public static final String CALLBACK_SCRIPT = "bs_picker_callback_script";
    /** コールバックスクリプト */
    private String callback;

    /**
     * Both onCreateView overrides only delegate to the base class.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createCallbackScript calls replace on this template, so the launching intent must carry
        // CALLBACK_SCRIPT; getBoxStorageFilePickerIntent always sets it.
        // スクリプトの受け取り
        callback = getIntent().getStringExtra(CALLBACK_SCRIPT);
    }

    /**
     * アイテム選択時の処理
     */
    @Override
    public void onItemClick(BoxItem item) {
        // Only files and bookmarks end the picker; folders and other items keep the user browsing.
        if (item instanceof BoxFile || item instanceof BoxBookmark) {
            // Intentの作成
            Intent intent = new Intent();
            // The item itself travels under the key "extraBoxFile" next to the filled-in script.
            intent.putExtra("extraBoxFile", item);
            // コールバックスクリプトを編集
            intent.putExtra(CALLBACK_SCRIPT, createCallbackScript(item));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // クラウドストレージのファイル/フォルダ表示
            onBoxItemSelected(item);
        }
    }

    /**
     * ファイル/フォルダ以外のアイテム選択時の処理
     */
    public void onBoxItemSelected(BoxItem item) {
        // Passes the item to the base class's own item handling.
        super.onItemClick(item);
        if (!(item instanceof BoxFolder)) {
            // クラウドストレージのファイル/フォルダ表示
            onItemClick(item);
        }
    }

    /**
     * コールバックスクリプト内パラメータの変換
     *
     * @return コールバックスクリプト
     */
    private String createCallbackScript(BoxItem item) {
        // Each placeholder is replaced at every occurrence, one placeholder at a time in enum
        // order: id, name, size, url. For example, the template f(${id},${name}) with id 123 and
        // name a.pdf becomes f("123","a.pdf").
        String result = this.callback;
        for (Parameters param : Parameters.values()) {
            result = result.replace(param.getKey(), "\"" + escapeScriptString(param.getParam(item)) + "\"");
        }
        return result;
    }

    /**
     * スクリプトの文字列リテラル内に埋め込む値の変換
     *
     * @return 変換後の値
     */
    private static String escapeScriptString(String value) {
        // String.valueOf turns a null value into the four characters null, so a missing field
        // still yields a quoted literal.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '$'
                            || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * @param context コンテキスト
     * @param clientInfo BOXストレージ連携情報
     * @return boxSession
     */
    public static BoxFutureTask<BoxSession> getBoxAuthenticate(
            Context context, BoxStorageClientInfo clientInfo) {
        // Initialize BoxConfig
        BoxConfig.CLIENT_ID = clientInfo.getClientId();
        BoxConfig.CLIENT_SECRET = clientInfo.getClientSecret();
        BoxConfig.REDIRECT_URL = clientInfo.getRedirectUrl();
        // Get the BoxSession and login
        BoxSession session = new BoxSession(context);
        // BoxConfig fields are static, so these credentials apply to every session created
        // afterwards in the process; the returned future completes with the session once
        // authentication ends.
        return session.authenticate(context);
    }

    /**
     * ファイルピッカーのIntentを取得
     */
    public static Intent getBoxStorageFilePickerIntent(
            Context context, String callbackScript, BoxSession session) {
        // Pick the root folder by default
        BoxFolder rootFolder = BoxFolder.createFromId("0");
        // Launch the intent
        Intent intent = getLaunchIntent(context, rootFolder, session);
        // setClass replaces the component chosen by getLaunchIntent, so this subclass opens rather
        // than the base browse activity.
        intent.setClass(context, BoxStorageFilePickerActivity.class);
        // スクリプトを引数に含める
        intent.putExtra(CALLBACK_SCRIPT, callbackScript);
        return intent;
    }

    /** コールバックパラメータ */
    private enum Parameters {
        FILE_ID("${id}") {
            @Override
            public String getParam(BoxItem item) {
                return item.getId();
            }
        },
        FILE_NAME("${name}") {
            @Override
            public String getParam(BoxItem item) {
                return item.getName();
            }
        },
        FILE_SIZE("${size}") {
            @Override
            public String getParam(BoxItem item) {
                return String.valueOf(item.getSize());
            }
        },FILE_URL("${url}") {
            @Override
            public String getParam(BoxItem item) {
                BoxSharedLink link = item.getSharedLink();
                // Without a shared link the ${url} placeholder becomes "".
                return link != null ? link.getURL() : "";
            }
        };

        /** パラメータ */
        private String key;

        /** コンストラクタ */
        private Parameters(String key) {
            this.key = key;
        }

        /**
         *
         * @return getKey
         */
        public String getKey() {
            return key;
        }

        /**
         * パラメータを取得
         */
        public abstract String getParam(BoxItem item);
    }

}
