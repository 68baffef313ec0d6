/*
 * Runs the generic JSON connector end to end against an in-process OAuth stub that serves a token
 * endpoint and an items resource. One stub is started for the whole class and stopped after it, so
 * items posted by one test stay visible to the others. Each connector gets its token through an
 * OAuth object aimed at the stub's /token path. The tests cover posting and reading back, filtered
 * search with extra headers, raw download, refusal on a wrong secret, error statuses, an unhandled
 * method, and whether token requests leave descriptors open.
 */
package it.selvalia.myp3.clients.common.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.selvalia.myp3.clients.common.api.ClientsCommonInternalApi;
import it.selvalia.myp3.clients.common.exception.ClientsCommonException;
import it.selvalia.myp3.clients.common.invoker.auth.OAuth;
import it.selvalia.myp3.stubs.OAuthApiStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientsCommonConnectorTest {

    /**
     * Type tokens for Jackson: ITEM decodes one JSON object and ITEMS a JSON array of objects,
     * each into maps keyed by member name.
     */
    private static final TypeReference<Map<String, Object>> ITEM = new TypeReference<Map<String, Object>>() {};
    private static final TypeReference<List<Map<String, Object>>> ITEMS = new TypeReference<List<Map<String, Object>>>() {};

    /**
     * Shared by every test and never reset between them, so stored items and recorded headers
     * carry over from one test to the next.
     */
    private static OAuthApiStub api;

    @BeforeAll
    static void startApi() throws Exception {
        // These credentials match what oauth sends with the secret s3cret; the wrong-secret test
        // relies on any other secret being refused.
        api = new OAuthApiStub("myp3-client", "s3cret");
        // Port 0 is passed, and every URL below is built from api.url(), so no fixed port is
        // assumed.
        api.start(0);
    }

    @AfterAll
    static void stopApi() {
        api.stop();
    }

    /**
     * Builds a fresh OAuth for each call, so every connector asks the stub's token path for its
     * token on its own.
     */
    static OAuth oauth(String secret) {
        return new OAuth("myp3-client", secret, api.url() + "/token");
    }

    /**
     * LinkedHashMap keeps name before kind, the order in which the item is serialized.
     */
    static Map<String, Object> item(String name, String kind) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("kind", kind);
        return item;
    }

    /**
     * postObject returns Object, so the decoded map is cast here; ITEM tells the connector to
     * decode the reply into a map.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> post(ClientsCommonConnector<Map<String, Object>> items, Map<String, Object> item) throws Exception {
        return (Map<String, Object>) items.postObject(item, null, ITEM);
    }

    @Test
    void postsAndReadsBackItemsWithAnOAuthToken() throws Exception {
        ClientsCommonConnector<Map<String, Object>> items = new ClientsCommonConnector<>(api.url() + "/items", oauth("s3cret"));
        // The accented name checks that non-ASCII text survives the JSON round trip in both
        // directions.
        Map<String, Object> posted = post(items, item("caffè già finito", "report"));
        // The long form of postObject also takes query parameters and headers; a parameter with a
        // null value and an empty header map must not break the call.
        @SuppressWarnings("unchecked")
        Map<String, Object> second = (Map<String, Object>) items.postObject(item("beta", "invoice"), null,
                Collections.singletonMap("ignored", null), new HashMap<>(), null, null, ITEM);

        // The stub gives each posted item an id, and a get on "/" plus that id returns the same
        // item.
        assertEquals("caffè già finito", items.get("/" + posted.get("id"), ITEM).get("name"));

        ClientsCommonConnector<List<Map<String, Object>>> search = new ClientsCommonConnector<>(api.url() + "/items", oauth("s3cret"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Request-Id", "r-42");
        // A null path searches the base path itself, with kind=invoice as a query parameter and
        // the caller's header sent along.
        List<Map<String, Object>> found = search.get(null, Collections.singletonMap("kind", "invoice"), headers, null, null, ITEMS);
        // Only the beta item has kind invoice, since the other tests post report and scan items
        // into the same stub, so exactly that one item is found.
        assertEquals(Collections.singletonList(second), found);
        assertEquals("r-42", api.lastHeaders().get("X-Request-Id"));
        // Accept is added by the connector, not by the caller's header map.
        assertEquals("application/json", api.lastHeaders().get("Accept"));
    }

    /** Counts this process's open files (sockets among them) on Linux. */
    static int openFiles() {
        // Each entry under /proc/self/fd is one open descriptor, so this count works only where
        // that directory exists.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    void tokenRequestsCloseTheirConnections() throws Exception {
        // The baseline is taken before any token request, so only descriptors opened by the loop
        // count.
        int before = openFiles();
        for (int i = 0; i < 30; i++) {
            Map<String, String> headers = new HashMap<>();
            oauth("s3cret").applyToParams(new ArrayList<>(), headers);
            assertTrue(headers.containsKey("Authorization"));
        }
        // Descriptors may take a moment to be released, so the count is polled every 100 ms for up
        // to 50 tries, about five seconds. If each of the 30 requests kept a socket, growth would
        // stay near 30, far over the limit of 10.
        for (int wait = 0; wait < 50 && openFiles() - before >= 10; wait++) Thread.sleep(100);
        assertTrue(openFiles() - before < 10, "open files grew by " + (openFiles() - before));
    }

    @Test
    void wrongSecretSendsNoTokenAndTheApiRefuses() {
        ClientsCommonConnector<Map<String, Object>> items = new ClientsCommonConnector<>(api.url() + "/items", oauth("wrong"));
        ClientsCommonException e = assertThrows(ClientsCommonException.class, () -> post(items, item("gamma", "report")));
        // A refused token means no Authorization header is sent, and the items endpoint's 401
        // surfaces with this exact message.
        assertEquals("API returned 401 status code", e.getMessage());
    }

    @Test
    void downloadsTheRawBytesOfTheBasePath() throws Exception {
        Map<String, Object> posted = post(new ClientsCommonConnector<>(api.url() + "/items", oauth("s3cret")), item("delta", "scan"));
        // A Void connector is enough for download, which returns the body bytes of the base path
        // itself, here one item's URL.
        byte[] bytes = new ClientsCommonConnector<Void>(api.url() + "/items/" + posted.get("id"), oauth("s3cret")).download();
        // Jackson's default compact output of the same map must match byte for byte, so the stored
        // item comes back with the same member order and no added whitespace.
        assertArrayEquals(new ObjectMapper().writeValueAsBytes(posted), bytes);
    }

    @Test
    void errorStatusesAndUnknownMethods() throws Exception {
        ClientsCommonConnector<List<Map<String, Object>>> search = new ClientsCommonConnector<>(api.url() + "/items", oauth("s3cret"));
        // A search that matches nothing yields null rather than an empty list.
        assertNull(search.get(null, Collections.singletonMap("kind", "none-such"), null, null, null, ITEMS));

        ClientsCommonConnector<Map<String, Object>> items = new ClientsCommonConnector<>(api.url() + "/items", oauth("s3cret"));
        // An unknown id ends in an exception, not in a null result.
        assertThrows(ClientsCommonException.class, () -> items.get("/999999", ITEM));

        // invokeAPI is called directly to reach a method the connector never sends, and PATCH is
        // rejected with this message.
        ClientsCommonException e = assertThrows(ClientsCommonException.class, () -> new ClientsCommonInternalApi(api.url())
                .invokeAPI("/items", "PATCH", new ArrayList<>(), null, new HashMap<>(), null, oauth("s3cret"), ITEM));
        assertEquals("Method PATCH not handled", e.getMessage());
    }
}
