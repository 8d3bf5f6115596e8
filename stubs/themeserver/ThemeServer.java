/*
 * Stand-in for the theme server: the outside HTTP server that manager.ThemeListManager asks for the
 * theme catalogue at http://www.vendor.example/apps/skin/touchmaster.json, and whose pictures the
 * theme list loads with Glide. That server can't be had, so this one serves the same paths from a
 * folder: the catalogue is <folder>/apps/skin/touchmaster.json, a JSON object whose "skin" array
 * holds one object per theme with "name", "pic", "pkgName", "size", "version" and "main_version";
 * "pic" is a URL without its ending, to which the app adds its density suffix ("_m.jpg", "_h.jpg",
 * "_x.jpg" or ".jpg"), so each picture is stored under every name a screen may ask.
 *
 * The app's URL stays as it is: the server also answers requests made to it as an HTTP proxy (the
 * absolute URL in the request line), so a JVM started with -Dhttp.proxyHost=localhost and
 * -Dhttp.proxyPort=<port> (HttpURLConnection and Glide 3 honour both) reaches it.
 *
 *   java -cp <classes> themeserver.ThemeServer stubs/themeserver/site 8080
 *
 * From a test: new ThemeServer(folder, 0).start(), then useAsHttpProxy() and stop().
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeServer {

    private final File root;
    private final HttpServer server;

    /** Serves the files under folder on this machine's loopback address; port 0 takes a free one. */
    public ThemeServer(File folder, int port) throws IOException {
        root = folder.getCanonicalFile();
        if (!root.isDirectory()) {
            throw new IOException("not a folder: " + folder);
        }
        // Bound to the loopback address only, so unlike the outside server it can be reached from
        // this machine alone.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new FileHandler());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends this JVM's plain HTTP requests through the server, the way the app reaches it. */
    public void useAsHttpProxy() {
        // As system properties these send all plain HTTP in the JVM here, whatever the host, and
        // stop() leaves them set.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** The file a request path names, or null when there is none under the folder. */
    File resolve(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    /** The type the bytes show (the pictures' names end in .jpg whatever they hold), else by name. */
    static String contentType(File file, byte[] body) {
        if (body.length >= 8 && (body[0] & 0xff) == 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
            return "image/png";
        }
        if (body.length >= 3 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8 && (body[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (body.length >= 4 && body[0] == 'G' && body[1] == 'I' && body[2] == 'F' && body[3] == '8') {
            return "image/gif";
        }
        String name = file.getName().toLowerCase();
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                // The path alone: a proxied request carries the whole URL, a direct one only the path.
                String path = exchange.getRequestURI().getPath();
                int status;
                byte[] body;
                // Unlike a real HTTP proxy, which forwards to the host named in the URL, this one
                // ignores the host and answers every proxied request from its folder.
                File file = resolve(path);
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    status = 405;
                    body = new byte[0];
                    exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                } else if (file == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    status = 200;
                    body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", contentType(file, body));
                }
                System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    exchange.sendResponseHeaders(status, -1);
                } else {
                    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(body);
                    os.close();
                }
            } finally {
                exchange.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ThemeServer <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ThemeServer themeServer = new ThemeServer(new File(args[0]), port);
        themeServer.start();
        System.out.println("Theme server stand-in serving " + themeServer.root + " on port " + themeServer.getPort()
                + "; start the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + themeServer.getPort());
    }
}
