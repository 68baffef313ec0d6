/*
 * Obtains a bearer token with the OAuth2 client-credentials grant and adds it to requests as the
 * Authorization header. applyToParams asks for a new token on every call, posting a form body with
 * HTTP Basic credentials to accessTokenUrl and parsing the JSON reply into TokenResponse. Every
 * failure is logged and ends as a null token, in which case no header is added and the request
 * goes out without one. Query parameters are left untouched.
 */
package it.selvalia.myp3.clients.common.invoker.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.selvalia.myp3.clients.common.exception.ClientsCommonException;
import it.selvalia.myp3.clients.common.invoker.bean.TokenResponse;
import it.selvalia.myp3.clients.common.utils.ProxyUtils;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth implements Authentication{
	private static final Logger LOG = LoggerFactory.getLogger(OAuth.class);

	private String clientId;
	private String clientSecret;
	private String accessTokenUrl;
	
	/**
	 * With this constructor all three fields stay null, so the token request fails, the error is
	 * logged and no Authorization header is added.
	 */
	public OAuth() {}
	
	public OAuth(String clientId, String clientSecret, String accessTokenUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.accessTokenUrl = accessTokenUrl;
	}

	@Override
	public void applyToParams(List<NameValuePair> queryParams, Map<String, String> headerParams) {
		// No token is cached, so every API call through this object first makes its own token
		// request.
		String accessToken = getAccessToken();
		if (accessToken != null) {
			headerParams.put("Authorization", "Bearer " + accessToken);
		}
	}
	
	/**
	 * Richiede un access token ad accessTokenUrl con grant client_credentials,
	 * autenticandosi in Basic con clientId e clientSecret.
	 * 
	 * @return l'access token, oppure null in caso di errore
	 */
	private String getAccessToken() {
		String accessToken = null;
		// The id and secret are joined with a colon as HTTP Basic requires; getBytes uses the JVM
		// default charset, so non-ASCII credentials encode according to that setting.
		String keys = clientId + ":" + clientSecret;

		CloseableHttpResponse response = null;
		CloseableHttpClient closableHttpClient = null;

		try {
			String encoding = Base64.getEncoder().encodeToString(keys.getBytes());

			closableHttpClient = ProxyUtils.getClosableHttpClient(accessTokenUrl);

			HttpPost post = new HttpPost(accessTokenUrl);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("Authorization", "Basic " + encoding);
			StringEntity data = new StringEntity("grant_type=client_credentials");
			post.setEntity(data);

			response = closableHttpClient.execute(post);
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					LOG.debug("Bearer token ottenuto correttamente.");
					accessToken = getTokenResponseAccessToken(response);
				} else {
					LOG.error("Error Getting Bearer token. Status code: " + response.getStatusLine().getStatusCode());
				}
			} else {
				LOG.error("Error Getting Bearer token. Response null.");
			}
		} catch (ClientsCommonException e) {
			LOG.error("Error getting Bearer token. ",e);
		} catch (Exception e) {
			LOG.error("Error getting Bearer token. ",e);
		} finally {
			HttpClientUtils.closeQuietly(response);
			HttpClientUtils.closeQuietly(closableHttpClient);
		}

		return accessToken;
	}
	
	/**
	 * A reply body of JSON null gives a null TokenResponse and a missing or blank access_token
	 * value gives a blank token; both raise ClientsCommonException, which getAccessToken catches
	 * and logs.
	 */
	private String getTokenResponseAccessToken(CloseableHttpResponse response) throws IOException, ClientsCommonException {
		TokenResponse tokenResponse = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()), TokenResponse.class);
		if (tokenResponse != null) {
			String accessToken = tokenResponse.getAccessToken();
			if (StringUtils.isBlank(accessToken))
				throw new ClientsCommonException("Access token ricevuto nullo");
			return accessToken;
		}
		throw new ClientsCommonException("Impossibile ottenere un oggetto token response con l'access token");
	}
	
}
