package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.requests.BoxResponse;

/**
 * Stand-in for the Box SDK's session. Box sign-in is an outside service that can't be reached
 * here: authenticate signs in the local user (this machine's user name) at once, provided the app
 * has set its client id.
 */
public class BoxSession {
    private BoxUser user;

    public BoxSession(Context context) {
    }

    public BoxFutureTask<BoxSession> authenticate(Context context) {
        BoxFutureTask<BoxSession> task = new BoxFutureTask<>();
        if (BoxConfig.CLIENT_ID == null || BoxConfig.CLIENT_ID.isEmpty()) {
            task.complete(new BoxResponse<BoxSession>(null, new IllegalStateException("no client id")));
        } else {
            user = new BoxUser(System.getProperty("user.name", "local"));
            task.complete(new BoxResponse<>(this, null));
        }
        return task;
    }

    public BoxUser getUser() {
        return user;
    }
}
