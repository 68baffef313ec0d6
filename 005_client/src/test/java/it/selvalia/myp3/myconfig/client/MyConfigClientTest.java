/*
 * Runs MyConfigClient against an in-process MyConfigStub that is started once for the class with
 * four items from an inline JSON array. The tests share that stub and client and only read from
 * them, so their order does not matter; the stub is stopped after the last one.
 */
package it.selvalia.myp3.myconfig.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.selvalia.myp3.myconfig.client.models.ConfItemDto;
import it.selvalia.myp3.stubs.MyConfigStub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MyConfigClientTest {

    private static MyConfigStub myConfig;
    private static MyConfigClient client;

    @BeforeAll
    static void startMyConfig() throws Exception {
        // Each item serves a case. mail.b comes before mail.a so the list test can tell file order
        // from sorted order. "mail & more" has a space and an ampersand that the client has to
        // encode in the query, and because it does not begin with "mail." it stays out of the list
        // for mail.
        String items = "[{\"code\": \"app.title\", \"value\": \"MyP3\"},"
                + " {\"code\": \"mail.b\", \"value\": \"2\"},"
                + " {\"code\": \"mail & more\", \"value\": \"odd code\"},"
                + " {\"code\": \"mail.a\", \"value\": \"1\"}]";
        myConfig = new MyConfigStub(new ByteArrayInputStream(items.getBytes(StandardCharsets.UTF_8)));
        // Port 0 lets the system pick a free port, and url() reports the port actually bound, so
        // the client can only be built after start.
        myConfig.start(0);
        client = new MyConfigClient(myConfig.url());
    }

    @AfterAll
    static void stopMyConfig() {
        myConfig.stop();
    }

    @Test
    void getsOneItemByCodeEncoded() {
        assertEquals("MyP3", client.getSimpleItem("app.title").getValue());
        ConfItemDto odd = client.getSimpleItem("mail & more");
        assertEquals("mail & more", odd.getCode());
        assertEquals("odd code", odd.getValue());
    }

    @Test
    void getsTheItemsUnderACodeInFileOrder() {
        ConfItemDto[] items = client.getItemList("mail");
        assertArrayEquals(new String[] {"mail.b", "mail.a"}, new String[] {items[0].getCode(), items[1].getCode()});
        assertEquals(2, items.length);
    }

    @Test
    void refusesBlankInputAndThrowsOnUnknownCodes() {
        assertThrows(IllegalArgumentException.class, () -> new MyConfigClient(""));
        assertThrows(IllegalArgumentException.class, () -> client.getSimpleItem(" "));
        assertThrows(IllegalArgumentException.class, () -> client.getItemList(null));
        // Codes that match nothing make the stub answer 404; the test expects only some
        // RuntimeException from the client, not a particular subtype.
        assertThrows(RuntimeException.class, () -> client.getSimpleItem("no.such.code"));
        assertThrows(RuntimeException.class, () -> client.getItemList("nosuch"));
    }
}
