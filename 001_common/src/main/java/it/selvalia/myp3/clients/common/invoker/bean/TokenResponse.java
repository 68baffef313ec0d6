/*
 * Binds the JSON reply of a token endpoint to a Java object through Jackson, so callers read the
 * bearer token with getAccessToken.
 */
package it.selvalia.myp3.clients.common.invoker.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth 2.0 token response; only the access token is read, the other standard fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {

	/**
	 * The JSON member name is fixed here, so renaming the Java field does not change which member
	 * of the reply is read.
	 */
	@JsonProperty("access_token")
	private String accessToken;

	public TokenResponse() {
		
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

}
