package com.dropbox.chooser.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Dropbox Chooser (not served here): only its result, read from the Intent that
 * the chooser returns (extras link, name, icon and a bundle of thumbnails by size).
 */
public class DbxChooser {

    public static class Result {
        private final Intent intent;

        public Result(Intent intent) {
            this.intent = intent;
        }

        public Uri getLink() {
            return intent.getParcelableExtra("link");
        }

        public String getName() {
            return intent.getStringExtra("name");
        }

        public Uri getIcon() {
            return intent.getParcelableExtra("icon");
        }

        public Map<String, Uri> getThumbnails() {
            Map<String, Uri> thumbnails = new HashMap<>();
            Bundle bundle = intent.getBundleExtra("thumbnails");
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    thumbnails.put(key, (Uri) bundle.getParcelable(key));
                }
            }
            return thumbnails;
        }
    }
}
