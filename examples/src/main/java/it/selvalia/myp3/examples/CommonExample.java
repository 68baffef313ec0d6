/*
 * Walks through ClientsCommonConnector against an items REST API behind client-credentials OAuth.
 * It posts two items, reads the first back by the id the server gave it, searches by kind, and
 * downloads the first item's bytes. Every connector shares the one OAuth object and gets a full
 * resource URL; the TypeReference given to each call names the Java type expected back.
 */
package it.selvalia.myp3.examples;

import com.fasterxml.jackson.core.type.TypeReference;

import it.selvalia.myp3.clients.common.connector.ClientsCommonConnector;
import it.selvalia.myp3.clients.common.invoker.auth.OAuth;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Usage: CommonExample TOKEN_URL CLIENT_ID CLIENT_SECRET API_BASE_URL */
public class CommonExample {

    public static void main(String[] args) throws Exception {
        // The usage line lists TOKEN_URL first, but the constructor receives args[1], args[2] and
        // then args[0].
        OAuth oauth = new OAuth(args[1], args[2], args[0]);
        TypeReference<Map<String, Object>> item = new TypeReference<Map<String, Object>>() {};
        ClientsCommonConnector<Map<String, Object>> items = new ClientsCommonConnector<>(args[3] + "/items", oauth);

        Map<String, Object> first = new HashMap<>();
        first.put("name", "minutes");
        first.put("kind", "report");
        Object posted = items.postObject(first, null, item);
        System.out.println("posted: " + posted);
        System.out.println("posted: " + items.postObject(Collections.singletonMap("kind", "invoice"), null, item));

        // The id comes from the map the first post returned; if that map has no id, String.valueOf
        // gives "null" and the later URLs end in /null.
        String id = String.valueOf(((Map<?, ?>) posted).get("id"));
        System.out.println("got: " + items.get("/" + id, item));
        List<Map<String, Object>> reports = new ClientsCommonConnector<List<Map<String, Object>>>(args[3] + "/items", oauth)
                .get(null, Collections.singletonMap("kind", "report"), null, null, null, new TypeReference<List<Map<String, Object>>>() {});
        System.out.println("found: " + reports);
        byte[] bytes = new ClientsCommonConnector<Void>(args[3] + "/items/" + id, oauth).download();
        System.out.println("downloaded: " + new String(bytes, StandardCharsets.UTF_8));
    }
}
