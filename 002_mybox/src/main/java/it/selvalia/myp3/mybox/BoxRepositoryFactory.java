/*
 * Builds a BoxRepository from configuration properties. The no-argument getInstance loads
 * mybox.properties from the classpath and hands it to getInstance(Properties). That method picks
 * the S3 or the Swift implementation from the "type" key and passes along the matching settings.
 * Any failure while reading or converting the settings, or while building the repository, reaches
 * the caller as BoxRepositoryCreationException.
 */
package it.selvalia.myp3.mybox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;

public class BoxRepositoryFactory {

    /**
     * Creates a BoxRepository instance according to the parameters specified in the mybox.properties
     * file on the classpath.
     * 
     * @return a new BoxRepository instance
     * @throws IOException
     *             if some I/O error occurs
     * @throws BoxRepositoryCreationException
     *             generic error occurred instantiating the object specified inside the properties file
     */
    public static BoxRepository getInstance() throws IOException, BoxRepositoryCreationException {
        InputStream stream = BoxRepositoryFactory.class.getClassLoader().getResourceAsStream("mybox.properties");
        // A missing resource is reported before any parsing starts.
        if (stream == null) throw new FileNotFoundException("mybox.properties is not on the class path");
        Properties properties = new Properties();

        BoxRepository result = null;
        // The finally block closes the stream even when load or building the repository throws. A
        // failure in close is ignored so that the first exception still propagates.
        try {
            properties.load(stream);
            result = getInstance(properties);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException io) {
                    // nothing can be done
                }
            }
        }

        return result;
    }

    /**
     * Creates a BoxRepository instance according to the provided parameters
     * 
     * @param properties
     *            The properties bag where to search the settings necessary to instantiate a new BoxRepository
     * @return a new BoxRepository instance
     * @throws IOException
     *             if some I/O error occurs
     * @throws BoxRepositoryCreationException
     *             generic error occurred instantiating the object specified inside the properties file
     */
    public static BoxRepository getInstance(Properties properties) throws IOException, BoxRepositoryCreationException {
        BoxRepository repository = null;

        Exception exception = null;
        try {
            // Any value other than "s3", including a missing "type" key, selects the Swift
            // implementation.
            if ("s3".equals(properties.getProperty("type"))) {
                // Path-style access is used only when s3.style is exactly "path"; any other value,
                // or none, means domain-style access.
                repository = new AmazonS3BoxRepository(properties.getProperty("s3.endpoint"),
                        properties.getProperty("s3.key"),
                        properties.getProperty("s3.secret"),
                        "path".equals(properties.getProperty("s3.style")));
                
            } else {
                // The key is required: if it is missing, split is called on null and the
                // NullPointerException is wrapped below. split already drops trailing empty
                // strings, so "a,b," gives [a, b].
                String[] alternateEndpoints = properties.getProperty("swift.alternateEndpoints").split(",");
                // This handles an empty property value: "" splits into the one-element array [""],
                // and removing that element leaves no alternates.
                if (alternateEndpoints.length > 0 && alternateEndpoints[alternateEndpoints.length - 1].equals("")) {
                    alternateEndpoints = (String[]) ArrayUtils.remove(alternateEndpoints, alternateEndpoints.length - 1);
                }

                // parseInt throws NumberFormatException when a pool-size key is missing or not
                // numeric, and the catch below wraps it.
                repository = new OpenStackSwiftBoxRepository(properties.getProperty("swift.endpoint"),
                        properties.getProperty("swift.username"),
                        properties.getProperty("swift.password"),
                        properties.getProperty("swift.key"),
                        Boolean.parseBoolean(properties.getProperty("swift.allowUntrustedSSLConnections")),
                        alternateEndpoints,
                        Integer.parseInt(properties.getProperty("swift.perRouteConnectionPoolSize")),
                        Integer.parseInt(properties.getProperty("swift.connectionPoolSize")));
            }

        } catch (Exception e) {
            // The exception is kept and rethrown after the try block as the single creation
            // exception type.
            exception = e;
        }

        if (exception != null) {
            throw new BoxRepositoryCreationException(exception);
        }

        return repository;
    }
}
