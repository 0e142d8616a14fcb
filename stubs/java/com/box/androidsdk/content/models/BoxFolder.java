package com.box.androidsdk.content.models;

/**
 * Stand-in for the Box SDK's folder item.
 */
public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String name) {
        super(id, name, null, null);
    }

    public static BoxFolder createFromId(String id) {
        return new BoxFolder(id, null);
    }
}
