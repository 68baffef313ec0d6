package it.selvalia.myp3.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the maker's OAuth token endpoint and the REST API behind it, which cannot be had.
 * POST /token issues client-credentials tokens to the one client it was started with; the item
 * store (POST /items, GET /items/{id}, GET /items?field=value) answers only bearers of those tokens.
 */
public class OAuthApiStub extends JsonStub {

    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> items = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger lastId = new AtomicInteger();
    private volatile Map<String, String> lastHeaders;

    public OAuthApiStub(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Headers of the last request that reached the item store, by case-insensitive name. */
    public Map<String, String> lastHeaders() {
        return lastHeaders;
    }

    @Override
    protected void handle(HttpExchange exchange, String method, String path) throws Exception {
        if (path.equals("/token") && method.equals("POST")) {
            token(exchange);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // A missing or unknown bearer token gets 401 with only a JSON error body and no
        // WWW-Authenticate header, which the OAuth 2.0 bearer-token standard requires on such
        // answers.
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7)))
            throw new Status(401, "invalid token");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        lastHeaders = headers;

        if (path.equals("/items") && method.equals("POST")) {
            Map<String, Object> item = jsonBody(exchange);
            String id = String.valueOf(lastId.incrementAndGet());
            item.put("id", id);
            items.put(id, item);
            send(exchange, 200, item);
        } else if (path.equals("/items") && method.equals("GET")) {
            Map<String, String> filter = query(exchange);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> item : items.values()) {
                boolean matches = true;
                for (Map.Entry<String, String> f : filter.entrySet())
                    matches &= f.getValue().equals(String.valueOf(item.get(f.getKey())));
                if (matches) found.add(item);
            }
            send(exchange, found.isEmpty() ? 204 : 200, found.isEmpty() ? null : found);
        } else if (path.startsWith("/items/") && method.equals("GET")) {
            Map<String, Object> item = items.get(path.substring(7));
            if (item == null) throw new Status(404, "no item " + path.substring(7));
            send(exchange, 200, item);
        } else {
            throw new Status(404, "no route " + method + " " + path);
        }
    }

    private void token(HttpExchange exchange) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            throw new Status(401, "invalid_client");
        if (!"client_credentials".equals(form(new String(body(exchange), StandardCharsets.UTF_8)).get("grant_type")))
            throw new Status(400, "unsupported_grant_type");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", token);
        response.put("token_type", "Bearer");
        // Issued tokens are never removed from the set, so each stays valid past the 3600 seconds
        // sent here, which under OAuth 2.0 is the token's lifetime from issue.
        response.put("expires_in", 3600);
        send(exchange, 200, response);
    }

    /** Usage: OAuthApiStub PORT CLIENT_ID CLIENT_SECRET */
    public static void main(String[] args) throws Exception {
        JsonStub stub = new OAuthApiStub(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("OAuth and item API stand-in on " + stub.url() + " (token URL " + stub.url() + "/token)");
    }
}
