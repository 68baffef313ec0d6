package it.selvalia.myp3.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in base: a JDK HttpServer on loopback that answers JSON from what it keeps in memory.
 * A handler throws {@link Status} to answer with an error code.
 */
public abstract class JsonStub {

    protected static final ObjectMapper JSON = new ObjectMapper();

    private HttpServer server;

    /** Answers one exchange; the path is the request path, the method its HTTP method. */
    protected abstract void handle(HttpExchange exchange, String method, String path) throws Exception;

    /** Starts on the given port of 127.0.0.1 (0 picks a free one) and returns this stub. */
    public JsonStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            } catch (Status s) {
                send(exchange, s.code, field("error", s.getMessage()));
            } catch (Exception e) {
                send(exchange, 400, field("error", String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** A JSON object of one field. */
    protected static Map<String, Object> field(String name, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(name, value);
        return map;
    }

    /** Sends the body as JSON; a null body sends no content. */
    protected static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? null : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    protected static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> jsonBody(HttpExchange exchange) throws IOException {
        return JSON.readValue(body(exchange), LinkedHashMap.class);
    }

    /** Decodes a form or query string, e.g. "a=1&b=x+y" gives a=1, b="x y". */
    protected static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    protected static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Returns the field, or answers 400 when it is missing or blank. */
    protected static String required(Map<?, ?> body, String field) {
        Object value = body.get(field);
        if (value == null || value.toString().trim().isEmpty()) throw new Status(400, "missing " + field);
        return value.toString();
    }

    /** Ends a request with the given status code. */
    public static class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
