package com.box.androidsdk.content.models;

import java.io.Serializable;

/**
 * Stand-in for the Box SDK's item (file, folder or bookmark). The browse stand-in makes items from
 * a local folder: the id is the path below that folder ("0" for the folder itself).
 */
public abstract class BoxItem implements Serializable {
    private final String id;
    private final String name;
    private final Long size;
    private final BoxSharedLink sharedLink;

    protected BoxItem(String id, String name, Long size, BoxSharedLink sharedLink) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.sharedLink = sharedLink;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public BoxSharedLink getSharedLink() {
        return sharedLink;
    }
}
