/*
 * Plain holder for one comment on a POI: the writer's name and avatar with a title and body,
 * gathered in a Poi's experiences list. Strings start empty, but the avatar Drawable stays null
 * until set, so code showing it must allow for no image.
 */
package com.evsavel.guides.objects;

import android.graphics.drawable.Drawable;

/**
 * A user's experience (comment) about a POI.
 */
public class Experience {

    private String id = "";
    private String userName = "";
    private Drawable userAvatar;
    private String title = "";
    private String content = "";
    private String date = "";

    public void setId(String id) {
        this.id = id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
