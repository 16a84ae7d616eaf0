package com.torrotix.commons.fileutils.filelister;

/**
 * The types of file the lister reports.
 */
public enum FileType {
    REGULAR
}
