/*
 * Tests AddVersionFilesCommand's multipart upload against a TestServer, its retries on error
 * statuses, and ZipRequestEntity. Before each test five files are written to a temporary folder;
 * every .txt file holds the same text so they share one content hash, the others hold their own
 * path. parts splits a captured multipart body into values per part name.
 */
package com.torrotix.ds.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.TestServer;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.methods.HttpPost;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddVersionFilesCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File base;

    @Before
    public void writeFiles() throws IOException {
        base = folder.newFolder();
        for (String path : new String[] {"a.txt", "lib/b.txt", "lib/deep/c.bin", "lib/xy.txt", "skip.log"}) {
            File file = new File(base, path);
            file.getParentFile().mkdirs();
            // Equal content in a.txt, lib/b.txt and lib/xy.txt lets the upload test check that
            // identical content is sent only once.
            Files.writeString(file.toPath(), path.endsWith(".txt") ? "same" : path);
        }
    }

    private void upload(String url) throws Exception {
        new AddVersionFilesCommand(url, new HttpClientBuilder2().buildClient(), "comp", "1.0", base, "dist",
                new String[] {"**/*.txt", "lib/**/*.bin"}, new String[] {"lib/??.txt"}, true, false, UTF_8,
                new String[] {"k1", "k2"}).execute();
    }

    /** @return the multipart body's contents by part name */
    private static Map<String, List<String>> parts(byte[] body) {
        String text = new String(body, UTF_8);
        Map<String, List<String>> parts = new HashMap<>();
        // The boundary is the body's first line; splitting on it yields an empty piece before it
        // and a closing piece after the last part, and neither has a name attribute, so both are
        // skipped.
        for (String part : text.split(Pattern.quote(text.substring(0, text.indexOf("\r\n"))))) {
            // indexOf gives -1 when the name attribute is missing, so name becomes 5 and the check
            // below fails.
            int name = part.indexOf("name=\"") + 6;
            if (name > 5) {
                // The value runs from after the blank line ending the part headers to two
                // characters before the piece's end, dropping the CRLF before the next boundary.
                parts.computeIfAbsent(part.substring(name, part.indexOf('"', name)), k -> new ArrayList<>())
                        .add(part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2));
            }
        }
        return parts;
    }

    @Test
    public void uploadSendsMetadataAndEachContentOnce() throws Exception {
        try (TestServer server = new TestServer()) {
            upload(server.url());
            TestServer.Request request = server.requests.get(0);
            assertEquals("/cli/version/addVersionFiles?encoding=UTF-8&logicalPropertyKey=k1&logicalPropertyKey=k2",
                    request.uri());
            Map<String, List<String>> parts = parts(request.body());
            assertEquals(List.of("comp"), parts.get("component"));
            assertEquals(List.of("1.0"), parts.get("version"));
            List<String> paths = new ArrayList<>();
            for (String metadata : parts.get("entryMetadata")) {
                JSONObject json = new JSONObject(metadata);
                paths.add(json.getString("path"));
                assertTrue(json.has("executable"));
                String content = json.getString("path").endsWith(".bin") ? "lib/deep/c.bin" : "same";
                assertEquals(List.of(content), parts.get("entryContent-" + json.getJSONObject("contentHash").getString("value")));
            }
            assertEquals(List.of("dist/a.txt", "dist/lib/b.txt", "dist/lib/deep/c.bin"), paths);
            // component, version, entryMetadata and the two entryContent parts; any extra part
            // would show up here.
            assertEquals(5, parts.size());
        }
    }

    @Test
    public void uploadIsTriedThreeTimes() throws Exception {
        // Two failures then success: a third attempt is needed and made, and no fourth.
        try (TestServer server = new TestServer(500, 500, 200)) {
            upload(server.url());
            assertEquals(3, server.requests.size());
        }
        try (TestServer server = new TestServer(503)) {
            // 503 repeats for every request, so all attempts fail and the error lists each; three
            // lines naming 503 means three attempts.
            RuntimeException e = assertThrows(RuntimeException.class, () -> upload(server.url()));
            assertEquals(3, e.getMessage().lines().filter(line -> line.contains("503")).count());
        }
    }

    @Test
    public void zipRequestEntitySendsListedFiles() throws Exception {
        try (TestServer server = new TestServer()) {
            HttpPost post = new HttpPost(server.url());
            // No include patterns and an exclude of *.log: the four other files are zipped under
            // names relative to base with / separators.
            post.setEntity(new ZipRequestEntity(new FileLister(base, null, new String[] {"*.log"})));
            new HttpClientBuilder2().buildClient().execute(post).close();
            assertEquals("application/zip", server.requests.get(0).headers().getFirst("Content-Type"));
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.requests.get(0).body()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
                }
            }
            assertEquals(Map.of("a.txt", "same", "lib/b.txt", "same", "lib/deep/c.bin", "lib/deep/c.bin",
                    "lib/xy.txt", "same"), entries);
        }
    }
}
