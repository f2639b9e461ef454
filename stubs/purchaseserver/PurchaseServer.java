// Stand-in for the game's purchase server, which is not rebuilt: an in-process HTTP server on
// 127.0.0.1 that takes the purchase verification requests (form POSTs with productId,
// purchaseToken, orderId, packageName and the app's common params) and answers each one unpaid,
// {"errno":5000,...} (Google Play verification failed), unless a test's own call set another
// answer. Each request is printed and recorded.
package purchaseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PurchaseServer {

    /**
     * The answer to every request unless a test set another: Google Play says the purchase is not
     * paid.
     */
    public static final String UNPAID = "{\"errno\":5000,\"errmsg\":\"Google Play verification failed\",\"data\":null}";

    private final HttpServer mServer;
    private final List<Map<String, String>> mRequests = new ArrayList<>();
    private volatile String mAnswer = UNPAID;

    private PurchaseServer(HttpServer server) {
        mServer = server;
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 takes a free one; see getPort()).
     */
    public static PurchaseServer start(int port) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final PurchaseServer purchaseServer = new PurchaseServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                purchaseServer.answer(exchange);
            }
        });
        server.start();
        System.out.println("PurchaseServer: listening on http://127.0.0.1:" + purchaseServer.getPort() + "/");
        return purchaseServer;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Test hook: the JSON that every later request gets; null goes back to UNPAID.
     */
    public void setAnswer(String json) {
        mAnswer = json != null ? json : UNPAID;
    }

    /**
     * The form parameters of each request so far, oldest first.
     */
    public List<Map<String, String>> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
        String answer = mAnswer;
        synchronized (mRequests) {
            mRequests.add(params);
        }
        System.out.println("PurchaseServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + params + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
