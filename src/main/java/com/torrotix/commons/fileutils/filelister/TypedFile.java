package com.torrotix.commons.fileutils.filelister;

/**
 * A listed file: its `/`-separated path relative to the lister's base, and its type.
 */
public record TypedFile(String path, FileType type) {
}
