/*
 * Round trip through the BoxRepository that BoxRepositoryFactory supplies. It makes sure a bucket
 * named after the IPA argument exists and stores the file with its name, probed mime type and
 * length. It then reads the file back counting bytes, prints the stored metadata and deletes the
 * file. get, getMetadata and delete all take the bucket and the id that put returned.
 */
package it.selvalia.myp3.examples;

import it.selvalia.myp3.mybox.BoxRepository;
import it.selvalia.myp3.mybox.BoxRepositoryFactory;
import it.selvalia.myp3.mybox.ContentMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** Usage: MyboxExample FILE [IPA]; the repository is the one that mybox.properties names. */
public class MyboxExample {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        String ipa = args.length > 1 ? args[1] : "myp3example";
        BoxRepository repository = BoxRepositoryFactory.getInstance();
        // Creating the bucket only when it is absent lets the example run again against the same
        // bucket.
        if (!repository.existsBucket(ipa)) repository.createBucket(ipa);

        ContentMetadata metadata = new ContentMetadata();
        metadata.setFileName(file.getName());
        // probeContentType returns null when it can't tell the type, so the stored mime type may
        // be null.
        metadata.setMimeType(Files.probeContentType(file.toPath()));
        metadata.setLength(file.length());
        String id;
        try (InputStream in = new FileInputStream(file)) {
            id = repository.put(ipa, in, metadata);
        }
        System.out.println("stored " + file + " in " + ipa + " as " + id + " (" + repository.getClass().getSimpleName() + ")");

        int length = 0;
        // Reading byte by byte counts the stored length, which can be compared with the length in
        // the metadata printed next.
        try (InputStream in = repository.get(ipa, id)) {
            while (in.read() >= 0) length++;
        }
        ContentMetadata stored = repository.getMetadata(ipa, id);
        System.out.println("read back " + length + " bytes; metadata: " + stored.getFileName() + ", " + stored.getMimeType() + ", " + stored.getLength());
        repository.delete(ipa, id);
        System.out.println("deleted " + id);
    }
}
