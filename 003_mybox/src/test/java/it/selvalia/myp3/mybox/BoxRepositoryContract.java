/*
 * Defines the repository checks shared by both mybox modules and leaves each subclass to say how a
 * bucket is made. Settings come from the mybox.properties on the class path with only the type
 * replaced, and the factory builds the repository from them. roundTrip drives each write form
 * through read, metadata and delete. The S3, Swift, TLS and alternate-endpoint tests reuse it or
 * its helpers against one bucket name drawn per run, such as myp3 plus eight hex digits.
 */
package it.selvalia.myp3.mybox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The repository operations that both mybox versions share, run by each version's own test against the S3 and Swift
 * servers that servers/start.sh starts and that the shipped mybox.properties names.
 */
public abstract class BoxRepositoryContract {

    /** A bucket or container of this run's own. */
    protected static final String IPA = "myp3" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Every put stores these 13 bytes, so every read and length check compares against them.
     */
    protected static final byte[] DATA = "document body".getBytes(StandardCharsets.UTF_8);

    /** Makes the bucket or container named ipa on the repository that the settings name. */
    protected abstract void createBucket(Properties settings, String ipa) throws Exception;

    /** The shipped mybox.properties with the given type. */
    protected static Properties settings(String type) throws IOException {
        // Loaded afresh on every call, so a test may change its copy without affecting the others.
        Properties settings = new Properties();
        try (InputStream in = BoxRepositoryContract.class.getClassLoader().getResourceAsStream("mybox.properties")) {
            settings.load(in);
        }
        // Only the type is overridden; every other setting comes from the file as shipped.
        settings.setProperty("type", type);
        return settings;
    }

    protected static ContentMetadata metadata(String fileName, String mimeType) {
        ContentMetadata metadata = new ContentMetadata();
        metadata.setFileName(fileName);
        metadata.setMimeType(mimeType);
        // The length is always that of DATA, so this metadata fits only puts of DATA.
        metadata.setLength(DATA.length);
        return metadata;
    }

    protected static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream from the repository is closed here once drained.
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = stream.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Puts with and without a path, reads back, describes, deletes; returns the id of the one kept. */
    protected static String roundTrip(BoxRepository repository) throws Exception {
        // Three write forms: no path, under the docs path, and the deprecated one with only a
        // length; each returns the id to read the item back by.
        String plain = repository.put(IPA, new ByteArrayInputStream(DATA), metadata("plain.txt", "text/plain"));
        String filed = repository.put(IPA, "docs", new ByteArrayInputStream(DATA), metadata("filed.pdf", "application/pdf"));
        @SuppressWarnings("deprecation")
        String byLength = repository.put(IPA, new ByteArrayInputStream(DATA), DATA.length);

        assertArrayEquals(DATA, read(repository.get(IPA, plain)));
        assertArrayEquals(DATA, read(repository.get(IPA, "docs", filed)));
        // Each id must be read with the same path it was stored under.
        assertArrayEquals(DATA, read(repository.get(IPA, byLength)));
        assertEquals("text/plain", repository.getMetadata(IPA, plain).getMimeType());
        ContentMetadata metadata = repository.getMetadata(IPA, "docs", filed);
        assertEquals("filed.pdf", metadata.getFileName());
        assertEquals("application/pdf", metadata.getMimeType());
        assertEquals(DATA.length, metadata.getLength());
        // The length-only put still records a length, though no name or type was given.
        assertEquals(DATA.length, repository.getMetadata(IPA, byLength).getLength());

        repository.delete(IPA, plain);
        repository.delete(IPA, "docs", filed);
        // Deleted items must fail with RepositoryAccessException rather than return empty content.
        assertThrows(RepositoryAccessException.class, () -> repository.get(IPA, plain));
        assertThrows(RepositoryAccessException.class, () -> repository.get(IPA, "docs", filed));
        // The length-only item is left in place so that the S3 test can keep reading its metadata.
        return byLength;
    }

    @Test
    void factoryBuildsTheRepositoryTheSettingsName() throws Exception {
        // With no settings the factory yields the Swift repository.
        assertEquals(OpenStackSwiftBoxRepository.class, BoxRepositoryFactory.getInstance().getClass());
        assertEquals(AmazonS3BoxRepository.class, BoxRepositoryFactory.getInstance(settings("s3")).getClass());
        // openstack is another name for the Swift repository.
        assertEquals(OpenStackSwiftBoxRepository.class, BoxRepositoryFactory.getInstance(settings("openstack")).getClass());
        Properties broken = settings("swift");
        // Without the connection pool size the Swift settings are incomplete, and the factory
        // fails with its creation exception instead of building a repository.
        broken.remove("swift.perRouteConnectionPoolSize");
        assertThrows(BoxRepositoryCreationException.class, () -> BoxRepositoryFactory.getInstance(broken));
    }

    @Test
    void s3StoresReadsDescribesAndDeletes() throws Exception {
        // The bucket must exist before the first put; each subclass makes it its own way.
        createBucket(settings("s3"), IPA);
        BoxRepository repository = BoxRepositoryFactory.getInstance(settings("s3"));
        // The kept id gives the loop below an item whose metadata can be read again and again.
        String kept = roundTrip(repository);
        // more reads of metadata than the client has pooled connections
        for (int i = 0; i < 60; i++) repository.getMetadata(IPA, kept);
    }

    @Test
    void swiftStoresReadsDescribesAndDeletes() throws Exception {
        createBucket(settings("swift"), IPA);
        roundTrip(BoxRepositoryFactory.getInstance(settings("swift")));
    }

    /** Needs the Swift proxy with a self-signed certificate that servers/start.sh starts (setting myp3.swift.tls.endpoint). */
    @Test
    void swiftOverTlsTrustsAnUntrustedCertificateOnlyWhenAllowed() throws Exception {
        // A container of its own, so the TLS run does not touch the one the plain Swift test uses.
        String container = IPA + "tls";
        createBucket(settings("swift"), container);
        Properties tls = settings("swift");
        // Defaults to an https endpoint on port 8443 unless the myp3 property overrides it.
        tls.setProperty("swift.endpoint", System.getProperty("myp3.swift.tls.endpoint", "https://127.0.0.1:8443/auth/v1.0"));
        // With this flag set the repository accepts the proxy's self-signed certificate.
        tls.setProperty("swift.allowUntrustedSSLConnections", "true");
        BoxRepository repository = BoxRepositoryFactory.getInstance(tls);
        String id = repository.put(container, new ByteArrayInputStream(DATA), metadata("tls.txt", "text/plain"));
        assertArrayEquals(DATA, read(repository.get(container, id)));

        // The same settings are reused with the flag off, and a new repository is built from them.
        tls.setProperty("swift.allowUntrustedSSLConnections", "false");
        // Without the flag the certificate is refused, and the read fails with
        // RepositoryAccessException.
        assertThrows(RepositoryAccessException.class, () -> BoxRepositoryFactory.getInstance(tls).get(container, id));
    }

    @Test
    void swiftGetFallsBackToTheAlternateEndpoints() throws Exception {
        Properties alternate = settings("swift");
        // The first entry of the comma list becomes the main endpoint and the list is emptied, so
        // this repository talks only to that one server.
        alternate.setProperty("swift.endpoint", alternate.getProperty("swift.alternateEndpoints").split(",")[0]);
        alternate.setProperty("swift.alternateEndpoints", "");
        createBucket(alternate, IPA);
        // The item is stored only through the alternate endpoint.
        String id = BoxRepositoryFactory.getInstance(alternate).put(IPA, "docs", new ByteArrayInputStream(DATA), metadata("alt.txt", "text/plain"));

        BoxRepository main = BoxRepositoryFactory.getInstance(settings("swift"));
        // The main repository reaches the item only by trying its alternate endpoints after the
        // main one.
        assertArrayEquals(DATA, read(main.get(IPA, "docs", id)));
        // A missing id still fails once every endpoint has been tried.
        assertThrows(RepositoryAccessException.class, () -> main.get(IPA, "docs", "missing" + id));
    }
}
