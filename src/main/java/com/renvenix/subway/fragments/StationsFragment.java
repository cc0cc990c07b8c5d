/*
 * Fragment that lists subway stations read from a JSON string cached in the app's private shared
 * preferences. Once the view exists, onViewCreated gives the RecyclerView a vertical layout and
 * calls loadStations. loadStations parses the cached text into SubwayStationModel objects and
 * hands the list to updateList. updateList either attaches a new StationsAdapter or refreshes the
 * one already attached. The fragment passes itself to the adapter as its
 * StationsViewHolderCallbacks.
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
import com.renvenix.subway.adapters.StationsAdapter;
import com.renvenix.subway.models.stations.SubwayStationModel;
import com.renvenix.subway.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsFragment extends Fragment implements StationsAdapter.StationsViewHolderCallbacks {

    private RecyclerView rvStationsList;
    private LinearLayoutManager llm;
    private ArrayList<SubwayStationModel> stations;
    private StationsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stations, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvStationsList = (RecyclerView)view.findViewById(R.id.rvStationsList);

        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rvStationsList.setLayoutManager(llm);

        loadStations();
    }



    private void loadStations() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE);
        // Text that does not parse as a JSON object raises JSONException; the catch below logs it
        // and updateList is skipped, leaving the list without an adapter.
        String stationsData = sharedPreferences.getString(Constants.PREFS_STATIONS, "");

        try {
            JSONObject stationsJson = new JSONObject(stationsData);
            // Without this key the list is not rebuilt, and updateList runs with whatever
            // reference stations already held.
            if(stationsJson.has("subway_stations")) {
                stations = new ArrayList<>();

                JSONArray stationsJsonArray = stationsJson.optJSONArray("subway_stations");
                for(int i=0; i<stationsJsonArray.length(); i++) {
                    // Each element is read as an object, and each field below is copied only when
                    // its key is present, so an absent key leaves that setter uncalled.
                    JSONObject stationJson = stationsJsonArray.optJSONObject(i);

                    SubwayStationModel subwayStation = new SubwayStationModel();
                    if(stationJson.has("id"))
                        subwayStation.setId(stationJson.optString("id"));

                    if(stationJson.has("name"))
                        subwayStation.setName(stationJson.optString("name"));

                    if(stationJson.has("lat"))
                        subwayStation.setLat(Double.parseDouble(stationJson.optString("lat")));

                    if(stationJson.has("lng"))
                        subwayStation.setLng(Double.parseDouble(stationJson.optString("lng")));

                    if(stationJson.has("subway_lines")) {
                        JSONArray lineIdsJsonArray = stationJson.optJSONArray("subway_lines");
                        // ids and names are parallel arrays sized to the lines array, so slot j of
                        // each comes from the same entry, and a missing key leaves null in that
                        // slot. For example, entries {line_id:"a", line_name:"A"} and
                        // {line_name:"B"} give ids [a, null] and names [A, B].
                        String[] ids = new String[lineIdsJsonArray.length()];
                        String[] names = new String[lineIdsJsonArray.length()];

                        for(int j=0; j<lineIdsJsonArray.length(); j++) {
                            JSONObject idJson = lineIdsJsonArray.optJSONObject(j);
                            if (idJson.has("line_id"))
                                ids[j] = idJson.optString("line_id");

                            if(idJson.has("line_name"))
                                names[j] = idJson.optString("line_name");
                        }

                        subwayStation.setSubwayLinesIds(ids);
                        subwayStation.setSubwayLinesNames(names);
                    }


                    stations.add(subwayStation);
                }
            }

            updateList();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is created with the current list reference for each new list view, as when the
     * view is made again after a return from the back stack; later calls only notify it.
     */
    private void updateList() {
        if (adapter == null || rvStationsList.getAdapter() != adapter) {
            adapter = new StationsAdapter(stations, this);
            rvStationsList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(String stationId) {

    }
}
