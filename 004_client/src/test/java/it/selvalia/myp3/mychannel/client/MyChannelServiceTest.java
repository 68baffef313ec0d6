/*
 * Checks both MyChannel services against an in-process stub that files every tenant's
 * communications, contents, receivers and schedules in maps the test can read. Send tests build a
 * message, send it under a tenant code, then find its single communication and follow its id lists
 * to contents, receivers and schedules. Schedule tests drive the step-by-step calls: tenant,
 * communication, time schedule, search and remove. The last test checks argument and connection
 * failures.
 */
package it.selvalia.myp3.mychannel.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.selvalia.myp3.mychannel.client.exception.MyChannelException;
import it.selvalia.myp3.mychannel.client.model.Attachment;
import it.selvalia.myp3.mychannel.client.model.MessageDetails;
import it.selvalia.myp3.stubs.MyChannelStub;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MyChannelServiceTest {

    /**
     * One stub for the class; each test uses its own tenant code, which keeps onlyCommunication's
     * count of one valid.
     */
    private static MyChannelStub myChannel;

    @BeforeAll
    static void startMyChannel() throws Exception {
        myChannel = new MyChannelStub();
        myChannel.start(0);
    }

    @AfterAll
    static void stopMyChannel() {
        myChannel.stop();
    }

    static Attachment attachment(String name, String text) {
        Attachment attachment = new Attachment();
        attachment.setName(name);
        attachment.setContent(text.getBytes(StandardCharsets.UTF_8));
        attachment.setMimeType("text/plain");
        return attachment;
    }

    static MessageDetails message(String address) {
        MessageDetails message = new MessageDetails();
        message.setTitle("Your certificate");
        message.setContent("The certificate is attached.".getBytes(StandardCharsets.UTF_8));
        message.setMimeType("text/html");
        message.setReceiver("Niccolò Ferrà");
        message.setAddress(address);
        return message;
    }

    /** The contents linked to the tenant's only communication, as tag to decoded value. */
    @SuppressWarnings("unchecked")
    static Map<String, String> contents(String tenant, Map<String, Object> communication) {
        Map<String, String> contents = new LinkedHashMap<>();
        // The communication lists content ids; each is looked up, and its Base64 value is decoded
        // as UTF-8 text and keyed by tag in list order.
        for (String id : (List<String>) communication.get("contents")) {
            Map<String, Object> content = myChannel.all(tenant, "contents").get(id);
            contents.put((String) content.get("tag"), new String(Base64.getDecoder().decode((String) content.get("value")), StandardCharsets.UTF_8));
        }
        return contents;
    }

    static Map<String, Object> onlyCommunication(String tenant) {
        // Exactly one communication is expected, so a second send under the same tenant would fail
        // this check.
        assertEquals(1, myChannel.all(tenant, "communications").size());
        return myChannel.all(tenant, "communications").values().iterator().next();
    }

    @Test
    @SuppressWarnings("unchecked")
    void sendEmailStoresAndSendsTheWholeMessage() throws Exception {
        MessageDetails message = message("a@x.it;b@x.it;a@x.it");
        message.setAttachments(new Attachment[] {attachment("report.pdf", "report body")});
        message.setAttachmentsMyBox(new Attachment[] {attachment("box.txt", "box body")});

        // The caller passes the tenant code, and the stub files everything under it.
        new MyChannelService(myChannel.url()).sendEmail(message, "IPA_EMAIL");

        Map<String, Object> communication = onlyCommunication("IPA_EMAIL");
        assertEquals(Arrays.asList("email"), communication.get("channels"));
        assertEquals(true, communication.get("sent"));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("email-subject", "Your certificate");
        expected.put("email-body", "The certificate is attached.");
        // Attachment contents are tagged with a Content-Disposition line, attachment for regular
        // files and mybox for the MyBox ones, with the file name quoted.
        expected.put("Content-Disposition: attachment; filename=\"report.pdf\"", "report body");
        expected.put("Content-Disposition: mybox; filename=\"box.txt\"", "box body");
        assertEquals(expected, contents("IPA_EMAIL", communication));

        List<String> receivers = (List<String>) communication.get("receivers");
        // All the addresses go to one receiver.
        assertEquals(1, receivers.size());
        Map<String, Object> receiver = myChannel.all("IPA_EMAIL", "receivers").get(receivers.get(0));
        // The receiver string is split at the space into first and last name.
        assertEquals("Niccolò", receiver.get("firstName"));
        assertEquals("Ferrà", receiver.get("lastName"));
        List<String> addresses = new ArrayList<>();
        for (Map<String, String> address : (List<Map<String, String>>) receiver.get("addresses")) {
            assertEquals("email", address.get("channel"));
            addresses.add(address.get("address"));
        }
        assertEquals(Arrays.asList("a@x.it", "b@x.it"), addresses);
        String scheduleId = ((List<String>) communication.get("schedules")).get(0);
        // sendEmail schedules the communication for immediate delivery, and the communication is
        // marked sent.
        assertEquals("immediate", myChannel.all("IPA_EMAIL", "schedules").get(scheduleId).get("type"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void ioItaliaSendLinksOneReceiverPerGroup() throws Exception {
        // Semicolons join addresses within a group and a colon starts a new group, so AAA;BBB:CCC
        // gives two receivers.
        new MyChannelServiceIOItalia(myChannel.url()).send(message("AAA;BBB:CCC"), "IPA_IO");

        Map<String, Object> communication = onlyCommunication("IPA_IO");
        assertEquals(Arrays.asList("ioitalia"), communication.get("channels"));
        assertEquals(true, communication.get("sent"));
        // IO Italia stores only subject and markdown; this message has no attachments.
        assertArrayEquals(new String[] {"ioitalia-subject", "ioitalia-markdown"}, contents("IPA_IO", communication).keySet().toArray());
        List<Object> groups = new ArrayList<>();
        for (String id : (List<String>) communication.get("receivers"))
            groups.add(myChannel.all("IPA_IO", "receivers").get(id).get("addresses").toString());
        // Compared through the toString of the stub's address lists, one per receiver in link
        // order.
        assertEquals(Arrays.asList("[{channel=ioitalia, address=AAA}, {channel=ioitalia, address=BBB}]",
                "[{channel=ioitalia, address=CCC}]"), groups);
    }

    @Test
    void schedulesSearchesAndRemovesACommunication() {
        MyChannelService service = new MyChannelService(myChannel.url());
        // The returned value is the key under which the stub files this tenant's records.
        String tenant = service.getOrCreateTenant("IPA_SCHEDULE");
        String communicationId = service.addCommunication(tenant, "later");

        // A time schedule keeps the given timestamp as it is and leaves the communication unsent.
        String scheduleId = service.addSchedulesByTime(tenant, communicationId, "2027-01-31T09:00:00");
        assertEquals("2027-01-31T09:00:00", myChannel.all(tenant, "schedules").get(scheduleId).get("value"));
        assertEquals(false, myChannel.all(tenant, "communications").get(communicationId).get("sent"));

        assertTrue(service.searchCommunication(tenant, communicationId));
        service.removeCommunication(tenant, communicationId);
        assertFalse(myChannel.all(tenant, "communications").containsKey(communicationId));
        // Removing an already removed communication throws instead of doing nothing.
        assertThrows(RuntimeException.class, () -> service.removeCommunication(tenant, communicationId));
    }

    @Test
    void ioItaliaSchedulesSearchesAndRemovesACommunication() {
        MyChannelServiceIOItalia service = new MyChannelServiceIOItalia(myChannel.url());
        String tenant = service.getOrCreateTenant("IPA_IO_SCHEDULE");
        String communicationId = service.addCommunication(tenant, "later");

        String scheduleId = service.addSchedulesByTime(tenant, communicationId, "2027-02-01T09:00:00");
        // The IO Italia time schedule is recorded with type time.
        assertEquals("time", myChannel.all(tenant, "schedules").get(scheduleId).get("type"));

        assertTrue(service.searchCommunication(tenant, communicationId));
        service.removeCommunication(tenant, communicationId);
        assertThrows(RuntimeException.class, () -> service.removeCommunication(tenant, communicationId));
        // Searching under a tenant that was never made throws rather than returning false.
        assertThrows(RuntimeException.class, () -> service.searchCommunication("IPA_NEVER_MADE", communicationId));
    }

    @Test
    void refusesABlankBaseUrlAndWrapsFailures() throws Exception {
        // A blank base URL, even a single space, is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new MyChannelService(" "));
        assertThrows(IllegalArgumentException.class, () -> new MyChannelServiceIOItalia(""));

        int closedPort;
        // Binding to port 0 and closing at once leaves a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MyChannelService nowhere = new MyChannelService("http://127.0.0.1:" + closedPort);
        // The refused connection surfaces as MyChannelException, not as a raw I/O error.
        assertThrows(MyChannelException.class, () -> nowhere.sendEmail(message("a@x.it"), "IPA"));
    }
}
