package com.torrotix.ds.client;

import static java.util.Objects.requireNonNull;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Command for uploading a new version to TorroTix Deploy.
 */
public class AddVersionFilesCommand {

    static final ContentType TEXT_PLAIN_UTF8 = ContentType.TEXT_PLAIN.withCharset(IO.utf8());

    private MultipartEntityBuilder multipartBuilder;
    private AddVersionFilesCommandHelper helper;

    AddVersionFilesCommand(
            MultipartEntityBuilder multipartBuilder,
            AddVersionFilesCommandHelper helper) {
        this.multipartBuilder = requireNonNull(multipartBuilder);
        this.helper = requireNonNull(helper);
    }

    /**
     * Constructor.
     *
     * @param restApiUrl
     *     The base URL for the TorroTix Deploy REST API.
     * @param httpClient
     *     The HTTP client to be used when making requests.
     * @param component
     *     The name of the component being updated.
     * @param version
     *     The name of the version to be created with these files.
     * @param base
     *     The base directory for files to be added to the version.
     * @param path
     *     The relative path, inside the version, to place the contents of the directory.
     * @param includeFilters
     *     Filters to determine if a file should be included in the version.
     * @param excludeFilters
     *     Filters to determine if a file should be excluded from the version.
     * @param saveExecuteBits
     *     True if execute bits should be preserved.
     * @param verbose
     *     True if detailed logging should be used.
     */
    @Deprecated
    public AddVersionFilesCommand(
            String restApiUrl,
            HttpClient httpClient,
            String component,
            String version,
            File base,
            String path,
            String[] includeFilters,
            String[] excludeFilters,
            boolean saveExecuteBits,
            boolean verbose) {
        this(restApiUrl, httpClient, component, version, base, path, includeFilters,
                excludeFilters, saveExecuteBits, verbose, null, new String[0]);
    }

    /**
     * Constructor.
     *
     * @param restApiUrl
     *     The base URL for the TorroTix Deploy REST API.
     * @param httpClient
     *     The HTTP client to be used when making requests.
     * @param component
     *     The name of the component being updated.
     * @param version
     *     The name of the version to be created with these files.
     * @param base
     *     The base directory for files to be added to the version.
     * @param path
     *     The relative path, inside the version, to place the contents of the directory.
     * @param includeFilters
     *     Filters to determine if a file should be included in the version.
     * @param excludeFilters
     *     Filters to determine if a file should be excluded from the version.
     * @param saveExecuteBits
     *     True if execute bits should be preserved.
     * @param verbose
     *     True if detailed logging should be used.
     * @param encoding
     *     The desired character encoding of files in the ZIP archive.
     * @param logicalPropertyKeys
     *     An array of the logical property keys to include in the zip.
     */
    public AddVersionFilesCommand(
            String restApiUrl,
            HttpClient httpClient,
            String component,
            String version,
            File base,
            String path,
            String[] includeFilters,
            String[] excludeFilters,
            boolean saveExecuteBits,
            boolean verbose,
            Charset encoding,
            String[] logicalPropertyKeys) {
        this(MultipartEntityBuilder.create(), new AddVersionFilesCommandHelper(
                component, version, path, restApiUrl, base, includeFilters,
                excludeFilters, encoding, logicalPropertyKeys, httpClient,
                saveExecuteBits, verbose));
    }

    /**
     * Executes the command.
     *
     * @throws Exception
     *     If an error occurs.
     */
    public void execute() throws Exception {
        ClientPathEntry[] entries = this.helper.getEntries();

        if (!StringUtil.isEmpty(this.helper.component)) {
            this.multipartBuilder.addTextBody("component", this.helper.component, TEXT_PLAIN_UTF8);
        }

        this.multipartBuilder.addTextBody("version", this.helper.version, TEXT_PLAIN_UTF8);

        Set<String> entriesUploaded = new HashSet<>();
        for (ClientPathEntry entry : entries) {
            this.multipartBuilder.addTextBody("entryMetadata", entry.toJSON().toString(), TEXT_PLAIN_UTF8);

            if (entry.getType() == FileType.REGULAR) {
                String entryPath = entry.getPath();
                File file = this.helper.getFile(entryPath);
                String hash = entry.getContentHash().getValue();
                if (file.isFile() && entriesUploaded.add(hash)) {
                    // If we have already uploaded this hash, don't do it again!
                    this.multipartBuilder.addBinaryBody("entryContent-" + hash, file);
                }
                if (helper.verbose) {
                    System.out.println("Uploading file " + file.getPath());
                }
            }
        }
        HttpEntity entity = this.multipartBuilder.build();
        try {
            this.helper.post(entity);
        }
        catch (Exception e1) {
            try {
                this.helper.post(entity);
            }
            catch (Exception e2) {
                e2.addSuppressed(e1);
                try {
                    this.helper.post(entity);
                }
                catch (Exception e3) {
                    e3.addSuppressed(e2);
                    throw new RuntimeException(String.format("%s\n%s\n%s", e1, e2, e3));
                }
            }
        }
    }
}
