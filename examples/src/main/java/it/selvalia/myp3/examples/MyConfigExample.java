/*
 * Prints one configuration item, then the items listed under a second code, both fetched from the
 * service at the given base URL; the codes fall back to mail.sender and payments when not given.
 */
package it.selvalia.myp3.examples;

import it.selvalia.myp3.myconfig.client.MyConfigClient;
import it.selvalia.myp3.myconfig.client.models.ConfItemDto;

/** Usage: MyConfigExample BASE_URL [CODE] [LIST_CODE] */
public class MyConfigExample {

    public static void main(String[] args) {
        MyConfigClient client = new MyConfigClient(args[0]);
        ConfItemDto item = client.getSimpleItem(args.length > 1 ? args[1] : "mail.sender");
        System.out.println(item.getCode() + " = " + item.getValue());
        for (ConfItemDto listed : client.getItemList(args.length > 2 ? args[2] : "payments"))
            System.out.println("  " + listed.getCode() + " = " + listed.getValue());
    }
}
