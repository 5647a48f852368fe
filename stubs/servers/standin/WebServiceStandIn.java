/*
 * Stand-in for the app's web service (/api/index.php on webservice.example, api.example,
 * api-host.example), which can't be had: accounts with activation codes, supporters and push
 * messages, held in memory and answered from each request's form fields.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WebServiceStandIn implements HttpHandler {

    private static final class Account {
        String code;
        boolean confirmed;
    }

    private static final class Supporter {
        final Map<String, String> fields = new LinkedHashMap<>();
        int seats;
        final Set<String> members = new HashSet<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Supporter> supporters = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> messages = new HashMap<>();

    public synchronized void reset() {
        accounts.clear();
        supporters.clear();
        messages.clear();
    }

    public synchronized void addSupporter(String key, String title, String description, String address,
                                          String email, String telephone, int seats) {
        Supporter supporter = new Supporter();
        supporter.fields.put("TITLE", title);
        supporter.fields.put("DESCRIPTION", description);
        supporter.fields.put("ADDRESS", address);
        supporter.fields.put("EMAIL", email);
        supporter.fields.put("TELEPHONE", telephone);
        supporter.fields.put("KEY", key);
        supporter.seats = seats;
        supporters.put(key, supporter);
    }

    public synchronized void addMessage(String id, Map<String, String> fields) {
        messages.put(id, new HashMap<>(fields));
    }

    /** The activation code last "mailed" to this address, or null. */
    public synchronized String codeFor(String email) {
        Account account = accounts.get(email);
        return account == null ? null : account.code;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JsonObject answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), form);
        }
        send(exchange, answer);
    }

    private JsonObject answer(String path, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        String action = form.get("ACTION");
        String order = form.get("ORDER");
        String email = form.get("EMAIL");
        Account account = email == null ? null : accounts.get(email);
        String response = "ERR";
        if (!path.equals("/api/index.php")) {
            action = null; // no such page
        }
        if ("APP_USER".equals(action) && "REGISTER".equals(order) && email != null) {
            if (account != null) {
                response = "FIND_THIS_EMAIL";
            } else {
                account = new Account();
                account.code = newCode();
                accounts.put(email, account);
                response = "OKEY";
            }
        } else if ("APP_USER".equals(action) && "SIGN".equals(order)) {
            response = account == null ? "NO_EMAIL" : account.confirmed ? "OKEY" : "NO_CONFIRM";
        } else if ("APP_USER".equals(action) && "CONFIRM".equals(order)) {
            if (account == null) {
                response = "NO_EMAIL";
            } else if (!account.code.equals(form.get("CODE"))) {
                response = "NOT_MATCH";
            } else if (account.confirmed) {
                response = "IS_ALREADY";
            } else {
                account.confirmed = true;
                response = "OKEY";
            }
        } else if ("EMAIL_CODE".equals(action)) {
            if (account == null) {
                response = "NO_EMAIL";
            } else {
                account.code = newCode();
                response = "OKEY";
            }
        } else if ("SUPPORTER".equals(action) && "JOIN".equals(order)) {
            Supporter supporter = supporters.get(form.get("KEY"));
            if (supporter == null) {
                response = "NO_KEY";
            } else if (account == null) {
                response = "NO_EMAIL";
            } else if (!account.confirmed) {
                response = "CONFIRM_EMAIL";
            } else if (supporter.members.contains(email)) {
                response = "USED_KEY";
            } else if (supporter.members.size() >= supporter.seats) {
                response = "NO_STACK";
            } else {
                supporter.members.add(email);
                response = "OKEY";
            }
        } else if ("SUPPORTER".equals(action) && "LIST".equals(order)) {
            JsonArray list = new JsonArray();
            for (Supporter supporter : supporters.values()) {
                JsonObject item = new JsonObject();
                for (Map.Entry<String, String> field : supporter.fields.entrySet()) {
                    item.addProperty(field.getKey(), field.getValue());
                }
                list.add(item);
            }
            answer.add("SUPPORTERS", list);
            response = "OKEY";
        } else if ("APP_USER".equals(action) && "MSG".equals(order)) {
            Map<String, String> message = messages.get(form.get("MSG_ID"));
            if (message == null) {
                response = "NO_MSG";
            } else {
                for (Map.Entry<String, String> field : message.entrySet()) {
                    answer.addProperty(field.getKey(), field.getValue());
                }
                response = "OKEY";
            }
        }
        answer.addProperty("RESPONSE", response);
        return answer;
    }

    private String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** The form fields of a request: the query string and a url-encoded body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{query, body.toString(StandardCharsets.UTF_8.name())}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
