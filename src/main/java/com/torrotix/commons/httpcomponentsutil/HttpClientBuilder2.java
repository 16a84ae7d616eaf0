package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Our own wrapper on Apache's HTTP client builder, to enable additional features,
 * such as trusting all certificates, custom key and trust managers, proxy
 * authentication and cleanup of idle pooled connections.
 */
public class HttpClientBuilder2 {

    /** Max idle time before clearing a connection in the pool, in ms */
    private long idleConnectionTimeout;
    /** Override pooling connection manager - autocreate if null */
    private HttpClientConnectionManager connectionManager;
    /** The maximum number of connections allowed per route - used for auto-create only */
    private int maxConnsPerRoute;
    /** The maximum number of connections allowed - used for auto-create only */
    private int maxConns;
    /** Server username */
    private String username;
    /** Server password */
    private String password;
    /** Proxy host */
    private String proxyHost;
    /** Proxy port */
    private int proxyPort;
    /** Proxy username */
    private String proxyUsername;
    /** Proxy password */
    private String proxyPassword;
    /** Timeout, in ms */
    private int timeoutMillis;
    /** Property for preemptive authentication */
    private boolean preemptiveAuthentication;
    /** Property for key managers */
    private KeyManager[] keyManagers;
    /** Property for trust managers */
    private TrustManager[] trustManagers;
    /** Property for trusting all certificates */
    private boolean trustAllCerts;
    /** Property for hostname verification */
    private HostnameVerifier hostnameVerifier;
    /** Property for disabling cookies */
    private boolean disableCookies;
    /** Redirection strategy  */
    private RedirectStrategy redirectStrategy;
    /** Property for disabling redirects*/
    private boolean redirectHandlingDisabled;
    /** Property for disabling automatic retries*/
    private boolean automaticRetriesDisabled;
    /** Input flag to use ConnectionCleaner just one cleaner thread */
    private boolean useSharedIdleConnectionCleaner;

    public HttpClientBuilder2() {
        idleConnectionTimeout = 30 * 1000;
        maxConnsPerRoute = -1;
        maxConns = -1;
        useSharedIdleConnectionCleaner = true;
        proxyPort = -1;
        timeoutMillis = -1;
    }

    /**
     * Set a server username, for authentication.
     * @param u the username.
     */
    public void setUsername(String u) {
        username = u;
    }

    /**
     * Set a server password, for authentication.
     * @param p the password.
     */
    public void setPassword(String p) {
        password = p;
    }

    /**
     * Sets the connection timeout, in ms.
     * @param timeoutMillis The timeout value, in ms.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Switch to determine whether to trust certificates, rather than check for them.
     *
     * @param trustAllCerts whether to trust all certificates.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Set a list of trust managers for a custom SSL context.
     * If trustAllCerts is set true, it takes precedence over these
     * trust managers.
     *
     * @param trustManagers trust managers
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        if (trustManagers != null) {
            trustManagers = trustManagers.clone();
        }

        this.trustManagers = trustManagers;
    }

    /**
     * Set a list of key managers for a custom SSL context
     *
     * @param keyManagers key managers
     */
    public void setKeyManagers(KeyManager... keyManagers) {
        if (keyManagers != null) {
            keyManagers = keyManagers.clone();
        }

        this.keyManagers = keyManagers;
    }   

    /**
     * Set a proxy host.
     * @param host the host.
     */
    public void setProxyHost(String host) {
        proxyHost = host;
    }

    /**
     * Set a proxy port.
     * @param port the port.
     */
    public void setProxyPort(int port) {
        proxyPort = port;
    }

    /**
     * Set a proxy username, for authentication.
     * @param u the username.
     */
    public void setProxyUsername(String u) {
        proxyUsername = u;
    }

    /**
     * Set a proxy password, for authentication.
     * @param p the password.
     */
    public void setProxyPassword(String p) {
        proxyPassword = p;
    }

    /**
     * Set the connection manager for this client. If this is set, the
     * maxConnsPerRoute and maxConns members are ignored. If this is
     * not set, an internal pooling connection manager with the specified limits will
     * be constructed.
     * @param cm the connection manager, or null to use the internal pooling one.
     */
    public void setConnectionManager(HttpClientConnectionManager cm) {
        connectionManager = cm;
        if (cm != null) {
            this.maxConnsPerRoute = -1;
            this.maxConns = -1;
        }
    }

    /**
     * Override or use default maximum number of connections, per route.
     * @param max the max
     */
    public void setMaxConnsPerRoute(int max) {
        connectionManager = null;
        maxConnsPerRoute = max;
    }

    /**
     * Override or use default maximum number of connections.
     * @param max the max
     */
    public void setMaxConns(int max) {
        connectionManager = null;
        maxConns = max;
    }

    /**
     * Set to true to use preemptive authentication.
     * @param b The new value.
     */
    public void setPreemptiveAuthentication(boolean b) {
        preemptiveAuthentication = b;
    }

    /**
     * Set the timeout, in ms, for idle connections. Connections that are idle for this
     * length of time will be cleaned up. A value of zero or less disables the cleanup.
     * Default value is 30 seconds.
     * @param timeout the timeout period, in ms.
     */
    public void setIdleConnectionTimeout(long timeout) {
        idleConnectionTimeout = timeout;
    }

    /**
     * @param useSharedIdleConnectionCleaner the value to set into useSharedIdleConnectionCleaner
     */
    public void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
        this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
    }

    /**
     * @param hostnameVerifier the hostname verifier handler.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * @param disabled Whether cookies should or should not be used
     */
    public void setDisableCookies(boolean disabled) {
        this.disableCookies = disabled;
    }

    /**
     * @param strategy A class to control redirects
     */
    public void setRedirectStrategy(RedirectStrategy strategy) {
        this.redirectStrategy = strategy;
    }

    /**
      * @param redirectHandlingDisabled disable handling of redirects
      */
     public void setRedirectHandlingDisabled(boolean redirectHandlingDisabled) {
         this.redirectHandlingDisabled = redirectHandlingDisabled;
     }

     /**
     * @param automaticRetriesDisabled disable automatic retries
     */
    public void setAutomaticRetriesDisabled(boolean automaticRetriesDisabled) {
        this.automaticRetriesDisabled = automaticRetriesDisabled;
    }


    /**
     * @return Our version, plus our SSL connection factory, but otherwise just
     * an org.apache.http.impl.client.HttpClientBuilder.
     */
    public org.apache.http.impl.client.HttpClientBuilder buildClientBuilder() {
        return buildClientBuilderPackage().getBuilder();
    }

    public CloseableHttpClient buildClient() {
        return buildClientPackage().getClient();
    }

    public HttpClientPackage buildClientPackage() {
        return buildClientBuilderPackage().build();
    }

    /**
     * @return The object used to construct the client, plus the connection manager.
     */
    private HttpClientBuilderPackage buildClientBuilderPackage() {
        TimeoutHelper th = new TimeoutHelper();
        int timeout = th.getTimeout(timeoutMillis);

        org.apache.http.impl.client.HttpClientBuilder cb =
                org.apache.http.impl.client.HttpClientBuilder.create();

        // Registry using our own SSL socket factory
        Registry<ConnectionSocketFactory> socketFactoryRegistry = ApplySSLSocketFactory
                .buildSocketFactoryRegistry(buildSocketFactory());

        // Add the thread-level socket config
        HttpClientConnectionManager conMgr = connectionManager;
        if (conMgr == null) {
            SocketConfig.Builder sockCfgBuilder = SocketConfig.custom()
                .setSoReuseAddress(true)
                .setSoKeepAlive(true)
                .setTcpNoDelay(true);
            if (timeout > 0) {
                sockCfgBuilder.setSoTimeout(timeout);
            }
            SocketConfig sockCfg = sockCfgBuilder.build();

            // We need to create the pooling manager ourselves, or else we can't dump idles
            int mpr = maxConnsPerRoute;
            int max = maxConns;
            if(mpr < 0){
                mpr = 50;
            }
            if(max < 0){
                max = 100;
            }
            if (max < mpr) {
                max = mpr;
            }

            PoolingHttpClientConnectionManager pccm = new
                    PoolingHttpClientConnectionManager(socketFactoryRegistry, null, null, null, -1L, TimeUnit.MILLISECONDS);
            pccm.setDefaultSocketConfig(sockCfg);
            if(max > 0){
                pccm.setMaxTotal(max);
            }
            if(mpr > 0){
                pccm.setDefaultMaxPerRoute(mpr);
            }

            conMgr = pccm;
            cb.setConnectionManager(pccm);
        } else {
            cb.addInterceptorFirst(new ApplySSLSocketFactory(socketFactoryRegistry));
            cb.setConnectionManager(connectionManager);
        }

        // Set up the credentials provider, for client username/password, and proxy
        // username/password.
        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        if (proxyHost != null && proxyHost.length() > 0) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            cb.setProxy(proxy);

            // If we have a proxy username, we need to set up proxy authentication
            if (StringUtils.isNotEmpty(proxyUsername)) {
                ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
                cb.setProxyAuthenticationStrategy(strat);

                // Credentials for proxy authentication.
                Credentials proxyCredentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), proxyCredentials);
            }
        }

        // And credentials for server authentication.
        if (username != null && password != null) {
            Credentials clientCredentials = new UsernamePasswordCredentials(username, password);
            credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
        }

        cb.setDefaultCredentialsProvider(credsProvider);

        // Add cookie evaluation here
        if (disableCookies) {
            cb.disableCookieManagement();
        }

        // Add the Request-level timeouts
        RequestConfig reqCfg = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();
        cb.setDefaultRequestConfig(reqCfg);

        // Deal with redirects
        if (redirectHandlingDisabled) {
            cb.disableRedirectHandling();
        }
        cb.setRedirectStrategy(redirectStrategy);

        if (automaticRetriesDisabled) {
            cb.disableAutomaticRetries();
        }

        // Set up preemptive challenge
        if (preemptiveAuthentication) {
            cb.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }
        return new HttpClientBuilderPackage(cb, conMgr, credsProvider);
    }

    /**
     * @return The SSL socket factory.
     */
    private SSLConnectionSocketFactory buildSocketFactory() {
        SSLContext sslContext;

        try {
            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());
            KeyManager[] km = keyManagers;
            TrustManager[] tm = trustManagers;

            if (trustAllCerts) {
                // Trust all certificates
                tm = new TrustManager[] { new OpenX509TrustManager() };
            }

            sslContext.init(km, tm, null);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();

        // Get the protocols the context supports
        SSLEngine engine = sslContext.createSSLEngine();
        String[] supportedProtocols = engine.getSupportedProtocols();

        FlexibleSSLSocketFactory flexibleSSLSocketFactory =
                new FlexibleSSLSocketFactory(factory,supportedProtocols);

        // Add the hostname verifier if configured or if trustAllCerts
        HostnameVerifier hnv = hostnameVerifier;
        if (hnv == null && trustAllCerts) {
            hnv = NoopHostnameVerifier.INSTANCE;
        }

        return new SSLConnectionSocketFactory(flexibleSSLSocketFactory, hnv);
    }

    /**
     * Internal class for packaging the http client build variables.
     */
    class HttpClientBuilderPackage {
        /** A connection manager for the http client */
        private final HttpClientConnectionManager connectionManager;
        /** A credentials provider for the http client */
        private final CredentialsProvider credentialsProvider;
        /** A buildable client builder */
        private final org.apache.http.impl.client.HttpClientBuilder builder;

        HttpClientBuilderPackage(org.apache.http.impl.client.HttpClientBuilder b, HttpClientConnectionManager cm, CredentialsProvider p) {
            builder = Objects.requireNonNull(b);
            connectionManager = Objects.requireNonNull(cm);
            credentialsProvider = Objects.requireNonNull(p);
        }

        /** Get the client builder */
        org.apache.http.impl.client.HttpClientBuilder getBuilder() {
            return builder;
        }

        /** Build a client package */
        HttpClientPackage build() {
            if (idleConnectionTimeout > 0) {
                ConnectionManagerCleaner<?> conManCleaner =
                    new HttpClientConnectionManagerCleaner(
                        connectionManager, idleConnectionTimeout, TimeUnit.MILLISECONDS);
                if (useSharedIdleConnectionCleaner) {
                    SharedConnectionCleaner.track(conManCleaner);
                } else {
                    new ConnectionCleaner(conManCleaner).start();
                }
            }

            return new HttpClientPackage(builder.build(), connectionManager, credentialsProvider);
        }
    }

}
