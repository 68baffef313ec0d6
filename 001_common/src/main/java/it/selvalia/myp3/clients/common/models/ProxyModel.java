/*
 * Works out, once at construction, which java.net.Proxy a URL should use, by asking a ProxySearch
 * selector that only uses its JAVA strategy, and keeps the first match. The getters then read from
 * that one stored proxy: host and port come from its socket address, and username and password
 * come from the proxy.username and proxy.password system properties. Each getter returns null when
 * no proxy was found or the proxy is DIRECT. An address that is not an InetSocketAddress makes the
 * host and port getters throw IllegalArgumentException.
 */
package it.selvalia.myp3.clients.common.models;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy found for a given url, with its credentials from the system properties
 */
public class ProxyModel {

private static final Logger LOGGER = LoggerFactory.getLogger(ProxyModel.class);

	/**
	 * These system properties are read again on every getter call, so changes made after
	 * construction are still picked up.
	 */
	static final String USERNAME_KEY = "proxy.username";
	static final String PASSWORD_KEY = "proxy.password";
	
	private Proxy proxy;

	public Proxy getProxy() {
		return proxy;
	}

	public ProxyModel(String url) throws URISyntaxException {
		
		// This may be null when there is no selector or the selector returns no proxy, which is
		// why every getter checks for null first.
		proxy = searchProxy(url);
		
	}

	public String getProxyHost(){
		
		String proxyHost = null;
		
		// DIRECT means the URL is reached without a proxy, so there is no host to report.
		if(null!=proxy && proxy.type()!=Proxy.Type.DIRECT){

			final SocketAddress proxyAddress = proxy.address();
			// Host and port can only be read from an InetSocketAddress, so any other address type
			// fails with an exception instead of returning null.
			if (!(proxyAddress instanceof InetSocketAddress))
				throw new IllegalArgumentException("Proxy.address() is not an InetSocketAddress: " + proxyAddress.getClass());

			final InetSocketAddress proxySocketAddress = (InetSocketAddress) proxyAddress;
			proxyHost = proxySocketAddress.getHostString();
		}
		
		return proxyHost;
	}

	public Integer getProxyPort(){

		Integer proxyPort = null;
		
		if(null!=proxy && proxy.type()!=Proxy.Type.DIRECT){

			final SocketAddress proxyAddress = proxy.address();
			if (!(proxyAddress instanceof InetSocketAddress))
				throw new IllegalArgumentException("Proxy.address() is not an InetSocketAddress: " + proxyAddress.getClass());

			final InetSocketAddress proxySocketAddress = (InetSocketAddress) proxyAddress;
			// The port is boxed so that null can mean no proxy. For example, a proxy at host:8080
			// gives 8080.
			proxyPort = proxySocketAddress.getPort();
		}
		
		return proxyPort;
	}

	public String getProxyUsername(){
		String username = null;
		
		if(null!=proxy && proxy.type()!=Proxy.Type.DIRECT){
		
			username = System.getProperty(USERNAME_KEY);
		
		}
		return username;
	}

	public String getProxyPassword(){
		String password = null;
		
		if(null!=proxy && proxy.type()!=Proxy.Type.DIRECT){
		
			password = System.getProperty(PASSWORD_KEY);
		
		}
		return password;
	}

	private Proxy searchProxy(String url) throws URISyntaxException {
		Proxy proxy = null;
		
		LOGGER.debug("Searching for proxy by url : {}", url);
		
		ProxySearch proxySearch = new ProxySearch();
		proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
		// No URI lookup can happen without a selector, so a null selector leaves the proxy null.
		ProxySelector proxySelector = proxySearch.getProxySelector();	


		if(null!=proxySelector){
			// get the proxy for a requested url
			URI baseUrl = new URI(url);
			final List<Proxy> proxyList = proxySelector.select(baseUrl);
		
			if(null!=proxyList && !proxyList.isEmpty()){
				LOGGER.debug("Proxy found for url: {}", url);
				// Only the first entry in the selector's order is kept. For example, the list
				// [proxy A, DIRECT] yields proxy A.
				proxy = proxyList.get(0);
			}else{
				LOGGER.debug("No proxy found for url: {}", url);
			}

		}else{
				LOGGER.debug("No proxy selector found for url: {}", url);
		}

		return proxy;
	}

}
