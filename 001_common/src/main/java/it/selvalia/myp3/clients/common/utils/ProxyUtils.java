/*
 * Builds an Apache HttpClient for a URL, using ProxyModel to resolve the proxy the URL should use.
 * When that proxy is present and not DIRECT, the client routes requests through the proxy's host
 * and port. Basic credentials scoped to that host and port are added only when both proxy.username
 * and proxy.password are non-blank. Otherwise a default client is returned. The caller gets a
 * CloseableHttpClient and is responsible for closing it.
 */
package it.selvalia.myp3.clients.common.utils;

import it.selvalia.myp3.clients.common.models.ProxyModel;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy utils
 */
public class ProxyUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProxyUtils.class);
	
	public static CloseableHttpClient getClosableHttpClient(String url) throws URISyntaxException{
		CloseableHttpClient client = null;

		ProxyModel pm = new ProxyModel(url);
		
		Proxy proxy = pm.getProxy();

		
		if(null!=proxy && proxy.type()!=Proxy.Type.DIRECT){

			// The log shows only whether credentials exist, as booleans, and never their values.
			LOGGER.debug("Proxy info : {}, {}; Username Found : {}; Password found : {}"
				, pm.getProxyHost(), pm.getProxyPort(), !StringUtils.isBlank(pm.getProxyUsername()), !StringUtils.isBlank(pm.getProxyPassword())
			);
			final SocketAddress proxyAddress = proxy.address();
			// This repeats the address-type check from ProxyModel, because host and port are read
			// directly here.
			if (!(proxyAddress instanceof InetSocketAddress))
				throw new IllegalArgumentException("Proxy.address() is not an InetSocketAddress: " + proxyAddress.getClass());

			final InetSocketAddress proxySocketAddress = (InetSocketAddress) proxyAddress;
			
			final String proxyHost = proxySocketAddress.getHostString();
			int proxyPort = proxySocketAddress.getPort();
			
			
			HttpClientBuilder clientBuilder = HttpClients.custom();
			
			HttpHost proxyHttpHost = new HttpHost(proxyHost, proxyPort);
			clientBuilder.setProxy(proxyHttpHost);
			
			//INSERT CREDENTIALS IF AUTHENTICATION IS REQUIRED
			if(!StringUtils.isBlank(pm.getProxyUsername()) && !StringUtils.isBlank(pm.getProxyPassword())){

				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				// The AuthScope limits these credentials to the proxy's host and port, the same
				// values used for setProxy above.
				credentialsProvider.setCredentials(new AuthScope(pm.getProxyHost(), pm.getProxyPort()), new UsernamePasswordCredentials(pm.getProxyUsername(), pm.getProxyPassword()));
				clientBuilder.setDefaultCredentialsProvider(credentialsProvider);

			}

			client = clientBuilder.build();
		
		}

		// the default client is made only when no proxy client was built
		return client != null ? client : HttpClients.createDefault();


	}
}
