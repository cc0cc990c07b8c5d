package com.renvenix.subway.models.cities;

/**
 * The city the map opens on; lat and lng are its centre in decimal degrees.
 */
public class CityModel {

    private String id;
    private String name;
    private double lat;
    private double lng;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return this.lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return this.lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
