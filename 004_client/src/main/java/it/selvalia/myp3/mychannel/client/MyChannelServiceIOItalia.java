/*
 * Sends messages over the ioitalia channel through a REST service, with one HTTP request per
 * public method. send chains the other methods in the order the service needs: find or create the
 * tenant, create a communication, create the subject and body contents and attach them, create the
 * receivers and attach them, then post an immediate schedule. Each request method builds its JSON
 * body by hand, escaping text with jsonEscape, accepts exactly one status code and parses an id
 * from the reply. The only shared state is baseUrl, which is set once in the constructor.
 */
package it.selvalia.myp3.mychannel.client;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.selvalia.myp3.clients.common.utils.ProxyUtils;
import it.selvalia.myp3.mychannel.client.exception.MyChannelException;
import it.selvalia.myp3.mychannel.client.model.CommunicationIdResponse;
import it.selvalia.myp3.mychannel.client.model.ContentIdResponse;
import it.selvalia.myp3.mychannel.client.model.MessageDetails;
import it.selvalia.myp3.mychannel.client.model.ReceiverIdResponse;
import it.selvalia.myp3.mychannel.client.model.ScheduleIdResponse;
import it.selvalia.myp3.mychannel.client.model.TenantCodeResponse;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class MyChannelServiceIOItalia {

    /**
     * Prefix of every request URL. String.format inserts it as given, and each path below is
     * appended directly after it.
     */
    private String baseUrl;

    /**
     * Null, empty and whitespace-only URLs fail here, so no request is ever built on a missing
     * base.
     */
    public MyChannelServiceIOItalia(String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            throw new IllegalArgumentException("Base URL must not be null or blank");
        }
        this.baseUrl = baseUrl;
    }

    /**
     * Each step feeds the next. The tenant code from getOrCreateTenant scopes all later calls, and
     * the communication id collects the content and receiver ids. Scheduling runs last, after
     * contents and receivers are attached. Any exception, including the RuntimeException wrappers
     * thrown by the helpers, is rewrapped in MyChannelException. Server-side steps that already
     * succeeded are not undone.
     */
    public void send(MessageDetails details, String ipaCode) throws MyChannelException {

        String tenantCode = null;
        try {

            // Get codice ipa tenant
            tenantCode = getOrCreateTenant(ipaCode);

            // Create communication
            String communicationId = addCommunication(tenantCode, details.hashCode() + "_" + tenantCode);

            // Add content
            String subjectId = addContent(tenantCode, details, "ioitalia-subject");
            // Both contents come from the same details. The tag makes addContent send either the
            // title as plain text or the content bytes with their mime type.
            String bodyId = addContent(tenantCode, details, "ioitalia-markdown");
            // Attaching needs the content ids, so both contents are created before either is
            // attached. The subject is attached before the body.
            addContentToCommunication(tenantCode, communicationId, subjectId);
            addContentToCommunication(tenantCode, communicationId, bodyId);

            // Add receiver
            ArrayList<String> receiverList = addReceiver(tenantCode, details);
            // addReceiver returns one id per ':'-separated address group. Each id is attached on
            // its own, so an empty list attaches nothing.
            for (String receiverId : receiverList) {
                addReceiverToComunication(tenantCode, receiverId, communicationId);
            }

            // Send
            addSchedules(tenantCode, communicationId);

        } catch (Exception e) {
            // The message is the same whichever step failed; the wrapped cause holds the actual
            // error.
            throw new MyChannelException("Error sending email", e);
        }
    }

    /**
     * Sends the same request as addSchedules but with type time and the caller's value. The value
     * is escaped and sent as a JSON string, and its format is not checked here. Returns the
     * schedule id parsed from a 201 reply.
     */
    public String addSchedulesByTime(String tenantCode, String communicationId, String communicationTime) {

        // The failure is kept in this variable and rethrown only after finally runs, so the
        // response and client are closed first. The other request methods follow the same pattern.
        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        String scheduleId = null;
        try {
            // A client is obtained on every call and closed in finally, so no connection is kept
            // between methods.
            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/communications/%s/schedules", baseUrl, tenantCode,
                    communicationId);
            HttpPost post = new HttpPost(url);
            setHttpHeaders(post, tenantCode);
            String json = "{\n" +
                    "  \"type\": \"time\",\n" +
                    "  \"status\": \"enabled\",\n" +
                    "  \"value\": \"" + jsonEscape(communicationTime) + "\"\n" +
                    "}";
            StringEntity entity = new StringEntity(json, "UTF-8");
            post.setEntity(entity);
            response = client.execute(post);
            // Only 201 counts as success. Any other code, including another 2xx, becomes an
            // exception, and the body is then not parsed.
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            ScheduleIdResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                    ScheduleIdResponse.class);
            scheduleId = result.getScheduleId();

        } catch (Exception e) {
            throwable = e;
        } finally {
            // Each close has its own try. A failure closing the response still lets the client
            // close, and close errors never replace the stored failure.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        // Checked and unchecked failures both leave as an unchecked RuntimeException whose cause
        // is the original exception.
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return scheduleId;
        }
    }

    /**
     * Posts an immediate schedule with an empty value and returns the schedule id from a 201
     * reply. send calls it as its final step.
     */
    public String addSchedules(String tenantCode, String communicationId) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        String scheduleId = null;
        try {
            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/communications/%s/schedules", baseUrl, tenantCode,
                    communicationId);
            HttpPost post = new HttpPost(url);
            setHttpHeaders(post, tenantCode);
            String json = "{\n" +
                    "  \"type\": \"immediate\",\n" +
                    "  \"status\": \"enabled\",\n" +
                    "  \"value\": \"\"\n" +
                    "}";
            StringEntity entity = new StringEntity(json, "UTF-8");
            post.setEntity(entity);
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            ScheduleIdResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                    ScheduleIdResponse.class);
            scheduleId = result.getScheduleId();

        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return scheduleId;
        }
    }

    /**
     * Links an existing receiver to a communication. Success is 204 No Content, so no body is read
     * and nothing is returned.
     */
    public void addReceiverToComunication(String tenantCode, String receiverId, String communicationId) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {

            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/communications/%s/receivers", baseUrl, tenantCode,
                    communicationId);
            HttpPost post = new HttpPost(url);
            setHttpHeaders(post, tenantCode);
            String json = String.format(
                    "{\n" + "  \"receiverId\": \"%s\"\n" + "}", jsonEscape(receiverId));
            StringEntity entity = new StringEntity(json, "UTF-8");
            post.setEntity(entity);
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 204) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }

        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Creates one receiver per ':'-separated group and returns their ids in group order. Example:
     * address "a;b;a:c" with receiver "first second third" makes two POSTs. The first has
     * addresses a and b, the second has c, and both have firstName "first" and lastName "second
     * third".
     */
    public ArrayList<String> addReceiver(String tenantCode, MessageDetails details) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;

        // One receiver is created for each ':'-separated group of addresses
        String addresses = details.getAddress();
        // String.split drops trailing empty strings, so "a:" gives one group, while "a::b" gives
        // three with an empty middle one. A null address throws NullPointerException here, before
        // any request and unwrapped.
        String[] addressList = addresses.split(":");
        ArrayList<String> receivers = new ArrayList<>();
        for (String address : addressList) {
            // Each group gets its own client and response, closed in this iteration's finally
            // before the next group starts. The loop carries on after a failing group, and after
            // the loop the last recorded exception is thrown instead of the list.
            try {

                client = ProxyUtils.getClosableHttpClient(baseUrl);
                String url = String.format("%s/tenants/%s/receivers", baseUrl, tenantCode);
                HttpPost post = new HttpPost(url);
                setHttpHeaders(post, tenantCode);
                String receiver = details.getReceiver();
                // The name is split on single spaces. The first token becomes firstName and the
                // remaining tokens, rejoined with single spaces, become lastName. A one-word name
                // leaves lastName empty.
                String[] parts = receiver.split(" ");
                String firstName = parts[0];
                String lastName = "";
                if (parts.length > 1) {
                    String[] rest = Arrays.copyOfRange(parts, 1, parts.length);
                    lastName = String.join(" ", rest);
                }
                // The returned items are already escaped JSON objects, so they are placed into the
                // array as they are.
                String addressesStr = builtAddressListStr(address);
                String json = String.format(
                        "{\n" + "  \"firstName\": \"%s\",\n" + "  \"lastName\": \"%s\",\n" +
                                "  \"addresses\": [\n" +
                                "     %s " +
                                "  ]\n" +
                                "}",
                        jsonEscape(firstName), jsonEscape(lastName), addressesStr);
                StringEntity entity = new StringEntity(json, "UTF-8");
                post.setEntity(entity);
                response = client.execute(post);
                if (response.getStatusLine().getStatusCode() != 201) {
                    throw new Exception(
                            String.format("Invalid response status code (%s)",
                                    response.getStatusLine().getStatusCode()));
                }
                ReceiverIdResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                        ReceiverIdResponse.class);
                // Ids are added only for groups that returned 201, so after a failure the list
                // would be shorter than the number of groups.
                receivers.add(result.getReceiverId());

            } catch (Exception e) {
                throwable = e;
            } finally {
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (client != null) {
                        client.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return receivers;
        }

    }

    // Builds the JSON array items for the ';'-separated addresses, without duplicates
    private String builtAddressListStr(String address) {
        // Example: "x;y;x" gives two items, for x and y, joined by a comma. An empty string still
        // yields one item with an empty address.
        String[] addresses = address.split(";");
        addresses = removeDuplicates(addresses);
        String[] addressesStr = Arrays.asList(addresses).stream()
                .map(a -> String.format("{ \"channel\": \"ioitalia\", \"address\": \"%s\"}", jsonEscape(a)))
                .toArray(String[]::new);
        String addressStr = String.join(",", addressesStr);
        return addressStr;
    }

    /**
     * LinkedHashSet keeps the first occurrence of each value in its original order. Matching is
     * exact, so values differing in case or surrounding spaces are kept as distinct entries.
     */
    private String[] removeDuplicates(String[] array) {
        LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(array));
        return set.toArray(new String[0]);
    }

    /**
     * Escapes quotes, backslashes and control characters without adding surrounding quotes, so the
     * result fits inside the quotes already in each template. String.valueOf turns null into the
     * text null instead of failing.
     */
    private static String jsonEscape(String value) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }

    /**
     * Attaches an existing content to a communication. As with receivers, success is 204 and
     * nothing is returned.
     */
    public void addContentToCommunication(String tenantCode, String communicationId, String contentId) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {

            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/communications/%s/contents", baseUrl, tenantCode, communicationId);
            HttpPost post = new HttpPost(url);
            setHttpHeaders(post, tenantCode);
            String json = String.format(
                    "{\n" + "  \"contentId\": \"%s\"\n" + "}", jsonEscape(contentId));
            StringEntity entity = new StringEntity(json, "UTF-8");
            post.setEntity(entity);
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 204) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }

        } catch (URISyntaxException uriEx) {
            // Handled like any other exception, so it also ends up as the cause of the
            // RuntimeException below.
            throwable = uriEx;
        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Creates one content item with a type, a Base64 value and a tag, and returns the content id
     * from a 201 reply.
     */
    public String addContent(String tenantCode, MessageDetails details, String tag) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        String contentId = null;
        CloseableHttpClient client = null;
        try {

            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/contents/", baseUrl, tenantCode);
            HttpPost post = new HttpPost(url);
            setHttpHeaders(post, tenantCode);
            // Only the tag "ioitalia-subject" forces text/plain. For every other tag, the details
            // mime type is used, falling back to text/plain when it is null.
            String mimeType = tag.equals("ioitalia-subject") ? "text/plain"
                    : (details.getMimeType() != null ? details.getMimeType() : "text/plain");
            // For the subject, the title is encoded with getBytes(), which uses the platform
            // default charset. Every other tag sends details.getContent() as raw bytes. Example:
            // the title "Hi" becomes the value "SGk=".
            byte[] content = tag.equals("ioitalia-subject") ? details.getTitle().getBytes() : details.getContent();
            // Base64 output holds only letters, digits, '+', '/' and '=', so the value goes into
            // the JSON without jsonEscape.
            byte[] contentBase64 = Base64.encodeBase64(content);
            String json = String.format(
                    "{\n" + "  \"type\": \"%s\",\n" + "  \"value\": \"%s\",\n" + "  \"tag\": \"%s\"\n" + "}",
                    jsonEscape(mimeType), new String(contentBase64), jsonEscape(tag));
            StringEntity entity = new StringEntity(json, "UTF-8");
            post.setEntity(entity);
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            ContentIdResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                    ContentIdResponse.class);
            contentId = result.getContentId();

        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return contentId;
        }
    }

    /**
     * Creates a communication enabled for the ioitalia channel and returns its id from a 201
     * reply. send passes a name such as "12345_T1", built from the details hash code and the
     * tenant code.
     */
    public String addCommunication(String tenantCode, String communicationName) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        String communicationId = null;
        try {
            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/communications/", baseUrl, tenantCode);
            HttpPost post = new HttpPost(url);
            setHttpHeaders(post, tenantCode);
            String json = String.format(
                    "{\n" + "  \"name\": \"%s\",\n" + "  \"channels\": [\"ioitalia\"],\n" + "  \"status\": \"enabled\"\n"
                            + "}",
                    jsonEscape(communicationName));
            StringEntity entity = new StringEntity(json, "UTF-8");
            post.setEntity(entity);
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            CommunicationIdResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                    CommunicationIdResponse.class);
            communicationId = result.getCommunicationId();

        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return communicationId;
        }
    }

    /**
     * Looks the tenant up by ipaCode. Any failure of that lookup, such as a non-200 status, an I/O
     * error or an unparsable body, leads to a POST that creates a tenant with that code. The
     * tenant code from the service's reply is returned, not ipaCode itself.
     */
    public String getOrCreateTenant(String ipaCode) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        String tenantCode = null;
        try {

            // Get tenant
            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s", baseUrl, ipaCode);
            HttpGet get = new HttpGet(url);
            // No tenant code is known yet, so ipaCode itself is sent as the tenant context header.
            setHttpHeaders(get, ipaCode);
            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            TenantCodeResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                    TenantCodeResponse.class);
            tenantCode = result.getTenantCode();

        } catch (Exception e) {
            // The create request reuses the client opened for the lookup, which finally has not
            // closed yet.
            try { // Create tenant
                String url = String.format("%s/tenants/", baseUrl);
                HttpPost post = new HttpPost(url);
                setHttpHeaders(post, ipaCode);
                String json = String.format(
                        "{\"tenantCode\": \"%s\", \"description\": \"\", \"status\": \"enabled\"}",
                        jsonEscape(ipaCode));
                StringEntity entity = new StringEntity(json, "UTF-8");
                post.setEntity(entity);
                response = client.execute(post);
                if (response.getStatusLine().getStatusCode() != 201) {
                    throw new Exception(
                            String.format("Invalid response status code (%s)",
                                    response.getStatusLine().getStatusCode()));
                }
                TenantCodeResponse result = new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()),
                        TenantCodeResponse.class);
                tenantCode = result.getTenantCode();
            } catch (Exception ex) {
                throwable = e;
            }

        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return tenantCode;
        }
    }

    public Boolean searchCommunication(String tenantCode, String communicationId) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {

            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/dashboard", baseUrl, tenantCode);
            // URIBuilder encodes these values into the query string, whereas path segments
            // elsewhere are inserted by String.format as they are.
            URIBuilder builder = new URIBuilder(url);
            builder.setParameter("communicationId", communicationId)
                    .setParameter("communicationSent", "false")
                    .setParameter("pageIndex", "1")
                    .setParameter("pageSize", "1");
            // A page of size 1 asks the dashboard for at most one unsent entry with this
            // communication id.
            HttpGet get = new HttpGet(builder.build());
            setHttpHeaders(get, tenantCode);
            response = client.execute(get);
            // The body is never read. The method returns true whenever the status is 200 and
            // throws otherwise.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }

        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        } else {
            return true;
        }
    }

    /**
     * Deletes the communication. 204 is the only status accepted, and nothing is returned.
     */
    public void removeCommunication(String tenantCode, String communicationId) {

        Exception throwable = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {

            client = ProxyUtils.getClosableHttpClient(baseUrl);
            String url = String.format("%s/tenants/%s/communications/%s", baseUrl, tenantCode, communicationId);
            HttpDelete delete = new HttpDelete(url);
            setHttpHeaders(delete, tenantCode);
            response = client.execute(delete);
            if (response.getStatusLine().getStatusCode() != 204) {
                throw new Exception(
                        String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }

        } catch (Exception e) {
            throwable = e;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Every request gets the same four headers. Content-Type is set even on GET and DELETE, which
     * carry no body.
     */
    private static void setHttpHeaders(HttpRequestBase requestBase, String tenantCode) {
        requestBase.setHeader("Content-Type", "application/json");
        requestBase.setHeader("X-MYPLACE-TenantContext", tenantCode);
        // A new random UUID is generated for each request, so no two calls share a security
        // context value.
        requestBase.setHeader("X-MYPLACE-SecurityContext", UUID.randomUUID().toString());
        // The request context header is always present but empty.
        requestBase.setHeader("X-MYPLACE-RequestContext", "");
    }
}
