/*
 * Adapts Apache's HttpClientConnectionManager to the cleaner contract, so a ConnectionCleaner
 * thread or SharedConnectionCleaner can close its stale connections on each tick, using the
 * timeout and unit given here.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Cleans the idle connections of Apache's connection manager.
 */
public class HttpClientConnectionManagerCleaner
        extends ConnectionManagerCleaner<HttpClientConnectionManager> {

    public HttpClientConnectionManagerCleaner(HttpClientConnectionManager connectionManager,
            long idleTimeout, TimeUnit timeUnit) {
        super(connectionManager, idleTimeout, timeUnit);
    }

    @Override
    public void closeIdleConnections() {
        // Expired connections are closed first, then those idle for at least idleTimeout in
        // timeUnit.
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(idleTimeout, timeUnit);
    }
}
