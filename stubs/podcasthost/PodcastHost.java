/*
 * Stand-in for the podcast's web host (the server of the RSS feed and the episode files that the
 * track arrays in res/values/arrays_podcasts.xml name): serves the files under
 * stubs/podcasthost/files over HTTP on localhost:8431, with the JDK's HttpServer.
 * Start it from the project folder after a build: java -cp target/classes podcasthost.PodcastHost
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class PodcastHost {

    public static final int PORT = 8431;
    public static final String DEFAULT_ROOT = "stubs/podcasthost/files";

    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    /** Serves the files under root; waits up to 30 s for the port while another host holds it. */
    public static PodcastHost start(final File root) throws IOException, InterruptedException {
        HttpServer server = null;
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path);
                boolean found = !path.contains("..") && file.isFile();
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
                String type = path.endsWith(".xml") ? "application/rss+xml" : path.endsWith(".wav") ? "audio/wav" : "text/plain";
                exchange.getResponseHeaders().set("Content-Type", found ? type : "text/plain");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (!head) {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        return new PodcastHost(server);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
        start(root);
        System.out.println("Podcast host serving " + root.getAbsolutePath() + " on http://localhost:" + PORT + "/");
    }
}
