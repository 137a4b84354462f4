/*
 * Serves files from a directory over HTTP on the loopback address only. start binds the first free
 * port from the one requested up to maxPort and runs accept on its own thread. accept hands each
 * connection to respond on a new thread. respond reads the request line, then checks redirects,
 * then allowed path prefixes, then that the file lies inside the root, and answers through write.
 * suspend and close both close the socket and wait for the accept thread, and resume binds again
 * from the remembered port. State changes go through synchronized methods, while respond reads
 * only final fields copied from the Builder.
 */
package jp.co.gallarix.hybridapp;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * HTTP server on localhost that serves the files under rootPath.
 * A request path equal to a redirect's "from" is answered with a 302 to its "to". When paths are
 * given, only request paths starting with one of them are served. A path that is not a file under
 * rootPath, including one that leads out of it, is answered with 404.
 */
public final class LocalContentsServer {
    /**
     * Read only by build; the constructor copies both lists, so changing the Builder afterwards
     * does not reach a built server.
     */
    public static final class Builder {
        public String rootPath;
        /**
         * When the requested port is taken, the following ports up to this one are tried.
         */
        public int maxPort;
        /**
         * Connections that may wait to be accepted.
         */
        public int maxConnections;
        /**
         * Pairs of {from, to}.
         */
        public final ArrayList<String[]> redirects = new ArrayList<>();
        public final ArrayList<String> paths = new ArrayList<>();

        public LocalContentsServer build() {
            return new LocalContentsServer(this);
        }
    }

    private final File root;
    private final int maxPort;
    private final int maxConnections;
    private final ArrayList<String[]> redirects;
    private final ArrayList<String> paths;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int port;
    private boolean suspended;

    private LocalContentsServer(Builder builder) {
        root = new File(builder.rootPath);
        maxPort = builder.maxPort;
        maxConnections = builder.maxConnections;
        redirects = new ArrayList<>(builder.redirects);
        paths = new ArrayList<>(builder.paths);
    }

    /**
     * Listens on the port, 0 for any free port, and returns the port listened on.
     */
    public synchronized int start(int port) throws IOException {
        ServerSocket socket;
        // Example: start(8080) with maxPort 8082 tries 8080, 8081 and 8082, then rethrows the
        // BindException from 8082; with port 0, or a port already above maxPort, the first failure
        // is rethrown.
        for (int p = port; ; ++p) {
            socket = new ServerSocket();
            // Reusing the address lets resume take the port back while closed connections linger on it.
            socket.setReuseAddress(true);
            try {
                // maxConnections is the listen backlog, not a limit on connections being served at
                // the same time.
                socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), maxConnections);
                break;
            } catch (BindException e) {
                socket.close();
                if ((p == 0) || (p >= maxPort)) {
                    throw e;
                }
            }
        }
        // The accept lambda captures this local rather than the field, so each accept loop keeps
        // the socket it was started with even after a later start replaces serverSocket.
        final ServerSocket listening = socket;
        serverSocket = listening;
        // getLocalPort gives the real port, which differs from the argument when 0 was passed;
        // resume binds from this value.
        this.port = listening.getLocalPort();
        suspended = false;
        acceptThread = new Thread(() -> accept(listening));
        acceptThread.start();
        return this.port;
    }

    /**
     * Stops listening but keeps the port for resume.
     */
    public synchronized void suspend() {
        // Only an open server becomes suspended; suspending one that is closed or already
        // suspended changes nothing.
        if (isOpen()) {
            closeSocket();
            suspended = true;
        }
    }

    /**
     * Listens again, on the same port if it is free. Returns the port, or 0 when none is free.
     */
    public synchronized int resume() {
        // start searches upward from the remembered port to maxPort, so the returned port may be a
        // later one; on failure 0 is returned and suspended stays as it was.
        try {
            return start(port);
        } catch (IOException e) {
            return 0;
        }
    }

    public synchronized boolean isOpen() {
        // serverSocket is null until the first start, which reads as not open.
        return (serverSocket != null) && !serverSocket.isClosed();
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void close() {
        closeSocket();
        // Unlike suspend, close clears the flag, so isSuspended tells a paused server from a
        // closed one.
        suspended = false;
    }

    private void closeSocket() {
        try {
            // Closing the socket makes the blocked accept() throw, which ends the accept loop, so
            // join returns.
            serverSocket.close();
            // the port is free only once the accepting thread has left accept()
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
            // ignore
        }
    }

    private void accept(ServerSocket socket) {
        try {
            while (true) {
                // Each connection gets its own thread; the shown code sets no limit on how many
                // run at once.
                final Socket client = socket.accept();
                new Thread(() -> respond(client)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void respond(Socket client) {
        try (Socket socket = client) {
            // ISO-8859-1 maps every byte to one char, so any request line reads without decoding
            // errors.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // A connection closed before any data gives a null line, which becomes "null"; that
            // splits into one element, so path is "" and the root directory fails isFile, giving
            // 404.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String line;
            // The headers are read through the blank line before any answer is written.
            while (((line = reader.readLine()) != null) && !line.isEmpty()) {
                // headers are not used
            }
            OutputStream out = socket.getOutputStream();
            // the request line is "METHOD PATH VERSION"; the method is not looked at
            String path = (request.length > 1) ? Uri.decode(request[1].replaceAll("[?#].*", "")) : "";
            // Redirects are checked before the path prefixes, and the first pair whose from equals
            // the path wins.
            for (String[] redirect : redirects) {
                if (redirect[0].equals(path)) {
                    write(out, "302 Found", "Location: " + redirect[1] + "\r\n", null, null);
                    return;
                }
            }
            // An empty list allows every path; otherwise plain prefix matching applies, so prefix
            // "/app" also allows "/apple.html".
            boolean served = paths.isEmpty();
            for (String prefix : paths) {
                served |= path.startsWith(prefix);
            }
            File file = new File(root, path);
            // The separator is appended so that a sibling such as "/data/www2" does not count as
            // inside "/data/www"; canonical paths resolve ".." and symbolic links.
            String base = root.getCanonicalPath() + File.separator;
            if (!served || !file.isFile() || !file.getCanonicalPath().startsWith(base)) {
                write(out, "404 Not Found", null, null, null);
                return;
            }
            // The type is guessed from the file name's extension only; when nothing is known,
            // application/octet-stream is sent.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            try (InputStream in = new FileInputStream(file)) {
                write(out, "200 OK", "Content-Type: " + ((type != null) ? type : "application/octet-stream") + "\r\n",
                        file.length(), in);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void write(OutputStream out, String status, String headers, Long length, InputStream body) throws IOException {
        // Each extra header must end in CRLF. A missing length is sent as 0, and Connection: close
        // matches the single request read per socket.
        String head = "HTTP/1.1 " + status + "\r\n" + ((headers != null) ? headers : "")
                + "Content-Length: " + ((length != null) ? length : 0) + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the copy.
            while ((read = body.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        out.flush();
    }
}
