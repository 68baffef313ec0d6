package it.selvalia.myp3.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the maker's MyChannel REST service, which cannot be had. It keeps tenants and, for
 * each tenant, communications, contents, receivers and schedules in memory, links them as asked,
 * and on an immediate schedule marks the communication sent and logs the message it would deliver.
 */
public class MyChannelStub extends JsonStub {

    private static final Pattern ROUTE = Pattern.compile("/tenants/?([^/]*)(?:/(communications|contents|receivers|dashboard)/?([^/]*)(?:/(contents|receivers|schedules))?)?/?");

    /** tenant code, then kind (communications, contents, receivers, schedules), then id. */
    private final Map<String, Map<String, Map<String, Map<String, Object>>>> tenants = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    /** The stored objects of one kind for a tenant, by id (empty for an unknown tenant). */
    public Map<String, Map<String, Object>> all(String tenant, String kind) {
        Map<String, Map<String, Map<String, Object>>> kinds = tenants.get(tenant);
        return kinds == null ? Collections.emptyMap() : kinds.get(kind);
    }

    @Override
    protected void handle(HttpExchange exchange, String method, String path) throws Exception {
        Matcher m = ROUTE.matcher(path);
        if (!m.matches()) throw new Status(404, "no route " + path);
        String tenant = m.group(1), kind = m.group(2), id = m.group(3), link = m.group(4);
        if (tenant.isEmpty()) {
            if (!method.equals("POST") || kind != null) throw new Status(404, "no route " + method + " " + path);
            String code = required(jsonBody(exchange), "tenantCode");
            tenants.putIfAbsent(code, newTenant());
            send(exchange, 201, field("tenantCode", code));
            return;
        }
        Map<String, Map<String, Map<String, Object>>> store = tenants.get(tenant);
        if (store == null) throw new Status(404, "no tenant " + tenant);
        if (kind == null && method.equals("GET")) {
            send(exchange, 200, field("tenantCode", tenant));
        } else if ("dashboard".equals(kind) && method.equals("GET")) {
            send(exchange, 200, dashboard(store.get("communications"), query(exchange)));
        } else if (kind != null && id.isEmpty() && method.equals("POST")) {
            send(exchange, 201, field(kind.substring(0, kind.length() - 1) + "Id", create(store, kind, jsonBody(exchange))));
        } else if ("communications".equals(kind) && !id.isEmpty()) {
            Map<String, Object> communication = find(store, "communications", id);
            if (link == null && method.equals("DELETE")) {
                store.get("communications").remove(id);
                send(exchange, 204, null);
            } else if (link != null && method.equals("POST")) {
                linkTo(exchange, store, communication, link);
            } else {
                throw new Status(405, method + " " + path);
            }
        } else {
            throw new Status(404, "no route " + method + " " + path);
        }
    }

    private static Map<String, Map<String, Map<String, Object>>> newTenant() {
        Map<String, Map<String, Map<String, Object>>> store = new ConcurrentHashMap<>();
        for (String kind : new String[] {"communications", "contents", "receivers", "schedules"})
            store.put(kind, Collections.synchronizedMap(new LinkedHashMap<>()));
        return store;
    }

    private String create(Map<String, Map<String, Map<String, Object>>> store, String kind, Map<String, Object> body) {
        if (kind.equals("communications")) {
            required(body, "name");
            requiredList(body, "channels");
            body.put("sent", false);
            body.put("contents", new ArrayList<String>());
            body.put("receivers", new ArrayList<String>());
            body.put("schedules", new ArrayList<String>());
        } else if (kind.equals("contents")) {
            required(body, "type");
            required(body, "tag");
            Object value = body.get("value");
            if (value == null) throw new Status(400, "missing value");
            try {
                Base64.getDecoder().decode(value.toString());
            } catch (IllegalArgumentException e) {
                throw new Status(400, "value is not Base64");
            }
        } else if (kind.equals("receivers")) {
            required(body, "firstName");
            for (Object address : requiredList(body, "addresses")) {
                required((Map<?, ?>) address, "channel");
                required((Map<?, ?>) address, "address");
            }
        } else {
            throw new Status(404, "no route " + kind);
        }
        return save(store, kind, body);
    }

    /** Stores the body under a new id, which it also records in the body. */
    private String save(Map<String, Map<String, Map<String, Object>>> store, String kind, Map<String, Object> body) {
        String id = String.valueOf(lastId.incrementAndGet());
        body.put("id", id);
        store.get(kind).put(id, body);
        return id;
    }

    /** Returns the list field, or answers 400 when it is missing or empty. */
    private static List<?> requiredList(Map<String, Object> body, String field) {
        Object value = body.get(field);
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) throw new Status(400, "missing " + field);
        return (List<?>) value;
    }

    @SuppressWarnings("unchecked")
    private void linkTo(HttpExchange exchange, Map<String, Map<String, Map<String, Object>>> store, Map<String, Object> communication, String link) throws Exception {
        Map<String, Object> body = jsonBody(exchange);
        if (link.equals("schedules")) {
            String type = required(body, "type");
            if (!type.equals("immediate") && !type.equals("time")) throw new Status(400, "unknown schedule type " + type);
            if (type.equals("time")) required(body, "value");
            body.put("communicationId", communication.get("id"));
            String id = save(store, "schedules", body);
            ((List<String>) communication.get("schedules")).add(id);
            if (type.equals("immediate")) deliver(store, communication);
            Map<String, Object> response = field("scheduleId", id);
            response.put("communicationId", communication.get("id"));
            send(exchange, 201, response);
            return;
        }
        String field = link.substring(0, link.length() - 1) + "Id";
        String id = required(body, field);
        find(store, link, id);
        ((List<String>) communication.get(link)).add(id);
        send(exchange, 204, null);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Map<String, Map<String, Map<String, Object>>> store, Map<String, Object> communication) {
        communication.put("sent", true);
        StringBuilder log = new StringBuilder("MyChannel stand-in delivers '" + communication.get("name") + "' on " + communication.get("channels"));
        for (String contentId : (List<String>) communication.get("contents")) {
            Map<String, Object> content = store.get("contents").get(contentId);
            String tag = String.valueOf(content.get("tag"));
            byte[] value = Base64.getDecoder().decode(content.get("value").toString());
            log.append("\n  ").append(tag).append(": ")
               .append(tag.startsWith("Content-Disposition") ? value.length + " bytes" : new String(value, StandardCharsets.UTF_8));
        }
        for (String receiverId : (List<String>) communication.get("receivers")) {
            Map<String, Object> receiver = store.get("receivers").get(receiverId);
            log.append("\n  to ").append(receiver.get("firstName")).append(' ').append(receiver.get("lastName")).append(' ').append(receiver.get("addresses"));
        }
        System.out.println(log);
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, int index, int size) {
        int from = Math.min(all.size(), Math.max(0, (index - 1) * size));
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static Map<String, Object> dashboard(Map<String, Map<String, Object>> communications, Map<String, String> filter) {
        List<Map<String, Object>> matching = new ArrayList<>();
        synchronized (communications) {
            for (Map<String, Object> communication : communications.values()) {
                if (filter.containsKey("communicationId") && !filter.get("communicationId").equals(communication.get("id"))) continue;
                if (filter.containsKey("communicationSent") && !filter.get("communicationSent").equals(String.valueOf(communication.get("sent")))) continue;
                matching.add(communication);
            }
        }
        int index = Integer.parseInt(filter.getOrDefault("pageIndex", "1"));
        int size = Integer.parseInt(filter.getOrDefault("pageSize", "20"));
        Map<String, Object> page = field("totalElements", matching.size());
        page.put("pageIndex", index);
        page.put("pageSize", size);
        page.put("elements", page(matching, index, size));
        return page;
    }

    private static Map<String, Object> find(Map<String, Map<String, Map<String, Object>>> store, String kind, String id) {
        Map<String, Object> found = store.get(kind).get(id);
        if (found == null) throw new Status(404, "no " + kind + " " + id);
        return found;
    }

    /** Usage: MyChannelStub PORT */
    public static void main(String[] args) throws Exception {
        System.out.println("MyChannel stand-in on " + new MyChannelStub().start(Integer.parseInt(args[0])).url());
    }
}
