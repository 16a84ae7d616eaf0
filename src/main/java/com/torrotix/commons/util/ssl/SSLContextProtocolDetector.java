package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Finds the newest SSLContext protocol this JVM supports.
 */
public final class SSLContextProtocolDetector {

    private static final String[] PROTOCOLS = {"TLSv1.3", "TLSv1.2", "TLS"};

    private SSLContextProtocolDetector() {
    }

    /** @return the newest of TLSv1.3, TLSv1.2 and TLS that SSLContext accepts */
    public static String detectSslContextProtocol() throws NoSuchAlgorithmException {
        for (String protocol : PROTOCOLS) {
            try {
                SSLContext.getInstance(protocol);
                return protocol;
            }
            catch (NoSuchAlgorithmException e) {
                // try the next one
            }
        }
        throw new NoSuchAlgorithmException("No TLS protocol is supported");
    }
}
