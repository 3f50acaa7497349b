/*
 * Mutable record for one picture: its title, its author's name and avatar, and the full image and
 * its thumbnail. Each image is given as a remote URL paired with a local file name. Strings start
 * empty, while the avatar Drawable stays null until set, so views showing it must handle a missing
 * image.
 */
package com.evsavel.guides.objects;

import android.graphics.drawable.Drawable;

/**
 * A gallery or POI picture with its author.
 */
public class Picture {

    private String id = "";
    private String title = "";
    private String userName = "";
    private Drawable userAvatar;
    /**
     * url with filename and thumbUrl with thumbFileName are independent pairs, and setting one
     * field never fills another.
     */
    private String url = "";
    private String filename = "";
    private String thumbUrl = "";
    private String thumbFileName = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Drawable getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(Drawable userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbFileName() {
        return thumbFileName;
    }

    public void setThumbFileName(String thumbFileName) {
        this.thumbFileName = thumbFileName;
    }
}
