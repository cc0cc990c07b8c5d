/*
 * Checks how CityDataUtils turns the three cached JSON strings into line, station and entrance
 * models. Anything that is not an object holding the expected list gives an empty list, and an
 * entry missing keys is still listed with those fields left unset. saved writes the strings before
 * it builds a new CityDataUtils, so the data is in place at construction.
 */
package com.renvenix.subway.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvenix.subway.models.lines.SubwayLineModel;
import com.renvenix.subway.models.stations.SubwayStationModel;
import com.renvenix.subway.models.stations.USubwayStationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CityDataUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private CityDataUtils saved(String subLines, String stations, String uStations) {
        // commit writes at once, so the CityDataUtils built on the next line reads these values.
        context.getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFS_SUB_LINES, subLines)
                .putString(Constants.PREFS_STATIONS, stations)
                .putString(Constants.PREFS_U_STATIONS, uStations)
                .commit();
        return new CityDataUtils(context);
    }

    @Test
    public void nothingSavedOrNoJsonObjectGivesEmptyLists() {
        // Built before anything is saved in this test, so every preference is absent.
        CityDataUtils nothing = new CityDataUtils(context);
        assertTrue(nothing.getSubwayLines().isEmpty());
        assertTrue(nothing.getSubwayStations().isEmpty());
        assertTrue(nothing.getUSubwayStations().isEmpty());

        // Three ways to miss: sub lines as a top-level array, stations as a bare word, and
        // entrances as an object whose list sits under "stations" instead of "u_stations". Each
        // yields an empty list.
        CityDataUtils notObjects = saved("[{\"id\":\"1\"}]", "subway_stations", "{\"stations\":[{\"id\":\"1\"}]}");
        assertTrue(notObjects.getSubwayLines().isEmpty());
        assertTrue(notObjects.getSubwayStations().isEmpty());
        assertTrue(notObjects.getUSubwayStations().isEmpty());
    }

    @Test
    public void missingKeysLeaveFieldsUnsetAndTheEntryListed() {
        // Each entry carries only some of its keys; the station's lat is given as a string yet
        // read as a number.
        CityDataUtils data = saved("{\"sub_lines\":[{\"name\":\"M1\"}]}",
                "{\"subway_stations\":[{\"name\":\"Izvor\",\"lat\":\"44.43\"}]}",
                "{\"u_stations\":[{\"id\":\"3\",\"subway_lines\":[{\"line_name\":\"M2\"}]}]}");

        ArrayList<SubwayLineModel> lines = data.getSubwayLines();
        assertEquals(1, lines.size());
        assertEquals("M1", lines.get(0).getName());
        assertNull(lines.get(0).getColor());
        assertNull(lines.get(0).getEncodedPath());

        ArrayList<SubwayStationModel> stations = data.getSubwayStations();
        assertEquals(1, stations.size());
        // 44.43 comes from the string "44.43". The missing lng stays at 0, while missing strings
        // and arrays stay null.
        assertEquals(44.43, stations.get(0).getLat(), 0);
        assertEquals(0, stations.get(0).getLng(), 0);
        assertNull(stations.get(0).getId());
        assertNull(stations.get(0).getSubwayLinesNames());

        ArrayList<USubwayStationModel> entrances = data.getUSubwayStations();
        assertEquals(1, entrances.size());
        assertNull(entrances.get(0).getName());
        // The entrance's line names are read from the line_name field of each subway_lines object.
        assertEquals("M2", entrances.get(0).getSubwayLinesNames()[0]);
        assertNull(entrances.get(0).getSubwayStationsIds());
    }
}
