/*
 * Start screen that shows a still map of the city's subway lines and stations. Meanwhile it checks
 * a Parse Settings row and, if that row is newer than the saved time, fetches the city data before
 * handing over to MapActivity. onCreate draws from data already cached through CityDataUtils, and
 * getSettings then chooses between openMap and getCityDataFromParse. Both Parse reads go through
 * TimeoutQuery, whose timeout lands in OnTimeoutCallback. All persisted state lives in one
 * SharedPreferences file, where the saved last-update time decides whether a refresh happens. A
 * two-page pager below the map shows the station lists.
 */
package com.renvenix.subway;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.renvenix.subway.fragments.StationsFragment;
import com.renvenix.subway.fragments.UStationsFragment;
import com.renvenix.subway.models.lines.SubwayLineModel;
import com.renvenix.subway.models.stations.SubwayStationModel;
import com.renvenix.subway.models.stations.USubwayStationModel;
import com.renvenix.subway.parse.TimeoutQuery;
import com.renvenix.subway.utils.CityDataUtils;
import com.renvenix.subway.utils.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends FragmentActivity implements TimeoutQuery.ConnectionTimeoutCallback {

    /**
     * Filled once by getCityData and read by updateMap on every redraw, so they must be set before
     * the first updateMap call.
     */
    private ArrayList<SubwayLineModel> subwayLines;
    private ArrayList<SubwayStationModel> subwayStations;
    private ArrayList<USubwayStationModel> uSubwayStations;

    /**
     * Only SHOW_SUBWAY_STATIONS and SHOW_SUBWAY_ENTRANCES are assigned. updateMap draws the
     * uSubwayStations set for SHOW_SUBWAY_STATIONS and the subwayStations set for any other value.
     */
    private int show = Constants.SHOW_SUBWAY_STATIONS;

    private ViewPager viewPager;
    private StationsPagerAdapter mStationsPagerAdapter;

    private CityDataUtils cityDataUtils;

    /**
     * Assigned by setupMap from the layout's MapFragment; updateMap clears and redraws it on each
     * toggle.
     */
    private GoogleMap map;

    private LinearLayout llBtnStations;
    private ImageView ivStations;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window feature request is
        // rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // The device's ANDROID_ID is put on the Parse installation record and saved in the
        // background, so startup does not wait for it.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("androidId", androidId);
        installation.saveInBackground();

        llBtnStations = (LinearLayout) findViewById(R.id.llBtnStations);
        ivStations = (ImageView) findViewById(R.id.ivStations);

        // Order matters: setupMap assigns map and getCityData fills the three lists before
        // updateMap draws them. getSettings runs last; once its query returns, it either finishes
        // this screen or replaces it with MapActivity.
        setupMap();
        getCityData();
        updateMap(show);
        setupActions();
        viewPager = (ViewPager) findViewById(R.id.vpStations);
        mStationsPagerAdapter = new StationsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mStationsPagerAdapter);

        getSettings();
    }

    /**
     * Each tap flips show between the two sets, swaps the button icon, and redraws the map for
     * the new value.
     */
    private void setupActions(){
        llBtnStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(show == Constants.SHOW_SUBWAY_STATIONS){
                    show = Constants.SHOW_SUBWAY_ENTRANCES;
                    ivStations.setImageDrawable(getResources().getDrawable(R.drawable.ico_stations));
                }else{
                    show = Constants.SHOW_SUBWAY_STATIONS;
                    ivStations.setImageDrawable(getResources().getDrawable(R.drawable.ico_ustations));
                }

                updateMap(show);
            }
        });
    }

    private void setupMap() {
        map =  ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment))
                .getMap();

        if (map != null){
            // The Map is verified. It is now safe to manipulate the map.
            map.clear();

            // The camera is fixed on the city centre at CITY_ZOOM_LEVEL, and with zoom controls
            // and every gesture turned off the user cannot move this map.
            final LatLng cityCenter = new LatLng(Constants.CENTER_BUCHAREST_LAT, Constants.CENTER_BUCHAREST_LNG);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(cityCenter, Constants.CITY_ZOOM_LEVEL));

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
        }
    }

    /**
     * Starts MapActivity and finishes this one, so going back from the map does not return here;
     * both Parse callbacks and OnTimeoutCallback end up here.
     */
    public void openMap(){
        Intent main = new Intent(MainActivity.this, MapActivity.class);
        startActivity(main);
        finish();
    }

    /**
     * Reads the Cities row whose objectId is cityId, giving up after 7000 ms; ads and lastUpdate
     * are the Settings values, carried through so they are saved only after the city data arrives.
     */
    private void getCityDataFromParse(String cityId, final boolean ads, final Date lastUpdate){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Cities");
        query.whereEqualTo("objectId", cityId);
        TimeoutQuery<ParseObject> timeoutQuery = new TimeoutQuery<ParseObject>(this, query, 7000);
        timeoutQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // An empty result or a row without "json" leaves the cache as it is, but the
                    // map still opens. On an error the screen closes, as it does without Settings
                    // (after a timeout OnTimeoutCallback opens the map on cached data), and the
                    // saved time stays, so the next start reads Cities again.
                    if (parseObjects.size() > 0 && parseObjects.get(0).has("json")) {
                        saveCityDataToSharedPrefs(parseObjects.get(0).getString("json"),
                                parseObjects.get(0).getString("sub_lines"), parseObjects.get(0).getString("stations"),
                                parseObjects.get(0).getString("u_stations"));
                    }
                    saveSettingsToSharedPrefs(ads, lastUpdate);

                    openMap();

                } else {
                    e.printStackTrace();
                    finish();
                }
            }
        });
    }

    /**
     * Reads the Settings table with a 5000 ms limit and uses only its first row, whose updatedAt,
     * ads and city_id drive the rest of startup.
     */
    private void getSettings(){
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Settings");
        TimeoutQuery<ParseObject> timeoutQuery = new TimeoutQuery<ParseObject>(this, query, 5000);
        timeoutQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // Only the list is checked: a null or empty result closes this screen without
                // opening the map.
                if (parseObjects == null || parseObjects.size() ==0) {
                    finish();
                } else {
                    // Both times are epoch milliseconds; with nothing saved the local value reads
                    // as 0, so on a first start any server row counts as newer.
                    long serverLastUpdate = parseObjects.get(0).getUpdatedAt().getTime();
                    long localLastUpdate = getSharedPreferences(Constants.BASE_APPLICATION, MODE_PRIVATE).getLong(Constants.PREFS_SETTINGS_LAST_UPDATE, 0);

                    // When the city data is to be refreshed, the server's time is saved only once
                    // that data is in (getCityDataFromParse).
                    saveSettingsToSharedPrefs(parseObjects.get(0).getBoolean("ads"), localLastUpdate < serverLastUpdate
                            ? new Date(localLastUpdate) : parseObjects.get(0).getUpdatedAt());

                    // Example: on a first start local is 0 and the row was updated at T. Since 0 <
                    // T, ads and time 0 are saved and the city data is fetched, after which T is
                    // saved. On the next start local equals T, so the map opens straight away on
                    // the cached data.
                    if(localLastUpdate < serverLastUpdate){
                        getCityDataFromParse(parseObjects.get(0).getString("city_id"),
                                parseObjects.get(0).getBoolean("ads"), parseObjects.get(0).getUpdatedAt());
                    }else{
                        openMap();
                    }
                }
            }
        });
    }

    /**
     * Runs once in onCreate; data downloaded later by getCityDataFromParse is not reloaded into
     * these lists.
     */
    private void getCityData() {
        cityDataUtils = new CityDataUtils(MainActivity.this);

        subwayLines = cityDataUtils.getSubwayLines();
        subwayStations = cityDataUtils.getSubwayStations();
        uSubwayStations = cityDataUtils.getUSubwayStations();
    }

    /**
     * Redraws from scratch: it clears the map, adds each line as two polylines (outline first,
     * then the line), and then one marker per item of the chosen set. The parameter shadows the
     * field, so callers pass the value to draw.
     */
    private void updateMap(int show){
        map.clear();

        for(SubwayLineModel sl : subwayLines){
            map.addPolyline(sl.getOutlinePolyline());
            map.addPolyline(sl.getPolyline());
        }

        if(show == Constants.SHOW_SUBWAY_STATIONS){
            for(USubwayStationModel uss : uSubwayStations){
                StringBuilder sb = new StringBuilder();
                // Joins the line names with ", ": {"M1", "M2"} gives "M1, M2", a single name gives
                // just that name, and an empty array gives an empty snippet.
                for(int i = 0; i < uss.getSubwayLinesNames().length; i++){
                    if(sb.length() == 0){
                        sb.append(uss.getSubwayLinesNames()[i]);
                    }else{
                        sb.append(", " + uss.getSubwayLinesNames()[i]);
                    }
                }

                // Anchor (0.5, 0.5) centres the icon on the station's coordinate instead of the
                // default bottom-centre point.
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(uss.getLat(), uss.getLng()))
                        .title(uss.getName())
                        .snippet(sb.toString())
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_u_station)));
            }
        }else{
            // Same marker build as above for the other set, with its own icon.
            for(SubwayStationModel ss : subwayStations){
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < ss.getSubwayLinesNames().length; i++){
                    if(sb.length() == 0){
                        sb.append(ss.getSubwayLinesNames()[i]);
                    }else{
                        sb.append(", " + ss.getSubwayLinesNames()[i]);
                    }
                }

                map.addMarker(new MarkerOptions()
                        .position(new LatLng(ss.getLat(), ss.getLng()))
                        .title(ss.getName())
                        .snippet(sb.toString())
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_subway_station)));
            }
        }
    }

    private void saveCityDataToSharedPrefs(String cityDataJson, String subwayLinesJson,
                                           String stationsJson, String uStationsJson){
        // The same file and keys are read in getSettings and OnTimeoutCallback.
        SharedPreferences settings = getSharedPreferences(Constants.BASE_APPLICATION, MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Constants.PREFS_CITY_DATA, cityDataJson);
        editor.putString(Constants.PREFS_SUB_LINES, subwayLinesJson);
        editor.putString(Constants.PREFS_STATIONS, stationsJson);
        editor.putString(Constants.PREFS_U_STATIONS, uStationsJson);

        // commit writes synchronously, so the cache is stored before openMap finishes this
        // activity.
        editor.commit();
    }

    /**
     * Stores the ads flag and the given time as epoch milliseconds; getSettings compares that
     * number with the server's updatedAt on the next start.
     */
    private void saveSettingsToSharedPrefs(boolean ads, Date lastUpdates){
        SharedPreferences settings = getSharedPreferences(Constants.BASE_APPLICATION, MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.PREFS_SETTINGS_ADS, ads);
        long lastUpdate = lastUpdates.getTime();
        editor.putLong(Constants.PREFS_SETTINGS_LAST_UPDATE, lastUpdate);

        editor.commit();
    }


    @Override
    public void OnTimeoutCallback() {
        // The body goes through runOnUiThread so the Toasts and openMap run on the UI thread
        // whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSharedPreferences(Constants.BASE_APPLICATION, MODE_PRIVATE);
                String cityData = settings.getString(Constants.PREFS_CITY_DATA, "");

                // With no cached city data the screen stays open after the warning; otherwise the
                // map opens on the cached data.
                if(cityData.equals("")){
                    Toast.makeText(MainActivity.this, "You have no city data. Connect to the internet and restart the application.", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(MainActivity.this, "Your internet connection speed is low.", Toast.LENGTH_LONG).show();

                    openMap();
                }
            }
        });
    }

    /**
     * Two pages in fixed order: page 0 is StationsFragment titled "Entrances" and page 1 is
     * UStationsFragment titled "Stations". Any other position falls back to page 0's fragment and
     * title, so getCount, getItem and getPageTitle must change together.
     */
    public class StationsPagerAdapter extends FragmentPagerAdapter{

        public StationsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only when a page's fragment does not exist yet,
            // so each call must return a new instance.
            Fragment fragment;
            switch (i) {
                case 0:
                    fragment = new StationsFragment();
                    break;
                case 1:
                    fragment = new UStationsFragment();
                    break;
                default:
                    fragment = new StationsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String st = null;
            switch (position) {
                case 0:
                    st = "Entrances";
                    break;
                case 1:
                    st = "Stations";
                    break;
                default:
                    st = "Entrances";
                    break;
            }
            return st;
        }
    }
}
