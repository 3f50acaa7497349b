/*
 * Mutable record for one point of interest: place and category data, optional links and media,
 * counters, user flags, and the experiences and pictures attached to it. Every string starts
 * empty, every flag false and both lists empty, so a Poi built from a partial row still answers
 * its getters without null.
 */
package com.evsavel.guides.objects;

import java.util.ArrayList;

/**
 * A point of interest of the guide, as read from the pois table.
 */
public class Poi {

    private String id = "";
    private String name = "";
    /**
     * Coordinates are text, so a caller must parse them, for example with Double.parseDouble. That
     * throws NumberFormatException on the empty default, so an unset position has to be checked
     * first.
     */
    private String latitude = "";
    private String longitude = "";
    private String category = "";
    private String subcategory = "";
    private String address = "";
    /**
     * The boxed Booleans read false by default. A flag set to null passes through its getter and
     * throws NullPointerException when a caller unboxes it in a condition.
     */
    private Boolean isSelection = false;
    private String selectionVideo = "";
    private String bookingUrl = "";
    private String image = "";
    private String phone = "";
    /**
     * cantExperiences and cantPictures are plain strings stored apart from the lists below.
     * Neither is computed from a list size, so they can disagree with what the lists hold.
     */
    private String cantExperiences = "";
    private String cantPictures = "";
    private Boolean fromInapp = false;
    private Boolean isFavorite = false;
    /**
     * getExperiences returns the stored list itself, so adding to it changes this Poi.
     */
    private ArrayList<Experience> experiences = new ArrayList<Experience>();
    private ArrayList<Picture> pictures = new ArrayList<Picture>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getIsSelection() {
        return isSelection;
    }

    public void setIsSelection(Boolean isSelection) {
        this.isSelection = isSelection;
    }

    public String getSelectionVideo() {
        return selectionVideo;
    }

    public void setSelectionVideo(String selectionVideo) {
        this.selectionVideo = selectionVideo;
    }

    public String getBookingUrl() {
        return bookingUrl;
    }

    public void setBookingUrl(String bookingUrl) {
        this.bookingUrl = bookingUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCantExperiences() {
        return cantExperiences;
    }

    public void setCantExperiences(String cantExperiences) {
        this.cantExperiences = cantExperiences;
    }

    public String getCantPictures() {
        return cantPictures;
    }

    public void setCantPictures(String cantPictures) {
        this.cantPictures = cantPictures;
    }

    public Boolean getFromInapp() {
        return fromInapp;
    }

    public void setFromInapp(Boolean fromInapp) {
        this.fromInapp = fromInapp;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public ArrayList<Experience> getExperiences() {
        return experiences;
    }

    public void setExperiences(ArrayList<Experience> experiences) {
        this.experiences = experiences;
    }

    public void setPictures(ArrayList<Picture> pictures) {
        this.pictures = pictures;
    }
}
