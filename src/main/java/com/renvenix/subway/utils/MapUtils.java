package com.renvenix.subway.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.renvenix.subway.models.stations.SubwayStationModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Builds the requests for Google's distance-matrix (JSON) and directions (XML) web services and
 * reads their answers. One instance serves one route search: getClosestLocations returns the
 * stations of the last getClosestMatrixUrl call, in the order of the request's destinations.
 */
public class MapUtils {

    /**
     * Base address of the web services. The system property subway.maps.url points it elsewhere,
     * such as at a local stand-in.
     */
    private static final String BASE_URL = System.getProperty("subway.maps.url", "https://maps.googleapis.com");

    private SubwayStationModel[] closestLocations = new SubwayStationModel[0];

    /**
     * Decodes Google's encoded polyline format: each point is a pair of signed deltas of 1e-5
     * degrees from the one before, five bits a character.
     */
    public static ArrayList<LatLng> decodePolyLine(String encoded) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        int[] index = {0};
        int lat = 0;
        int lng = 0;
        while (index[0] < encoded.length()) {
            lat += nextValue(encoded, index);
            lng += nextValue(encoded, index);
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    private static int nextValue(String encoded, int[] index) {
        int result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index[0]++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }

    /**
     * Keeps the count stations nearest to location in a straight line, nearest first, and returns
     * the distance-matrix request from location to them in that order.
     */
    public String getClosestMatrixUrl(final Location location, ArrayList<SubwayStationModel> stations, String mode, int count) {
        ArrayList<SubwayStationModel> sorted = new ArrayList<SubwayStationModel>(stations);
        Collections.sort(sorted, new Comparator<SubwayStationModel>() {
            @Override
            public int compare(SubwayStationModel a, SubwayStationModel b) {
                return Float.compare(distanceTo(location, a), distanceTo(location, b));
            }
        });
        closestLocations = sorted.subList(0, Math.min(count, sorted.size())).toArray(new SubwayStationModel[0]);

        StringBuilder destinations = new StringBuilder();
        for (SubwayStationModel station : closestLocations) {
            if (destinations.length() > 0) {
                destinations.append("%7C");
            }
            destinations.append(station.getLat()).append(",").append(station.getLng());
        }
        return BASE_URL + "/maps/api/distancematrix/json?origins=" + location.getLatitude() + ","
                + location.getLongitude() + "&destinations=" + destinations + "&mode=" + mode;
    }

    private static float distanceTo(Location location, SubwayStationModel station) {
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), station.getLat(), station.getLng(), results);
        return results[0];
    }

    public SubwayStationModel[] getClosestLocations() {
        return closestLocations;
    }

    public String getUrl(LatLng from, LatLng to, String mode) {
        return BASE_URL + "/maps/api/directions/xml?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude + "&sensor=false&units=metric&mode=" + mode;
    }

    /**
     * The route's points, step by step: each step's start, its decoded polyline, then its end.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(getLocation(step, "start_location"));
            points.addAll(decodePolyLine(getText(step, "points")));
            points.add(getLocation(step, "end_location"));
        }
        return points;
    }

    private static LatLng getLocation(Element step, String tag) {
        Element location = (Element) step.getElementsByTagName(tag).item(0);
        return new LatLng(Double.parseDouble(getText(location, "lat")), Double.parseDouble(getText(location, "lng")));
    }

    private static String getText(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }
}
