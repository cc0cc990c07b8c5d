/*
 * A plain holder for one station's id, name, position and lines. It is filled through setters and
 * read back through getters, and has no logic of its own.
 */
package com.renvenix.subway.models.stations;

/**
 * One subway station, on one or more lines. subwayLinesIds and subwayLinesNames share indexes.
 */
public class SubwayStationModel {

    private String id;
    private String name;
    /**
     * MapUtils reads lat and lng as decimal degrees, both for straight-line distance and for the
     * "lat,lng" destinations of a distance-matrix request.
     */
    private double lat;
    private double lng;
    /**
     * subwayLinesIds can be set but has no getter here; subwayLinesNames is the array callers read
     * back.
     */
    private String[] subwayLinesIds;
    private String[] subwayLinesNames;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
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

    public void setSubwayLinesIds(String[] subwayLinesIds) {
        this.subwayLinesIds = subwayLinesIds;
    }

    public String[] getSubwayLinesNames() {
        return this.subwayLinesNames;
    }

    public void setSubwayLinesNames(String[] subwayLinesNames) {
        this.subwayLinesNames = subwayLinesNames;
    }
}
