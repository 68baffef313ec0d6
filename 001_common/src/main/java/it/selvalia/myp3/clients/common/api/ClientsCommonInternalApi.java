/*
 * Sends one HTTP request built from a base path, an optional relative path, query parameters,
 * headers and an optional JSON body, then turns the reply into a typed value or raw bytes.
 * invokeAPI first lets the Authentication write into the parameter collections, then picks the
 * request class from the method string, builds the URI, attaches body and headers, and executes it
 * with a client that ProxyUtils supplies for the URL. A 204 reply yields null and any status other
 * than 200 raises ClientsCommonException. A 200 reply is returned as bytes for DOWNLOAD and is
 * otherwise parsed by Jackson into returnType.
 */
package it.selvalia.myp3.clients.common.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.selvalia.myp3.clients.common.exception.ClientsCommonException;
import it.selvalia.myp3.clients.common.invoker.auth.Authentication;
import it.selvalia.myp3.clients.common.utils.ProxyUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class ClientsCommonInternalApi{

	private static Log LOG = LogFactory.getLog(ClientsCommonInternalApi.class);
	private String basePath = "/";
	private Map<String, Authentication> authentications;
	
	private HttpStatus statusCode;
	private Map<String, String> responseHeaders;
	
	public ClientsCommonInternalApi(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * A null auth sends the request without credentials; otherwise the authentication changes the
	 * given list and map in place, so callers must pass mutable collections.
	 */
	private void updateParamsForAuth(Authentication auth, List<NameValuePair> queryParams, Map<String, String> headerParams)
			throws ClientsCommonException {
		if (Objects.nonNull(auth))
			auth.applyToParams(queryParams, headerParams);
	}

	/**
	 * Entries with a null value are skipped rather than sent as empty headers.
	 */
	protected void addHeadersToRequest(Map<String, String> headers, HttpRequestBase requestBase) {
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String value = entry.getValue();
			if (value != null) {
				requestBase.addHeader(entry.getKey(), value);
			}
		}
	}

	public <T> T invokeAPI(String path, String method, List<NameValuePair> queryParams, Object body,
			Map<String, String> headerParams, Map<String, Object> formParams, Authentication auth,
			TypeReference<T> returnType) throws ClientsCommonException, IOException, URISyntaxException {
		
		// This must run before addHeadersToRequest below, because a header the authentication puts
		// into headerParams reaches the request only when that map is copied onto it.
		updateParamsForAuth(auth, queryParams, headerParams);
		HttpRequestBase requestBase = getHttpRequest(method);

		String url = Objects.isNull(path) ? basePath : basePath + path;

		// uri is set on requestbase
		URI uri = new URIBuilder(url).addParameters(queryParams).build();
		requestBase.setURI(uri);

		if (body != null)
			setHttpRequestBaseBody(requestBase, body);

		addHeadersToRequest(headerParams, requestBase);

		// The client is closed when this block ends, so the response entity must be fully read
		// inside it, as both return branches do.
		try (CloseableHttpClient closableHttpClient = ProxyUtils.getClosableHttpClient(url);) {
			CloseableHttpResponse response = closableHttpClient.execute(requestBase);

			StatusLine statusLine = response.getStatusLine();

			if (statusLine == null)
				throw new ClientsCommonException("API returned empty response");

			// Checked before the 200 test so that no-content counts as success and nothing is
			// parsed.
			if (statusLine.getStatusCode() == HttpStatus.SC_NO_CONTENT)
				return null;
			
			// Every other code, including other 2xx codes such as 201, is reported as a failure.
			if (statusLine.getStatusCode()!=HttpStatus.SC_OK)
				throw new ClientsCommonException("API returned " + statusLine.getStatusCode() + " status code");

			// DOWNLOAD returns the body bytes without consulting returnType, so callers using it
			// must expect T to be byte[].
			if ("DOWNLOAD".equals(method)) {
				return (T) EntityUtils.toByteArray(response.getEntity());
			} else {
				return new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()), returnType);
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "get" or any unlisted verb throws; DOWNLOAD is sent
	 * as a plain GET and differs only in how the reply is read.
	 */
	private HttpRequestBase getHttpRequest(String method) throws ClientsCommonException {
		if ("GET".equals(method) || "DOWNLOAD".equals(method))
			return new HttpGet();
		else if ("POST".equals(method))
			return new HttpPost();
		else if ("PUT".equals(method))
			return new HttpPut();
		else if ("DELETE".equals(method))
			return new HttpDelete();

		throw new ClientsCommonException("Method " + method + " not handled");
	}

	/**
	 * The body is serialized to JSON in UTF-8 only for POST and PUT; for GET and DELETE requests
	 * it is ignored.
	 */
	private void setHttpRequestBaseBody(HttpRequestBase requestBase, Object body)
			throws JsonProcessingException, UnsupportedEncodingException {

		if (requestBase instanceof HttpPost || requestBase instanceof HttpPut) {
			String bodyAsString = new ObjectMapper().writeValueAsString(body);
			if (requestBase instanceof HttpPost) {
				HttpPost httpPost = (HttpPost) requestBase;
				httpPost.setEntity(new StringEntity(bodyAsString, "UTF-8"));
			} else {
				HttpPut httpPut = (HttpPut) requestBase;
				httpPut.setEntity(new StringEntity(bodyAsString, "UTF-8"));
			}
		}
	}

}
