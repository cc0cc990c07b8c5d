package com.renvenix.subway.models;

import com.renvenix.subway.models.stations.SubwayStationModel;

/**
 * One element of a distance-matrix answer: the walking distance (metres) and duration (seconds)
 * to a station, with the texts the service gives for them.
 */
public class LocationMatrix {

    private int distance;
    private String distanceText;
    private int duration;
    private String durationText;
    private SubwayStationModel station;

    public int getDistance() {
        return this.distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getDistanceText() {
        return this.distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDurationText() {
        return this.durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public SubwayStationModel getStation() {
        return this.station;
    }

    public void setStation(SubwayStationModel station) {
        this.station = station;
    }
}
