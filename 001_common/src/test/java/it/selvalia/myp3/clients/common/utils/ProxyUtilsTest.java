/*
 * Sends a connector call through a local HTTP proxy chosen by JVM system properties, with the
 * proxy credentials also read from system properties. Each test starts its own OAuth stub and sets
 * the proxy properties first. The snapshot taken at construction is put back afterwards, so later
 * tests see no proxy. One test checks that the call arrives through tinyproxy, the other that a
 * wrong proxy password stops it before the API.
 */
package it.selvalia.myp3.clients.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import it.selvalia.myp3.clients.common.connector.ClientsCommonConnector;
import it.selvalia.myp3.clients.common.exception.ClientsCommonException;
import it.selvalia.myp3.clients.common.invoker.auth.OAuth;
import it.selvalia.myp3.stubs.OAuthApiStub;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Needs the tinyproxy that servers/start.sh starts (settings myp3.proxy.port, .username, .password).
 */
class ProxyUtilsTest {

    /**
     * JUnit makes a new instance for each test, so this snapshot is taken fresh before every test
     * and restore puts back exactly these properties.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private OAuthApiStub api;

    @BeforeEach
    void startApiBehindProxy() throws Exception {
        api = new OAuthApiStub("myp3-client", "s3cret");
        api.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port, user and password come from the myp3 properties when set, otherwise from these
        // defaults.
        System.setProperty("http.proxyPort", System.getProperty("myp3.proxy.port", "8889"));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("proxy.username", System.getProperty("myp3.proxy.username", "myp3"));
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
        api.stop();
    }

    private Map<String, Object> postThroughProxy(String proxyPassword) throws Exception {
        // The password is set before the connector is built, so the call below uses it.
        System.setProperty("proxy.password", proxyPassword);
        ClientsCommonConnector<Map<String, Object>> items = new ClientsCommonConnector<>(api.url() + "/items",
                new OAuth("myp3-client", "s3cret", api.url() + "/token"));
        @SuppressWarnings("unchecked")
        Map<String, Object> posted = (Map<String, Object>) items.postObject(Collections.singletonMap("name", "proxied"), null,
                new TypeReference<Map<String, Object>>() {});
        return posted;
    }

    @Test
    void callsGoThroughTheJvmProxyWithItsCredentials() throws Exception {
        assertEquals("proxied", postThroughProxy(System.getProperty("myp3.proxy.password", "myp3proxy")).get("name"));
        // The proxy adds a Via header naming itself, which shows that the request reached the API
        // through it.
        assertTrue(api.lastHeaders().get("Via").contains("tinyproxy"));
    }

    /** tinyproxy challenges with 407, then refuses wrong credentials with 401; the API is never reached. */
    @Test
    void aWrongProxyPasswordIsRefusedByTheProxy() {
        ClientsCommonException e = assertThrows(ClientsCommonException.class, () -> postThroughProxy("wrong"));
        assertEquals("API returned 401 status code", e.getMessage());
        // The stub is new for this test, so no recorded headers means no request reached it.
        assertNull(api.lastHeaders());
    }
}
