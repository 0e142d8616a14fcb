package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID. The served library needs Google Play services to give a
 * token, and no machine here has them: this issues one token for the running install, the same on
 * each call.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String senderId, String scope) {
        return token;
    }
}
