/*
 * Generic facade over ClientsCommonInternalApi that prepares the arguments invokeAPI needs: it
 * turns query maps into name-value pairs, fills Accept and Content-Type headers, and passes the
 * stored Authentication along. Each instance is tied to one base URL and one Authentication given
 * to the two-argument constructor, and every method goes through the internal API that constructor
 * creates. get returns T, postObject sends T as the body but returns whatever its own
 * TypeReference describes, and download fetches the base URL itself as raw bytes.
 */
package it.selvalia.myp3.clients.common.connector;

import com.fasterxml.jackson.core.type.TypeReference;

import it.selvalia.myp3.clients.common.api.ClientsCommonInternalApi;
import it.selvalia.myp3.clients.common.exception.ClientsCommonException;
import it.selvalia.myp3.clients.common.invoker.auth.Authentication;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is both the type get decodes replies into and the type postObject sends as a request body.
 */
public class ClientsCommonConnector<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientsCommonConnector.class);

	private ClientsCommonInternalApi clientsCommonInternalApi;
	private Authentication authentication;

	/**
	 * baseUrl becomes the base path that each call's path is appended to.
	 */
	public ClientsCommonConnector(String baseUrl, Authentication authentication) {
		this.clientsCommonInternalApi = new ClientsCommonInternalApi(baseUrl);
		this.authentication = authentication;
	}
	
	public ClientsCommonConnector() {}
	
	/**
	 * The caller's headerParams map is written to directly, so after the call it holds Accept,
	 * Content-Type and anything the authentication added.
	 */
	public T get(String localVarPath, Map<String, String> queryParams, Map<String, String> headerParams,
				String accept, String contentType, TypeReference<T> parameterizedTypeReference)
				throws ClientsCommonException, IOException, URISyntaxException {
		List<NameValuePair> queryParamsList = new ArrayList<NameValuePair>();

		// Query entries with a null value are dropped rather than sent as empty parameters.
		if (queryParams != null)
			for (Map.Entry<String, String> entry : queryParams.entrySet()) {
				String value = entry.getValue();
				if (value != null) {
					queryParamsList.add(new BasicNameValuePair(entry.getKey(), value));
				}
			}

		// A fresh map is needed because the puts below and the authentication step both write into
		// it.
		if (headerParams == null)
			headerParams = new HashMap<String, String>();

		Map<String, Object> formParams = new HashMap<String, Object>();

		// A blank value such as " " falls back to "application/json"; both puts replace any Accept
		// or Content-Type the caller already put in headerParams.
		accept = StringUtils.isBlank(accept) ? "application/json" : accept;
		headerParams.put("Accept", accept);
		contentType = StringUtils.isBlank(contentType) ? "application/json" : contentType;
		headerParams.put("Content-Type", contentType);

		return this.clientsCommonInternalApi.invokeAPI(localVarPath, "GET", queryParamsList, null, headerParams, formParams,
				this.authentication, parameterizedTypeReference);
	}
	
	/**
	 * Shorthand GET with no query parameters and JSON Accept and Content-Type headers.
	 */
	public T get(String localVarPath, TypeReference<T> parameterizedTypeReference) throws ClientsCommonException, IOException, URISyntaxException {

		List<NameValuePair> queryParamsList = new ArrayList<NameValuePair>();

		Map<String, Object> formParams = new HashMap<String, Object>();

		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Accept", "application/json");
		headerParams.put("Content-Type", "application/json");

		return this.clientsCommonInternalApi.invokeAPI(localVarPath, "GET", queryParamsList, null, headerParams, formParams, this.authentication,parameterizedTypeReference);
	}
	
	/**
	 * The return type is Object because the reply type comes from a wildcard TypeReference
	 * unrelated to T, so the caller casts the result.
	 */
	public Object postObject(T body, String localVarPath, TypeReference<?> parameterizedTypeReference)
			throws ClientsCommonException, IOException, URISyntaxException {

		List<NameValuePair> queryParamsList = new ArrayList<NameValuePair>();

		Map<String, Object> formParams = new HashMap<String, Object>();

		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Accept", "application/json");
		headerParams.put("Content-Type", "application/json");

		return this.clientsCommonInternalApi.invokeAPI(localVarPath, "POST", queryParamsList, body, headerParams, formParams,
				this.authentication, parameterizedTypeReference);
	}
	
	/**
	 * Same parameter handling as the full get, but as a POST carrying body serialized to JSON.
	 */
	public Object postObject(T body, String localVarPath, Map<String, String> queryParams, Map<String, String> headerParams,
			String accept, String contentType, TypeReference<?> parameterizedTypeReference)
			throws ClientsCommonException, IOException, URISyntaxException {
		List<NameValuePair> queryParamsList = new ArrayList<NameValuePair>();

		if (queryParams != null)
			for (Map.Entry<String, String> entry : queryParams.entrySet()) {
				String value = entry.getValue();
				if (value != null) {
					queryParamsList.add(new BasicNameValuePair(entry.getKey(), value));
				}
			}

		if (headerParams == null)
			headerParams = new HashMap<String, String>();

		Map<String, Object> formParams = new HashMap<String, Object>();

		accept = StringUtils.isBlank(accept) ? "application/json" : accept;
		headerParams.put("Accept", accept);
		contentType = StringUtils.isBlank(contentType) ? "application/json" : contentType;
		headerParams.put("Content-Type", contentType);

		return this.clientsCommonInternalApi.invokeAPI(localVarPath, "POST", queryParamsList, body, headerParams, formParams,
				this.authentication, parameterizedTypeReference);
	}
	
	/**
	 * Issues a DOWNLOAD request to the base URL with no path, returning the raw body of a 200
	 * reply or null for a 204 reply.
	 */
	public byte[] download()throws ClientsCommonException, IOException, URISyntaxException  {

		List<NameValuePair> queryParamsList = new ArrayList<NameValuePair>();
		Map<String, Object> formParams = new HashMap<String, Object>();
		Map<String, String> headerParams = new HashMap<String, String>();

		headerParams.put("Accept", "application/octet-stream,application/json");
		headerParams.put("Content-Type", "application/json");
		
		// Only satisfies the invokeAPI signature; the DOWNLOAD branch returns the bytes without
		// passing them through Jackson.
		TypeReference<byte[]> returnType = new TypeReference<byte[]>(){};

		return this.clientsCommonInternalApi.invokeAPI(null, "DOWNLOAD", queryParamsList, null, headerParams, formParams, this.authentication,returnType);
	}
}
