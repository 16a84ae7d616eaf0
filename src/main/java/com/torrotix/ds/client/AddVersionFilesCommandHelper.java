package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ContentHash;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Lists, locates and posts the files of an AddVersionFilesCommand.
 */
class AddVersionFilesCommandHelper {

    final String component;

    final String version;

    final boolean verbose;

    private final String path;

    private final String restApiUrl;

    private final File base;

    private final String[] includeFilters;

    private final String[] excludeFilters;

    private final Charset encoding;

    private final String[] logicalPropertyKeys;

    private final HttpClient httpClient;

    private final boolean saveExecuteBits;

    AddVersionFilesCommandHelper(String component, String version, String path, String restApiUrl,
            File base, String[] includeFilters, String[] excludeFilters, Charset encoding,
            String[] logicalPropertyKeys, HttpClient httpClient, boolean saveExecuteBits,
            boolean verbose) {
        this.component = component;
        this.version = version;
        this.path = path;
        this.restApiUrl = restApiUrl;
        this.base = base;
        this.includeFilters = includeFilters;
        this.excludeFilters = excludeFilters;
        this.encoding = encoding;
        this.logicalPropertyKeys = logicalPropertyKeys;
        this.httpClient = httpClient;
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;
    }

    /** @return the prefix of entry paths inside the version: "" or the path and a slash */
    private String prefix() {
        if (StringUtil.isEmpty(path)) {
            return "";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * @return one entry per listed file, its path under the version's path
     * @throws IOException if a file cannot be read
     */
    ClientPathEntry[] getEntries() throws IOException {
        List<TypedFile> files = new FileLister(base, includeFilters, excludeFilters).list();
        ClientPathEntry[] entries = new ClientPathEntry[files.size()];
        for (int i = 0; i < entries.length; i++) {
            TypedFile typedFile = files.get(i);
            File file = new File(base, typedFile.path());
            entries[i] = new ClientPathEntry(prefix() + typedFile.path(), typedFile.type(),
                    file.length(), file.lastModified(), saveExecuteBits ? file.canExecute() : null,
                    ContentHash.of(file));
        }
        return entries;
    }

    /**
     * @param entryPath the path of an entry inside the version
     * @return the file under base behind it
     */
    File getFile(String entryPath) {
        return new File(base, entryPath.substring(prefix().length()));
    }

    /**
     * Posts the entity to the addVersionFiles endpoint.
     * @param entity the request body
     * @throws Exception if the request fails or the answer is not 2xx
     */
    void post(HttpEntity entity) throws Exception {
        URIBuilder uri = new URIBuilder(restApiUrl + "/cli/version/addVersionFiles");
        if (encoding != null) {
            uri.addParameter("encoding", encoding.name());
        }
        for (String key : logicalPropertyKeys) {
            uri.addParameter("logicalPropertyKey", key);
        }
        HttpPost post = new HttpPost(uri.build());
        post.setEntity(entity);
        HttpResponse response = httpClient.execute(post);
        try {
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Upload failed: " + response.getStatusLine());
            }
        }
        finally {
            EntityUtils.consume(response.getEntity());
        }
    }
}
