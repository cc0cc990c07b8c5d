/*
 * Reads cached line, station and "u" station JSON from the app's private SharedPreferences and
 * turns it into model lists. Each getter reads one key, parses a top-level object, walks one
 * array, and fills a model from whichever fields are present; absent fields stay null or unset.
 * The default returned for an absent key is not a JSON object, so the constructor throws, the
 * error is logged, and the caller gets an empty list rather than an exception. The three methods
 * share no state beyond the preferences and can be called in any order.
 */
package com.renvenix.subway.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvenix.subway.models.lines.SubwayLineModel;
import com.renvenix.subway.models.stations.SubwayStationModel;
import com.renvenix.subway.models.stations.USubwayStationModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityDataUtils {

    private Context context;
    private SharedPreferences sharedPreferences;
    String cityData;

    public CityDataUtils(Context context) {
        this.context = context;
        // Uses the file named by Constants.BASE_APPLICATION, so whatever writes the PREFS_* keys
        // must write to this same file.
        sharedPreferences = context.getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE);
    }

    /**
     * Expects
     * {"sub_lines":[{"id","name","color","start_station","end_station","encoded_paths":[{"path"},...]},...]};
     * every array element must be an object, since optJSONObject gives null otherwise and has() on
     * it then throws NullPointerException.
     */
    public ArrayList<SubwayLineModel> getSubwayLines() {

        ArrayList<SubwayLineModel> subwayLines = new ArrayList<SubwayLineModel>();
        String subLines = sharedPreferences.getString(Constants.PREFS_SUB_LINES, "");

        try {
            JSONObject subLinesObject = new JSONObject(subLines);
            // Without the "sub_lines" key the result is an empty list.
            if(subLinesObject.has("sub_lines")) {
                subwayLines = new ArrayList<>();

                JSONArray subLinesArray = subLinesObject.optJSONArray("sub_lines");
                for (int i=0; i < subLinesArray.length(); i++) {
                    JSONObject subLineObject = subLinesArray.optJSONObject(i);
                    SubwayLineModel subwayLineModel = new SubwayLineModel();

                    if(subLineObject.has("id")) {
                        subwayLineModel.setId(subLineObject.optString("id"));
                    }

                    if(subLineObject.has("name")) {
                        subwayLineModel.setName(subLineObject.optString("name"));
                    }

                    if(subLineObject.has("color")) {
                        subwayLineModel.setColor(subLineObject.optString("color"));
                    }

                    if(subLineObject.has("start_station")) {
                        subwayLineModel.setStartStation(subLineObject.optString("start_station"));
                    }

                    if(subLineObject.has("end_station")) {
                        subwayLineModel.setEndStation(subLineObject.optString("end_station"));
                    }

                    if(subLineObject.has("encoded_paths")) {
                        JSONArray encodedPathsArray = subLineObject.optJSONArray("encoded_paths");
                        // Sized to the JSON array so positions match; an entry with no "path"
                        // stays null in its slot.
                        String[] encodedPaths = new String[encodedPathsArray.length()];

                        for (int j=0; j < encodedPathsArray.length(); j++) {
                            JSONObject encodedPathObj = encodedPathsArray.optJSONObject(j);

                            if(encodedPathObj.has("path")) {
                                encodedPaths[j] = encodedPathObj.optString("path");
                            }
                        }
                        // A line without "encoded_paths" keeps a null path array, which the
                        // polyline builders in SubwayLineModel need set.
                        subwayLineModel.setEncodedPath(encodedPaths);
                    }

                    // Lines are added in JSON order, and nothing here removes duplicate ids.
                    subwayLines.add(subwayLineModel);
                }
            }
        } catch (JSONException e) {
            // Only the constructor in this block throws JSONException, so a caught error leaves
            // the list empty.
            e.printStackTrace();
        }

        return subwayLines;
    }

    /**
     * Expects
     * {"subway_stations":[{"id","name","lat","lng","subway_lines":[{"line_id","line_name"},...]},...]},
     * with the same rule that every array element is an object.
     */
    public ArrayList<SubwayStationModel> getSubwayStations() {

        ArrayList<SubwayStationModel> subwayStations = new ArrayList<SubwayStationModel>();
        String stations = sharedPreferences.getString(Constants.PREFS_STATIONS, "");

        try {
            JSONObject stationsObject = new JSONObject(stations);
            if(stationsObject.has("subway_stations")) {
                subwayStations = new ArrayList<>();

                JSONArray stationsArray = stationsObject.optJSONArray("subway_stations");
                for (int i=0; i < stationsArray.length(); i++) {
                    JSONObject stationObject = stationsArray.optJSONObject(i);
                    SubwayStationModel stationModel = new SubwayStationModel();

                    if(stationObject.has("id")) {
                        stationModel.setId(stationObject.optString("id"));
                    }

                    if(stationObject.has("name")) {
                        stationModel.setName(stationObject.optString("name"));
                    }

                    if(stationObject.has("lat")) {
                        // optString turns a JSON number into text too, so lat may be stored as
                        // 44.43 or "44.43"; text that is not a number throws
                        // NumberFormatException, which the catch below does not take.
                        stationModel.setLat(Double.parseDouble(stationObject.optString("lat")));
                    }

                    if(stationObject.has("lng")) {
                        stationModel.setLng(Double.parseDouble(stationObject.optString("lng")));
                    }

                    if(stationObject.has("subway_lines")) {
                        JSONArray subwayLinesArray = stationObject.optJSONArray("subway_lines");
                        // The id and name arrays are parallel: index j in both comes from the j-th
                        // line object, and a missing field leaves null there, so
                        // [{"line_id":"a"},{"line_id":"b","line_name":"x"}] gives ids [a, b] and
                        // names [null, x].
                        String[] subwayLineIds = new String[subwayLinesArray.length()];
                        String[] subwayLineNames = new String[subwayLinesArray.length()];

                        for (int j=0; j < subwayLinesArray.length(); j++) {
                            JSONObject subwayLineObj = subwayLinesArray.optJSONObject(j);

                            if(subwayLineObj.has("line_id")) {
                                subwayLineIds[j] = subwayLineObj.optString("line_id");
                            }

                            if(subwayLineObj.has("line_name")) {
                                subwayLineNames[j] = subwayLineObj.optString("line_name");
                            }
                        }

                        stationModel.setSubwayLinesIds(subwayLineIds);
                        stationModel.setSubwayLinesNames(subwayLineNames);
                    }

                    subwayStations.add(stationModel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return subwayStations;
    }

    /**
     * Parses "u_stations" the same way as getSubwayStations, adding a third array,
     * subway_stations, whose st_id values are kept by index.
     */
    public ArrayList<USubwayStationModel> getUSubwayStations() {

        ArrayList<USubwayStationModel> uSubwayStations = new ArrayList<USubwayStationModel>();
        String uStations = sharedPreferences.getString(Constants.PREFS_U_STATIONS, "");

        try {
            JSONObject uStationsObject = new JSONObject(uStations);
            if(uStationsObject.has("u_stations")) {
                uSubwayStations = new ArrayList<>();

                JSONArray uStationsArray = uStationsObject.optJSONArray("u_stations");
                for (int i=0; i < uStationsArray.length(); i++) {
                    JSONObject uStationObject = uStationsArray.optJSONObject(i);
                    USubwayStationModel uStationModel = new USubwayStationModel();

                    if(uStationObject.has("id")) {
                        uStationModel.setId(uStationObject.optString("id"));
                    }

                    if(uStationObject.has("name")) {
                        uStationModel.setName(uStationObject.optString("name"));
                    }

                    if(uStationObject.has("lat")) {
                        // Same numeric rule as for stations: number or text, but it must parse as
                        // a double.
                        uStationModel.setLat(Double.parseDouble(uStationObject.optString("lat")));
                    }

                    if(uStationObject.has("lng")) {
                        uStationModel.setLng(Double.parseDouble(uStationObject.optString("lng")));
                    }

                    if(uStationObject.has("subway_lines")) {
                        JSONArray subwayLinesArray = uStationObject.optJSONArray("subway_lines");
                        String[] subwayLineIds = new String[subwayLinesArray.length()];
                        String[] subwayLineNames = new String[subwayLinesArray.length()];

                        for (int j=0; j < subwayLinesArray.length(); j++) {
                            JSONObject subwayLineObj = subwayLinesArray.optJSONObject(j);

                            if(subwayLineObj.has("line_id")) {
                                subwayLineIds[j] = subwayLineObj.optString("line_id");
                            }

                            if(subwayLineObj.has("line_name")) {
                                subwayLineNames[j] = subwayLineObj.optString("line_name");
                            }
                        }

                        uStationModel.setSubwayLinesIds(subwayLineIds);
                        uStationModel.setSubwayLinesNames(subwayLineNames);

                    }

                    if(uStationObject.has("subway_stations")) {
                        JSONArray subwayStationsArray = uStationObject.optJSONArray("subway_stations");
                        // One slot per listed station in JSON order, with null where an object has
                        // no "st_id".
                        String[] subwayStationIds = new String[subwayStationsArray.length()];

                        for (int j=0; j < subwayStationsArray.length(); j++) {
                            JSONObject subwayStationObj = subwayStationsArray.optJSONObject(j);

                            if(subwayStationObj.has("st_id")) {
                                subwayStationIds[j] = subwayStationObj.optString("st_id");
                            }
                        }

                        uStationModel.setSubwayStationsIds(subwayStationIds);

                    }

                    uSubwayStations.add(uStationModel);
                }
            }
        } catch (JSONException e) {
            // As above, a caught JSONException comes only from the constructor, so the list
            // returned is empty.
            e.printStackTrace();
        }

        return uSubwayStations;
    }

}
