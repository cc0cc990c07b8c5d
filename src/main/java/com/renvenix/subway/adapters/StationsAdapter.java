/*
 * RecyclerView adapter that shows each SubwayStationModel in a row_stations row with its name and
 * its line names joined by commas, and passes a tapped row's station id to
 * StationsViewHolderCallbacks. It holds the caller's list itself, so any change to that list needs
 * the usual notify calls.
 */
package com.renvenix.subway.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvenix.subway.R;
import com.renvenix.subway.models.stations.SubwayStationModel;

import java.util.ArrayList;

public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.StationsViewHolder> {

    private ArrayList<SubwayStationModel> stations;
    private StationsViewHolderCallbacks callbacks;

    public interface StationsViewHolderCallbacks{
        void onClick(String id);
    }

    /**
     * Finds the two TextViews once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class StationsViewHolder extends RecyclerView.ViewHolder{

        protected TextView tvStationName;
        protected TextView tvLinesNames;

        public StationsViewHolder(View v) {
            super(v);
            tvStationName = (TextView) v.findViewById(R.id.tvStationName);
            tvLinesNames = (TextView) v.findViewById(R.id.tvLinesNames);
        }
    }

    public StationsAdapter(ArrayList<SubwayStationModel> stations, StationsViewHolderCallbacks callbacks) {
        this.stations = stations;
        this.callbacks = callbacks;
    }

    @Override
    public StationsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent to get its layout params but not attached, because
        // RecyclerView attaches rows itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.row_stations, viewGroup, false);

        return new StationsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StationsViewHolder holder, int i) {
        final SubwayStationModel station = stations.get(i);
        holder.tvStationName.setText(station.getName());

        StringBuilder sb = new StringBuilder();
        // Example: {"M1", "M3"} shows "M1, M3".
        for(int j = 0; j < station.getSubwayLinesNames().length; j++){
            if(sb.length() == 0){
                sb.append(station.getSubwayLinesNames()[j]);
            }else{
                sb.append(", " + station.getSubwayLinesNames()[j]);
            }
        }
        holder.tvLinesNames.setText(sb.toString());

        // A listener is set on every bind because holders are reused; it captures this position's
        // station, so a recycled row reports the station it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onClick(station.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

}
