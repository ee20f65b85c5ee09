package contenthost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the content host that CoranApp.VersionContentHelper names, which can't be had here:
 * it serves the files below a folder by request path, with Content-Length, and 404 for a file it
 * lacks, on a loopback port. The app keeps its URLs and reaches it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so a file's path is the URL's path, for example
 * FOLDER/files/quran_fr_mp3/001-fr.mp3.
 *
 * Usage: java -cp target/classes contenthost.ContentHost FOLDER PORT
 */
public final class ContentHost {
    private final HttpServer server;
    /** Each request on its own thread: the app opens a second connection while its first is open. */
    private final ExecutorService requests = Executors.newCachedThreadPool();

    public ContentHost(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.setExecutor(requests);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        requests.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ContentHost host = new ContentHost(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + host.getPort());
    }
}
