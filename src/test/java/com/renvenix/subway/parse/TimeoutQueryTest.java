/*
 * Checks that TimeoutQuery hands its FindCallback exactly one result. When the query answers
 * first, the timer stays silent. When the server never answers, the query is cancelled, the
 * receiver is told once and the callback gets an empty list with a TIMEOUT error. find wraps a
 * Settings query whose cancel is counted, and records every callback and timeout in fields that
 * each test reads after stepping the device.
 */
package com.renvenix.subway.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.renvenix.subway.Device;
import com.renvenix.subway.TestCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TimeoutQueryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The counters and result list are filled by callbacks that need not run on the test thread,
     * hence the atomic and copy-on-write types. JUnit makes a new instance for each test, so each
     * test starts at zero.
     */
    private final AtomicInteger timeouts = new AtomicInteger();
    private final AtomicInteger cancels = new AtomicInteger();
    private final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();

    /** The receiver of the timeout, as MainActivity is. */
    private class Receiver extends ContextWrapper implements TimeoutQuery.ConnectionTimeoutCallback {
        Receiver() {
            super(context);
        }

        @Override
        public void OnTimeoutCallback() {
            timeouts.incrementAndGet();
        }
    }

    private void find(long timeoutMillis) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Settings") {
            @Override
            public void cancel() {
                cancels.incrementAndGet();
                super.cancel();
            }
        };
        new TimeoutQuery<ParseObject>(new Receiver(), query, timeoutMillis).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Each result is kept as {list, exception}, so a test can count the calls and look
                // at both values.
                results.add(new Object[] {list, e});
            }
        });
    }

    @Test
    public void aResultFirstIsHandedOnOnceAndTheTimerDoesNothing() {
        long start = System.currentTimeMillis();
        find(4000);

        assertTrue(Device.stepUntil(() -> !results.isEmpty(), 4000));
        // Steps on with a never-true condition until 4500 ms after start, past the 4000 ms timer.
        // If the result came at 300 ms, that is 4200 ms more, time for a stray timer to add a
        // second result, a timeout or a cancel.
        Device.stepUntil(() -> false, start + 4500 - System.currentTimeMillis());
        assertEquals(1, results.size());
        assertEquals(1, ((List<?>) results.get(0)[0]).size());
        assertEquals(0, timeouts.get());
        assertEquals(0, cancels.get());
    }

    @Test
    public void aTimeoutCancelsAndReportsOnce() throws Exception {
        // The silent socket takes the query's connection and never answers, so only the 300 ms
        // timer can end the query. Waiting 1500 ms leaves room for a second firing to show.
        // try-with-resources closes the socket after the checks.
        try (ServerSocket silent = TestCity.silenceParse(context)) {
            find(300);

            Device.stepUntil(() -> false, 1500);
            assertEquals(1, cancels.get());
            assertEquals(1, timeouts.get());
            assertEquals(1, results.size());
            assertTrue(((List<?>) results.get(0)[0]).isEmpty());
            assertEquals(ParseException.TIMEOUT, ((ParseException) results.get(0)[1]).getCode());
        }
    }
}
