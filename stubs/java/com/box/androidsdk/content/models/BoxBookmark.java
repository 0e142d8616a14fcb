package com.box.androidsdk.content.models;

/**
 * Stand-in for the Box SDK's Bookmark item.
 */
public class BoxBookmark extends BoxItem {
    public BoxBookmark(String id, String name, Long size, BoxSharedLink sharedLink) {
        super(id, name, size, sharedLink);
    }
}
