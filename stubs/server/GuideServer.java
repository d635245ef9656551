package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sports-guide server (https://sports-guide.example/): serves the files under
 * stubs/guide-server over HTTPS on this machine's port 443, and 404 for anything else. The JVM's
 * hosts file points the name here, and its trust store (the javax.net.ssl.trustStore setting) is
 * also the key store this server answers with.
 */
public final class GuideServer {
    public static final Path ROOT = Paths.get("stubs", "guide-server").toAbsolutePath().normalize();
    private static HttpsServer server;

    private GuideServer() {}

    public static void start() throws Exception {
        start(ROOT);
    }

    /** Serves another folder; a running server is kept as it is. */
    public static synchronized void start(final Path root) throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws java.io.IOException {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                boolean found = file.startsWith(root) && Files.isRegularFile(file);
                byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
