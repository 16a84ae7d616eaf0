package com.torrotix.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @param s the string
     * @return true when s is null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
