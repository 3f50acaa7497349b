/*
 * Holds the settings of one guide bundle: destination name, map centre, map span and host, all
 * kept as strings that default to empty, plus a validity flag that defaults to false. It does no
 * parsing or checking; callers fill it through the setters and read the values back unchanged.
 */
package com.evsavel.guides.objects;

public class BundleConfig {

    private String destinationName = "";
    private String mapCenterLatitude = "";
    private String mapCenterLongitude = "";
    private String mapSpanKm = "";
    private String bundleHost = "";
    /**
     * A boxed Boolean, so setIsValid accepts null, after which getIsValid returns null and
     * unboxing that value throws.
     */
    private Boolean isValid = false;

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getMapCenterLatitude() {
        return mapCenterLatitude;
    }

    public void setMapCenterLatitude(String mapCenterLatitude) {
        this.mapCenterLatitude = mapCenterLatitude;
    }

    public String getMapCenterLongitude() {
        return mapCenterLongitude;
    }

    public void setMapCenterLongitude(String mapCenterLongitude) {
        this.mapCenterLongitude = mapCenterLongitude;
    }

    public String getMapSpanKm() {
        return mapSpanKm;
    }

    public void setMapSpanKm(String mapSpanKm) {
        this.mapSpanKm = mapSpanKm;
    }

    public String getBundleHost() {
        return bundleHost;
    }

    public void setBundleHost(String bundleHost) {
        this.bundleHost = bundleHost;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }
}
