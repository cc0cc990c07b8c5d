package com.renvenix.subway.models.stations;

/**
 * A subway entrance: a station model that also lists the ids of the subway stations it leads to.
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
