package com.parse;

/**
 * Reaches the package-private Parse.destroy(), so that each Robolectric run, which creates the
 * application anew, can initialise Parse again.
 */
public final class ParseReset {

    public static void destroy() {
        Parse.destroy();
    }
}
