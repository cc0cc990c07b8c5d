package com.renvenix.subway;

import android.Manifest;
import android.provider.Settings;

import com.parse.ParseReset;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as a device installs it, for Robolectric runs (the start and the tests): the
 * manifest's permissions are granted and the device has an ANDROID_ID before the app starts.
 * Parse's static state is dropped after each run, since Robolectric creates the app for each.
 */
public class DeviceApplication extends SubwayApplication implements TestLifecycleApplication {

    public static final String ANDROID_ID = "5f3c2a9e71b04d68";

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseReset.destroy();
    }
}
