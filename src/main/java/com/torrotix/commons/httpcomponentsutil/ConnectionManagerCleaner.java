package com.torrotix.commons.httpcomponentsutil;

import java.util.concurrent.TimeUnit;

/**
 * Closes the expired and idle connections of a connection manager.
 * @param <T> the type of the connection manager
 */
public abstract class ConnectionManagerCleaner<T> {

    protected final T connectionManager;

    protected final long idleTimeout;

    protected final TimeUnit timeUnit;

    protected ConnectionManagerCleaner(T connectionManager, long idleTimeout, TimeUnit timeUnit) {
        this.connectionManager = connectionManager;
        this.idleTimeout = idleTimeout;
        this.timeUnit = timeUnit;
    }

    public long getIdleTimeout() {
        return idleTimeout;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /** Closes expired connections and those idle longer than the timeout. */
    public abstract void closeIdleConnections();
}
