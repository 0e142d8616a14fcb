/*
 * Shows the saved connection destinations as a list built in code, and lets the user pick, edit or
 * add one. onCreate inflates the select layout and fills its user_list container with one row per
 * LoginUserRec. Each row carries the record's row id as a view tag, which the click listeners read
 * back. Tapping a label marks that record as selected through LoginUserTable and returns to
 * EsmActivity. Tapping the arrow opens SettingConnectionActivity to modify the record. The add
 * handler opens the same screen for a new record unless twenty records already exist.
 */
package jp.co.soltalix.esm.remix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserTable;

public class SelectConnectActivity extends Activity {

    /**
     * このクラスが最初に呼ばれた時の処理
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.select);

        // Runs after setContentView because it looks up user_list in that layout.
        printLoginUserList();
    }

    /**
     * ログイン情報が入っているDBのデータをログイン画面に表示するメソッド
     */
    private void printLoginUserList() {
        //ローカルデータベースから表示する内容を取得
        LoginUserRec[] recs = LoginUserRec.getAllRecord(getApplicationContext());

        //一覧表の部品を作成
        LinearLayout siteList = findViewById(R.id.user_list);
        // With no stored records nothing is added, and the list stays empty.
        if (recs.length > 0) {
            for (int i = 0; i < recs.length; i++) {
                siteList.addView(getRowData(recs[i]));
            }
        }
    }

    /**
     * Unlike buttonBackClickHandler, this sends no key_action extra and slides in from the right.
     */
    public void handleBackButton(View view) {
        Intent intent = new Intent(this, EsmActivity.class);
        startActivity(intent);
        // アニメーション
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    /**
     * LoginUserRecから表に表示するのに適切な項目を確定しLinearLayout型にして返すメソッド
     * @param rec
     * @return レイアウト済みLinearLayout
     * @see LinearLayout
     */
    private LinearLayout getRowData(LoginUserRec rec) {
        //一行分の親レイアウトを組み立て
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //表示名とURLのラベルを追加
        row.addView(getLabel(rec));

        // The button has a fixed width from button_width and takes the full row height.
        ImageButton editButton = new ImageButton(this);
        editButton.setLayoutParams(new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.button_width), LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL));
        editButton.setBackgroundColor(Color.WHITE);
        editButton.setImageResource(R.drawable.pictogram_arrow);
        // The row id is boxed as Long so the listener can cast the tag back and know which row was
        // tapped.
        editButton.setTag(Long.valueOf(rec.getRowId()));
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Long rowId = (Long) v.getTag();

                Intent intent = new Intent(getApplicationContext(), SettingConnectionActivity.class);
                // key_action "modify" together with key_row_id tells SettingConnectionActivity
                // which existing record to edit.
                intent.putExtra("key_action", "modify");
                intent.putExtra("key_row_id", rowId.longValue());
                startActivity(intent);
                // アニメーション
                overridePendingTransition(R.anim.in_right, R.anim.out_left);
            }
        });

        // 選択中のセルならば色を変更
        if (rec.isSelected()) {
            // The button gets the same highlight as the row; otherwise its white background would
            // leave a gap in the selected row.
            editButton.setBackgroundColor(Color.rgb(198, 224, 242));
            row.setBackgroundColor(Color.rgb(198, 224, 242));
        }
        row.addView(editButton);

        return row;
    }

    /**
     * ログイン情報の表示名とURLを表すラベルのレイアウト組み
     * @param rec
     * @return レイアウト済みLinearLayout
     * @see LinearLayout
     */
    private LinearLayout getLabel(LoginUserRec rec) {
        //表示名とURLを縦に並べる親レイアウトを組み立て
        LinearLayout label = new LinearLayout(this);
        label.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT with weight 1.0 lets the label fill the space left beside the fixed-width
        // edit button.
        label.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        label.setTag(Long.valueOf(rec.getRowId()));
        label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Long rowId = (Long) v.getTag();

                // 選択中の接続先を変更
                LoginUserTable.changeSelected(getApplicationContext(), rowId);

                // The stored selection has already been changed at this point, and the row id also
                // travels as key_row_id with key_action "selected".
                Intent intent = new Intent(getApplicationContext(), EsmActivity.class);
                intent.putExtra("key_action", "selected");
                intent.putExtra("key_row_id", rowId.longValue());
                startActivity(intent);
                // アニメーション
                overridePendingTransition(R.anim.in_left, R.anim.out_right);
            }
        });

        //表示確認名の設定
        TextView title = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, so the title sits 10px from the left and top edges.
        params.setMargins(10, 10, 0, 0);
        title.setText(rec.getDispName());
        title.setTextColor(Color.BLACK);
        title.setTextSize(12.0f);
        // A single line with an end ellipsis keeps long names from growing the row; the text size
        // is in sp.
        title.setMaxLines(1);
		title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        label.addView(title, params);

        //URLの設定
        TextView url = new TextView(this);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 20px bottom margin separates each entry from the next row.
        params.setMargins(10, 5, 0, 20);
        url.setText(rec.getUrl());
        url.setTextColor(Color.BLACK);
        url.setTextSize(14.0f);
        url.setMaxLines(1);
		url.setSingleLine(true);
        url.setEllipsize(TextUtils.TruncateAt.END);
        label.addView(url, params);

        return label;
    }

    public void buttonBackClickHandler(View view) throws UnsupportedEncodingException {
        Intent intent = new Intent(this, EsmActivity.class);
        // Passes key_action "back" and slides in from the left, the reverse of the forward
        // transitions.
        intent.putExtra("key_action", "back");
        startActivity(intent);

        // アニメーション
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    public void buttonAddClickHandler(View view) throws UnsupportedEncodingException {
        // 現在の登録件数が上限超えていないかチェック
        LoginUserRec[] recs = LoginUserRec.getAllRecord(this);
        // Twenty is the limit. With 19 records the add goes ahead and gives 20; with 20 the alert
        // is shown and no screen opens.
        if (recs.length >= 20) {
            EsmUtil.showAlertDialog(getString(R.string.err_msg_connection_max), this);
            return;
        }

        Intent intent = new Intent(this, SettingConnectionActivity.class);
        // Opening with key_action "add" and no key_row_id asks SettingConnectionActivity for a new
        // record.
        intent.putExtra("key_action", "add");
        startActivity(intent);
        // アニメーション
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }
}
