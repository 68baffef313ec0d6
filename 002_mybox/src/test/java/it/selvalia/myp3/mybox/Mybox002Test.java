/*
 * Runs the shared repository contract against this module's mybox classes and makes buckets with
 * the servers' own clients instead of the repository. For type s3 it builds an Amazon S3 client
 * from the settings and creates the bucket; for any other type it authenticates to Swift over HTTP
 * and creates a container with PUT.
 */
package it.selvalia.myp3.mybox;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * The shared repository tests run against 002_mybox's own classes, which come first on this module's class path.
 * This version cannot make buckets, so the test makes them directly on the servers.
 */
class Mybox002Test extends BoxRepositoryContract {

    @Override
    protected void createBucket(Properties settings, String ipa) throws Exception {
        // Any other type, swift or openstack, is handled as Swift below.
        if ("s3".equals(settings.getProperty("type"))) {
            // Path-style access puts the bucket in the URL path, so the bucket name need not
            // resolve as a host; the region is there because the endpoint configuration requires
            // one.
            AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration(settings.getProperty("s3.endpoint"), "us-east-1"))
                    .withPathStyleAccessEnabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(
                            new BasicAWSCredentials(settings.getProperty("s3.key"), settings.getProperty("s3.secret"))))
                    .build().createBucket(ipa);
            return;
        }
        // The auth request is sent lazily, when the first header field is read below.
        HttpURLConnection auth = (HttpURLConnection) new URL(settings.getProperty("swift.endpoint")).openConnection();
        auth.setRequestProperty("X-Auth-User", settings.getProperty("swift.username") + ":" + settings.getProperty("swift.password"));
        auth.setRequestProperty("X-Auth-Key", settings.getProperty("swift.key"));
        // The storage URL from the auth reply plus the name gives the container's URL, and the
        // token from the same reply authorizes the PUT.
        HttpURLConnection container = (HttpURLConnection) new URL(auth.getHeaderField("X-Storage-Url") + "/" + ipa).openConnection();
        container.setRequestMethod("PUT");
        container.setRequestProperty("X-Auth-Token", auth.getHeaderField("X-Auth-Token"));
        // Integer division folds any 2xx code to 2, so 201 and 202 both pass while 401 gives 4.
        assertTrue(container.getResponseCode() / 100 == 2);
    }
}
