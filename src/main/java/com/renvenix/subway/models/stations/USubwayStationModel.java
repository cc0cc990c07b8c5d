package com.renvenix.subway.models.stations;

/**
 * A station as the Stations tab lists it: a station model that also lists the ids of the subway
 * stations that belong to it, which that tab counts as its entrances.
 */
public class USubwayStationModel extends SubwayStationModel {

    private String[] subwayStationsIds;

    public String[] getSubwayStationsIds() {
        return this.subwayStationsIds;
    }

    public void setSubwayStationsIds(String[] subwayStationsIds) {
        this.subwayStationsIds = subwayStationsIds;
    }
}
