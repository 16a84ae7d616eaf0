package com.torrotix.commons.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class IO {

    private IO() {
    }

    /** @return the UTF-8 charset */
    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Closes c, ignoring null and IOException.
     * @param c the closeable
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {
                // ignored
            }
        }
    }
}
