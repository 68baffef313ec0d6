/*
 * Stores and reads binary content in OpenStack Swift through the JOSS library, keeping one
 * authenticated Account per endpoint URL in the client map. Every operation first calls
 * ensureAuthenticatedClient, which builds the Account for the primary endpoint on first use, then
 * addresses the container named exactly by ipa and an object key of path plus id. A get that finds
 * nothing on the primary endpoint walks alternateEndpoints through retry; all other failures
 * become RepositoryAccessException. put writes the content, then a separate metadata update that
 * getMetadata reads back.
 */
package it.selvalia.myp3.mybox;

import it.selvalia.myp3.clients.common.models.ProxyModel;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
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
import org.javaswift.joss.model.Container;
import org.javaswift.joss.model.StoredObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenStackSwiftBoxRepository implements BoxRepository {
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenStackSwiftBoxRepository.class);

  /**
   * Maps an endpoint URL to its Account; filled lazily by ensureAuthenticatedClient and never
   * cleared, so each endpoint's Account is built once per instance.
   */
  private Map<String, Account> client;
  private String endpoint;
  /**
   * Tried in order by retry when a get misses on the primary endpoint; null when a constructor
   * without alternates is used.
   */
  private String[] alternateEndpoints;
  private String username;
  private String password;
  private String key;
  private boolean isUntrustedSSLConnectionAllowed;
  private int connectionPoolSize;
  private int perRouteConnectionPoolSize;

  /**
   * Static, so Account creation is serialized across every instance in the JVM, not just this one.
   */
  private static Object guard = new Object(); // account factory synchronization


  /**
   * Defaults: certificate validation kept, no alternate endpoints, both pool limits 100.
   */
  public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key) {
    this(endpoint, username, password, key, false, 100, 100);
  }

  public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key, boolean isUntrustedSSLConnectionAllowed) {
    this(endpoint, username, password, key, isUntrustedSSLConnectionAllowed, 100, 100);
  }

  public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key, boolean isUntrustedSSLConnectionAllowed, int perRouteConnectionPoolSize, int connectionPoolSize) {
    this.endpoint = endpoint;
    this.username = username;
    this.password = password;
    this.key = key;
    this.isUntrustedSSLConnectionAllowed = isUntrustedSSLConnectionAllowed;
    this.connectionPoolSize = connectionPoolSize;
    this.perRouteConnectionPoolSize = perRouteConnectionPoolSize;
    // No network work happens here; the first operation authenticates.
    client = new ConcurrentHashMap<>();
  }

  public OpenStackSwiftBoxRepository(String endpoint, String username, String password, String key, boolean isUntrustedSSLConnectionAllowed, String[] alternateEndpoints, int perRouteConnectionPoolSize, int connectionPoolSize) {
    this.endpoint = endpoint;
    this.username = username;
    this.password = password;
    this.key = key;
    this.isUntrustedSSLConnectionAllowed = isUntrustedSSLConnectionAllowed;
    this.connectionPoolSize = connectionPoolSize;
    this.perRouteConnectionPoolSize = perRouteConnectionPoolSize;
    // BoxRepositoryFactory uses this constructor; the array is kept as given.
    this.alternateEndpoints = alternateEndpoints;
    client = new ConcurrentHashMap<>();
  }

  @Deprecated
  @Override
  public String put(final String ipa, InputStream data, final long length) throws RepositoryAccessException {
    return this.put(ipa, null, data, new ContentMetadata() {{
      setLength(length);
    }});
  }

  @Override
  public String put(String ipa, String path, InputStream data, final ContentMetadata metadata) throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient();
      // 32 hex characters from a random UUID; only this id is returned, so the caller must pass
      // the same path again.
      String id = UUID.randomUUID().toString().replaceAll("-", "");
      String fullId = new String(id);
      if (StringUtils.isNotBlank(path)) {
        // The path is prepended with no separator: path "docs/" and id "ab12" give "docs/ab12",
        // while path "docs" gives "docsab12".
        fullId = path.concat(fullId);
      }
      StoredObject object = this.client.get(this.endpoint).getContainer(ipa).getObject(fullId);
      // Content and metadata are two separate requests: if setMetadata fails, the uploaded object
      // remains while the call still throws.
      object.uploadObject(data);

      Map<String, Object> storedObjectMetadata = new HashMap<String, Object>() {{
        put("length", String.valueOf(metadata.getLength()));
      }};
      // Length is always stored; filename and mimetype only when non-empty, so getMetadata returns
      // null for them.
      if (StringUtils.isNotEmpty(metadata.getFileName())) storedObjectMetadata.put("filename", metadata.getFileName());
      if (StringUtils.isNotEmpty(metadata.getMimeType())) storedObjectMetadata.put("mimetype", metadata.getMimeType());
      object.setMetadata(storedObjectMetadata);
      return id;
    } catch (Exception e) {
      throw new RepositoryAccessException(e);
    }
  }

  @Override
  public String put(String ipa, InputStream data, ContentMetadata metadata) throws RepositoryAccessException {
    return this.put(ipa, null, data, metadata);
  }

  @Override
  public InputStream get(String ipa, String id) throws RepositoryAccessException {
    return this.get(ipa, null, id);
  }

  @Override
  public InputStream get(String ipa, String path, String id) throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient();
      String fullId = new String(id);
      if (StringUtils.isNotBlank(path)) {
        fullId = path.concat(fullId);
      }
      // The stream comes straight from JOSS; the caller is responsible for closing it.
      return this.client.get(this.endpoint).getContainer(ipa).getObject(fullId).downloadObjectAsInputStream();
    } catch (NotFoundException e) {
      // The key is rebuilt exactly as fullId above, and the search starts at alternate index 0.
      return this.retry(ipa, StringUtils.isNotBlank(path) ? path.concat(id) : id, 0, e);
    } catch (Exception e) {
      throw new RepositoryAccessException(e);
    }
  }

  @Override
  public ContentMetadata getMetadata(String ipa, String path, String id) throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient();
      String fullId = new String(id);
      if (StringUtils.isNotBlank(path)) {
        fullId = path.concat(fullId);
      }
      final StoredObject object = this.client.get(this.endpoint).getContainer(ipa).getObject(fullId);
      return new ContentMetadata() {{
        // Objects.toString with a null default keeps an absent entry as null rather than the
        // string "null".
        setFileName(Objects.toString(object.getMetadata("filename"), null));
        setMimeType(Objects.toString(object.getMetadata("mimetype"), null));
        // A missing length entry throws here and is reported as RepositoryAccessException.
        setLength(Long.parseLong(object.getMetadata("length").toString()));
      }};
    } catch (Exception e) {
      throw new RepositoryAccessException(e);
    }
  }

  @Override
  public ContentMetadata getMetadata(String ipa, String id) throws RepositoryAccessException {
    return this.getMetadata(ipa, null, id);
  }

  @Override
  public void delete(String ipa, String id) throws RepositoryAccessException {
    this.delete(ipa, null, id);
  }

  @Override
  public void delete(String ipa, String path, String id) throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient();
      String fullId = new String(id);
      if (StringUtils.isNotBlank(path)) {
        fullId = path.concat(fullId);
      }
      // Same key rule as put, so the path must match the one used when storing.
      this.client.get(this.endpoint).getContainer(ipa).getObject(fullId).delete();
    } catch (Exception e) {
      throw new RepositoryAccessException(e);
    }
  }

  /**
   * Turns the checked TLS and URI exceptions of the endpoint variant into
   * RepositoryAccessException for the public methods.
   */
  private void ensureAuthenticatedClient() throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient(this.endpoint);
    } catch (Exception e) {
      throw new RepositoryAccessException(e);
    }
  }

  private void ensureAuthenticatedClient(final String endpoint) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, URISyntaxException {
    // Double-checked: the lock-free lookup covers the common case, and the repeat check inside
    // guard stops two racing threads from both building an Account for one endpoint.
    if (this.client.get(endpoint) != null) return;
    // account factory synchronization
    synchronized (guard) {
      if (this.client.get(endpoint) != null) return;
      HttpClientBuilder builder = HttpClientBuilder.create();
      // Standard TLS socket factory, replaced below when the untrusted flag is set.
      SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
      if (this.isUntrustedSSLConnectionAllowed) {
        final SSLContextBuilder sslContextBuilder = new SSLContextBuilder() {{
          // trust all certs
          loadTrustMaterial(null, (chain, authType) -> true);
        }};
        sslSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build());
      }
      // 20000 ms each for socket read, connect and waiting for a pooled connection.
      final RequestConfig.Builder requestBuilder = RequestConfig.custom()
          .setSocketTimeout(20000)
          .setConnectTimeout(20000)
          .setConnectionRequestTimeout(20000);
      // the connection manager takes the socket factories (the builder ignores its own once a manager is set)
      builder.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslSocketFactory).build()) {{
        // Pool limits come from the constructor: up to perRouteConnectionPoolSize connections per
        // host and connectionPoolSize overall.
        setDefaultMaxPerRoute(perRouteConnectionPoolSize);
        setMaxTotal(connectionPoolSize);
      }});
      builder.setDefaultRequestConfig(requestBuilder.build());
      // ProxyModel is built from the endpoint being authenticated, which may be an alternate one.
      ProxyModel pm = new ProxyModel(endpoint);
      final Proxy proxy = pm.getProxy();
      // the JVM proxy, with its credentials, goes on the configured builder
      if (proxy != null && !proxy.type().equals(Proxy.Type.DIRECT)) {
        builder.setProxy(new HttpHost(pm.getProxyHost(), pm.getProxyPort()));
        // Proxy credentials are registered only when both user name and password are non-null,
        // scoped to the proxy host and port.
        if (pm.getProxyPassword() != null && pm.getProxyUsername() != null) {
          BasicCredentialsProvider credentials = new BasicCredentialsProvider();
          credentials.setCredentials(new AuthScope(pm.getProxyHost(), pm.getProxyPort()), new UsernamePasswordCredentials(pm.getProxyUsername(), pm.getProxyPassword()));
          builder.setDefaultCredentialsProvider(credentials);
        }
      }
      CloseableHttpClient httpClient = builder.build();
      // The same proxy and SSL choices are repeated in the JOSS configuration, alongside the HTTP
      // client passed to the factory below.
      AccountConfig configuration = new AccountConfig() {{
        if (proxy != null && !proxy.type().equals(Proxy.Type.DIRECT)) {
          setUseProxy(true);
          setProxyHost(pm.getProxyHost());
          setProxyPort(pm.getProxyPort());
          if (pm.getProxyPassword() != null && pm.getProxyUsername() != null) {
            setProxyUsername(pm.getProxyUsername());
            setProxyPassword(pm.getProxyPassword());
          }
        }
        setDisableSslValidation(isUntrustedSSLConnectionAllowed);
        // Lets JOSS obtain a new token through the access provider below when it reauthenticates.
        setAllowReauthenticate(true);
        setMock(false);
        setAuthenticationMethod(AuthenticationMethod.EXTERNAL);
        // External authentication: this provider performs the login itself with the shared
        // httpClient and returns the token and storage URL for JOSS to use.
        setAccessProvider(() -> {
          try {
            HttpGet request = new HttpGet(endpoint);
            // Credentials go as username:password in X-Auth-User, so username "u" and password "p"
            // send "u:p", with key in X-Auth-Key.
            request.setHeader("X-Auth-User", String.format("%s:%s", username, password));
            request.setHeader("X-Auth-Key", key);

            HttpResponse response = httpClient.execute(request);
            EntityUtils.consume(response.getEntity()); // releases the connection; the headers stay readable

            // Both 200 and 204 count as success; any other status, or a missing token or
            // storage-URL header, ends as a RuntimeException thrown out of the provider.
            if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204) {
              final String token = response.getFirstHeader("X-Auth-Token").getValue();
              final String url = response.getFirstHeader("X-Storage-Url").getValue();

              return new AccessBasic() {{
                setToken(token);
                setUrl(url);
              }};
            } else {
              throw new Exception("Authentication returned an invalid status code");
            }
          } catch (Exception e) {
            // Every failure, checked or not, leaves the provider as a RuntimeException carrying
            // the cause.
            throw new RuntimeException(e);
          }
        });
      }};
      // The Account is stored only after createAccount returns; if it throws, nothing is cached
      // and the next call builds everything again.
      this.client.put(endpoint, new AccountFactory(configuration)
          .setAuthUrl(endpoint)
          .setAuthenticationMethod(AuthenticationMethod.EXTERNAL)
          .setHttpClient(httpClient)
          .createAccount());
    }
  }

  /**
   * Recurses over alternateEndpoints from index currentEndpoint, authenticating each one on first
   * use, and returns the first successful download. Each failure is passed on, so when the list
   * runs out the last error is thrown: with alternates A and B both failing, B's exception is
   * wrapped; with none, the original NotFoundException.
   */
  private InputStream retry(String ipa, String id, int currentEndpoint, Exception exception) throws RepositoryAccessException {
    if (this.alternateEndpoints != null && currentEndpoint < this.alternateEndpoints.length) {
      try {
        this.ensureAuthenticatedClient(this.alternateEndpoints[currentEndpoint]);
        return this.client.get(this.alternateEndpoints[currentEndpoint]).getContainer(ipa).getObject(id).downloadObjectAsInputStream();
      } catch (Exception e) {
        return this.retry(ipa, id, currentEndpoint + 1, e);
      }
    } else throw new RepositoryAccessException(exception);
  }

  @Override
  public Boolean existsBucket(String bucketName) throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient();
      Container container = this.client.get(this.endpoint).getContainer(bucketName);
      // False when getContainer yields null or the container reports it does not exist.
      return container != null && container.exists();
    } catch (Exception e) {
      // Logged as well as wrapped, unlike the object operations.
      LOGGER.error("Error verify if bucket exists", e);
      throw new RepositoryAccessException(e);
    }
  }

  @Override
  public void createBucket(String bucketName) throws RepositoryAccessException {
    try {
      this.ensureAuthenticatedClient();
      // The container name is used as given, without the lowercasing the S3 repository applies.
      this.client.get(this.endpoint).getContainer(bucketName).create();
    } catch (Exception e) {
      LOGGER.error("Error creating bucket", e);
      throw new RepositoryAccessException(e);
    }
  }

}
