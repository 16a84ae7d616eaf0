package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Puts our socket factory registry into each request's context, where the connection
 * operator reads it, so a connection manager handed in still uses our SSL settings.
 */
public class ApplySSLSocketFactory implements HttpRequestInterceptor {

    /** The context attribute read by Apache's connection operator */
    static final String SOCKET_FACTORY_REGISTRY = "http.socket-factory-registry";

    private final Registry<ConnectionSocketFactory> registry;

    public ApplySSLSocketFactory(Registry<ConnectionSocketFactory> registry) {
        this.registry = registry;
    }

    /**
     * @param sslFactory the factory for https
     * @return a registry of plain http and the given https factory
     */
    public static Registry<ConnectionSocketFactory> buildSocketFactoryRegistry(
            SSLConnectionSocketFactory sslFactory) {
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslFactory)
                .build();
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        context.setAttribute(SOCKET_FACTORY_REGISTRY, registry);
    }
}
