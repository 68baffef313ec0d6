/*
 * Stores and reads binary content in S3-compatible storage through one AWS SDK client built in the
 * constructor. Every operation turns ipa into a bucket name with getBucketName, uses path/id as
 * the object key when a path is given, and wraps any failure in RepositoryAccessException. put
 * generates the id and writes length, filename and mimetype as user metadata, which getMetadata
 * reads back.
 */
package it.selvalia.myp3.mybox;

import com.amazonaws.ClientConfiguration;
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

import it.selvalia.myp3.clients.common.models.ProxyModel;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class AmazonS3BoxRepository implements BoxRepository {
	private AmazonS3 client;
	
	public AmazonS3BoxRepository(final String repositoryEndpoint, final String key, final String secret, final boolean isUsePathStyle) throws URISyntaxException {
        final S3ClientOptions options = new S3ClientOptions();
        // set before the client is built: setS3ClientOptions copies the options
        options.setPathStyleAccess(isUsePathStyle);
        
        BasicAWSCredentials credentials=new BasicAWSCredentials(key, secret);
        
        // Proxy settings come from ProxyModel for this endpoint; a null or DIRECT proxy takes the
        // else branch and the client is built without a ClientConfiguration.
        ProxyModel pm = new ProxyModel(repositoryEndpoint);
        Proxy proxy = pm.getProxy();
        
        if(proxy!=null && !proxy.type().equals(Proxy.Type.DIRECT)){
        	String proxyHost = pm.getProxyHost();
        	Integer proxyPort = pm.getProxyPort();
        	String proxyPassword = pm.getProxyPassword();
        	String proxyUser = pm.getProxyUsername();
        	
        	ClientConfiguration cc = new ClientConfiguration();
        	
        	cc.setProxyHost(proxyHost);
        	cc.setProxyPort(proxyPort);
        	
        	// Proxy credentials are set only when both user and password are non-null; otherwise
        	// only host and port are configured.
        	if(proxyPassword!=null && proxyUser!=null){
        		cc.setProxyPassword(proxyPassword);
        		cc.setProxyUsername(proxyUser);
        	}
        	
        	// The double-brace initializer runs after the AmazonS3Client constructor, so endpoint
        	// and options are applied before the instance is assigned to client.
        	client = new AmazonS3Client(credentials,cc){{
                setEndpoint(repositoryEndpoint);
                setS3ClientOptions(options);
            }};
        }else{
        	 client = new AmazonS3Client(credentials){{
        		 setEndpoint(repositoryEndpoint);
        		 setS3ClientOptions(options);
        	 }};
        }
	}
	
	@Deprecated
	@Override
	public String put(String ipa, InputStream data, final long length) throws RepositoryAccessException {
		// Only the length is carried over; filename and mimetype are not set here.
		return this.put(ipa, data, new ContentMetadata(){{
			setLength(length);
		}});
	}

	@Override
	public String put(String ipa, InputStream data, ContentMetadata metadata) throws RepositoryAccessException {
		return this.put(ipa, null, data, metadata);
	}
	
	@Override
	public String put(String ipa, String path, InputStream data, final ContentMetadata metadata) throws RepositoryAccessException {
		// A random UUID with its dashes removed, 32 hex characters. Only this id is returned,
		// without the path, so get, getMetadata and delete need the same path again.
		String id = UUID.randomUUID().toString().replaceAll("-", "");
		String fullId = new String(id);
		// A blank path (null, empty or only spaces) leaves the key as the bare id; path "docs" and
		// id "ab12" give key "docs/ab12".
		if (StringUtils.isNotBlank(path)) {
			fullId = path.concat("/").concat(fullId);
		}
		try {
			client.putObject(new PutObjectRequest(this.getBucketName(ipa), fullId, data, new ObjectMetadata(){{
				// The content length is given to the SDK with the stream, and the same length is
				// also stored as user metadata so getMetadata can return it.
				setContentLength(metadata.getLength());
				addUserMetadata("length",String.valueOf(metadata.getLength()));
				addUserMetadata("filename",metadata.getFileName());
				addUserMetadata("mimetype",metadata.getMimeType());
			}}));
			return id;
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}
	
	@Override
	public InputStream get(String ipa, String id) throws RepositoryAccessException {
		return this.get(ipa, null, id);
	}
	
	@Override
	public InputStream get(String ipa, String path, String id) throws RepositoryAccessException {
		S3Object result;
		try {
			String fullId = new String(id);
			if (StringUtils.isNotBlank(path)) {
				fullId = path.concat("/").concat(fullId);
			}
			result = client.getObject(new GetObjectRequest(this.getBucketName(ipa), fullId));
			// The returned stream is the open object content; the caller must close it to release
			// the HTTP connection.
			return result.getObjectContent();
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}
	
	@Override
	public ContentMetadata getMetadata(String ipa, String id) throws RepositoryAccessException {
		return this.getMetadata(ipa, null, id);
	}
	
	@Override
	public ContentMetadata getMetadata(String ipa, String path, String id) throws RepositoryAccessException {
		try {
			String fullId = new String(id);
			if (StringUtils.isNotBlank(path)) {
				fullId = path.concat("/").concat(fullId);
			}
			// the metadata alone: no content stream is opened
			final ObjectMetadata result = client.getObjectMetadata(new GetObjectMetadataRequest(this.getBucketName(ipa), fullId));
			return new ContentMetadata(){{
				setFileName(result.getUserMetaDataOf("filename"));
				setMimeType(result.getUserMetaDataOf("mimetype"));
				// An object stored without a length entry makes parseLong fail, which reaches the
				// caller as RepositoryAccessException.
				setLength(Long.parseLong(result.getUserMetaDataOf("length")));
			}};
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}

	@Override
	public void delete(String ipa, String id) throws RepositoryAccessException {
		this.delete(ipa, null, id);
	}

	@Override
	public void delete(String ipa, String path, String id) throws RepositoryAccessException {
		try {
			String fullId = new String(id);
			if (StringUtils.isNotBlank(path)) {
				fullId = path.concat("/").concat(fullId);
			}
			// The key is built as in put, so the path must match the one used when storing.
			client.deleteObject(new DeleteObjectRequest(this.getBucketName(ipa), fullId));
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}

	@Override
	public Boolean existsBucket(String bucketName) throws RepositoryAccessException {
		try {
			// The name passes through getBucketName, so existsBucket("My-Box") checks bucket
			// "mybox".
			return client.doesBucketExist(this.getBucketName(bucketName));
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}

	@Override
	public void createBucket(String bucketName) throws RepositoryAccessException {
		try {
			client.createBucket(this.getBucketName(bucketName));
		} catch (Exception e) {
			throw new RepositoryAccessException(e);
		}
	}
	
	/**
	 * Lowercases, then drops every character outside a-z and 0-9: "Box_17.A" becomes "box17a".
	 * Distinct inputs can map to one bucket, as "a-b" and "ab" do.
	 */
	private String getBucketName(String ipa) {
		return ipa.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

}
