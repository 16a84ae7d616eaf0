/*
 * Holds a built CloseableHttpClient together with the connection manager and credentials provider
 * it was built with, so a caller holding only this object can still reach the manager, for
 * instance to give it to a HttpClientConnectionManagerCleaner. All three fields are final and set
 * once, and each getter returns the instance passed to the constructor.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * A built client with its connection manager and credentials provider.
 */
public class HttpClientPackage {

    private final CloseableHttpClient client;

    private final HttpClientConnectionManager connectionManager;

    private final CredentialsProvider credentialsProvider;

    public HttpClientPackage(CloseableHttpClient client, HttpClientConnectionManager connectionManager,
            CredentialsProvider credentialsProvider) {
        this.client = client;
        this.connectionManager = connectionManager;
        this.credentialsProvider = credentialsProvider;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    public HttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
