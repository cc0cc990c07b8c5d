package com.renvenix.subway;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a Robolectric run: it steps the main looper along with real time, as a
 * device's main thread runs, while the app's background threads and servers answer.
 */
public final class Device {

    private static final long STEP_MILLIS = 20;

    /** Steps until the condition holds or timeoutMillis pass; returns whether it holds. */
    public static boolean stepUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step(STEP_MILLIS);
        }
        return true;
    }

    public static void step(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
