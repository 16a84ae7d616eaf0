package com.torrotix.vfs.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The digest of a file's content: its algorithm and hex value.
 */
public class ContentHash {

    public static final String SHA_256 = "SHA-256";

    private final String algorithm;

    private final String value;

    public ContentHash(String algorithm, String value) {
        this.algorithm = algorithm;
        this.value = value;
    }

    /**
     * @param file the file
     * @return the SHA-256 hash of the file's content
     * @throws IOException if the file cannot be read
     */
    public static ContentHash of(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(SHA_256);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return new ContentHash(SHA_256, HexFormat.of().formatHex(digest.digest()));
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getValue() {
        return value;
    }
}
