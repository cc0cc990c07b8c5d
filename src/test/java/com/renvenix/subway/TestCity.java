/*
 * Prepares the app's world for tests. cache copies the seeded city from the server's seed file
 * into the shared preferences the app reads. silenceParse and serveParse point the Parse client at
 * a loopback port that either never answers or answers from a test's function. map and
 * markerTitles read back what the activity's map holds. Both Parse helpers return the socket or
 * server, which the caller owns and must close or stop.
 */
package com.renvenix.subway;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.Parse;
import com.parse.ParseReset;
import com.renvenix.subway.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The seeded city's data, cached as the launch screen leaves it, and what a map shows of it. */
public final class TestCity {

    public static final double LAT = 44.43577551115867;
    public static final double LNG = 26.102525889873505;
    public static final int LINES = 2;
    public static final int STATIONS = 9;
    public static final int ENTRANCES = 8;

    /**
     * The seed path is relative, so tests must run with the project root as the working directory.
     * org.json's getJSONObject throws if any of the four keys is missing or not an object. commit
     * writes at once, so a CityDataUtils built right after sees the data.
     */
    public static void cache(Context context) throws Exception {
        JSONObject city = new JSONObject(new String(Files.readAllBytes(Paths.get("server/seed/city.json")), StandardCharsets.UTF_8));
        context.getSharedPreferences(Constants.BASE_APPLICATION, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREFS_CITY_DATA, city.getJSONObject("json").toString())
                .putString(Constants.PREFS_SUB_LINES, city.getJSONObject("sub_lines").toString())
                .putString(Constants.PREFS_STATIONS, city.getJSONObject("stations").toString())
                .putString(Constants.PREFS_U_STATIONS, city.getJSONObject("u_stations").toString())
                .commit();
    }

    /** Points Parse at a local port that takes connections and never answers. */
    public static ServerSocket silenceParse(Context context) throws IOException {
        // Port 0 takes any free port. Nothing ever calls accept, so a client's connection waits in
        // the backlog of 50 and its request gets no reply until the socket closes.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pointParseAt(context, silent.getLocalPort());
        return silent;
    }

    /** Points Parse at a local server that answers each request path with the status and JSON that answer gives. */
    public static HttpServer serveParse(Context context, Function<String, Object[]> answer) throws IOException {
        // answer must return {Integer status, body}: reply[0] is cast to Integer and reply[1] is
        // sent as its toString, so a JSONObject or a plain string both work. For example, {404,
        // new JSONObject()} sends status 404 with body {}. A backlog of 0 leaves the queue length
        // to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Object[] reply = answer.apply(exchange.getRequestURI().getPath());
            byte[] body = reply[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of 0 here would make the server send a chunked reply; close ends the
            // exchange after the body is written.
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        pointParseAt(context, server.getAddress().getPort());
        return server;
    }

    private static void pointParseAt(Context context, int port) {
        // Drops the previous Parse setup so that initialize takes the new server; requests then go
        // to localhost at that port under /parse/.
        ParseReset.destroy();
        Parse.initialize(new Parse.Configuration.Builder(context).applicationId(Constants.PARSE_APPLICATION_ID)
                .clientKey(Constants.PARSE_CLIENT_KEY).server("http://localhost:" + port + "/parse/").build());
    }

    public static GoogleMap map(Activity activity) {
        // Needs the activity's layout to hold a MapFragment with id mapFragment, or
        // findFragmentById gives null.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
    }

    /**
     * Titles come in the order the map lists its markers.
     */
    public static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
