/*
 * Sends an email through a REST messaging service by building it from a chain of HTTP calls: find
 * or create a tenant, create a communication, upload subject, body and attachment contents and
 * link them, create and link a receiver, then add an immediate schedule. Each step is a method
 * that gets its own HTTP client from ProxyUtils, sends a hand-built JSON body, accepts a single
 * status code, reads an id from the response and closes the response and client. The ids returned
 * by earlier steps go into the URLs and bodies of later ones, so the order in sendEmail matters.
 * The only shared state is the base URL, set once in the constructor.
 */
package it.selvalia.myp3.mychannel.client;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.selvalia.myp3.clients.common.utils.ProxyUtils;
import it.selvalia.myp3.mychannel.client.exception.MyChannelException;
import it.selvalia.myp3.mychannel.client.model.Attachment;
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

public class MyChannelService {

	/**
	 * Prefix of every request URL and the argument given to ProxyUtils for each new client; paths
	 * are appended as "%s/tenants/...", so a base URL ending in "/" gives a double slash.
	 */
	private String baseUrl;
	
	public MyChannelService(String baseUrl) {
		// StringUtils.isBlank rejects null, "" and whitespace-only values, so every later
		// String.format has a non-blank prefix.
		if (StringUtils.isBlank(baseUrl))
			throw new IllegalArgumentException("Base URL must not be null or blank");
		this.baseUrl = baseUrl;
	}

	/**
	 * Any exception from any step, checked or unchecked, ends up as one MyChannelException with
	 * the original as its cause; steps that already succeeded are not undone here, so the server
	 * may keep a tenant, communication or contents created before the failure.
	 */
	public void sendEmail(MessageDetails messageDetails, String ipaCode) throws MyChannelException {

		String tenantCode = null;
		
		// The communication name is the MessageDetails hash code, an underscore and the tenant
		// code, e.g. hash 12345 and tenant "abc" give "12345_abc".
		try {
            // -- Get or create tenant

			tenantCode = getOrCreateTenant(ipaCode);
			
			// -- Add communication
            
			String communicationId = addCommunication(tenantCode, messageDetails.hashCode() + "_" + tenantCode);
			
			// -- Add text cotent
			
			String subjectId = addContent(tenantCode, messageDetails, "email-subject");
			// The tag selects what addContent sends: "email-subject" makes it upload the title as
			// text/plain, while any other tag uploads getContent with the message's MIME type.
			String bodyId = addContent(tenantCode, messageDetails, "email-body");
			
			// Contents must be created before they can be linked, because linking posts the
			// content id returned by addContent.
			addContentToCommunication(tenantCode, communicationId, subjectId);
			addContentToCommunication(tenantCode, communicationId, bodyId);
			
			// -- Add attachments
			
			String[] attachmentIds = this.addAttachments(tenantCode, messageDetails);
			// An attachment array that is null produces an empty id array, so no link request is
			// sent.
			this.addAttachmentsToCommunication(tenantCode, communicationId, attachmentIds);

			// -- Add attachmentsMybox
			
			String[] attachmentMyBoxIds = this.addAttachmentsMyBox(tenantCode, messageDetails);
			// Box attachments use the same upload and link path as ordinary attachments; only the
			// Content-Disposition type in the tag differs.
			this.addAttachmentsToCommunication(tenantCode, communicationId, attachmentMyBoxIds);
			
			// -- Add recipient
			
			String receiverId = addReceiver(tenantCode, messageDetails);
			// The receiver is created under the tenant first and only then linked to the
			// communication by its id; the immediate schedule added after this is the last step.
			addReceiverToComunication(tenantCode, receiverId, communicationId);

			// -- Add schedulazione immediata
			addSchedules(tenantCode, communicationId);
		}
		catch (Exception e) {
			// Keeps the underlying exception as cause, which is often a RuntimeException wrapping
			// the real HTTP or parsing error.
			throw new MyChannelException("Error sending email", e);

		}
	}

	/**
	 * Sends one link request per id in array order; the first failure throws and the remaining ids
	 * are not linked.
	 */
	private void addAttachmentsToCommunication(String tenantCode, String communicationId, String[] attachmentIds) {
		for (String attachmentId : attachmentIds) {
			addContentToCommunication(tenantCode, communicationId, attachmentId);
		}
	}

	/**
	 * Copies each attachment's content and MIME type into a fresh MessageDetails so addContent can
	 * read them through getContent and getMimeType, and uploads it with a Content-Disposition
	 * style tag; a null array returns an empty array.
	 */
	private String[] addAttachments(String tenantCode, MessageDetails messageDetails) {
		Attachment[] attachments = messageDetails.getAttachments();
		if (attachments == null) return new String[] {};
		ArrayList<String> attachmentIds = new ArrayList<>(attachments.length);
		MessageDetails attachmentMessageDetail;
		String tag;
		String attachmentId;
		for (Attachment attachment : attachments) {
			attachmentMessageDetail = new MessageDetails();
			attachmentMessageDetail.setContent(attachment.getContent());
			attachmentMessageDetail.setMimeType(attachment.getMimeType());
			String fmt = "Content-Disposition: attachment; filename=\"%s\"";
			// For a name "a.pdf" the tag is Content-Disposition: attachment; filename="a.pdf"; a
			// null name yields filename="null", and quotes in the name are escaped later by
			// addContent.
			tag = String.format(fmt, attachment.getName());
			attachmentId = addContent(tenantCode, attachmentMessageDetail, tag);
			attachmentIds.add(attachmentId);
		}
		// The list holds exactly one id per attachment, so the sized array is filled completely.
		return attachmentIds.toArray(new String[attachments.length]);
	}
	
	/**
	 * Same as addAttachments but reads getAttachmentsMyBox and tags each upload with the "mybox"
	 * disposition type.
	 */
	private String[] addAttachmentsMyBox(String tenantCode, MessageDetails messageDetails) {
		
		Attachment[] attachments = messageDetails.getAttachmentsMyBox();
		if (attachments == null) return new String[] {};
		ArrayList<String> attachmentIds = new ArrayList<>(attachments.length);
		MessageDetails attachmentMessageDetail;
		String tag;
		String attachmentId;
		for (Attachment attachment : attachments) {
			attachmentMessageDetail = new MessageDetails();
			attachmentMessageDetail.setContent(attachment.getContent());
			attachmentMessageDetail.setMimeType(attachment.getMimeType());
			String fmt = "Content-Disposition: mybox; filename=\"%s\"";
			tag = String.format(fmt, attachment.getName());
			attachmentId = addContent(tenantCode, attachmentMessageDetail, tag);
			attachmentIds.add(attachmentId);
		}
		return attachmentIds.toArray(new String[attachments.length]);
	}

	
	/**
	 * Adds a schedule of type "time" whose value is communicationTime passed through escapeJson;
	 * the format of the time is not checked here, and a null time is sent as the text "null".
	 */
	public String addSchedulesByTime(String tenantCode,String communicationId, String communicationTime) {
		// The exception is kept rather than thrown at once so that finally can close the response
		// and then the client; errors while closing are ignored, and the saved exception is
		// rethrown unchecked afterwards.
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String scheduleId = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/communications/%s/schedules", baseUrl, tenantCode, communicationId);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		String jsonString = "{\n" +
     				"  \"type\": \"time\",\n" +
     				"  \"status\": \"enabled\",\n" +
     				"  \"value\": \""+escapeJson(communicationTime)+"\"\n" +
     				"}";
     		
     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);              
            // Only 201 counts as success; any other code, including 200, becomes an exception.
            if (response.getStatusLine().getStatusCode() != 201) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }            
            
			ObjectMapper objectMapper = new ObjectMapper();
    		// The whole body is read as a string and mapped to ScheduleIdResponse; unknown or
    		// malformed JSON makes readValue throw, which is wrapped below.
    		ScheduleIdResponse scheduleIdResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), ScheduleIdResponse.class);
    		scheduleId = scheduleIdResponse.getScheduleId();
    		
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return scheduleId;
	}

	
	/**
	 * Adds an enabled schedule of type "immediate" with an empty value; sendEmail calls this as
	 * its final step, and the returned id is not used there.
	 */
	public String addSchedules(String tenantCode,String communicationId) {
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String scheduleId = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/communications/%s/schedules", baseUrl, tenantCode, communicationId);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		String jsonString = "{\n" +
     				"  \"type\": \"immediate\",\n" +
     				"  \"status\": \"enabled\",\n" +
     				"  \"value\": \"\"\n" +
     				"}";
     		
     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);              
            if (response.getStatusLine().getStatusCode() != 201) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }            
            
			ObjectMapper objectMapper = new ObjectMapper();
    		ScheduleIdResponse scheduleIdResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), ScheduleIdResponse.class);
    		scheduleId = scheduleIdResponse.getScheduleId();
    		
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return scheduleId;
	}
	
	/**
	 * Links an existing receiver to a communication; success is 204 and the response body is not
	 * read.
	 */
	public void addReceiverToComunication(String tenantCode,String receiverId,String communicationId) {

		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/communications/%s/receivers", baseUrl, tenantCode, communicationId);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		String jsonString = "{\n" +
     				"  \"receiverId\": \"%s\"\n" +
     				"}";
     		
     		jsonString = String.format(jsonString, escapeJson(receiverId));

     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);              
            if (response.getStatusLine().getStatusCode() != 204) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }            
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
	}

	/**
	 * Creates a receiver from the display name and address list in MessageDetails and returns the
	 * id from the 201 response; a null receiver or address causes a NullPointerException that is
	 * wrapped like any other failure.
	 */
	public String addReceiver(String tenantCode, MessageDetails messageDetails) {
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String receiverId = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/receivers", baseUrl, tenantCode);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		String address = messageDetails.getAddress();
     		String receiver = messageDetails.getReceiver();
     		
     		// Splits on single spaces: "Mario De Rossi" gives first name "Mario" and last name "De
     		// Rossi"; "Mario" alone gives an empty last name; "A  B" gives words "A", "", "B" and
     		// last name " B".
     		String[] words = receiver.split(" ");
     		String firstName = words[0];
     		String lastName = "";
     		if (words.length>1) {
     			String[] wordsToJoin = Arrays.copyOfRange(words, 1, words.length);
         		lastName = String.join(" ", wordsToJoin);
     		}
     		
     		// The address entries are already escaped JSON objects, so they are inserted into the
     		// body without further escaping.
     		String addressStr = builtAddressListStr(address);
     		String jsonString = "{\n" +
     				"  \"firstName\": \"%s\",\n" +
     				"  \"lastName\": \"%s\",\n" +
     				"  \"addresses\": [\n" +
     				"     %s" +
     				"  ]\n" +
     				"}";
     		
     		// Only the names are escaped here; the third placeholder receives ready-made JSON.
     		jsonString = String.format(jsonString, escapeJson(firstName), escapeJson(lastName), addressStr);

     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);              
            if (response.getStatusLine().getStatusCode() != 201) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            
			ObjectMapper objectMapper = new ObjectMapper();
    		ReceiverIdResponse receiverIdResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), ReceiverIdResponse.class);
    		receiverId = receiverIdResponse.getReceiverId();
    		
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return receiverId;

	}

	/**
	 * Splits the address string on ";", drops repeats and turns each address into an email channel
	 * object, joined by commas; "a@x;b@x;a@x" yields two objects. Values are not trimmed, so "
	 * b@x" and "b@x" are kept as different addresses.
	 */
	private String builtAddressListStr(String address) {
		String[] addresses = address.split(";");
		addresses  = removeDuplicates(addresses);
		String[] addressesStr = Arrays.asList(addresses)
         .stream()
         .map(a -> String.format("{ \"channel\": \"email\", \"address\": \"%s\"}", escapeJson(a)))
         .toArray(String[]::new);
		String addressStr = String.join(",", addressesStr);
		return addressStr;
	}

	/**
	 * String.valueOf turns null into "null"; quoteAsString escapes quotes, backslashes and control
	 * characters but adds no surrounding quotes, so every caller writes its own quotes in the
	 * template.
	 */
	private static String escapeJson(String value) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
	}

    private String[] removeDuplicates(String[] array) {  
    // LinkedHashSet drops later repeats while keeping first-seen order; comparison is exact and
    // case-sensitive.
    LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(array));  
    return set.toArray(new String[0]);  
    }  
	
	/**
	 * Attaches an existing content to a communication by id; success is 204, and the
	 * URISyntaxException branch is handled the same way as any other exception.
	 */
	public void addContentToCommunication(String tenantCode, String communicationId, String contentId) {
		
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/communications/%s/contents", baseUrl, tenantCode, communicationId);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		String jsonString = "{\n" +
     				"  \"contentId\": \"%s\"\n" +
     				"}";
     		
     		jsonString = String.format(jsonString, escapeJson(contentId));

     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);              
            if (response.getStatusLine().getStatusCode() != 204) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
        } catch (URISyntaxException ex) {
            exception = ex;
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
		
	}

	/**
	 * Uploads one content item and returns its id; the tag decides both the MIME type and the
	 * bytes sent, and the bytes are Base64-encoded before going into the JSON body.
	 */
	public String addContent(String tenantCode, MessageDetails messageDetails, String tag) {
		
		Exception exception = null;
        CloseableHttpResponse response = null;
        String contentId = null;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/contents/", baseUrl, tenantCode);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		// The subject is always text/plain; other contents use the given MIME type, or
     		// text/plain when it is null.
     		String mimeType = tag.equals("email-subject") ? "text/plain" : 
     				messageDetails.getMimeType() != null ? messageDetails.getMimeType() : "text/plain";
     				
     		// getBytes() without an argument uses the platform default charset for the title,
     		// while other contents are sent as the raw bytes already held in MessageDetails.
     		byte[] content = tag.equals("email-subject") ? messageDetails.getTitle().getBytes() : messageDetails.getContent();
     		byte[] contentBase64 = Base64.encodeBase64(content);
     		
     		String jsonString = "{\n" +
     				"  \"type\": \"%s\",\n" +
     				"  \"value\": \"%s\",\n" +
     				"  \"tag\": \"%s\"\n" +
     				"}";
     		
     		// Base64 output contains only letters, digits, "+", "/" and "=", so it needs no JSON
     		// escaping, unlike the MIME type and tag.
     		jsonString = String.format(jsonString, escapeJson(mimeType), new String(contentBase64), escapeJson(tag));

     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);              
            if (response.getStatusLine().getStatusCode() != 201) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            
			ObjectMapper objectMapper = new ObjectMapper();
    		ContentIdResponse contentIdResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), ContentIdResponse.class);
    		contentId = contentIdResponse.getContentId();
    		
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return contentId;
     		
	}
	
	/**
	 * Creates an enabled communication limited to the email channel and returns the id from the
	 * 201 response; the URL ends with a slash after "communications".
	 */
	public String addCommunication(String tenantCode, String communicationName) {
        
        Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String communicationId = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/communications/", baseUrl, tenantCode);
     		HttpPost httpPost = new HttpPost(url);
     		
     		setHttpHeaders(httpPost, tenantCode);
     		
     		String jsonString = "{\n" +
     				"  \"name\": \"%s\",\n" +
     				"  \"channels\": [\"email\"],\n" +
     				"  \"status\": \"enabled\"\n" +
     				"}";
     		
     		jsonString = String.format(jsonString, escapeJson(communicationName));

     		StringEntity entity = new StringEntity(jsonString, "UTF-8");
     		httpPost.setEntity(entity);
     		         
            response = httpClient.execute(httpPost);              
            if (response.getStatusLine().getStatusCode() != 201) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
            
			ObjectMapper objectMapper = new ObjectMapper();
    		CommunicationIdResponse communicationResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), CommunicationIdResponse.class);
    		communicationId = communicationResponse.getCommunicationId();
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return communicationId;
        
}

	/**
	 * Looks up the tenant with a GET and, if any part of that lookup fails (a status other than
	 * 200, an I/O error or bad JSON), creates it with a POST whose tenantCode is ipaCode. The
	 * returned code comes from the server response and is what later calls use in their paths and
	 * tenant header.
	 */
	public String getOrCreateTenant(String ipaCode) {
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String tenantCode = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s", baseUrl, ipaCode);
     		HttpGet httpGet = new HttpGet(url);

     		// Before the tenant code is known, ipaCode is used as the tenant context header.
     		setHttpHeaders(httpGet, ipaCode);
     	   
            response = httpClient.execute(httpGet);              
            if (response.getStatusLine().getStatusCode() != 200) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }            
            
			ObjectMapper objectMapper = new ObjectMapper();
    		TenantCodeResponse tenantCodeResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), TenantCodeResponse.class);
    		tenantCode = tenantCodeResponse.getTenantCode();
    		
        } catch (Exception ex) {
        	// The create request reuses the client built before the GET; if that client could not
        	// be built, this POST fails too.
        	try {
         		String url = String.format("%s/tenants/", baseUrl);
         		HttpPost httpPost = new HttpPost(url);
         		
         		setHttpHeaders(httpPost, ipaCode);
         		
         		String jsonString = "{\"tenantCode\": \"%s\", \"description\": \"\", \"status\": \"enabled\"}";
         		jsonString = String.format(jsonString, escapeJson(ipaCode));

         		StringEntity entity = new StringEntity(jsonString, "UTF-8");
         		httpPost.setEntity(entity);
         		
                response = httpClient.execute(httpPost);              
                if (response.getStatusLine().getStatusCode() != 201) {
        			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
                }            
                
    			ObjectMapper objectMapper = new ObjectMapper();
        		TenantCodeResponse tenantCodeResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), TenantCodeResponse.class);
        		tenantCode = tenantCodeResponse.getTenantCode();
        	}
        	catch(Exception newEx) {
                // When creation also fails, the exception from the lookup (ex) is the one
                // rethrown, not the one from the creation attempt.
                exception = ex;
        	}
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return tenantCode;
	}

	
	/**
	 * Queries the tenant dashboard for one unsent entry of the given communication, using a page
	 * of size 1; URIBuilder encodes the query values. The response body is never read, so the
	 * method returns true for any 200 response and throws for every other outcome.
	 */
	public Boolean searchCommunication(String tenantCode,String communicationId)
	{
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String url = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);
     		url = String.format("%s/tenants/%s/dashboard", baseUrl, tenantCode);
     		URIBuilder uriBuilder = new URIBuilder(url);
     		uriBuilder.setParameter("communicationId", communicationId)
            .setParameter("communicationSent", "false")
            .setParameter("pageIndex", "1")
            .setParameter("pageSize", "1");

     		HttpGet httpGet = new HttpGet(uriBuilder.build());
     		
     		setHttpHeaders(httpGet, tenantCode);
     		response = httpClient.execute(httpGet);              
            if (response.getStatusLine().getStatusCode() != 200) {
      			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }

        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
        return true;
	}
	
	/**
	 * Deletes a communication by id; success is 204 with no body, and any other status is wrapped
	 * and rethrown like the other calls.
	 */
	public void removeCommunication(String tenantCode, String communicationId) {
		
		Exception exception = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = ProxyUtils.getClosableHttpClient(baseUrl);

     		String url = String.format("%s/tenants/%s/communications/%s", baseUrl, tenantCode, communicationId);
     		HttpDelete httpDelete = new HttpDelete(url);
     		
     		setHttpHeaders(httpDelete, tenantCode);
     	
            response = httpClient.execute(httpDelete);              
            if (response.getStatusLine().getStatusCode() != 204) {
    			throw new Exception(String.format("Invalid response status code (%s)", response.getStatusLine().getStatusCode()));
            }
        } catch (Exception ex) {
            exception = ex;
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception ex) { }
            try {
                if (httpClient != null) httpClient.close();
            } catch (Exception ex) { }
        }
        if (exception != null) throw new RuntimeException(exception);
	}

	
	/**
	 * Sets the JSON content type on every request, including GET and DELETE, and puts the tenant
	 * code in the tenant context header. A new random UUID is used as the security context on
	 * every call, so no two requests share one, and the request context header is always empty.
	 */
	private static void setHttpHeaders(HttpRequestBase req, String tenantCode) {
		req.setHeader("Content-Type", "application/json");
		req.setHeader("X-MYPLACE-TenantContext", tenantCode);
		req.setHeader("X-MYPLACE-SecurityContext", UUID.randomUUID().toString());
		req.setHeader("X-MYPLACE-RequestContext", "");
	}

}
