/*
 * Holds one stored post as an immutable value, built once from a row of the posts table; only the
 * id, title, guid and category can be read back.
 */
package com.prilera.nutristant.entity;

// A post that the signed-in user may read, as stored on the device
public class UserPost {

    private final int post_id;
    private final String post_author;
    private final String post_date;
    private final String post_title;
    private final String post_name;
    private final String post_modified;
    private final String guid;
    private final String comment_count;
    private final String post_content;
    private final String postCategory;

    /**
     * The arguments follow the posts table's column order, which is the order DatabaseHandler
     * reads its cursor in, so swapping two of them would fill the wrong fields.
     */
    public UserPost(int post_id, String post_author, String post_date, String post_title, String post_name,
                    String post_modified, String guid, String comment_count, String post_content, String postCategory) {
        this.post_id = post_id;
        this.post_author = post_author;
        this.post_date = post_date;
        this.post_title = post_title;
        this.post_name = post_name;
        this.post_modified = post_modified;
        this.guid = guid;
        this.comment_count = comment_count;
        this.post_content = post_content;
        this.postCategory = postCategory;
    }

    public int getPost_id() {
        return post_id;
    }

    public String getPost_title() {
        return post_title;
    }

    public String getGuid() {
        return guid;
    }

    public String getPostCategory() {
        return postCategory;
    }
}
