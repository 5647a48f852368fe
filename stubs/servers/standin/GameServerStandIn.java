/*
 * Stand-in for the game server (game-server.example, quiz-api.example, shop.example), which can't
 * be had: it gives the payment-verify link, verifies a market purchase token and records a token
 * as used. It holds no payment unless a test's own pay(token) call records one.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameServerStandIn implements HttpHandler {

    private static final String[] PURCHASE_FIELDS = {"MARKET", "USER_EMAIL", "TOKEN", "PRODUCT", "MONEY", "PACKAGE"};

    private final Set<String> paid = new HashSet<>();
    private final Set<String> used = new HashSet<>();

    public synchronized void reset() {
        paid.clear();
        used.clear();
    }

    /** Records a payment for a purchase token. */
    public synchronized void pay(String token) {
        paid.add(token);
    }

    public synchronized boolean isUsed(String token) {
        return used.contains(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebServiceStandIn.form(exchange);
        JsonObject answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), form);
        }
        WebServiceStandIn.send(exchange, answer);
    }

    private JsonObject answer(String path, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        String action = form.get("ACTION");
        String token = form.get("TOKEN");
        String response = "ERR";
        if (path.equals("/api/index.php") && "PURCHASE".equals(action) && "LINK".equals(form.get("ORDER"))) {
            answer.addProperty("LINK", "/api/market_az.php");
            response = "OKEY";
        } else if (path.equals("/api/market_az.php") && "PURCHASE".equals(action)) {
            boolean complete = true;
            for (String field : PURCHASE_FIELDS) complete &= form.containsKey(field);
            if (complete) response = paid.contains(token) && !used.contains(token) ? "OKEY" : "NOT_PAY";
        } else if (path.equals("/api/market.php") && "USED".equals(action) && token != null) {
            if (paid.contains(token)) {
                used.add(token);
                response = "OKEY";
            } else {
                response = "NOT_PAY";
            }
        }
        answer.addProperty("RESPONSE", response);
        return answer;
    }
}
