/*
 * Runs before each request and, when no auth scheme has been chosen for the target yet, looks up
 * credentials for the target's host and port and installs them with Basic auth on the target's
 * auth state. The client then sends them with the first request instead of waiting for a 401
 * challenge.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sets basic authentication on the target before it is challenged, so the first
 * request already carries the credentials.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        AuthState authState = clientContext.getTargetAuthState();
        HttpHost target = clientContext.getTargetHost();
        // Once a scheme is set, by an earlier request or challenge in the same context, the state
        // is left alone; a missing target host also skips the lookup.
        if (authState != null && authState.getAuthScheme() == null && target != null) {
            // The context must carry a credentials provider, since the result of
            // getCredentialsProvider is used without a null check.
            Credentials creds = clientContext.getCredentialsProvider()
                    .getCredentials(new AuthScope(target.getHostName(), target.getPort()));
            if (creds != null) {
                // With no credentials for this scope nothing changes, and any challenge from the
                // server is handled the usual way.
                authState.update(new BasicScheme(), creds);
            }
        }
    }
}
