/*
 * Exercises MapActivity against TestCity's cached city, which is saved before each test, with a
 * Geocoder shadow whose answer each test sets. Tests open the activity through a controller kept
 * in a field and wait until the address box has text. They then drive the activity by clicks, raw
 * touch events, simulated location fixes and direct calls. Each test checks the camera, polylines,
 * markers, texts and which button containers are visible. The route test also runs the activity's
 * two request tasks against a port with no listener to check the failure path.
 */
package com.renvenix.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renvenix.subway.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The map screen on the cached city (jobs J5 to J13). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.AnsweringGeocoder.class)
public class MapActivityTest {

    /**
     * The application context: its preferences, location manager and package manager are the ones
     * the activity uses under Robolectric.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can take the opened activity through pause, stop and destroy.
     */
    private ActivityController<MapActivity> controller;

    @Before
    public void cacheCity() throws Exception {
        // The shadow's list is static, so without this reset one test's address would carry into
        // the next.
        TestCity.cache(context);
        AnsweringGeocoder.addresses = Collections.emptyList();
    }

    /**
     * Waits up to 5 s for tvTextBox to fill. The result is ignored, so each test asserts the text
     * it expects itself.
     */
    private MapActivity open() {
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        Device.stepUntil(() -> text(activity, R.id.tvTextBox).length() > 0, 5000);
        return activity;
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(MapActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Coordinates are compared to within 1e-9 degrees and zoom exactly.
     */
    private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0);
    }

    /** The device's geocoder: every Geocoder answers with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {

        private static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks isPresent goes on to the lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, so every point returns the list the test
            // set.
            return addresses;
        }
    }

    private static void answerGeocoder(String line) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        AnsweringGeocoder.addresses = Collections.singletonList(address);
    }

    /**
     * A GPS fix stamped with the current wall-clock time, so its age is about zero when it is
     * delivered.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void opensOnTheCachedCity() {
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);

        assertEquals("Bucharest Subway", activity.getSupportActionBar().getTitle());
        assertCamera(map, TestCity.LAT, TestCity.LNG, 12);
        assertEquals(2 * TestCity.LINES, map.getPolylines().size());
        assertEquals(TestCity.ENTRANCES, map.getMarkers().size());
        // With the geocoder returning no addresses, the box shows "Unnamed road".
        assertEquals("Unnamed road", text(activity, R.id.tvTextBox));

        // Closed while its spinner shows: the spinner goes with it.
        activity.startProgress();
        // Torn down while the startProgress dialog shows; the dialog must end up dismissed.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeShownStationsTogglesTheSetsAndKeepsTheStartPin() {
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);
        // The start pin is added first. Every count below is one higher for it, which shows that
        // it survives each redraw.
        activity.findViewById(R.id.btnAddLocationPoint).performClick();

        activity.findViewById(R.id.ivStations).performClick();
        assertEquals(TestCity.STATIONS + 1, map.getMarkers().size());
        assertTrue(TestCity.markerTitles(map).contains("Piața Unirii 2"));
        assertTrue(TestCity.markerTitles(map).contains("Address"));
        assertEquals(R.drawable.ico_stations, shadowOf(((ImageView) activity.findViewById(R.id.ivStations)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.ivStations).performClick();
        assertEquals(TestCity.ENTRANCES + 1, map.getMarkers().size());
        assertEquals(R.drawable.ico_ustations, shadowOf(((ImageView) activity.findViewById(R.id.ivStations)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingTheMapLooksUpTheNewCentre() {
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);
        answerGeocoder("Bulevardul Regina Elisabeta 5");
        View mapView = activity.getFragmentManager().findFragmentById(R.id.mapFragment).getView();

        long now = SystemClock.uptimeMillis();
        // Down, move, then up, all with the same timestamps: a drag of +60 px across and −60 px
        // down the screen.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 160, 40, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160, 40, 0));
        LatLng centre = map.getCameraPosition().target;
        // Dragged up and right: the map shows what lies south-west of the old centre.
        assertTrue(centre.latitude < TestCity.LAT && centre.longitude < TestCity.LNG);

        // The drag must lead to a new lookup at the new centre, answered with the address set
        // above.
        assertTrue(Device.stepUntil(() -> text(activity, R.id.tvTextBox).equals("Bulevardul Regina Elisabeta 5"), 5000));
        activity.findViewById(R.id.btnAddLocationPoint).performClick();
        // The pin is the last marker added and must sit exactly on the dragged centre.
        Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(centre.latitude, pin.getPosition().latitude, 1e-9);
        assertEquals(centre.longitude, pin.getPosition().longitude, 1e-9);
    }

    @Test
    public void addStartPointPinsTheCentreWithItsAddress() {
        // Set before open, so the first lookup, at the city centre, already returns this address.
        answerGeocoder("Piața Universității");
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);

        activity.findViewById(R.id.btnAddLocationPoint).performClick();

        Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Address", pin.getTitle());
        assertEquals("Piața Universității", pin.getSnippet());
        assertEquals(TestCity.LAT, pin.getPosition().latitude, 1e-9);
        // Once pinned, the route buttons replace the location buttons.
        assertTrue(shown(activity, R.id.llDrawRouteButtonsContainer));
        assertFalse(shown(activity, R.id.llLocationButtonsContainer));
        assertEquals(activity.getString(R.string.select_action), text(activity, R.id.tvBottomContainerLabel));
    }

    @Test
    public void deleteStartPointRedrawsTheMapWithoutThePin() {
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);
        activity.findViewById(R.id.btnAddLocationPoint).performClick();

        activity.findViewById(R.id.btnDeleteLocationPoint).performClick();

        // Only the entrance markers and line polylines remain after the redraw.
        assertEquals(TestCity.ENTRANCES, map.getMarkers().size());
        assertFalse(TestCity.markerTitles(map).contains("Address"));
        assertEquals(2 * TestCity.LINES, map.getPolylines().size());
        assertTrue(shown(activity, R.id.llLocationButtonsContainer));
        assertFalse(shown(activity, R.id.llDrawRouteButtonsContainer));
        assertEquals(activity.getString(R.string.find_station_from), text(activity, R.id.tvBottomContainerLabel));
    }

    @Test
    public void locateCentresOnTheDeviceLocation() {
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The fix is delivered through the shadow location manager, and the step lets the update
        // run.
        shadowOf(locationManager).simulateLocation(fix(44.4466, 26.0978));
        Device.step(300);
        assertCamera(map, 44.4466, 26.0978, 14);
        // The first fix moves the camera to zoom 14 without showing the route buttons; the
        // btnLocate click below is expected to show them.
        assertFalse(shown(activity, R.id.llDrawRouteButtonsContainer));

        // Moving the camera away first proves that btnLocate recentres on the last fix.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(TestCity.LAT, TestCity.LNG), 12));
        activity.findViewById(R.id.btnLocate).performClick();
        assertCamera(map, 44.4466, 26.0978, 14);
        assertTrue(shown(activity, R.id.llDrawRouteButtonsContainer));
    }

    @Test
    public void drawRouteGoesToTheStationClosestOnFoot() throws Exception {
        MapActivity activity = open();
        GoogleMap map = TestCity.map(activity);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Universitate is the closest in a straight line; Piața Romană is the closest on foot.
        shadowOf(locationManager).simulateLocation(fix(44.445, 26.122));
        Device.step(300);
        activity.findViewById(R.id.btnLocate).performClick();

        activity.findViewById(R.id.btnDrawRoute).performClick();

        // tvStationName fills only after the route requests complete, so it is polled for up to 10
        // s.
        assertTrue(Device.stepUntil(() -> text(activity, R.id.tvStationName).length() > 0, 10000));
        assertEquals("Piața Romană", text(activity, R.id.tvStationName));
        // These are the duration and distance texts of the matrix answer for the chosen station.
        assertEquals("25 mins", text(activity, R.id.tvDuration));
        assertEquals("2.1 km", text(activity, R.id.tvDistance));
        assertTrue(shown(activity, R.id.llRouteInfoContainer));
        // The route adds two polylines to the 2 * LINES of the lines, and the station marker is
        // the last one.
        assertEquals(2 * TestCity.LINES + 2, map.getPolylines().size());
        assertEquals("Piața Romană", map.getMarkers().get(map.getMarkers().size() - 1).getTitle());
        LatLng framed = map.getCameraPosition().target;
        // The camera frames the midpoint of the fix and the station: (44.445 + 44.4466) / 2 =
        // 44.4458 and (26.122 + 26.0978) / 2 = 26.1099.
        assertEquals((44.445 + 44.4466) / 2, framed.latitude, 1e-9);
        assertEquals((26.122 + 26.0978) / 2, framed.longitude, 1e-9);

        // A distance-matrix or directions request that fails: the spinner stops and the user is told.
        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves it with no
        // listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Both inner tasks run directly with that address. Toasts are reset before each, so the
        // awaited toast belongs to that task.
        for (AsyncTask<String, Void, ?> request : new AsyncTask[] {activity.new GetTravelMatrix(), activity.new GetTravelDistance()}) {
            ShadowToast.reset();
            request.execute("http://localhost:" + closed + "/");
            assertTrue(Device.stepUntil(() -> ShadowToast.getLatestToast() != null, 5000));
            assertEquals(activity.getString(R.string.no_route), ShadowToast.getTextOfLatestToast());
            // The failure must also dismiss the progress dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void shareFbUsesTheFacebookAppOrTheWebSharer() {
        MapActivity activity = open();
        String link = "http://play.google.com/store/apps/details?id=com.renvenix.subway";

        // No app handles ACTION_SEND of text/plain yet, so shareFb falls back to a VIEW intent for
        // the web sharer, with the store link as u.
        activity.shareFb(null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + link, web.getDataString());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
        // Registers one resolver for ACTION_SEND of text/plain. shareFb must then target that
        // resolver's package and put the link in EXTRA_TEXT.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        activity.shareFb(null);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals("com.facebook.katana", app.getPackage());
        assertEquals(link, app.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adsShowOnlyWhenTheSavedFlagIsTrue() {
        // commit writes synchronously, so the flag is in place before open creates the activity.
        context.getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.PREFS_SETTINGS_ADS, true).commit();
        AdView adView = (AdView) open().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // isLoading being true means an ad request was started for the visible view.
        assertTrue(adView.isLoading());

        context.getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.PREFS_SETTINGS_ADS, false).commit();
        // open builds a new activity and replaces the controller, so this checks a fresh read of
        // the false flag.
        assertEquals(View.GONE, open().findViewById(R.id.adView).getVisibility());
    }
}
