/*
 * Returns an absolute time in epoch milliseconds, computed from the current clock. Callers store
 * it, as Host.signedIn does through setNextRefreshTime.
 */
package com.utils;

import java.util.concurrent.TimeUnit;

public class TimeInterval {

    /** When the session is next due for a refresh: twelve hours from now, as the automatic logout. */
    public static long getNextRefreshTime() {
        return System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12);
    }
}
