package com.box.androidsdk.content.models;

/**
 * Stand-in for the Box SDK's File item.
 */
public class BoxFile extends BoxItem {
    public BoxFile(String id, String name, Long size, BoxSharedLink sharedLink) {
        super(id, name, size, sharedLink);
    }
}
