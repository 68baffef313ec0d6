package it.selvalia.myp3.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the maker's MyConfig service, which cannot be had. It loads a JSON array of items
 * ({"code", "value"}) at start and serves GET /getItem?code= (the item with that code) and
 * GET /getItemList?code= (the items whose code begins with that code and a dot), 404 when none.
 */
public class MyConfigStub extends JsonStub {

    private final List<Map<String, String>> items;

    /** Loads the items from the stream, or from the shipped myconfig-items.json when it is null. */
    public MyConfigStub(InputStream data) throws Exception {
        try (InputStream in = data != null ? data : MyConfigStub.class.getResourceAsStream("/myconfig-items.json")) {
            items = JSON.readValue(in, new TypeReference<List<Map<String, String>>>() {});
        }
    }

    @Override
    protected void handle(HttpExchange exchange, String method, String path) throws Exception {
        if (!method.equals("GET") || !(path.equals("/getItem") || path.equals("/getItemList")))
            throw new Status(404, "no route " + method + " " + path);
        String code = required(query(exchange), "code");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> item : items) {
            if (path.equals("/getItem") ? item.get("code").equals(code) : item.get("code").startsWith(code + "."))
                found.add(item);
        }
        if (found.isEmpty()) throw new Status(404, "no item " + code);
        send(exchange, 200, path.equals("/getItem") ? found.get(0) : found);
    }

    /** Usage: MyConfigStub PORT [ITEMS_JSON_FILE] */
    public static void main(String[] args) throws Exception {
        InputStream data = args.length > 1 ? new FileInputStream(args[1]) : null;
        System.out.println("MyConfig stand-in on " + new MyConfigStub(data).start(Integer.parseInt(args[0])).url());
    }
}
