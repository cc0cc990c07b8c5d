/*
 * Exercises the launch screen under Robolectric against a parse server. That is either the local
 * one, for the sync case, or a local HttpServer or ServerSocket from TestCity that answers with
 * fixed errors or stays silent. Each test launches MainActivity and steps the device until the
 * activity starts the map, finishes, or shows a toast. It then compares the app's
 * SharedPreferences with what the server holds, read with the master key. The last two tests seed
 * the preferences with TestCity.cache and check the map, the marker toggle and the two-page
 * station pager that the screen builds from that cached data.
 */
package com.renvenix.subway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.renvenix.subway.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/** The launch screen (jobs J1 to J4), against the local parse-server that scripts/services.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same preferences file and mode as the app's, so reads here see exactly what MainActivity
     * wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE);

    /**
     * setup() runs create, start, resume and visible, so the launch work is already under way when
     * the test starts stepping the looper.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * peek is polled so the intent stays queued; getNextStartedActivity then takes it. Returns
     * false if nothing starts within 20 s or if the started activity is not MapActivity.
     */
    private static boolean opensMap(MainActivity activity) {
        return Device.stepUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000)
                && shadowOf(activity).getNextStartedActivity().getComponent().getClassName().equals(MapActivity.class.getName());
    }

    /** A read of the backend with its master key, as its administrator would. */
    private static JSONObject server(String path) throws Exception {
        // path is relative to the parse mount, such as "classes/Settings" or
        // "installations?where=…". The whole body is read as UTF-8 and parsed as one JSON object.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_APPLICATION_ID);
        // The master key lets the read see every row, including installations, which Parse does
        // not list to ordinary clients.
        connection.setRequestProperty("X-Parse-Master-Key", "subway-local-master-key");
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static boolean installationRegistered() {
        try {
            // A URL-encoded JSON where clause matching the androidId that DeviceApplication writes
            // into Settings.Secure, so only this device's installation counts.
            String where = URLEncoder.encode("{\"androidId\":\"" + DeviceApplication.ANDROID_ID + "\"}", "UTF-8");
            return server("installations?where=" + where).getJSONArray("results").length() > 0;
        } catch (Exception e) {
            // Any failure, such as a refused connection or unparsable JSON, counts as not
            // registered yet, so stepUntil keeps polling instead of failing at once.
            return false;
        }
    }

    @Test
    public void syncSavesSettingsAndCityDataThenOpensTheMap() throws Exception {
        MainActivity activity = launch();

        assertTrue(opensMap(activity));
        assertTrue(activity.isFinishing());
        JSONObject settings = server("classes/Settings").getJSONArray("results").getJSONObject(0);
        // The default is the opposite of the server's value, so a key that was never saved cannot
        // pass by coincidence.
        assertEquals(settings.getBoolean("ads"), prefs.getBoolean(Constants.PREFS_SETTINGS_ADS, !settings.getBoolean("ads")));
        // The server's updatedAt is an ISO-8601 instant, and the saved value must equal it in
        // epoch milliseconds; the default of 0 fails unless it was written.
        assertEquals(Instant.parse(settings.getString("updatedAt")).toEpochMilli(), prefs.getLong(Constants.PREFS_SETTINGS_LAST_UPDATE, 0));
        JSONObject city = server("classes/Cities/" + settings.getString("city_id"));
        // Each pair is a Cities column and the preference key that must hold the same string.
        for (String[] cached : new String[][] {{"json", Constants.PREFS_CITY_DATA}, {"sub_lines", Constants.PREFS_SUB_LINES},
                {"stations", Constants.PREFS_STATIONS}, {"u_stations", Constants.PREFS_U_STATIONS}}) {
            assertEquals(city.getString(cached[0]), prefs.getString(cached[1], null));
        }
        // The installation is saved in the background, so this polls for up to 10 s rather than
        // checking once.
        assertTrue(Device.stepUntil(MainActivityTest::installationRegistered, 10000));

        // Started again with the saved time as new as the server's: the map opens, Cities is not read.
        prefs.edit().remove(Constants.PREFS_CITY_DATA).commit();
        assertTrue(opensMap(launch()));
        // The removed key staying absent is the proof: refetching the city would have written it
        // back.
        assertFalse(prefs.contains(Constants.PREFS_CITY_DATA));
    }

    @Test
    public void aCitiesErrorClosesTheScreenAndLeavesTheRefreshForTheNextStart() throws Exception {
        // Settings gets one row with ads true; every other path, which includes the city read,
        // gets a 400 with a Parse error body.
        HttpServer parse = TestCity.serveParse(context, path -> path.endsWith("/classes/Settings")
                ? new Object[] {200, "{\"results\":[{\"objectId\":\"s1\",\"ads\":true,\"city_id\":\"c1\",\"updatedAt\":\"2026-12-01T10:00:00.000Z\"}]}"}
                : new Object[] {400, "{\"code\":1,\"error\":\"internal error\"}"});
        try {
            MainActivity activity = launch();

            // On the failed city read the screen is expected to finish by itself within 10 s.
            assertTrue(Device.stepUntil(activity::isFinishing, 10000));
            // No activity was started, so the map never opens without city data.
            assertNull(shadowOf(activity).getNextStartedActivity());
            // ads is saved from Settings, but the last-update time stays 0. The next start
            // therefore still sees the server as newer and reads the city again.
            assertTrue(prefs.getBoolean(Constants.PREFS_SETTINGS_ADS, false));
            assertEquals(0, prefs.getLong(Constants.PREFS_SETTINGS_LAST_UPDATE, 0));
        } finally {
            parse.stop(0);
        }
    }

    @Test
    public void aServerThatDoesNotAnswerFallsBackToCachedData() throws Exception {
        // The test expects requests made while this socket is open to get no answer;
        // try-with-resources closes it afterward.
        try (java.net.ServerSocket silent = TestCity.silenceParse(context)) {
            MainActivity withoutData = launch();
            // With nothing cached, the awaited signal is a toast rather than a started activity.
            assertTrue(Device.stepUntil(() -> ShadowToast.getLatestToast() != null, 10000));
            assertEquals("You have no city data. Connect to the internet and restart the application.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(withoutData).getNextStartedActivity());

            // Same silent server, now with cached city data: the map opens anyway and a
            // slow-connection toast follows.
            TestCity.cache(context);
            assertTrue(opensMap(launch()));
            assertEquals("Your internet connection speed is low.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void launchMapShowsTheLinesAndTogglesEntrancesAndStations() throws Exception {
        TestCity.cache(context);
        MainActivity activity = launch();
        GoogleMap map = TestCity.map(activity);
        ImageView ivStations = (ImageView) activity.findViewById(R.id.ivStations);

        // Zoom 12 on the cached city's centre.
        assertEquals(12, map.getCameraPosition().zoom, 0);
        assertEquals(TestCity.LAT, map.getCameraPosition().target.latitude, 1e-9);
        // Each line draws two polylines, the first 16 wide and the second 10, hence 2 * LINES.
        assertEquals(2 * TestCity.LINES, map.getPolylines().size());
        assertEquals(16, map.getPolylines().get(0).getWidth(), 0);
        assertEquals(10, map.getPolylines().get(1).getWidth(), 0);
        // Entrance markers come first. A marker's snippet joins its line names with ", ".
        assertEquals(TestCity.ENTRANCES, map.getMarkers().size());
        Marker unirii = map.getMarkers().get(TestCity.markerTitles(map).indexOf("Piața Unirii"));
        assertEquals("M1, M2", unirii.getSnippet());

        // Each click swaps the marker set between entrances and stations and swaps the icon to
        // match.
        activity.findViewById(R.id.llBtnStations).performClick();
        assertEquals(TestCity.STATIONS, map.getMarkers().size());
        assertTrue(TestCity.markerTitles(map).contains("Piața Unirii 2"));
        assertEquals(R.drawable.ico_stations, shadowOf(ivStations.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.llBtnStations).performClick();
        assertEquals(TestCity.ENTRANCES, map.getMarkers().size());
        assertEquals(R.drawable.ico_ustations, shadowOf(ivStations.getDrawable()).getCreatedFromResId());
    }

    /**
     * Creates and binds a fresh holder outside layout, so any position can be read whether or not
     * the RecyclerView has laid it out.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void pagerListsStationsAndEntrances() throws Exception {
        TestCity.cache(context);
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpStations);
        // A short step lets the pager's fragments attach and create their lists before
        // findViewById looks them up.
        Device.step(100);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Entrances", pager.getAdapter().getPageTitle(0));
        assertEquals("Stations", pager.getAdapter().getPageTitle(1));
        RecyclerView stations = (RecyclerView) activity.findViewById(R.id.rvStationsList);
        RecyclerView entrances = (RecyclerView) activity.findViewById(R.id.rvUStationsList);
        assertEquals(TestCity.STATIONS, stations.getAdapter().getItemCount());
        assertEquals("Piața Unirii 2", rowText(stations, 7, R.id.tvStationName));
        assertEquals("M2", rowText(stations, 7, R.id.tvLinesNames));
        assertEquals(TestCity.ENTRANCES, entrances.getAdapter().getItemCount());
        assertEquals("Piața Unirii", rowText(entrances, 2, R.id.tvStationName));
        assertEquals("M1, M2", rowText(entrances, 2, R.id.tvLinesNames));
        // tvEntrancesNo shows a count as text; "2" is the value expected for Piața Unirii.
        assertEquals("2", rowText(entrances, 2, R.id.tvEntrancesNo));

        // Each page's view made again, as on a return from the back stack: the new lists show the stations too.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detach then attach destroys and rebuilds each page's view while keeping the fragment.
        // commitNow applies each change at once, so the lookups below see the new lists.
        for (Fragment page : fragments.getFragments()) {
            fragments.beginTransaction().detach(page).commitNow();
            fragments.beginTransaction().attach(page).commitNow();
        }
        assertEquals(TestCity.STATIONS, ((RecyclerView) activity.findViewById(R.id.rvStationsList)).getAdapter().getItemCount());
        assertEquals(TestCity.ENTRANCES, ((RecyclerView) activity.findViewById(R.id.rvUStationsList)).getAdapter().getItemCount());
    }
}
