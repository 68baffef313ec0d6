/*
 * Stores documents in OpenStack Swift, using the organization code as the container name and a
 * random id as the object name, with an optional path prefix. Authentication is lazy: the first
 * call against an endpoint builds a pooled HTTP client and an Account through an external token
 * request and caches it by endpoint URL. Writes, metadata reads and deletes use only the main
 * endpoint. Content reads that fail with NotFoundException are retried on the alternate endpoints
 * in order. All failures are wrapped in RepositoryAccessException.
 */
package it.selvalia.myp3.mybox;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.javaswift.joss.client.factory.AccountConfig;
import org.javaswift.joss.client.factory.AccountFactory;
import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.command.shared.identity.access.AccessBasic;
import org.javaswift.joss.exception.NotFoundException;
import org.javaswift.joss.model.Account;
import org.javaswift.joss.model.StoredObject;

/**
 * Concrete implementation of the object storage using OpenStack Swift technology.
 */
public class OpenStackSwiftBoxRepository implements BoxRepository {
	
	/**
	 * Maps an endpoint URL to its authenticated Account. Entries are added only by
	 * ensureAuthenticatedClient and are never removed, and the concurrent map lets the unlocked
	 * lookups run at the same time as a write.
	 */
	private Map<String, Account> client;

	private String endpoint;

    /**
     * Only the eight-argument constructor sets this field; with the other constructors it stays
     * null, and retry then fails at once.
     */
    private String[] alternateEndpoints;

	private String username;

	private String password;

	private String key;

    private boolean isUntrustedSSLConnectionAllowed;

    private int connectionPoolSize;

    private int perRouteConnectionPoolSize;

	/**
	 * This lock is static, so account creation is serialized across all instances, not just within
	 * one.
	 */
	private static Object guard = new Object();

    public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key) {
        // Defaults: certificate validation stays on, and both pool sizes are 100. The argument
        // order is per-route size first, then total size.
        this(endpoint, username, password, key, false, 100, 100);
    }

    public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key, boolean isUntrustedSSLConnectionAllowed) {
        this(endpoint, username, password, key, isUntrustedSSLConnectionAllowed, 100, 100);
    }

    /**
     * Initializes a new instance of OpenStackSwiftBoxRepository with the provided details about authenticating the requests and how
     * to manage the http connections
     * 
     * @param endpoint The object storage url
     * @param username The username to be used during authentication
     * @param password The password to be used during authentication
     * @param key The key to be used during authentication
     * @param isUntrustedSSLConnectionAllowed flag to signal whether default certificate validation should be disabled
     * @param perRouteConnectionPoolSize number of available connections per route/target endpoint
     * @param connectionPoolSize number of total available connections (shared between every target endpoints) 
     */
    public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key, boolean isUntrustedSSLConnectionAllowed, int perRouteConnectionPoolSize, int connectionPoolSize) {
		this.endpoint = endpoint;
		this.username = username;
		this.password = password;
        this.key = key;
        this.isUntrustedSSLConnectionAllowed = isUntrustedSSLConnectionAllowed;
        this.connectionPoolSize = connectionPoolSize;
        this.perRouteConnectionPoolSize = perRouteConnectionPoolSize;

		// No network access happens here; authentication waits until the first repository call.
		this.client = new ConcurrentHashMap<String, Account>();
	}

    /**
     * Initializes a new instance of OpenStackSwiftBoxRepository with the provided details about authenticating the requests and how
     * to manage the http connections
     * 
     * @param endpoint The object storage url
     * @param username The username to be used during authentication
     * @param password The password to be used during authentication
     * @param key The key to be used during authentication
     * @param isUntrustedSSLConnectionAllowed flag to signal whether default certificate validation should be disabled
     * @param alternateEndpoints The alternate endpoints to be used when the main endpoint is down
     * @param perRouteConnectionPoolSize number of available connections per route/target endpoint
     * @param connectionPoolSize number of total available connections (shared between every target endpoints)
     */
    public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key, boolean isUntrustedSSLConnectionAllowed, String[] alternateEndpoints, int perRouteConnectionPoolSize, int connectionPoolSize) { 
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        this.key = key;
        this.isUntrustedSSLConnectionAllowed = isUntrustedSSLConnectionAllowed;
        this.connectionPoolSize = connectionPoolSize;
        this.perRouteConnectionPoolSize = perRouteConnectionPoolSize;
        this.alternateEndpoints = alternateEndpoints;

        // As in the other constructor, the map starts empty and each endpoint is authenticated on
        // first use.
        this.client = new ConcurrentHashMap<String, Account>();
    }

    @Override
    @Deprecated
    public String put(String ipa, InputStream data, long length) throws RepositoryAccessException {
        // Only the length is set on the metadata, and the object is stored without a path.
        return put(ipa, null, data, new ContentMetadata() {
            {
                setLength(length);
            }
        });
    }

    @Override
    public String put(String ipa, String path, InputStream data, ContentMetadata metadata) throws RepositoryAccessException {
        try {
            ensureAuthenticatedClient();

            String id = UUID.randomUUID().toString().replaceAll("-", "");
            String fullId = new String(id);
            // The path is joined with no separator: "docs/" gives "docs/<id>", while "docs" gives
            // "docs<id>". Callers must add any slash themselves.
            if (StringUtils.isNotBlank(path)) fullId = path.concat(fullId);

            StoredObject object = client.get(endpoint).getContainer(ipa).getObject(fullId);
            // The content is uploaded before the metadata is set. If setMetadata fails, the
            // uploaded object stays in the container while the caller gets an exception.
            object.uploadObject(data);

            // "length" is always stored. filename and mimetype are stored only when not empty, so
            // getMetadata may return null for them.
            Map<String, Object> storedObjectMetadata = new HashMap<String, Object>() {{
                put("length", String.valueOf(metadata.getLength()));
            }};
            if (StringUtils.isNotEmpty(metadata.getFileName()))
                storedObjectMetadata.put("filename", metadata.getFileName());
            if (StringUtils.isNotEmpty(metadata.getMimeType()))
                storedObjectMetadata.put("mimetype", metadata.getMimeType());
            object.setMetadata(storedObjectMetadata);

            return id;

        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    @Override
    public String put(String ipa, InputStream data, ContentMetadata metadata) throws RepositoryAccessException {
        return put(ipa, null, data, metadata);
    }

    @Override
    public InputStream get(String ipa, String id) throws RepositoryAccessException {
        return get(ipa, null, id);
    }

    @Override
    public InputStream get(String ipa, String path, String id) throws RepositoryAccessException {
        try {
            ensureAuthenticatedClient();

            String fullId = new String(id);
            if (StringUtils.isNotBlank(path)) fullId = path.concat(fullId);

            return client.get(endpoint).getContainer(ipa).getObject(fullId).downloadObjectAsInputStream();

        } catch (NotFoundException e) {
            // Only a missing object or container on the main endpoint starts the fallback,
            // beginning with alternate index 0. The full name is rebuilt here the same way as
            // fullId above.
            return retry(ipa, StringUtils.isNotBlank(path) ? path.concat(id) : id, 0, e);
        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    @Override
    public ContentMetadata getMetadata(String ipa, String path, String id) throws RepositoryAccessException {
        try {
            ensureAuthenticatedClient();

            String fullId = new String(id);
            if (StringUtils.isNotBlank(path)) fullId = path.concat(fullId);

            StoredObject object = client.get(endpoint).getContainer(ipa).getObject(fullId);
            return new ContentMetadata() {
                {
                    // Objects.toString with a null default turns an absent entry into null instead
                    // of the string "null".
                    setFileName(Objects.toString(object.getMetadata("filename"), null));
                    setMimeType(Objects.toString(object.getMetadata("mimetype"), null));
                    // A missing "length" entry throws NullPointerException here, and the catch
                    // below wraps it.
                    setLength(Long.parseLong(object.getMetadata("length").toString()));
                }
            };
        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    @Override
    public ContentMetadata getMetadata(String ipa, String id) throws RepositoryAccessException {
        return getMetadata(ipa, null, id);
    }

    @Override
    public void delete(String ipa, String id) throws RepositoryAccessException {
        delete(ipa, null, id);
    }

    @Override
    public void delete(String ipa, String path, String id) throws RepositoryAccessException {
        try {
            ensureAuthenticatedClient();

            String fullId = new String(id);
            if (StringUtils.isNotBlank(path)) fullId = path.concat(fullId);

            // Deletes only on the main endpoint; copies on the alternates are not touched.
            client.get(endpoint).getContainer(ipa).getObject(fullId).delete();

        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

	private void ensureAuthenticatedClient() throws RepositoryAccessException {
		try {
			// This overload turns the checked SSL setup exceptions, and any runtime failure, into
			// RepositoryAccessException for the public methods.
			ensureAuthenticatedClient(endpoint);
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}

    private void ensureAuthenticatedClient(String endpoint)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // A lock-free fast path: once an endpoint is cached, later calls return without taking the
        // lock.
        if (client.get(endpoint) != null)
            return;

        synchronized (guard) {
            // The check is repeated under the lock so that two threads racing on first use do not
            // both build an account for the same endpoint.
            if (client.get(endpoint) != null)
                return;

            HttpClientBuilder builder = HttpClientBuilder.create();
            SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();

            // When the flag is set, the trust strategy returns true for every certificate chain;
            // otherwise the library's default socket factory is kept.
            if (isUntrustedSSLConnectionAllowed) {
                SSLContextBuilder sslContextBuilder = new SSLContextBuilder() {
                    {
                        loadTrustMaterial(null, (chain, authType) -> true);
                    }
                };
                
                sslSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build());
            }

            // Each timeout is 20000 ms, or 20 seconds: reading the socket, opening a connection
            // and leasing one from the pool.
            RequestConfig.Builder requestBuilder = RequestConfig.custom()
                .setSocketTimeout(20000)
                .setConnectTimeout(20000)
                .setConnectionRequestTimeout(20000);
            // the connection manager takes the socket factories (the builder ignores its own once a manager is set)
            builder.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslSocketFactory).build()) {{
                // The pool caps connections per target route and across all routes with the
                // configured sizes.
                setDefaultMaxPerRoute(OpenStackSwiftBoxRepository.this.perRouteConnectionPoolSize);
                setMaxTotal(OpenStackSwiftBoxRepository.this.connectionPoolSize);
            }});
            builder.setDefaultRequestConfig(requestBuilder.build());

            final HttpClient httpClient = builder.build();

            // Uses external authentication: the library obtains its token and storage URL from the
            // access provider below, and reauthentication is enabled so that an expired token is
            // renewed.
            AccountConfig configuration = new AccountConfig() {
                {
                    setDisableSslValidation(OpenStackSwiftBoxRepository.this.isUntrustedSSLConnectionAllowed);
                    setAllowReauthenticate(true); //that's the automatic retry when invalid token for instance
                    setMock(false);
                    setAuthenticationMethod(AuthenticationMethod.EXTERNAL);
                    setAccessProvider(() -> {
                        // Inside this lambda, endpoint is the method parameter, not the field, so
                        // an alternate endpoint is authenticated against its own URL.
                        HttpGet request = new HttpGet(endpoint);
                        // Sends the credentials as headers: "user:password" in X-Auth-User and the
                        // key in X-Auth-Key.
                        request.setHeader("X-Auth-User", String.format("%s:%s", OpenStackSwiftBoxRepository.this.username,
                                OpenStackSwiftBoxRepository.this.password));
                        request.setHeader("X-Auth-Key", OpenStackSwiftBoxRepository.this.key);
                        try {
                            HttpResponse response = httpClient.execute(request);
                            EntityUtils.consume(response.getEntity()); // releases the connection; the headers stay readable
                            // Only 200 and 204 count as success; any other status stops here,
                            // before the headers are read.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                throw new Exception("Authentication returned an invalid status code");
                            }
                            
                            // If either header is missing, getFirstHeader returns null and the
                            // NullPointerException is wrapped by the catch below.
                            final String token = response.getFirstHeader("X-Auth-Token").getValue();
                            final String url = response.getFirstHeader("X-Storage-Url").getValue();

                            return new AccessBasic() {{
                                setToken(token);
                                setUrl(url);
                            }};

                        } catch (Exception e) {
                            // The provider cannot throw checked exceptions, so every failure is
                            // rethrown unchecked and reaches the public methods through the
                            // wrapping there.
                            throw new RuntimeException(e);                            
                        }
                    });
                }
            };

			// The new Account, which shares the pooled HTTP client, is cached under the endpoint
			// being authenticated; later calls for that URL reuse it.
			client.put(endpoint, new AccountFactory(configuration)
                .setAuthUrl(endpoint)
                .setAuthenticationMethod(AuthenticationMethod.EXTERNAL)
                .setHttpClient(httpClient)
                .createAccount());
		}
    }

    /**
     * Tries alternateEndpoints[currentEndpoint] and, on any failure, moves to the next index. With
     * two alternates that both fail, index 0, then 1, then 2 is reached; since 2 >= 2, it throws
     * with the exception from index 1.
     */
    private InputStream retry(final String ipa, final String id, final int currentEndpoint, Exception exception) throws RepositoryAccessException {
        if (alternateEndpoints == null || currentEndpoint >= alternateEndpoints.length)
            throw new RepositoryAccessException(exception);

        try {
            ensureAuthenticatedClient(alternateEndpoints[currentEndpoint]);

            // id is already the full object name, including any path prefix, as built by the
            // caller.
            return client.get(alternateEndpoints[currentEndpoint]).getContainer(ipa).getObject(id).downloadObjectAsInputStream();

        } catch (Exception e) {
            // Any exception counts as a failure here, including authentication or SSL setup
            // errors, not only NotFoundException.
            return retry(ipa, id, currentEndpoint + 1, e);
        }
    }
}
