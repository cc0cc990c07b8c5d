/*
 * Drives the app screen by screen under Robolectric. Each pass builds the activity that the
 * current intent names and gives it a second of real and looper time. It then prints the screen's
 * action-bar title, visible texts, new toasts and map contents, and waits until the screen
 * finishes or starts another activity. The intent that screen started drives the next pass, so the
 * walk ends when a screen starts nothing within the wait. toastsPrinted carries over between
 * screens, so no toast is printed twice.
 */
package com.renvenix.subway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The README's start: launches MainActivity as the launcher does, with Robolectric as the
 * device, follows each activity that is started, and prints what each screen shows. It asserts
 * nothing, and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** How long a screen may stay before it is taken as the one the user is left on. */
    private static final long SCREEN_WAIT_MILLIS = 15000;

    /**
     * Toasts already printed, counted over the application's whole shown-toast list. That list
     * keeps growing across screens, so this index is never reset.
     */
    private int toastsPrinted;

    @Test
    public void start() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // getNextStartedActivity returns null once a screen starts nothing before its wait ends,
        // and that null ends the loop.
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            final ShadowActivity shadowActivity = shadowOf(activity);
            // Gives background work and posted messages one second before the first print of the
            // screen.
            Device.step(1000);
            print(activity);
            // The result is ignored: when SCREEN_WAIT_MILLIS runs out, the screen is simply taken
            // as the last one. peek leaves the intent queued, so getNextStartedActivity below
            // still receives it.
            Device.stepUntil(() -> activity.isFinishing() || shadowActivity.peekNextStartedActivity() != null, SCREEN_WAIT_MILLIS);
            printToasts();
            intent = shadowActivity.getNextStartedActivity();
            System.out.println(activity.isFinishing() ? "(finished)" : "(stays open)");
        }
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        printTexts(activity.getWindow().getDecorView());
        printToasts();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.mapFragment);
        if (fragment instanceof MapFragment) {
            printMap(((MapFragment) fragment).getMap());
        }
    }

    private void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print bare text; others print their resource entry name first,
            // for example "text tvTextBox: Unnamed road".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("text " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints one line for each toast shown since the last call, then advances the shared count
        // to the list's size.
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printMap(GoogleMap map) {
        System.out.println("map camera: " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        for (Polyline polyline : map.getPolylines()) {
            // The colour is masked to its low 24 bits, dropping alpha, and printed as six hex
            // digits, so 0xFFE53935 prints as #E53935.
            System.out.println(String.format("map polyline: %d points, colour #%06X, width %.0f",
                    polyline.getPoints().size(), polyline.getColor() & 0xFFFFFF, polyline.getWidth()));
        }
        for (Marker marker : map.getMarkers()) {
            System.out.println("map marker: " + marker.getTitle() + " (" + marker.getSnippet() + ") at " + marker.getPosition());
        }
    }
}
