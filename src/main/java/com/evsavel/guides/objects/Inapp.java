/*
 * Mutable record for one in-app extra, combining the data that describes it with state a screen
 * attaches while showing it. Strings start empty and flags false, so an entry filled from partial
 * data still returns non-null values from its getters.
 */
package com.evsavel.guides.objects;

import android.view.View;
import java.util.ArrayList;

/**
 * One in-app extra of the guide, as listed by the API and stored in the inapps table.
 */
public class Inapp {

    private String id = "";
    private String title = "";
    private String userName = "";
    private String userBio = "";
    /**
     * numPois is kept as text, so a caller needing a number must parse it. Integer.parseInt on the
     * empty default throws NumberFormatException.
     */
    private String numPois = "";
    private String imgUrl = "";
    private String avatar = "";
    private String description = "";
    private String status = "";
    private Boolean free = false;
    private String productIdentifier = "";
    /**
     * poiList is a single string, not a list of Poi. The new POIs live separately in newPoisList
     * and their count in newPois, and nothing here keeps the three in step.
     */
    private String poiList = "";
    private int newPois = 0;
    /**
     * The list starts empty, so getNewPoisList returns null only after null is set. The getter
     * hands out the stored list itself, so changes made through it alter this Inapp.
     */
    private ArrayList<Poi> newPoisList = new ArrayList<Poi>();
    /**
     * isAtacchedView is set on its own and is not derived from whether attachedView is null, so
     * callers must update both together.
     */
    private Boolean isAtacchedView = false;
    private View attachedView;

    public String getId() {
        return id;
    }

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

    public String getUserBio() {
        return userBio;
    }

    public void setUserBio(String userBio) {
        this.userBio = userBio;
    }

    public String getNumPois() {
        return numPois;
    }

    public void setNumPois(String numPois) {
        this.numPois = numPois;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getFree() {
        return free;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getPoiList() {
        return poiList;
    }

    public void setPoiList(String poiList) {
        this.poiList = poiList;
    }

    public void setNewPois(int newPois) {
        this.newPois = newPois;
    }

    public ArrayList<Poi> getNewPoisList() {
        return newPoisList;
    }

    public void setNewPoisList(ArrayList<Poi> newPoisList) {
        this.newPoisList = newPoisList;
    }

    public Boolean getIsAtacchedView() {
        return isAtacchedView;
    }

    public void setIsAtacchedView(Boolean isAtacchedView) {
        this.isAtacchedView = isAtacchedView;
    }

    public View getAttachedView() {
        return attachedView;
    }

    public void setAttachedView(View attachedView) {
        this.attachedView = attachedView;
    }
}
