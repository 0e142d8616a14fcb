/*
 * Builds one scrolling column of text rows for the folder whose id the launch intent carries, and
 * clears and rebuilds it in place when a folder row is tapped. Item ids here are paths relative to
 * the root folder, whereas the Box SDK's browser uses the numeric item ids that Box assigns.
 */
package com.box.androidsdk.browse.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.box.androidsdk.content.models.BoxBookmark;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxSharedLink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the Box SDK's file browser. Box's storage can't be reached here: this lists a local
 * folder, named by the system property esm.box.folder (default: the app's files/box), as Box
 * folders and files; a file ending in .url is a bookmark to the address on its first line. Tapping
 * a folder opens it; every tap goes through onItemClick.
 */
public class BoxBrowseFileActivity extends Activity {

    public static final String EXTRA_FOLDER_ID = "box_browse_folder_id";
    public static final String EXTRA_USER_ID = "box_browse_user_id";

    private LinearLayout list;

    public static Intent getLaunchIntent(Context context, BoxFolder folder, BoxSession session) {
        Intent intent = new Intent(context, BoxBrowseFileActivity.class);
        intent.putExtra(EXTRA_FOLDER_ID, folder.getId());
        intent.putExtra(EXTRA_USER_ID, session.getUser().getId());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        showFolder(getIntent().getStringExtra(EXTRA_FOLDER_ID));
    }

    public void onItemClick(BoxItem item) {
        if (item instanceof BoxFolder) {
            showFolder(item.getId());
        }
    }

    private void showFolder(String folderId) {
        list.removeAllViews();
        File root = new File(System.getProperty("esm.box.folder", new File(getFilesDir(), "box").getPath()));
        File[] files = ("0".equals(folderId) ? root : new File(root, folderId)).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            final BoxItem item = toItem(root, file);
            TextView row = new TextView(this);
            row.setText(item instanceof BoxFolder ? item.getName() + "/" : item.getName());
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(v -> onItemClick(item));
            list.addView(row);
        }
    }

    private static BoxItem toItem(File root, File file) {
        String id = root.toPath().relativize(file.toPath()).toString();
        String name = file.getName();
        if (file.isDirectory()) {
            return new BoxFolder(id, name);
        }
        if (name.endsWith(".url")) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return new BoxBookmark(id, name.substring(0, name.length() - 4), null,
                        new BoxSharedLink(reader.readLine()));
            } catch (IOException e) {
                return new BoxBookmark(id, name, null, null);
            }
        }
        return new BoxFile(id, name, file.length(), new BoxSharedLink(file.toURI().toString()));
    }
}
