/*
 * Fragment that lists the entries of the "u_stations" array, read as USubwayStationModel objects
 * from a JSON string cached in the app's private shared preferences. onViewCreated sets a vertical
 * layout on the RecyclerView and calls loadStations. loadStations parses the cached text and
 * passes the list to updateList, which attaches a new UStationsAdapter or refreshes the one
 * already attached. Parsing follows the same field rules as StationsFragment, plus a per-entry
 * array of station ids.
 */
package com.renvenix.subway.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvenix.subway.R;
import com.renvenix.subway.adapters.UStationsAdapter;
import com.renvenix.subway.models.stations.USubwayStationModel;
import com.renvenix.subway.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UStationsFragment extends Fragment implements UStationsAdapter.UStationsViewHolderCallbacks {

    private RecyclerView rvUStationsList;
    private LinearLayoutManager llm;
    private ArrayList<USubwayStationModel> uStations;
    private UStationsAdapter uAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_u_stations, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvUStationsList = (RecyclerView)view.findViewById(R.id.rvUStationsList);

        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rvUStationsList.setLayoutManager(llm);

        loadStations();
    }

    private void loadStations() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE);
        String uStationsData = sharedPreferences.getString(Constants.PREFS_U_STATIONS, "");

        try {
            // Text that does not parse as a JSON object raises JSONException; the catch below logs
            // it and skips updateList, so no adapter is attached.
            JSONObject uStationsJson = new JSONObject(uStationsData);
            // If the key is absent, uStations is not replaced and updateList runs with the
            // reference it already held.
            if(uStationsJson.has("u_stations")) {
                uStations = new ArrayList<>();

                JSONArray uStationsJsonArray = uStationsJson.optJSONArray("u_stations");
                for(int i=0; i<uStationsJsonArray.length(); i++) {
                    // Each element is read as an object, and each field is copied only when its
                    // key exists, so a missing key leaves its setter uncalled.
                    JSONObject uStationJson = uStationsJsonArray.optJSONObject(i);

                    USubwayStationModel uSubwayStation = new USubwayStationModel();
                    if(uStationJson.has("id"))
                        uSubwayStation.setId(uStationJson.optString("id"));

                    if(uStationJson.has("name"))
                        uSubwayStation.setName(uStationJson.optString("name"));

                    if(uStationJson.has("lat"))
                        uSubwayStation.setLat(Double.parseDouble(uStationJson.optString("lat")));

                    if(uStationJson.has("lng"))
                        uSubwayStation.setLng(Double.parseDouble(uStationJson.optString("lng")));

                    if(uStationJson.has("subway_lines")) {
                        JSONArray lineIdsJsonArray = uStationJson.optJSONArray("subway_lines");
                        // These are parallel arrays sized to the lines array: slot j of both comes
                        // from entry j, and an absent key leaves null there. For example, a lone
                        // {line_id:"a"} gives ids [a] and names [null].
                        String[] ids = new String[lineIdsJsonArray.length()];
                        String[] names = new String[lineIdsJsonArray.length()];

                        for(int j=0; j<lineIdsJsonArray.length(); j++) {
                            JSONObject idJson = lineIdsJsonArray.optJSONObject(j);
                            if (idJson.has("line_id"))
                                ids[j] = idJson.optString("line_id");

                            if(idJson.has("line_name"))
                                names[j] = idJson.optString("line_name");
                        }

                        uSubwayStation.setSubwayLinesIds(ids);
                        uSubwayStation.setSubwayLinesNames(names);
                    }

                    if(uStationJson.has("subway_stations")) {
                        JSONArray stationsJsonArray = uStationJson.optJSONArray("subway_stations");
                        // Holds the st_id of each entry of this element's subway_stations array,
                        // in order and one slot per entry; an entry without st_id leaves null, so
                        // [{st_id:"7"},{}] gives ["7", null].
                        String[] ids = new String[stationsJsonArray.length()];

                        for(int j=0; j<stationsJsonArray.length(); j++) {
                            JSONObject idJson = stationsJsonArray.optJSONObject(j);
                            if (idJson.has("st_id"))
                                ids[j] = idJson.optString("st_id");

                        }

                        uSubwayStation.setSubwayStationsIds(ids);
                    }


                    // An entry is added even when every key was missing, as a model with no
                    // setters called.
                    uStations.add(uSubwayStation);
                }
            }

            updateList();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is created with the list reference held at that moment for each new list view,
     * as when the view is made again after a return from the back stack; later calls only notify it.
     */
    private void updateList() {
        if (uAdapter == null || rvUStationsList.getAdapter() != uAdapter) {
            uAdapter = new UStationsAdapter(uStations, this);
            rvUStationsList.setAdapter(uAdapter);
        } else {
            uAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(String stationId) {

    }
}
