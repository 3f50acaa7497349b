/*
 * Collects the home-screen settings through setters only: the featured experience text, its
 * writer's id, names and avatar, and an HTML info block. Strings start empty and isValid starts
 * false, so an instance stays marked invalid until setIsValid(true) is called.
 */
package com.evsavel.guides.objects;

/**
 * Home settings of a bundle: the featured experience, its writer and the info HTML.
 */
public class HomeConfig {

    private String experienceText = "";
    private String writerId = "";
    private String writerName = "";
    private String writerUsername = "";
    private String writerAvatar = "";
    private String htmlInfo = "";
    private Boolean isValid = false;

    public void setExperienceText(String experienceText) {
        this.experienceText = experienceText;
    }

    public void setWriterId(String writerId) {
        this.writerId = writerId;
    }

    public void setWriterName(String writerName) {
        this.writerName = writerName;
    }

    public void setWriterUsername(String writerUsername) {
        this.writerUsername = writerUsername;
    }

    public void setWriterAvatar(String writerAvatar) {
        this.writerAvatar = writerAvatar;
    }

    public void setHtmlInfo(String htmlInfo) {
        this.htmlInfo = htmlInfo;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }
}
