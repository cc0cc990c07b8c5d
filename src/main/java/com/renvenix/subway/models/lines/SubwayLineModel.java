/*
 * Holds one subway line's name, colour, end stations and encoded map paths, and builds Google Maps
 * polyline options from them. getPolyline and getOutlinePolyline both decode every encoded path in
 * array order and join all points into a single polyline. The outline uses a darker shade of the
 * same colour and a wider stroke. Both need encodedPaths and color set first, with color in a form
 * Color.parseColor accepts, such as "#RRGGBB".
 */
package com.renvenix.subway.models.lines;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;

import com.google.android.gms.maps.model.PolylineOptions;
import com.renvenix.subway.utils.MapUtils;

public class SubwayLineModel {

    private String name;
    private String color;
    private String id;
    private String startStation;
    private String endStation;
    /**
     * Several encoded segments of the same line; they are added to one polyline, so the last point
     * of one segment is joined to the first point of the next.
     */
    private String[] encodedPaths;

    public SubwayLineModel() {
    }

    /**
     * Leaves id null; set it with setId when it is known.
     */
    public SubwayLineModel(String name, String color, String startStation, String endStation, String[] encodedPaths) {
        this.name = name;
        this.color = color;
        this.startStation = startStation;
        this.endStation = endStation;
        this.encodedPaths = encodedPaths;
    }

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

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns options 16 px wide against the 10 px of getPolyline, so when drawn beneath that line
     * it shows a 3 px border on each side.
     */
    public PolylineOptions getOutlinePolyline() {

        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < encodedPaths.length; i++) {
            polylineOptions.addAll(MapUtils.decodePolyLine(encodedPaths[i]));
        }

        // Derive a darker shade of the line color for the outline
        Bitmap outlineBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        // Filling a tiny bitmap with the line colour gives Palette exactly one colour to analyse.
        outlineBitmap.eraseColor(Color.parseColor(color));
        Palette palette = Palette.generate(outlineBitmap, 1);

        // If Palette finds no dark vibrant swatch, the line colour itself is the fallback, and the
        // outline then matches the line.
        polylineOptions.color(palette.getDarkVibrantColor(Color.parseColor(color)));
        polylineOptions.width(16f);

        return polylineOptions;
    }

    public String getStartStation() {
        return this.startStation;
    }

    public void setStartStation(String startStation) {
        this.startStation = startStation;
    }

    public String getEndStation() {
        return this.endStation;
    }

    public void setEndStation(String endStation) {
        this.endStation = endStation;
    }

    /**
     * Returns the stored array itself, so changes to its entries alter later polylines.
     */
    public String[] getEncodedPath() {
        return this.encodedPaths;
    }

    public void setEncodedPath(String[] encodedPaths) {
        this.encodedPaths = encodedPaths;
    }

    public PolylineOptions getPolyline() {
        PolylineOptions polylineOptions = new PolylineOptions();

        for (int i = 0; i < encodedPaths.length; i++) {
            polylineOptions.addAll(MapUtils.decodePolyLine(encodedPaths[i]));
        }

        polylineOptions.color(Color.parseColor(color));
        polylineOptions.width(10f);

        return polylineOptions;
    }

}
