package com.torrotix.commons.httpcomponentsutil;

/**
 * Resolves the HTTP timeout, falling back to the system property torrotix.http.timeout.
 */
public class TimeoutHelper {

    /** System property holding the default timeout, in ms */
    public static final String TIMEOUT_PROPERTY = "torrotix.http.timeout";

    /**
     * @param timeoutMillis the timeout in ms, or a negative value when unset
     * @return timeoutMillis when zero or more, else the system property, else -1
     */
    public int getTimeout(int timeoutMillis) {
        if (timeoutMillis >= 0) {
            return timeoutMillis;
        }
        return Integer.getInteger(TIMEOUT_PROPERTY, -1);
    }
}
