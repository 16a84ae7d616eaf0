package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

/**
 * Makes the HTTP client builder for a command line.
 */
public final class HttpClientBuilderFactory {

    private HttpClientBuilderFactory() {
    }

    /**
     * @return a builder with the command line's username and password, authenticating
     *     preemptively when both are given
     */
    public static HttpClientBuilder2 newBuilder(ParsedCommandLine parsedCommandLine,
            ClientConfiguration config) {
        String username = parsedCommandLine.getOptionValue(config.getUsernameOption());
        String password = parsedCommandLine.getOptionValue(config.getPasswordOption());
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setUsername(username);
        builder.setPassword(password);
        builder.setPreemptiveAuthentication(username != null && password != null);
        return builder;
    }
}
