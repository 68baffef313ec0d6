/*
 * Fetches configuration items from an HTTP service with GET requests and decodes the JSON replies
 * into ConfItemDto objects. Both public lookups reject a blank code, URL-encode it, build a query
 * URL on the base URL with withDefault=false, and pass it to one generic request method that takes
 * the target type. That method gets a client from ProxyUtils for each call and closes the response
 * and the client before it returns or rethrows.
 */
package it.selvalia.myp3.myconfig.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.selvalia.myp3.clients.common.utils.ProxyUtils;
import it.selvalia.myp3.myconfig.client.models.ConfItemDto;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class MyConfigClient {
    private String baseUrl;

    public MyConfigClient(String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            throw new IllegalArgumentException("Base URL must not be null or blank");
        }
        this.baseUrl = baseUrl;
    }

    public ConfItemDto getSimpleItem(String code) {
        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException("Code must not be null or blank");
        }
        try {
            // Encoding keeps the code one parameter: "a b&c" is sent as "a+b%26c".
            return executeRequest(String.format("%s/getItem?code=%s&withDefault=false", baseUrl, encode(code)), ConfItemDto.class);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    public ConfItemDto[] getItemList(String code) {
        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException("Code must not be null or blank");
        }
        try {
            // The array class lets Jackson decode a JSON array, and an empty array reply gives a
            // zero-length result.
            return executeRequest(String.format("%s/getItemList?code=%s&withDefault=false", baseUrl, encode(code)), ConfItemDto[].class);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Encodes a value for safe use as a query string parameter
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // Any failure while calling the service or parsing its response is rethrown wrapped in a RuntimeException
    private <T> T executeRequest(String url, Class<T> responseClass) throws URISyntaxException {
        // The failure is kept here so that the finally block can close resources before it is
        // rethrown.
        Throwable throwable = null;
        CloseableHttpResponse response = null;
        T result = null;
        CloseableHttpClient client = ProxyUtils.getClosableHttpClient(url);
        try {
            response = client.execute(new HttpGet(url));

            // Only 200 counts as success, so other 2xx statuses are treated as errors.
            if (response.getStatusLine().getStatusCode() == 200) {
                result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()), responseClass);
            } else {
                // The catch below takes this exception, so callers get it wrapped in a second
                // RuntimeException.
                throw new RuntimeException(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
        } catch (Exception ex) {
            throwable = ex;
        } finally {
            try {
                response.close();
            } catch (Exception unused) { }
            try {
                client.close();
            } catch (Exception unused) { }
            if (throwable != null) {
                throw new RuntimeException(throwable);
            }
        }
        // Reached only when no exception was recorded.
        return result;
    }
}
