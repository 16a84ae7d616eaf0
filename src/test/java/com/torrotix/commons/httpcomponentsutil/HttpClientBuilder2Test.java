/*
 * Tests HttpClientBuilder2 against local TestServer instances: preemptive Basic authentication,
 * trust-all TLS with and without a handed-in connection manager, proxy credentials, idle
 * connection cleanup and the timeout fallback in TimeoutHelper. A self-signed TLS key is made once
 * per class with the JDK's keytool and shared by every HTTPS server through serverContext.
 */
package com.torrotix.commons.httpcomponentsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrotix.TestServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientBuilder2Test {

    private static SSLContext serverContext;

    @BeforeClass
    public static void makeSelfSignedKey() throws Exception {
        File keystore = new File(System.getProperty("java.io.tmpdir"), "self-signed-" + System.nanoTime() + ".p12");
        keystore.deleteOnExit();
        // keytool writes one RSA key pair with a self-signed certificate for CN=test; the same
        // password is used below both to load the store and to unlock the key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=test", "-keystore", keystore.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // A nonzero exit means no key was written, so the setup stops here instead of failing
        // later inside KeyStore loading.
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore, "secret".toCharArray()), "secret".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the JDK defaults; only the key side matters
        // for a server.
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    private static TestServer httpsServer() throws IOException {
        HttpsServer server = HttpsServer.create();
        // Set before TestServer starts the server, so every connection presents the self-signed
        // key.
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        return new TestServer(server);
    }

    private static String get(CloseableHttpClient client, String url) throws IOException {
        // EntityUtils.toString reads the whole entity, which hands the connection back to the pool
        // before the response is closed.
        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity());
        }
    }

    @Test
    public void preemptiveAuthenticationSendsBasicOnFirstRequest() throws Exception {
        try (TestServer server = new TestServer()) {
            HttpClientBuilder2 builder = new HttpClientBuilder2();
            builder.setUsername("user");
            builder.setPassword("pass");
            builder.setPreemptiveAuthentication(true);
            get(builder.buildClient(), server.url());
            // TestServer never answers 401 here, so the header can only be present if the client
            // sent it unasked on the first request.
            assertEquals("Basic dXNlcjpwYXNz", server.requests.get(0).headers().getFirst("Authorization"));
        }
    }

    @Test
    public void trustAllCertsAcceptsSelfSignedCertificate() throws Exception {
        try (TestServer server = httpsServer()) {
            HttpClientBuilder2 builder = new HttpClientBuilder2();
            // A client with default settings must reject the self-signed certificate with an
            // SSLException, which shows the later success comes from setTrustAllCerts.
            try {
                get(builder.buildClient(), server.url());
                fail("self-signed certificate trusted");
            }
            catch (SSLException expected) {
                // not trusted by default
            }
            builder.setTrustAllCerts(true);
            assertEquals("answer 200", get(builder.buildClient(), server.url()));
        }
    }

    @Test
    public void handedInConnectionManagerKeepsSslSettings() throws Exception {
        try (TestServer server = httpsServer()) {
            HttpClientBuilder2 builder = new HttpClientBuilder2();
            // The pool is set before trust-all, so this checks that the builder still applies its
            // TLS setting to a connection manager it did not create.
            builder.setConnectionManager(new PoolingHttpClientConnectionManager());
            builder.setTrustAllCerts(true);
            assertEquals("answer 200", get(builder.buildClient(), server.url()));
        }
    }

    @Test
    public void proxyCredentialsAnswerTheProxyChallenge() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A minimal proxy: without Proxy-Authorization it answers 407 with a Basic challenge and
        // no body (length -1); with it, it fetches the request URI directly, bypassing any proxy,
        // and relays the body with 200.
        proxy.createContext("/", exchange -> {
            byte[] body = {};
            if (exchange.getRequestHeaders().containsKey("Proxy-Authorization")) {
                // Works because a client talking to an HTTP proxy sends the full target URL as the
                // request URI, so toURL() succeeds.
                body = exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY).getInputStream().readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
            }
            else {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try (TestServer target = new TestServer()) {
            HttpClientBuilder2 builder = new HttpClientBuilder2();
            builder.setProxyHost("127.0.0.1");
            builder.setProxyPort(proxy.getAddress().getPort());
            builder.setProxyUsername("proxyuser");
            builder.setProxyPassword("proxypass");
            assertEquals("answer 200", get(builder.buildClient(), target.url() + "/x"));
            // The forwarded request reached the target with the path /x, so the 407 round trip
            // ended in a real fetch.
            assertEquals("/x", target.requests.get(0).uri());
        }
        finally {
            // The proxy is a plain HttpServer, not a TestServer, so it is stopped by hand.
            proxy.stop(0);
        }
    }

    @Test
    public void idleConnectionsAreClosedBySharedAndOwnCleaner() throws Exception {
        for (boolean shared : new boolean[] {true, false}) {
            try (TestServer server = new TestServer()) {
                HttpClientBuilder2 builder = new HttpClientBuilder2();
                builder.setIdleConnectionTimeout(100);
                builder.setUseSharedIdleConnectionCleaner(shared);
                HttpClientPackage clientPackage = builder.buildClientPackage();
                get(clientPackage.getClient(), server.url());
                PoolingHttpClientConnectionManager pool =
                        (PoolingHttpClientConnectionManager) clientPackage.getConnectionManager();
                // get read the body fully, so the one connection went back to the pool as idle.
                assertEquals(1, pool.getTotalStats().getAvailable());
                // Polls every 100 ms for at most 50 rounds, about 5 seconds, until the cleaner has
                // closed the idle connection.
                for (int i = 0; i < 50 && pool.getTotalStats().getAvailable() > 0; i++) {
                    Thread.sleep(100);
                }
                assertEquals("shared: " + shared, 0, pool.getTotalStats().getAvailable());
            }
        }
    }

    @Test
    public void timeoutFallsBackToSystemPropertyOnlyWhenUnset() {
        TimeoutHelper helper = new TimeoutHelper();
        System.setProperty(TimeoutHelper.TIMEOUT_PROPERTY, "1500");
        try {
            // -1 counts as unset and is replaced by the property's 1500, but 0 is a real value and
            // is kept.
            assertEquals(1500, helper.getTimeout(-1));
            assertEquals(0, helper.getTimeout(0));
        }
        finally {
            // Cleared in finally so a failed assertion does not leak the property into other
            // tests; with it gone, -1 comes back unchanged.
            System.clearProperty(TimeoutHelper.TIMEOUT_PROPERTY);
        }
        assertEquals(-1, helper.getTimeout(-1));
    }
}
