package com.box.androidsdk.content.models;

import java.io.Serializable;

/**
 * Stand-in for the Box SDK's shared link of an item.
 */
public class BoxSharedLink implements Serializable {
    private final String url;

    public BoxSharedLink(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
