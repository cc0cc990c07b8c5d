/*
 * Pins down the geometry and URL building the map relies on. MapUtils decodes polylines, picks the
 * closest stations for a distance-matrix request and turns a directions XML document into an
 * ordered point list. SubwayLineModel builds a line's fill and outline polylines. flatten turns a
 * point list into lat, lng pairs so whole paths can be compared with assertArrayEquals.
 */
package com.renvenix.subway.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renvenix.subway.models.lines.SubwayLineModel;
import com.renvenix.subway.models.stations.SubwayStationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the map's drawing and routing rest on: MapUtils and SubwayLineModel. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Point i lands at indexes 2i and 2i+1; for example, the second point fills slots 2 and 3.
     */
    private static double[] flatten(List<LatLng> points) {
        double[] values = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            values[2 * i] = points.get(i).latitude;
            values[2 * i + 1] = points.get(i).longitude;
        }
        return values;
    }

    @Test
    public void decodePolyLineReadsGooglesEncodedFormat() {
        // Three points come from one string, because in this format each later point is stored as
        // an offset from the one before.
        assertArrayEquals(new double[] {38.5, -120.2, 40.7, -120.95, 43.252, -126.453},
                flatten(MapUtils.decodePolyLine("_p~iF~ps|U_ulLnnqC_mqNvxq`@")), 1e-9);
    }

    /**
     * The stations share lng 26, so their distance from the origin depends only on lat.
     */
    private static SubwayStationModel station(String name, double lat) {
        SubwayStationModel station = new SubwayStationModel();
        station.setName(name);
        station.setLat(lat);
        station.setLng(26);
        return station;
    }

    @Test
    public void closestMatrixUrlKeepsTheNearestInOrder() {
        Location origin = new Location("");
        origin.setLatitude(44);
        origin.setLongitude(26);
        MapUtils mapUtils = new MapUtils();

        // Distances from lat 44 are 0.01 for a, 0.02 for b, 0.03 for c and 0.04 for d. With a
        // limit of 3, d is dropped and the rest are sorted nearest first, whatever the input
        // order.
        String url = mapUtils.getClosestMatrixUrl(origin, new ArrayList<SubwayStationModel>(Arrays.asList(
                station("c", 44.03), station("a", 43.99), station("d", 44.04), station("b", 44.02))), "walking", 3);

        // Destinations are joined by %7C, the URL-encoded pipe, in the same nearest-first order
        // that getClosestLocations returns.
        assertEquals("http://localhost:8090/maps/api/distancematrix/json?origins=44.0,26.0"
                + "&destinations=43.99,26.0%7C44.02,26.0%7C44.03,26.0&mode=walking", url);
        SubwayStationModel[] closest = mapUtils.getClosestLocations();
        assertEquals(3, closest.length);
        assertEquals("a", closest[0].getName());
        assertEquals("b", closest[1].getName());
        assertEquals("c", closest[2].getName());
    }

    @Test
    public void getDirectionFollowsTheStepsInOrder() throws Exception {
        // Two steps, each with a start, an end and an encoded polyline; the duration sits after
        // them in the leg.
        String xml = "<DirectionsResponse><route><leg>"
                + "<step><start_location><lat>1</lat><lng>2</lng></start_location><end_location><lat>3</lat><lng>4</lng></end_location>"
                + "<polyline><points>_ibE_seK</points></polyline></step>"
                + "<step><start_location><lat>5</lat><lng>6</lng></start_location><end_location><lat>7</lat><lng>8</lng></end_location>"
                + "<polyline><points>_qo]_{rc@</points></polyline></step>"
                + "<duration><value>9</value></duration></leg></route></DirectionsResponse>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // The six expected points list the first step wholly before the second, each step opening
        // at its start location and closing at its end location.
        assertArrayEquals(new double[] {1, 2, 1, 2, 3, 4, 5, 6, 5, 6, 7, 8}, flatten(new MapUtils().getDirection(doc)), 1e-9);
    }

    @Test
    public void outlineIsADarkerShadeBeneathTheLine() {
        // Two encoded path strings. In the first test the second string carries the move from
        // 38.5,-120.2 to 40.7,-120.95; here it decodes on its own to 2.2,-0.75, so each string
        // starts from zero.
        SubwayLineModel line = new SubwayLineModel("M4", "#00843D", "1", "2", new String[] {"_p~iF~ps|U", "_ulLnnqC"});

        PolylineOptions outline = line.getOutlinePolyline();
        PolylineOptions fill = line.getPolyline();

        // The outline is wider than the fill, 16 against 10, and its colour differs from #00843D
        // with no more green or blue.
        assertEquals(16, outline.getWidth(), 0);
        assertEquals(10, fill.getWidth(), 0);
        assertEquals(Color.parseColor("#00843D"), fill.getColor());
        assertNotEquals(fill.getColor(), outline.getColor());
        assertTrue(Color.green(outline.getColor()) <= Color.green(fill.getColor())
                && Color.blue(outline.getColor()) <= Color.blue(fill.getColor()));
        assertArrayEquals(new double[] {38.5, -120.2, 2.2, -0.75}, flatten(fill.getPoints()), 1e-9);
        // Both polylines follow exactly the same points, so the outline only widens the line.
        assertArrayEquals(flatten(fill.getPoints()), flatten(outline.getPoints()), 0);
    }
}
