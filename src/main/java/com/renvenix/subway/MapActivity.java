/*
 * Shows a city's subway lines and stations on a Google Map, lets the user pick a start point, and
 * draws the walking route to the nearest station. City, line and station data come as JSON from
 * SharedPreferences and are parsed in onCreate before the map is drawn from them. The start point
 * comes from the map center after a drag (reverse-geocoded into an address) or from the device's
 * own fix. Drawing a route chains two AsyncTasks on the UI thread: a distance-matrix request picks
 * the closest station, then a directions request supplies the points of the path. Both tasks share
 * the MapUtils instance made on the click and the selectedLocation field.
 */
package com.renvenix.subway;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renvenix.subway.base.BaseActivity;
import com.renvenix.subway.fragments.CustomMapFragment;
import com.renvenix.subway.models.LocationMatrix;
import com.renvenix.subway.models.cities.CityModel;
import com.renvenix.subway.models.lines.SubwayLineModel;
import com.renvenix.subway.models.stations.SubwayStationModel;
import com.renvenix.subway.models.stations.USubwayStationModel;
import com.renvenix.subway.utils.Constants;
import com.renvenix.subway.utils.MapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class MapActivity extends BaseActivity implements CustomMapFragment.MapCallbacks{
	private GoogleMap mMap;
	private RelativeLayout rlTextBox;
	private TextView tvTextBox;
	private LinearLayout llLocationButtonsContainer;
	private LinearLayout llDrawRouteButtonsContainer;
	private TextView tvBottomContainerLabel;
	private Button btnAddLocationPoint;
	private Button btnDrawRoute;
	private Button btnDeleteLocationPoint;
	private LinearLayout llRouteInfoContainer;
	private TextView tvStationName;
	private TextView tvDuration;
	private TextView tvDistance;
	/**
	 * Counts markers added by addCheckPoint; its parity picks the start or finish icon for the
	 * next one.
	 */
	private int noOfCheckpoints = 0;
	private ArrayList<LatLng> checkpoints;
	
	/**
	 * Current map center. onMapDragged replaces it, and the add-location button drops the start
	 * pin here.
	 */
	private Location locCenter;

	/**
	 * Passed unchanged to MapUtils when the distance-matrix URL is built.
	 */
	private static final int PRECISION = 5;

	/**
	 * Last geocoding result. It is written from GetAddressTask's background thread.
	 */
	private Address address;
	/**
	 * Snippet text for the start pin, set from the latest reverse-geocoding result.
	 */
	private String selectedAddress = "";
	/**
	 * Route origin. The add-location button sets it from locCenter and the locate button from the
	 * device fix; deleteLocation replaces it with a fresh Location.
	 */
	private Location selectedLocation;
	
	
	/**
	 * Ids for changeButtons; each selects one of three mutually exclusive bottom panels.
	 */
	private static final int LOCATION_BUTTONS = 101;
	private static final int DRAW_ROUTE_BUTTONS = 102;
	private static final int ROUTE_INFO_CONTAINER = 103;
	
	/**
	 * Filled by getCityData; setUpMap reads its coordinates to place the first camera view and
	 * address lookup.
	 */
	private CityModel city;
	
	// All the subway data is going to be taken from the memory, basically from
	// SharedPreferences
	private ArrayList<SubwayLineModel> subwayLines;
	/**
	 * Candidates handed to MapUtils for the distance matrix, and drawn as markers in
	 * SHOW_SUBWAY_ENTRANCES mode.
	 */
	private ArrayList<SubwayStationModel> subwayStations;
	private ArrayList<USubwayStationModel> uSubwayStations;

	/**
	 * Either Constants.SHOW_SUBWAY_STATIONS or SHOW_SUBWAY_ENTRANCES; decides which station list
	 * gets markers.
	 */
	private int show;
	private ImageView ivStations;
	
	/**
	 * Created on each draw-route click and reused by both route tasks, so the station array read
	 * in GetTravelMatrix lines up with the URL built on that click.
	 */
	private MapUtils mu;

	/**
	 * Set by GetTravelMatrix to the candidate with the smallest walking distance, then read by
	 * updateViewsAfterRouting.
	 */
	private LocationMatrix closestLocation;
	
	/**
	 * getCityData must run before setupViews: setupViews reaches setUpMap, which reads city,
	 * subwayLines and the station lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		configureActionBar();
		setActionBarTitle(getString(R.string.app_title));

		try {
			// Initializes the Maps API so BitmapDescriptorFactory can be used; a failure is
			// ignored and map drawing later depends on getMap succeeding.
			MapsInitializer.initialize(this);
		} catch (Exception e) {
		}

		// Look up the AdView as a resource and load a request.
		mAdView = (AdView) this.findViewById(R.id.adView);
		
		show = Constants.SHOW_SUBWAY_STATIONS;

		initProgressBar(null, null);

		checkpoints = new ArrayList<LatLng>();
		
		getCityData();

		setupViews();
		setupActions();
	}
	

	/**
	 * Ads are set up on every resume, so a change to the ads setting takes effect when the user
	 * returns here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupAds();
	}


	/**
	 * This method checks whether the user has enabled displaying ads and only
	 * then it loads it
	 */
	private void setupAds() {
		SharedPreferences sharedPreferences = getSharedPreferences(Constants.BASE_APPLICATION, MODE_PRIVATE);
		if (sharedPreferences.getBoolean(Constants.PREFS_SETTINGS_ADS, false)) {
			mAdView.setVisibility(View.VISIBLE);
			// Initiate a generic request to load it with an ad
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

	private void setupViews() {
		rlTextBox = (RelativeLayout) findViewById(R.id.rlTextBox);
		tvTextBox = (TextView) findViewById(R.id.tvTextBox);
		
		llLocationButtonsContainer = (LinearLayout) findViewById(R.id.llLocationButtonsContainer);
		llDrawRouteButtonsContainer = (LinearLayout) findViewById(R.id.llDrawRouteButtonsContainer);
		
		tvBottomContainerLabel = (TextView) findViewById(R.id.tvBottomContainerLabel);
		
		btnAddLocationPoint = (Button) findViewById(R.id.btnAddLocationPoint);
		btnDrawRoute = (Button) findViewById(R.id.btnDrawRoute);
		btnDeleteLocationPoint = (Button) findViewById(R.id.btnDeleteLocationPoint);
		
		llRouteInfoContainer = (LinearLayout) findViewById(R.id.llRouteInfoContainer);
		tvStationName = (TextView) findViewById(R.id.tvStationName);
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		
		ivStations = (ImageView) findViewById(R.id.ivStations);

		// Empty-provider Locations are placeholders until a drag, the city center or a device fix
		// fills in coordinates.
		locCenter = new Location("");
		selectedLocation = new Location("");

		// Runs after every view is bound, because setUpMap calls getAddress, whose task writes to
		// tvTextBox and rlTextBox.
		setUpMapIfNeeded();
	}

	private void setupActions() {
		btnAddLocationPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the map center at click time, i.e. the point last reported by onMapDragged
				// or the city center set in setUpMap.
				addStartLocation(locCenter.getLatitude(),
						locCenter.getLongitude());
			}
		});
		
		btnDeleteLocationPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteLocation(v);
			}
		});
		
		btnDrawRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mu = new MapUtils();
				// The matrix URL is built from selectedLocation to every entry of subwayStations
				// by walking; the response is matched back to stations in
				// GetTravelMatrix.onPostExecute.
				new GetTravelMatrix().execute(mu.getClosestMatrixUrl(selectedLocation, subwayStations, "walking", PRECISION));
			}
		});
	}

	/**
	 * SHOW_SUBWAY_STATIONS displays the U stations and SHOW_SUBWAY_ENTRANCES the subway stations.
	 * Each click toggles the mode, sets the icon to match it and redraws the map, keeping the start
	 * pin if there is one (the location buttons show while there is none).
	 */
	public void changeShownStations(View v) {
		if (show == Constants.SHOW_SUBWAY_STATIONS) {
			show = Constants.SHOW_SUBWAY_ENTRANCES;
			ivStations.setImageDrawable(getResources().getDrawable(R.drawable.ico_stations));
		} else {
			show = Constants.SHOW_SUBWAY_STATIONS;
			ivStations.setImageDrawable(getResources().getDrawable(R.drawable.ico_ustations));
		}
		// The pin is kept only when the route-button panel is showing, i.e. when a start point has
		// been chosen.
		resetMapDrawings(llLocationButtonsContainer.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Shares the app's store link, targeting the first installed Facebook app activity that
	 * accepts ACTION_SEND text. Without one it opens the web sharer in a browser.
	 */
	public void shareFb (View v) { 
		String urlToShare = "http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

	    // See if official Facebook app is found
	    boolean facebookAppFound = false;
	    // Lists every activity able to handle the plain-text send intent; package names are
	    // compared lower-cased by prefix.
	    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo info : matches) {
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
	            intent.setPackage(info.activityInfo.packageName);
	            facebookAppFound = true;
	            break;
	        }
	    }

	    // As fallback, launch sharer.php in a browser
	    if (!facebookAppFound) {
	        String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
	    }

	    startActivity(intent);
	}

	/**
	 * Tries one more setup when the map is missing, and returns false if the fragment still has no
	 * map.
	 */
	private boolean isMapReady() {
		if (mMap == null) {
			setUpMapIfNeeded();
			if (mMap == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets up the map if it is possible to do so (i.e., the Google Play
	 * services APK is correctly installed) and the map has not already been
	 * instantiated..
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null while Google Play services is unavailable; setup and
			// listeners then wait for a later call through isMapReady.
			mMap = ((CustomMapFragment) getFragmentManager()
					.findFragmentById(R.id.mapFragment)).getMap();
			if (mMap != null) {
				setUpMap();
				initMapListeners();
			}
		}
	}

	/**
	 * This is where the camera is moved to the city and the subway lines and
	 * stations are drawn.
	 * <p>
	 * This should only be called once and when we are sure that
	 * {@link #mMap} is not null.
	 */
	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		// The camera starts on the city at CITY_ZOOM_LEVEL; initMapListeners later recenters on
		// the user's first fix.
		centerMapToLocation(new LatLng(city.getLat(), city.getLng()), Constants.CITY_ZOOM_LEVEL);
		
		locCenter.setLatitude(city.getLat());
		locCenter.setLongitude(city.getLng());
		// Seeds the address box with the city center so a pin dropped before any drag still has an
		// address snippet.
		getAddress(locCenter);
		
		// Each outline is added before its line so the narrower colored line draws over it.
		for (SubwayLineModel sl : subwayLines) {
			mMap.addPolyline(sl.getOutlinePolyline());
			mMap.addPolyline(sl.getPolyline());
		}
		
		// Line names are joined with ", " for the snippet, e.g. {"M1", "M3"} gives "M1, M3"; an
		// empty name array gives an empty snippet.
		if (show == Constants.SHOW_SUBWAY_ENTRANCES) {
			for (SubwayStationModel ss : subwayStations) {
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<ss.getSubwayLinesNames().length; i++) {
					if (sb.length() == 0) {
						sb.append(ss.getSubwayLinesNames()[i]);
					} else {
						sb.append(", " + ss.getSubwayLinesNames()[i]);
					}
				}
				// Anchor (0.5, 0.5) centers the icon on the station coordinates instead of its
				// bottom edge.
				mMap.addMarker(new MarkerOptions()
				.position(new LatLng(ss.getLat(), ss.getLng()))
				.title(ss.getName())
				.snippet(sb.toString())
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_subway_station))
				);
			}
		} else {
			for (USubwayStationModel uss : uSubwayStations) {
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<uss.getSubwayLinesNames().length; i++) {
					if (sb.length() == 0) {
						sb.append(uss.getSubwayLinesNames()[i]);
					} else {
						sb.append(", " + uss.getSubwayLinesNames()[i]);
					}
				}
				mMap.addMarker(new MarkerOptions()
				.position(new LatLng(uss.getLat(), uss.getLng()))
				.title(uss.getName())
				.snippet(sb.toString())
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_u_station))
				);
			}
		}
	}
	
	/**
	 * Rebuilds the map from scratch after a mode switch or deletion. clear removes every marker
	 * and polyline, route included, so UI settings, lines and station markers are all re-added.
	 */
	private void resetMapDrawings (boolean deleteSelectedLocation) {
		mMap.clear();
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		for (SubwayLineModel sl : subwayLines) {
			mMap.addPolyline(sl.getOutlinePolyline());
			mMap.addPolyline(sl.getPolyline());
		}
		
		if (show == Constants.SHOW_SUBWAY_ENTRANCES) {
			for (SubwayStationModel ss : subwayStations) {
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<ss.getSubwayLinesNames().length; i++) {
					if (sb.length() == 0) {
						sb.append(ss.getSubwayLinesNames()[i]);
					} else {
						sb.append(", " + ss.getSubwayLinesNames()[i]);
					}
				}
				mMap.addMarker(new MarkerOptions()
				.position(new LatLng(ss.getLat(), ss.getLng()))
				.title(ss.getName())
				.snippet(sb.toString())
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_subway_station))
				);
			}
		} else {
			for (USubwayStationModel uss : uSubwayStations) {
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<uss.getSubwayLinesNames().length; i++) {
					if (sb.length() == 0) {
						sb.append(uss.getSubwayLinesNames()[i]);
					} else {
						sb.append(", " + uss.getSubwayLinesNames()[i]);
					}
				}
				mMap.addMarker(new MarkerOptions()
				.position(new LatLng(uss.getLat(), uss.getLng()))
				.title(uss.getName())
				.snippet(sb.toString())
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_u_station))
				);
			}
		}
		// When the pin is kept it is redrawn at selectedLocation without touching the button
		// panels.
		if (deleteSelectedLocation == false) {
			addStartLocationAgain(selectedLocation.getLatitude(), selectedLocation.getLongitude());
		}
		
	}
	
	/**
	 * This method retrieves the city data from the application SharedPreferences
	 */
	private void getCityData() {
		SharedPreferences sharedPreferences = getSharedPreferences(Constants.BASE_APPLICATION, MODE_PRIVATE);
		// Each of the four blobs is parsed in turn; a JSONException stops the whole parse, so
		// lists after the failing one stay unset.
		String cityJson = sharedPreferences.getString(Constants.PREFS_CITY_DATA, "");
		String subwayLinesJson = sharedPreferences.getString(Constants.PREFS_SUB_LINES, "");
		String subwayStationsJson = sharedPreferences.getString(Constants.PREFS_STATIONS, "");
		String uSubwayStationsJson = sharedPreferences.getString(Constants.PREFS_U_STATIONS, "");
		
		try {
			JSONObject cityObj = new JSONObject(cityJson);
			if (cityObj.has("data")) {
				JSONObject cityJsonObj = cityObj.optJSONObject("data");
				city = new CityModel();
				if (cityJsonObj.has("id")) {
					city.setId(cityJsonObj.optString("id"));
				}
				if (cityJsonObj.has("city")) {
					city.setName(cityJsonObj.optString("city"));
				}
				if (cityJsonObj.has("lat")) {
					// Coordinates are read as strings and parsed to double.
					city.setLat(Double.parseDouble(cityJsonObj.optString("lat")));
				}
				if (cityJsonObj.has("lng")) {
					city.setLng(Double.parseDouble(cityJsonObj.optString("lng")));
				}
			}
			JSONObject subwayLinesObj = new JSONObject(subwayLinesJson);
			if (subwayLinesObj.has("sub_lines")) {
				subwayLines = new ArrayList<SubwayLineModel>();
				
				
				JSONArray subwayLinesArr = subwayLinesObj.optJSONArray("sub_lines");
				for (int i=0; i<subwayLinesArr.length(); i++) {
					JSONObject slJsonObj = subwayLinesArr.optJSONObject(i);
					SubwayLineModel sl = new SubwayLineModel();
					
					if (slJsonObj.has("id")) {
						sl.setId(slJsonObj.optString("id"));
					}
					if (slJsonObj.has("name")) {
						sl.setName(slJsonObj.optString("name"));
					}
					if (slJsonObj.has("color")) {
						sl.setColor(slJsonObj.optString("color"));
					}
					if (slJsonObj.has("start_station")) {
						sl.setStartStation(slJsonObj.optString("start_station"));
					}
					if (slJsonObj.has("end_station")) {
						sl.setEndStation(slJsonObj.optString("end_station"));
					}
					// The paths array is sized to the JSON array; any entry without a "path" key
					// stays null in its slot.
					if (slJsonObj.has("encoded_paths")) {
						JSONArray encPathsArr = slJsonObj.optJSONArray("encoded_paths");
						String[] encPaths = new String[encPathsArr.length()];
						for (int j=0; j<encPathsArr.length(); j++) {
							JSONObject pathObj = encPathsArr.optJSONObject(j);
							if (pathObj.has("path")) {
								encPaths[j] = pathObj.optString("path");
							}
						}
						sl.setEncodedPath(encPaths);
					}
					subwayLines.add(sl);
				}
			}
			
			 
			JSONObject subwayStationsObj = new JSONObject(subwayStationsJson);
			if (subwayStationsObj.has("subway_stations")) {
				subwayStations = new ArrayList<SubwayStationModel>();
				
				JSONArray subwayStationsArr = subwayStationsObj.optJSONArray("subway_stations");
				for (int i=0; i<subwayStationsArr.length(); i++) {
					JSONObject ssJsonObj = subwayStationsArr.optJSONObject(i);
					SubwayStationModel ss = new SubwayStationModel();
					
					if (ssJsonObj.has("id")) {
						ss.setId(ssJsonObj.optString("id"));
					}
					if (ssJsonObj.has("name")) {
						ss.setName(ssJsonObj.optString("name"));
					}
					if (ssJsonObj.has("lat")) {
						ss.setLat(Double.parseDouble(ssJsonObj.optString("lat")));
					}
					if (ssJsonObj.has("lng")) {
						ss.setLng(Double.parseDouble(ssJsonObj.optString("lng")));
					}
					if (ssJsonObj.has("subway_lines")) {
						JSONArray subwayLinesArr = ssJsonObj.optJSONArray("subway_lines");
						// Id and name arrays share indexes, so slot j of each describes the same
						// line even when one key is missing and leaves a null.
						String[] subwayLinesIds = new String[subwayLinesArr.length()];
						String[] subwayLinesNames = new String[subwayLinesArr.length()];
						for (int j=0; j<subwayLinesArr.length(); j++) {
							JSONObject slObj = subwayLinesArr.optJSONObject(j);
							if (slObj.has("line_id")) {
								subwayLinesIds[j] = slObj.optString("line_id");
							}
							if (slObj.has("line_name")) {
								subwayLinesNames[j] = slObj.optString("line_name");
							}
						}
						ss.setSubwayLinesIds(subwayLinesIds);
						ss.setSubwayLinesNames(subwayLinesNames);
					}
					subwayStations.add(ss);
				}
			}
			
			 
			JSONObject uSubwayStationsObj = new JSONObject(uSubwayStationsJson);
			if (uSubwayStationsObj.has("u_stations")) {
				uSubwayStations = new ArrayList<USubwayStationModel>();
				
				JSONArray uSubwayStationsArr = uSubwayStationsObj.optJSONArray("u_stations");
				for (int i=0; i<uSubwayStationsArr.length(); i++) {
					JSONObject ussJsonObj = uSubwayStationsArr.optJSONObject(i);
					USubwayStationModel uss = new USubwayStationModel();
					
					if (ussJsonObj.has("id")) {
						uss.setId(ussJsonObj.optString("id"));
					}
					if (ussJsonObj.has("name")) {
						uss.setName(ussJsonObj.optString("name"));
					}
					if (ussJsonObj.has("lat")) {
						uss.setLat(Double.parseDouble(ussJsonObj.optString("lat")));
					}
					if (ussJsonObj.has("lng")) {
						uss.setLng(Double.parseDouble(ussJsonObj.optString("lng")));
					}
					if (ussJsonObj.has("subway_lines")) {
						JSONArray subwayLinesArr = ussJsonObj.optJSONArray("subway_lines");
						String[] subwayLinesIds = new String[subwayLinesArr.length()];
						String[] subwayLinesNames = new String[subwayLinesArr.length()];
						for (int j=0; j<subwayLinesArr.length(); j++) {
							JSONObject slObj = subwayLinesArr.optJSONObject(j);
							if (slObj.has("line_id")) {
								subwayLinesIds[j] = slObj.optString("line_id");
							}
							if (slObj.has("line_name")) {
								subwayLinesNames[j] = slObj.optString("line_name");
							}
						}
						uss.setSubwayLinesIds(subwayLinesIds);
						uss.setSubwayLinesNames(subwayLinesNames);
					}
					// Only U stations carry the ids of the subway stations they group, read from
					// each entry's "st_id".
					if (ussJsonObj.has("subway_stations")) {
						JSONArray subwaystationsArr = ussJsonObj.optJSONArray("subway_stations");
						String[] subwayStationsIds = new String[subwaystationsArr.length()];
						for (int j=0; j<subwaystationsArr.length(); j++) {
							JSONObject slObj = subwaystationsArr.optJSONObject(j);
							if (slObj.has("st_id")) {
								subwayStationsIds[j] = slObj.optString("st_id");
							}
						}
						uss.setSubwayStationsIds(subwayStationsIds);
					}
					uSubwayStations.add(uss);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initMapListeners() {
		// One-shot listener: the first fix centers the map and looks up its address, then the
		// listener removes itself so later fixes don't move the camera.
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				doLocate(location);
				mMap.setOnMyLocationChangeListener(null);
			}
		});
	}

	/**
	 * Locate the user
	 */
	public void doLocate(final Location location) {
		if (isMapReady()) {
			if (location != null) {
				centerMapToLocation(
						new LatLng(location.getLatitude(), location
								.getLongitude()), Constants.DEFAULT_ZOOM_LEVEL);
			}
			// The address lookup runs 210 ms later on a Handler bound to the calling thread, with
			// the same location the camera moved to.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getAddress(location);
				}
			}, 210);
		}
	}

	/**
	 * Center the map to the desired location
	 * 
	 * @param location
	 */
	private void centerMapToLocation(LatLng location, int zoomLevel) {
		// The camera animates over 500 ms; any exception from the update is printed and leaves the
		// camera where it is.
		try {
			if (isMapReady()) {
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngZoom(location, zoomLevel);
				mMap.animateCamera(cameraUpdate, 500, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void centerMapToBounds(LatLng point1, LatLng point2, int padding) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(point1);
		builder.include(point2);
		// The bounds span exactly the two points; padding keeps both off the screen edges.
		LatLngBounds bounds = builder.build();
		
		try {
			if (isMapReady()) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				mMap.animateCamera(cameraUpdate, 500, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Button click event
	 * 
	 * @param v
	 */
	public void doLocate(View v) {
		// Acts only when a fix exists. The fix becomes the route origin and the route buttons
		// appear, but no start pin is drawn here.
		if (mMap.isMyLocationEnabled() && mMap.getMyLocation() != null) {
			doLocate(mMap.getMyLocation());
			selectedLocation.set(mMap.getMyLocation());
			changeButtons(DRAW_ROUTE_BUTTONS);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Alternates icons by count: the first point (count 0) gets the start icon, the second (1) the
	 * finish icon, the third (2) the start icon again. Each point is also appended to checkpoints.
	 */
	private void addCheckPoint(double latitude, double longitude) {
		int resource;

		if (noOfCheckpoints % 2 == 0) {
			resource = R.drawable.checkpoint_start;
		} else {
			resource = R.drawable.checkpoint_finish;
		}

		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title("Name")
				.snippet("Vicinity")
				.icon(BitmapDescriptorFactory.fromResource(resource)));
		checkpoints.add(new LatLng(latitude, longitude));
		noOfCheckpoints++;
	}
	
	/**
	 * Drops the start pin, records it as the route origin and switches the panel to the route
	 * buttons. The snippet is whatever address the last lookup produced.
	 */
	private void addStartLocation(double latitude, double longitude) {
		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title("Address")
				.snippet(selectedAddress)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_start_pin)));
		selectedLocation.setLatitude(latitude);
		selectedLocation.setLongitude(longitude);
		changeButtons(DRAW_ROUTE_BUTTONS);
	}
	
	/**
	 * Same pin and origin update as addStartLocation, but leaves the panels alone;
	 * resetMapDrawings uses it to restore an existing pin.
	 */
	private void addStartLocationAgain(double latitude, double longitude) {
		mMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title("Address")
				.snippet(selectedAddress)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_start_pin)));
		selectedLocation.setLatitude(latitude);
		selectedLocation.setLongitude(longitude);
	}

	/**
	 * The map is reset without the pin first; selectedLocation is replaced afterwards so the old
	 * object is no longer referenced.
	 */
	public void deleteLocation(View v) {
		resetMapDrawings(true);
		selectedLocation = new Location("");
		changeButtons(LOCATION_BUTTONS);
	}
	
	/**
	 * Shows exactly one of the three panels and sets the label to match; an unknown id changes
	 * nothing.
	 */
	private void changeButtons(int container) {
		switch (container) {
			case LOCATION_BUTTONS:
				llLocationButtonsContainer.setVisibility(View.VISIBLE);
				llDrawRouteButtonsContainer.setVisibility(View.GONE);
				llRouteInfoContainer.setVisibility(View.GONE);
				
				tvBottomContainerLabel.setText(getString(R.string.find_station_from));
				break;
			case DRAW_ROUTE_BUTTONS: 
				llLocationButtonsContainer.setVisibility(View.GONE);
				llDrawRouteButtonsContainer.setVisibility(View.VISIBLE);
				llRouteInfoContainer.setVisibility(View.GONE);
				
				tvBottomContainerLabel.setText(getString(R.string.select_action));
				break;
			case ROUTE_INFO_CONTAINER:
				llLocationButtonsContainer.setVisibility(View.GONE);
				llDrawRouteButtonsContainer.setVisibility(View.GONE);
				llRouteInfoContainer.setVisibility(View.VISIBLE);

				tvBottomContainerLabel.setText("Closest station info");
				break;
			default:
				break;
		}
	}
	
	private void updateStationInfo(String name, String duration, String distance) {
		tvStationName.setText(name);
		tvDuration.setText(duration);
		tvDistance.setText(distance);
	}
	
	/**
	 * Requires closestLocation to be set. routeOutline (16 px, black) is added before routeLine
	 * (10 px), the same outline-then-fill order used for subway lines, which leaves
	 * (16 - 10) / 2 = 3 px of black on each side.
	 */
	private void updateViewsAfterRouting(PolylineOptions routeLine, PolylineOptions routeOutline) {
		updateStationInfo(closestLocation.getStation().getName(),
				closestLocation.getDurationText(),
				closestLocation.getDistanceText());
		changeButtons(ROUTE_INFO_CONTAINER);
		
		mMap.addPolyline(routeOutline);
		mMap.addPolyline(routeLine);
		
		stopProgress();
		
		// Frames both the start point and the station with ROUTE_ZOOM_PADDING px of padding.
		centerMapToBounds(
				new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()),
				new LatLng(closestLocation.getStation().getLat(), closestLocation.getStation().getLng()),
				Constants.ROUTE_ZOOM_PADDING
		);
		
		// The chosen station's marker is added here with its line names, so it appears even in
		// U-station mode, where subway-station markers aren't drawn.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<closestLocation.getStation().getSubwayLinesNames().length; i++) {
			if (sb.length() == 0) {
				sb.append(closestLocation.getStation().getSubwayLinesNames()[i]);
			} else {
				sb.append(", " + closestLocation.getStation().getSubwayLinesNames()[i]);
			}
		}
		mMap.addMarker(new MarkerOptions()
		.position(new LatLng(closestLocation.getStation().getLat(), closestLocation.getStation().getLng()))
		.title(closestLocation.getStation().getName())
		.snippet(sb.toString())
		.anchor(0.5f, 0.5f)
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.ico_subway_station))
		);
	}

	/**
	 * A route request that failed: the spinner stops and the user is told.
	 */
	private void routeNotFound() {
		stopProgress();
		Toast.makeText(this, R.string.no_route, Toast.LENGTH_LONG).show();
	}

	private LatLng getMapCenterLocation() {
		return mMap.getCameraPosition().target;
	}

	/**
	 * Called by CustomMapFragment after a drag: the camera target becomes the new locCenter and is
	 * reverse-geocoded into the address box.
	 */
	@Override
	public void onMapDragged() {
		LatLng point = getMapCenterLocation();
		Location l = new Location("current_center_of_the_map");
		l.setLatitude(point.latitude);
		l.setLongitude(point.longitude);
		locCenter = l;
		getAddress(l);
	}

	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		} else {
			// Shows the Play services error dialog with request code 0 when one exists for the
			// result code; the method still returns false.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 0);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
		return false;
	}

	/**
	 * Get the address as text for the given coordinates.
	 * 
	 * @param location
	 */
	public void getAddress(Location location) {
		// Geocoder.isPresent is checked only from API 9, where it exists; below that the lookup is
		// attempted directly. It also runs only when Google Play services is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Geocoder.isPresent()) {
			Toast.makeText(this, "No geocoder available", Toast.LENGTH_LONG)
					.show();
		} else {
			if (servicesConnected()) {
				(new GetAddressTask(this)).execute(location);
			}
		}
	}

	/**
	 * Reverse-geocodes one Location off the UI thread and shows the text in the address box, with
	 * a progress indicator running meanwhile.
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, String> {
		private Context ctx;

		public GetAddressTask(Context context) {
			super();
			ctx = context;
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		/**
		 * Get a geocoder instance, get the latitude and longitude look up the
		 * address, and return it
		 * 
		 * @params params One or more Location objects
		 * @return A string containing the address of the current location, or
		 *         "Unnamed road" if no address can be found
		 */
		@Override
		protected String doInBackground(Location... params) {
			// Results are requested in Romanian, so address lines come back in that locale.
			Geocoder geocoder = new Geocoder(ctx, new Locale("ro", "RO"));
			// Get the current location from the input parameter list
			Location location = params[0];
			// Create a list to contain the result address
			List<Address> addresses = null;
			String addressText = "Unnamed road";
			try {
				// At most one result is requested. An IOException (e.g. no network) or
				// IllegalArgumentException (coordinates out of range) yields "Unnamed road".
				addresses = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
			} catch (IOException e1) {
				return addressText;
			} catch (IllegalArgumentException e2) {
				return addressText;
			}

			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0);

				// Format the first line of address
				String a = "";
				if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
					a = address.getAddressLine(0);
				}

				if (a.isEmpty()) {
					if (address.getLocality() != null) {
						a = address.getLocality();
					}
				}

				addressText = (a.isEmpty() || a == null) ? "Unnamed road" : a;

			} else {
				addressText = "Unnamed road";
			}

			return addressText;
		}

		@Override
		protected void onPostExecute(String address) {
			// Runs on the UI thread, so writing selectedAddress and the views here needs no
			// synchronization.
			stopProgress();
			// Set here on the UI thread, which reads it: the snippet of the next start pin.
			selectedAddress = address;
			tvTextBox.setText(address);
			rlTextBox.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fetches the walking distance matrix from the origin to the candidate stations, picks the
	 * nearest one and starts GetTravelDistance for it.
	 */
	protected class GetTravelMatrix extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected JSONObject doInBackground(String... url) {
			JSONObject matrix = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(url[0]);
				
		        // Create a response handler
		        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        // BasicResponseHandler throws on an HTTP error status, so any failed or unparsable
		        // response ends up as a null matrix.
		        String responseBody = httpclient.execute(httppost, responseHandler);
		        
		        matrix = new JSONObject(responseBody);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return matrix;
		}

		@Override
		protected void onPostExecute(JSONObject matrix) {
			// The stations array comes from the same MapUtils that built the URL; element i of the
			// response belongs to stations[i].
			SubwayStationModel[] stations = mu.getClosestLocations();
			ArrayList<LocationMatrix> locMatrix = new ArrayList<LocationMatrix>();
			// Starts at Integer.MAX_VALUE so the first station with a distance always sets it.
			int minDistance = Integer.MAX_VALUE;
			try {
				// A failed request gives a null matrix, or one without a station on foot. Either
				// ends in the catch: no route request is made, and the user is told.
				if (matrix.has("rows")) {
					JSONArray row = matrix.optJSONArray("rows");
					if (row.length() > 0) {
						// Only the first row is read, as the request has a single origin.
						JSONObject obj = row.optJSONObject(0);
						if (obj.has("elements")) {
							JSONArray elem = obj.getJSONArray("elements");
							for (int i=0; i<elem.length(); i++) {
								JSONObject locObj = elem.optJSONObject(i);
								LocationMatrix locMat = new LocationMatrix();
								
								if (locObj.has("distance")) {
									JSONObject dist = locObj.optJSONObject("distance");
									locMat.setDistance(dist.optInt("value"));
									locMat.setDistanceText(dist.optString("text"));
								} else {
									// No distance, as for a destination not found: not a candidate.
									continue;
								}
								if (locObj.has("duration")) {
									JSONObject dur = locObj.optJSONObject("duration");
									locMat.setDuration(dur.optInt("value"));
									locMat.setDurationText(dur.optString("text"));
								}
								
								if (locMat.getDistance() < minDistance) {
									minDistance = locMat.getDistance();
								}

								// The loop index still matches the station after skipped elements,
								// because skipping with continue does not shift i.
								locMat.setStation(stations[i]);
								
								locMatrix.add(locMat);
							}
						}
					}
				}
				if (locMatrix.isEmpty()) throw new JSONException("No station on foot");
				// Picks the candidate whose distance equals the minimum: with 850, 420 and 1300
				// metres the second station is chosen and its walking directions are requested.
				for (LocationMatrix loc : locMatrix) {
					if (loc.getDistance() == minDistance) {
						closestLocation = loc;
						
						new GetTravelDistance().execute(mu.getUrl(
								new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()),
								new LatLng(loc.getStation().getLat(), loc.getStation().getLng()),
								"walking"
						));
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
				routeNotFound();
			}
		}
	}
	
	/**
	 * Downloads walking directions as XML, turns them into a route polyline and hands it to
	 * updateViewsAfterRouting.
	 */
	protected class GetTravelDistance extends AsyncTask<String, Void, Document> {
		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected Document doInBackground(String... url) {
			Document doc = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(url[0]);
				HttpResponse response = httpclient.execute(httpPost, localContext);
				InputStream in = response.getEntity().getContent();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not expand entities found in the downloaded XML
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Any network or parse exception leaves doc null, which onPostExecute reports as
				// no route.
				doc = builder.parse(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the connection, and with it the response stream.
				httpclient.getConnectionManager().shutdown();
			}
			return doc;
		}

		@Override
		protected void onPostExecute(Document doc) {
			if (doc == null) {
				routeNotFound();
				return;
			}
			// MapUtils extracts the ordered route points from the directions XML.
			ArrayList<LatLng> directionPoint = mu.getDirection(doc);
			PolylineOptions routeLine = new PolylineOptions().width(10).color(getResources().getColor(R.color.gri_android_icon_unselected));
			PolylineOptions routeOutline = new PolylineOptions().width(16).color(Color.BLACK);

			// Both polylines get the same points, so the black outline frames the gray line along
			// the whole route.
			for (int i = 0; i < directionPoint.size(); i++) {
				routeLine.add(directionPoint.get(i));
				routeOutline.add(directionPoint.get(i));
			}

			updateViewsAfterRouting(routeLine, routeOutline);
		}
	}

}
