/*
 * Storage contract for both implementations: put stores a stream under a freshly generated id in
 * the bucket or container named by ipa, optionally under a path, and get, getMetadata and delete
 * find it by the same ipa, path and id.
 */
package it.selvalia.myp3.mybox;

import java.io.InputStream;

public interface BoxRepository {

  @Deprecated
  String put(String ipa, InputStream inputStream, long length) throws RepositoryAccessException ;

  String put(String ipa, InputStream inputStream, ContentMetadata metadata) throws RepositoryAccessException ;

  String put(String ipa, String path, InputStream inputStream, ContentMetadata metadata) throws RepositoryAccessException ;
  
  /**
   * The overloads without a path pass null, so the id alone is the key.
   */
  InputStream get(String ipa, String id) throws RepositoryAccessException;

  InputStream get(String ipa, String path, String id) throws RepositoryAccessException;

  ContentMetadata getMetadata(String ipa, String id) throws RepositoryAccessException;

  ContentMetadata getMetadata(String ipa, String path, String id) throws RepositoryAccessException;

  void delete(String ipa, String id) throws RepositoryAccessException;

  void delete(String ipa, String path, String id) throws RepositoryAccessException;
  
  Boolean existsBucket(String bucketName) throws RepositoryAccessException;

  void createBucket(String bucketName) throws RepositoryAccessException;

}
