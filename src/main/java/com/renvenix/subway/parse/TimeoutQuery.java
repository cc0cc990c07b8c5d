/*
 * Runs a Parse find query with a time limit: the query starts in the background while a timer
 * thread sleeps for the limit. Whichever outcome takes mLock first, the query result or the timer,
 * clears mQuery, so the caller's callback runs once; the other path then sees null and does
 * nothing. On timeout the query is cancelled, the hosting context is told, and the callback gets
 * an empty list with a TIMEOUT ParseException.
 */
package com.renvenix.subway.parse;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Collections;
import java.util.List;

public class TimeoutQuery<T extends ParseObject> {

    private final Object mLock = new Object();
    private final long mTimeout;
    private FindCallback<T> mCallback;
    private ParseQuery<T> mQuery;
    private Context context;
    private ConnectionTimeoutCallback connectionTimeoutCallback;

    private final Thread mThread = new Thread() {
        @Override
        public void run() {
            // Skips the wait if the result already arrived and interrupted this thread before run
            // began; an interrupt during the sleep ends the thread without cancelling.
            if (!isInterrupted()) {
                try {
                    sleep(mTimeout);
                } catch (InterruptedException e) { return; }
                cancelQuery();
            }
        }
    };

    public interface ConnectionTimeoutCallback {
        void OnTimeoutCallback();
    }

    public TimeoutQuery(Context context, ParseQuery<T> query, long millis) {
        this.context = context;
        mQuery = query;
        mTimeout = millis;
        // The context must implement ConnectionTimeoutCallback, or this cast throws
        // ClassCastException.
        connectionTimeoutCallback = (ConnectionTimeoutCallback) context;
    }

    private void cancelQuery() {
        synchronized(mLock) {
            if (mQuery != null) {
                mQuery.cancel();
                // The caller has its answer: a result that comes after this is not handed on.
                mQuery = null;
                // Runs on the timer thread while holding mLock, before the caller's callback gets
                // the empty result.
                connectionTimeoutCallback.OnTimeoutCallback();
                //Empty result.
                mCallback.done(Collections.<T>emptyList(),
                        new ParseException(ParseException.TIMEOUT, "Internet connection"));
            }
        }
    }

    /**
     * Call at most once per instance: the timer thread can be started only once, and mQuery is
     * null after the first outcome.
     */
    public void findInBackground(FindCallback<T> callback) {
        synchronized(mLock) {
            mCallback = callback;
            mQuery.findInBackground(new FindCallback<T>() {
                @Override
                public void done(List<T> list, ParseException e) {
                    synchronized(mLock) {
                        if (mQuery == null) return;
                        mThread.interrupt();
                        mQuery = null;
                        mCallback.done(list, e);
                    }
                }
            });
            // Started inside the lock, so the result callback, which also needs mLock, cannot act
            // before the timer is running.
            mThread.start();
        }
    }

}
