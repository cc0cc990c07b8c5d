package com.renvenix.subway;

import android.app.Application;

import com.parse.Parse;
import com.renvenix.subway.utils.Constants;

/**
 * Initialises the Parse SDK once for the whole app, against the server in parse_server_url.
 */
public class SubwayApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Constants.PARSE_APPLICATION_ID)
                .clientKey(Constants.PARSE_CLIENT_KEY)
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
