/*
 * Stand-in for the outside servers the app talks to (web service, game server, ad server).
 * They can't be had here: each host the code names is pointed, through a URL stream handler
 * installed once per JVM, at a small in-memory server of this folder on 127.0.0.1.
 * No request leaves this machine. The web service's hosts, like the real service, take https
 * only: a plain http request to them is refused.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StandIns {
    public static final WebServiceStandIn WEB = new WebServiceStandIn();
    public static final GameServerStandIn GAME = new GameServerStandIn();
    public static final AdServerStandIn AD = new AdServerStandIn();

    private static final Map<String, Integer> ports = new HashMap<>();
    private static final Set<String> down = new HashSet<>();
    private static final Set<String> httpsOnly =
            new HashSet<>(Arrays.asList("webservice.example", "api.example", "api-host.example"));
    private static URL loopback;

    private StandIns() {
    }

    /** Starts the stand-in servers and points the code's hosts at them; once per JVM. */
    public static synchronized void start() {
        if (loopback != null) return;
        try {
            loopback = new URL("http://127.0.0.1/");
            serve(WEB, httpsOnly.toArray(new String[0]));
            serve(GAME, "game-server.example", "quiz-api.example", "shop.example");
            serve(AD, "ad-server.example");
            URL.setURLStreamHandlerFactory(protocol ->
                    protocol.equals("http") || protocol.equals("https") ? new Redirect() : null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A host that is down refuses every connection until {@link #up} is called. */
    public static synchronized void down(String host) {
        down.add(host);
    }

    public static synchronized void up(String host) {
        down.remove(host);
    }

    private static void serve(HttpHandler handler, String... hosts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        for (String host : hosts) ports.put(host, server.getAddress().getPort());
    }

    private static synchronized int portOf(URL url) {
        String host = url.getHost();
        Integer port = ports.get(host);
        boolean refused = url.getProtocol().equals("http") && httpsOnly.contains(host);
        // A down, unknown or refusing host gets the discard port, where nothing listens on this machine.
        return port == null || down.contains(host) || refused ? 9 : port;
    }

    private static final class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // The loopback context URL keeps the platform's own http handler for the target.
            URL target = new URL(loopback, "http://127.0.0.1:" + portOf(url) + url.getFile());
            return target.openConnection();
        }
    }
}
