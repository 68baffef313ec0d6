/*
 * Runs the shared repository contract against this module's mybox classes, which create and look
 * up buckets themselves, and adds tests for that and for S3 through a JVM proxy. The proxy test
 * sets proxy host, port and credentials as system properties and builds a new repository after
 * each change. It restores the saved properties in a finally block.
 */
package it.selvalia.myp3.mybox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class Mybox003Test extends BoxRepositoryContract {

    @Override
    protected void createBucket(Properties settings, String ipa) throws Exception {
        // Buckets are made through the repository itself, so the contract tests exercise
        // createBucket too.
        BoxRepositoryFactory.getInstance(settings).createBucket(ipa);
    }

    @Test
    void bucketsAreCreatedAndFound() throws Exception {
        for (String type : new String[] {"s3", "swift"}) {
            BoxRepository repository = BoxRepositoryFactory.getInstance(settings(type));
            // A fresh name for each type, such as myp3new plus eight hex digits, so the bucket
            // cannot exist before the check.
            String bucket = "myp3new" + UUID.randomUUID().toString().substring(0, 8);
            assertFalse(repository.existsBucket(bucket));
            repository.createBucket(bucket);
            assertTrue(repository.existsBucket(bucket));
        }
    }

    /** Needs the tinyproxy that servers/start.sh starts (settings myp3.proxy.port, .username, .password). */
    @Test
    void s3GoesThroughTheJvmProxy() throws Exception {
        Properties saved = (Properties) System.getProperties().clone();
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", System.getProperty("myp3.proxy.port", "8889"));
            // Emptying the list stops the JDK from bypassing the proxy for local hosts.
            System.setProperty("http.nonProxyHosts", "");
            System.setProperty("proxy.username", System.getProperty("myp3.proxy.username", "myp3"));
            System.setProperty("proxy.password", System.getProperty("myp3.proxy.password", "myp3proxy"));
            // Built after the properties are set, so this repository sees the proxy and its
            // credentials.
            BoxRepository proxied = BoxRepositoryFactory.getInstance(settings("s3"));
            String bucket = "myp3proxy" + UUID.randomUUID().toString().substring(0, 8);
            proxied.createBucket(bucket);
            String id = proxied.put(bucket, new ByteArrayInputStream(DATA), metadata("p.txt", "text/plain"));
            assertArrayEquals(DATA, read(proxied.get(bucket, id)));

            System.setProperty("proxy.password", "wrong");
            // A new repository is built so that the wrong password is the one in use.
            BoxRepository refused = BoxRepositoryFactory.getInstance(settings("s3"));
            assertThrows(RepositoryAccessException.class, () -> refused.get(bucket, id));
            // Both a read and a bucket check must fail, so neither path gets past the proxy
            // without valid credentials.
            assertThrows(RepositoryAccessException.class, () -> refused.existsBucket(bucket));
        } finally {
            // Restores the full property set even when an assertion fails, so other tests see no
            // proxy.
            System.setProperties(saved);
        }
    }
}
