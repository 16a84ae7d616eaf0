package com.torrotix.vfs.common;

import java.nio.charset.StandardCharsets;

/**
 * URL encoding helpers.
 */
public class EncodingUtil {

    private static final String UNRESERVED = "-._~";

    /**
     * @param value a URL path segment
     * @return the segment percent-encoded as UTF-8; letters, digits and -._~ stay
     */
    public String percentEncode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || UNRESERVED.indexOf(c) >= 0)) {
                encoded.append(c);
            }
            else {
                encoded.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }
}
