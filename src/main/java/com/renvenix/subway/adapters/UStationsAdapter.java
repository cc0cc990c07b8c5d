/*
 * RecyclerView adapter that shows each USubwayStationModel in a row_u_stations row with its name,
 * the number of station ids it holds and its line names joined by commas. A tap passes the item's
 * id to UStationsViewHolderCallbacks. It holds the caller's list itself, so any change to that
 * list needs the usual notify calls.
 */
package com.renvenix.subway.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvenix.subway.R;
import com.renvenix.subway.models.stations.USubwayStationModel;

import java.util.ArrayList;

public class UStationsAdapter extends RecyclerView.Adapter<UStationsAdapter.UStationsViewHolder> {

    private ArrayList<USubwayStationModel> uStations;
    private UStationsViewHolderCallbacks callbacks;

    public interface UStationsViewHolderCallbacks{
        void onClick(String id);
    }

    /**
     * Finds the three TextViews once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class UStationsViewHolder extends RecyclerView.ViewHolder{

        protected TextView tvStationName;
        protected TextView tvLinesNames;
        protected TextView tvEntrancesNo;

        public UStationsViewHolder(View v) {
            super(v);
            tvStationName = (TextView) v.findViewById(R.id.tvStationName);
            tvLinesNames = (TextView) v.findViewById(R.id.tvLinesNames);
            tvEntrancesNo = (TextView) v.findViewById(R.id.tvEntrancesNo);
        }
    }

    public UStationsAdapter(ArrayList<USubwayStationModel> uStations, UStationsViewHolderCallbacks callbacks) {
        this.uStations = uStations;
        this.callbacks = callbacks;
    }

    @Override
    public UStationsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.row_u_stations, viewGroup, false);

        return new UStationsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UStationsViewHolder uHolder, int i) {
        final USubwayStationModel uStation = uStations.get(i);
        uHolder.tvStationName.setText(uStation.getName());
        // Shows how many ids the station holds, e.g. three ids show "3"; String.valueOf is needed
        // because setText with an int is read as a resource id.
        uHolder.tvEntrancesNo.setText(String.valueOf(uStation.getSubwayStationsIds().length));

        StringBuilder sb = new StringBuilder();
        // Example: {"M1", "M2"} shows "M1, M2".
        for(int j = 0; j < uStation.getSubwayLinesNames().length; j++){
            if(sb.length() == 0){
                sb.append(uStation.getSubwayLinesNames()[j]);
            }else{
                sb.append(", " + uStation.getSubwayLinesNames()[j]);
            }
        }
        uHolder.tvLinesNames.setText(sb.toString());

        // Set on every bind because holders are reused; it captures this position's item, so a
        // recycled row reports the id of what it now shows.
        uHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onClick(uStation.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return uStations.size();
    }

}
