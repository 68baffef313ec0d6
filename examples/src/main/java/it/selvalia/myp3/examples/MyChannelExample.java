/*
 * Drives the MyChannel client classes against one base URL. It sends an HTML email with one text
 * attachment through MyChannelService, then sends a second message with no mime type through
 * MyChannelServiceIOItalia. Finally it creates a communication, schedules it at a fixed time,
 * searches for it and removes it. All bodies and attachments are passed as UTF-8 bytes.
 */
package it.selvalia.myp3.examples;

import it.selvalia.myp3.mychannel.client.MyChannelService;
import it.selvalia.myp3.mychannel.client.MyChannelServiceIOItalia;
import it.selvalia.myp3.mychannel.client.model.Attachment;
import it.selvalia.myp3.mychannel.client.model.MessageDetails;

import java.nio.charset.StandardCharsets;

/** Usage: MyChannelExample BASE_URL */
public class MyChannelExample {

    public static void main(String[] args) throws Exception {
        MessageDetails email = new MessageDetails();
        email.setTitle("Your certificate");
        email.setContent("<p>The certificate is attached.</p>".getBytes(StandardCharsets.UTF_8));
        email.setMimeType("text/html");
        email.setReceiver("Anna De Luca");
        // Both addresses go in one string, separated by a semicolon.
        email.setAddress("anna@example.it;anna.deluca@example.it");
        Attachment attachment = new Attachment();
        attachment.setName("certificate.txt");
        attachment.setContent("certificate".getBytes(StandardCharsets.UTF_8));
        attachment.setMimeType("text/plain");
        email.setAttachments(new Attachment[] {attachment});
        MyChannelService service = new MyChannelService(args[0]);
        service.sendEmail(email, "IPA_EXAMPLE");
        System.out.println("email sent");

        MessageDetails io = new MessageDetails();
        io.setTitle("Payment due");
        io.setContent("**Payment due** by the end of the month.".getBytes(StandardCharsets.UTF_8));
        io.setReceiver("Anna De Luca");
        io.setAddress("DLCNNA80A41H501X");
        new MyChannelServiceIOItalia(args[0]).send(io, "IPA_EXAMPLE");
        System.out.println("IO Italia message sent");

        // The string that getOrCreateTenant returns, not the literal code, is what the later calls
        // take as the tenant.
        String tenant = service.getOrCreateTenant("IPA_EXAMPLE");
        // The schedule, search and removal calls all need the id returned here, which is why they
        // follow this call. Removal comes last because the search needs the communication to still
        // exist.
        String communicationId = service.addCommunication(tenant, "reminder");
        System.out.println("communication " + communicationId + ", schedule " + service.addSchedulesByTime(tenant, communicationId, "2027-01-31T09:00:00"));
        System.out.println("found: " + service.searchCommunication(tenant, communicationId));
        service.removeCommunication(tenant, communicationId);
        System.out.println("removed " + communicationId);
    }
}
