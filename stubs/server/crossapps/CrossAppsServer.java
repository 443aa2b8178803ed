// Stand-in for the cross-apps server that CrossDialogFragment calls (not to be had here), over HTTPS with
// the key that build/prepare.sh makes in target/cross-apps.p12: GET /cross_apps answers the apps listed in
// stubs/server/cross_apps.json, POST /click_cross_apps_event records the click's JSON. Run it alone, after
// a build, with `java stubs/server/crossapps/CrossAppsServer.java`; the hosts file stubs/hosts
// (-Djdk.net.hosts.file) points cross-apps.example at this machine.
package crossapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrossAppsServer {
    public static final int PORT = 3500;
    public static final String KEY_STORE = "target/cross-apps.p12";
    public static final List<String> clickEvents = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/server/cross_apps.json"));
        System.out.println("cross-apps server on port " + PORT);
    }

    public static synchronized void start(final Path appsFile) throws IOException {
        if (server != null) {
            return;
        }
        // The key is loaded before the port is taken, so a missing key leaves no half-made server behind.
        SSLContext tls;
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress(PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/cross_apps", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 200, Files.readAllBytes(appsFile));
            } else {
                answer(exchange, 405, new byte[0]);
            }
        });
        server.createContext("/click_cross_apps_event", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                clickEvents.add(event);
                System.out.println("click event: " + event);
                answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 405, new byte[0]);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
