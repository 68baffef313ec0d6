package it.selvalia.myp3.clients.common.invoker.auth;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Implementations add credentials by mutating the given list and map. They are called before the
 * request URI and headers are built.
 */
public interface Authentication {
	/**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    void applyToParams(List<NameValuePair> queryParams, Map<String, String> headerParams);
	
}
