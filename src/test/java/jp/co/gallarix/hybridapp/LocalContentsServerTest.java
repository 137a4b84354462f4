/*
 * Builds a LocalContentsServer over a temporary www folder that has a sibling file outside it,
 * then talks raw HTTP to it over loopback. It checks a served page and its type, a redirect rule,
 * and a 404 both for a missing file and for paths that climb out of the root. It also checks that
 * suspend and resume keep the same port. The server is closed in finally so a failed assertion
 * does not leave it listening.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalContentsServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Sends the path as written (no client normalises it) and returns the whole response. */
    private static String get(int port, String path) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            // readAllBytes waits for end of stream, so each call returns only after the server
            // closes the connection; ISO-8859-1 keeps every byte as one char.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void servesOnlyFilesUnderTheRootAndFollowsRedirects() throws IOException {
        File root = folder.newFolder("www");
        Files.write(new File(root, "index.html").toPath(), "<p>start</p>".getBytes(StandardCharsets.UTF_8));
        // secret.txt sits in the parent of www, one "../" away from the served root.
        Files.write(folder.newFile("secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
        builder.rootPath = root.getCanonicalPath();
        builder.maxPort = 65535;
        builder.maxConnections = 8;
        // A redirect is a {from, to} pair, here sending "/" to "/index.html".
        builder.redirects.add(new String[]{"/", "/index.html"});
        LocalContentsServer server = builder.build();
        int port = server.start(0);
        try {
            // The query string does not affect which file is served.
            String page = get(port, "/index.html?x=1");
            assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n") && page.contains("Content-Type: text/html") && page.endsWith("<p>start</p>"));
            assertTrue(get(port, "/").startsWith("HTTP/1.1 302 Found\r\nLocation: /index.html\r\n"));
            assertTrue(get(port, "/missing.html").startsWith("HTTP/1.1 404 "));
            // a path leading out of the root, plain or percent-encoded, is not served
            assertTrue(get(port, "/../secret.txt").startsWith("HTTP/1.1 404 "));
            assertTrue(get(port, "/%2e%2e/secret.txt").startsWith("HTTP/1.1 404 "));

            // suspended, it stops listening; resumed, it serves on the same port again
            server.suspend();
            assertTrue(server.isSuspended() && !server.isOpen());
            // resume returns the port it listens on again.
            assertEquals(port, server.resume());
            assertTrue(get(port, "/index.html").startsWith("HTTP/1.1 200 OK"));
        } finally {
            server.close();
        }
    }
}
