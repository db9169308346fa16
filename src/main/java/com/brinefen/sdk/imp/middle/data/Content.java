/*
 * A mutable holder for one long id, which RatingView sends as contentId by reading it through
 * SQLFunction.content.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * The service conversation the chat messages belong to (its id is SQLFunction.getContentId).
 */
public class Content {
    private long id;

    public Content(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
