package com.box.androidsdk.content.models;

import java.io.Serializable;

/**
 * Stand-in for the Box SDK's user: the signed-in local user.
 */
public class BoxUser implements Serializable {
    private final String id;

    public BoxUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
