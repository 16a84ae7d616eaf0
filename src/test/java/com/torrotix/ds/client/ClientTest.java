/*
 * Drives Client.run end to end against a TestServer, with standard input, output and error
 * replaced by in-memory streams, and checks each request's URL, method, headers and body as well
 * as the exit code and printed text. Also checks that a URL template placeholder with no value
 * makes getURL fail.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ClientTest {

    /**
     * One instance per test, so output from every run call in a test builds up here.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(byte[] in, String... args) {
        return Client.run(args, new ByteArrayInputStream(in), new PrintStream(out), new PrintStream(err));
    }

    @Test
    public void getWithTokenBuildsUrlAndPrintsAnswer() throws Exception {
        try (TestServer server = new TestServer()) {
            // The trailing slash on --weburl still gives a single slash before cli.
            assertEquals(0, run(new byte[0], "versions", "--weburl", server.url() + "/", "--authtoken", "t0k",
                    "--component", "my app/é", "--tag", "a&b", "--tag", "c"));
            TestServer.Request request = server.requests.get(0);
            assertEquals("GET", request.method());
            // Each path value is percent-encoded as UTF-8 bytes: space is %20, the slash inside
            // the name is %2F so it stays one segment, é is %C3%A9; a repeated --tag becomes a
            // repeated tag parameter, with & as %26.
            assertEquals("/cli/component/my%20app%2F%C3%A9/versions?tag=a%26b&tag=c", request.uri());
            assertEquals("t0k", request.headers().getFirst("Authorization-Token"));
            assertEquals("answer 200", out.toString());
        }
    }

    @Test
    public void usernameAndPasswordAuthenticateOnFirstRequest() throws Exception {
        try (TestServer server = new TestServer()) {
            assertEquals(0, run(new byte[0], "deleteVersion", "--weburl", server.url(), "--username", "user",
                    "--password", "pass", "--component", "c", "--version", "1.0"));
            TestServer.Request request = server.requests.get(0);
            assertEquals("DELETE /cli/deleteVersion?component=c&version=1.0", request.method() + " " + request.uri());
            // The server never challenges, so the header shows credentials are sent on the first
            // request.
            assertEquals("Basic dXNlcjpwYXNz", request.headers().getFirst("Authorization"));
        }
    }

    @Test
    public void inputFileAndStandardInputAreSentAsBody() throws Exception {
        File file = File.createTempFile("component", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "{\"name\":\"file\"}");
        try (TestServer server = new TestServer()) {
            assertEquals(0, run(new byte[0], "createComponent", file.getPath(), "--weburl", server.url(),
                    "--authtoken", "t"));
            // An input argument of - makes the body come from the standard input given to run.
            assertEquals(0, run("{\"name\":\"stdin\"}".getBytes(), "createComponent", "-", "--weburl", server.url(),
                    "--authtoken", "t"));
            for (int i = 0; i < 2; i++) {
                TestServer.Request request = server.requests.get(i);
                assertEquals("PUT /cli/component/create", request.method() + " " + request.uri());
                // Headers lookups ignore case, so Content-type finds the Content-Type header.
                assertEquals("application/json", request.headers().getFirst("Content-type"));
                assertEquals(i == 0 ? "{\"name\":\"file\"}" : "{\"name\":\"stdin\"}", new String(request.body()));
            }
        }
    }

    @Test
    public void errorsPrintOneMessageAndExitOne() throws Exception {
        try (TestServer server = new TestServer(404)) {
            // Each case except the last fails before sending anything: missing --weburl, missing
            // credentials, an unknown command (usage listing the commands), an unknown option, and
            // finally a 404 whose message carries the status and the body.
            assertEquals(1, run(new byte[0], "deleteVersion", "--authtoken", "t"));
            assertTrue(err.toString(), err.toString().contains("--weburl"));
            assertEquals(1, run(new byte[0], "deleteVersion", "--weburl", server.url()));
            assertTrue(err.toString(), err.toString().contains("Invalid security options"));
            assertEquals(1, run(new byte[0], "nosuchcommand", "--weburl", server.url()));
            assertTrue(err.toString(), err.toString().contains("Usage:") && err.toString().contains("deleteVersion"));
            assertEquals(1, run(new byte[0], "deleteVersion", "--weburl", server.url(), "--authtoken", "t", "--bogus", "x"));
            assertTrue(err.toString(), err.toString().contains("--bogus"));
            assertEquals(1, run(new byte[0], "deleteVersion", "--weburl", server.url(), "--authtoken", "t"));
            assertTrue(err.toString(), err.toString().contains("404") && err.toString().contains("answer 404"));
            // Only the final, complete command reached the server, and no failure printed anything
            // to standard output.
            assertEquals(1, server.requests.size());
            assertEquals("", out.toString());
        }
        // Built directly so the template /x/{missing} has a placeholder that the empty parsed
        // command line cannot fill.
        ClientCommand command = new ClientCommand(new ClientConfiguration(), "broken", new String[0], "", "", "GET",
                null, "/x/{missing}", null);
        Exception e = assertThrows(Exception.class,
            () -> command.getURL("http://host/cli", new ParsedCommandLine(new String[0])));
        assertTrue(e.getMessage(), e.getMessage().endsWith("Property not found: missing"));
    }
}
