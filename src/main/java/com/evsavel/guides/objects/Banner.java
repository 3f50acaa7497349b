package com.evsavel.guides.objects;

/**
 * Plain holder for banner settings. Strings default to an empty string and ints to 0, so unset
 * fields read as empty or 0, never null; setters store whatever they get, null included.
 */
public class Banner {

    //whether there is a banner
    private int haveBanner = 0;
    //datetime of starting
    private String dateStart = "";
    //datetime of ending
    private String dateEnd = "";
    //drawable to MDPI screen
    private String drawableMDPI = "";
    //drawable to HDPI screen
    private String drawableHDPI = "";
    //drawable to XHDPI screen
    private String drawableXHDPI = "";
    //main close button in a MDPI screen
    private String closeMDPI = "";
    //main close button in a HDPI screen
    private String closeHDPI = "";
    //main close button in a XHDPI screen
    private String closeXHDPI = "";
    //banner background color
    private String backgroundColor = "";
    //the action url, used in onClick
    private String actionUrl = "";
    //views method URL
    private String viewsUrl = "";
    //if it will show in offline pois
    private int offlineViews = 0;


    /**
     * Dates are stored as raw text; nothing here parses them or checks that the start comes before
     * the end.
     */
    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getDrawableMDPI() {
        return drawableMDPI;
    }

    public void setDrawableMDPI(String drawableMDPI) {
        this.drawableMDPI = drawableMDPI;
    }

    public String getDrawableHDPI() {
        return drawableHDPI;
    }

    public void setDrawableHDPI(String drawableHDPI) {
        this.drawableHDPI = drawableHDPI;
    }

    public String getDrawableXHDPI() {
        return drawableXHDPI;
    }

    public void setDrawableXHDPI(String drawableXHDPI) {
        this.drawableXHDPI = drawableXHDPI;
    }

    public String getCloseMDPI() {
        return closeMDPI;
    }

    public void setCloseMDPI(String closeMDPI) {
        this.closeMDPI = closeMDPI;
    }

    public String getCloseHDPI() {
        return closeHDPI;
    }

    public void setCloseHDPI(String closeHDPI) {
        this.closeHDPI = closeHDPI;
    }

    public String getCloseXHDPI() {
        return closeXHDPI;
    }

    public void setCloseXHDPI(String closeXHDPI) {
        this.closeXHDPI = closeXHDPI;
    }

    /**
     * Kept as text; nothing here parses or validates the color.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getViewsUrl() {
        return viewsUrl;
    }

    public void setViewsUrl(String viewsUrl) {
        this.viewsUrl = viewsUrl;
    }

    /**
     * Stored as an int flag with default 0; nothing here gives meaning to other values.
     */
    public int getOfflineViews() {
        return offlineViews;
    }

    public void setOfflineViews(int offlineViews) {
        this.offlineViews = offlineViews;
    }

    /**
     * Int flag defaulting to 0; this class does not interpret it.
     */
    public int getHaveBanner() {
        return haveBanner;
    }

    public void setHaveBanner(int haveBanner) {
        this.haveBanner = haveBanner;
    }
}
