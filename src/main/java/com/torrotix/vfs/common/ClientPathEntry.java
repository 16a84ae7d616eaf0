/*
 * Holds the metadata of one file as it is sent to the server: path, file type, length,
 * last-modified time, an optional executable flag and a content hash, all fixed at construction.
 * toJSON turns these into one flat JSON object, with the hash nested under contentHash.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileType;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The metadata of one file sent to the server.
 */
public class ClientPathEntry {

    private final String path;

    private final FileType type;

    private final long length;

    private final long lastModified;

    /** Null when execute bits are not saved */
    private final Boolean executable;

    private final ContentHash contentHash;

    public ClientPathEntry(String path, FileType type, long length, long lastModified,
            Boolean executable, ContentHash contentHash) {
        this.path = path;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.executable = executable;
        this.contentHash = contentHash;
    }

    public String getPath() {
        return path;
    }

    public FileType getType() {
        return type;
    }

    public ContentHash getContentHash() {
        return contentHash;
    }

    /**
     * @return the fields as JSON
     * @throws JSONException if a field cannot be written
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", type.name());
        json.put("length", length);
        json.put("lastModified", lastModified);
        // The key is left out, not written as false, when execute bits were not saved, so a reader
        // can tell the two cases apart.
        if (executable != null) {
            json.put("executable", executable.booleanValue());
        }
        // Needs a non-null contentHash; its algorithm and hex value go into their own nested
        // object.
        json.put("contentHash", new JSONObject()
                .put("algorithm", contentHash.getAlgorithm())
                .put("value", contentHash.getValue()));
        return json;
    }
}
