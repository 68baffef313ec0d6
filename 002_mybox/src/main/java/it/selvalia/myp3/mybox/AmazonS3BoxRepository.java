/*
 * Stores, reads, describes and deletes documents as objects in an S3-compatible store through one
 * AWS SDK client built in the constructor. Each organization code maps to a bucket through
 * getBucketName, and each object key is an optional path plus a random id. The overloads without a
 * path pass null, so every operation ends in the path-taking variant. put writes length, filename
 * and mimetype as user metadata, and getMetadata reads them back. Every failure reaches callers as
 * RepositoryAccessException.
 */
package it.selvalia.myp3.mybox;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class AmazonS3BoxRepository implements BoxRepository {

    /**
     * Built once in the constructor and shared by every call, so endpoint, credentials and path
     * style are fixed for the life of the instance.
     */
    private AmazonS3 client;

    public AmazonS3BoxRepository(String repositoryEndpoint, String key, String secret, boolean isUsePathStyle) {
        S3ClientOptions options = new S3ClientOptions();
        AWSCredentials credentials = new BasicAWSCredentials(key, secret);

        /*
         * Path-style bucket access is used when requested, domain-style bucket access otherwise
         */
        options.setPathStyleAccess(isUsePathStyle);

        // The instance initializer of the anonymous subclass sets the endpoint and options on the
        // new client before any request can be sent.
        client = new AmazonS3Client(credentials) {
            {
                setEndpoint(repositoryEndpoint);
                setS3ClientOptions(options);
            }
        };
    }

    @Override
    @Deprecated
    public String put(String ipa, InputStream data, long length) throws RepositoryAccessException {
        // Only the length is set on the metadata; filename and mimetype are left as the new
        // ContentMetadata holds them.
        return put(ipa, data, new ContentMetadata() {
            {
                setLength(length);
            }
        });
    }

    @Override
    public String put(String ipa, InputStream data, ContentMetadata metadata) throws RepositoryAccessException {
        return put(ipa, null, data, metadata);
    }

    @Override
    public String put(String ipa, String path, InputStream data, ContentMetadata metadata) throws RepositoryAccessException {
        // Removing the dashes turns the 36-character UUID text into 32 hex characters, which is
        // the id returned to the caller.
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        String fullId = new String(id);
        // With path "docs" the key becomes "docs/<id>"; with a null or blank path it is the bare
        // id. Only the bare id is returned, so callers must pass the same path again to get,
        // getMetadata or delete.
        if (StringUtils.isNotBlank(path)) fullId = path.concat("/").concat(fullId);
        try {
            client.putObject(new PutObjectRequest(getBucketName(ipa), fullId, data, new ObjectMetadata() {
                {
                    // The declared content length comes from the caller's metadata, and the same
                    // number is also stored as the "length" user entry, which getMetadata parses
                    // back.
                    setContentLength(metadata.getLength());
                    addUserMetadata("length", String.valueOf(metadata.getLength()));
                    addUserMetadata("filename", metadata.getFileName());
                    addUserMetadata("mimetype", metadata.getMimeType());
                }
            }));

            return id;
        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    @Override
    public InputStream get(String ipa, String id) throws RepositoryAccessException {
        return get(ipa, null, id);
    }

    @Override
    public InputStream get(String ipa, String path, String id) throws RepositoryAccessException {
        try {
            String fullId = new String(id);
            if (StringUtils.isNotBlank(path)) fullId = path.concat("/").concat(fullId);
            S3Object result = client.getObject(new GetObjectRequest(getBucketName(ipa), fullId));

            // The caller receives the object's content stream and owns it from here on.
            return result.getObjectContent();
        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    @Override
    public ContentMetadata getMetadata(String ipa, String id) throws RepositoryAccessException {
        return getMetadata(ipa, null, id);
    }

    @Override
    public ContentMetadata getMetadata(String ipa, String path, String id) throws RepositoryAccessException {
        try {
            String fullId = new String(id);
            if (StringUtils.isNotBlank(path)) fullId = path.concat("/").concat(fullId);
            // the metadata alone: no content stream is opened
            ObjectMetadata result = client.getObjectMetadata(new GetObjectMetadataRequest(getBucketName(ipa), fullId));
            return new ContentMetadata() {
                {
                    setFileName(result.getUserMetaDataOf("filename"));
                    setMimeType(result.getUserMetaDataOf("mimetype"));
                    // If the "length" entry is absent, parseLong gets null and throws
                    // NumberFormatException, which the catch below wraps. Objects written by put
                    // always carry it.
                    setLength(Long.parseLong(result.getUserMetaDataOf("length")));
                }
            };
        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    @Override
    public void delete(String ipa, String id) throws RepositoryAccessException {
        delete(ipa, null, id);
    }

    @Override
    public void delete(String ipa, String path, String id) throws RepositoryAccessException {
        try {
            String fullId = new String(id);
            if (StringUtils.isNotBlank(path)) fullId = path.concat("/").concat(fullId);
            client.deleteObject(new DeleteObjectRequest(getBucketName(ipa), fullId));
        } catch (Exception e) {
            throw new RepositoryAccessException(e);
        }
    }

    private String getBucketName(String ipa) {
        // Lowercases the code and drops every character outside a-z and 0-9, so "Ab-12_c" becomes
        // "ab12c". Codes that differ only in case or punctuation therefore share a bucket.
        return ipa.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
