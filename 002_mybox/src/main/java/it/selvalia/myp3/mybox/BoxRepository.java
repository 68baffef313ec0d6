package it.selvalia.myp3.mybox;

import java.io.InputStream;

/**
 * Interface for accessing the long term storage of the documents managed by MyBox.
 */
public interface BoxRepository {

	/**
	 * Writes a document to the store.
	 * 
	 * @param ipa
	 *            The code specifying the organization whose document is being stored
	 * @param data
	 *            The stream of bytes composing the document that is being stored
	 * @param length
	 *            The number of bytes of the document
	 * 
	 * @return A symbolic name that can be passed to the get method to retrieve the actual
	 *         document
	 * 
	 * @throws RepositoryAccessException
	 *             if some I/O error occurs
	 */
    @Deprecated
    String put(String ipa, InputStream data, long length) throws RepositoryAccessException;

    /**
     * Writes a document to the store.
     *
     * @param ipa
     *            The code specifying the organization whose document is being stored
     * @param data
     *            The stream of bytes composing the document that is being stored
     * @param metadata
     *            The metadata useful to correctly store and retrieve the document
     *
     * @return A symbolic name that can be passed to the get method to retrieve the actual
     *         document
     *
     * @throws RepositoryAccessException
     *             if some I/O error occurs
     */
    String put(String ipa, InputStream data, ContentMetadata metadata) throws RepositoryAccessException;

    /**
     * Writes a document to the store.
     * 
     * @param ipa
     *            The code specifying the organization whose document is being stored
     * @param path
     *            Optional path where to store the file. When null or blank is provided the file is placed inside the root
     *            directory of the storage place
     * @param data
     *            The stream of bytes composing the document that is being stored
     * @param metadata
     *            The metadata useful to correctly store and retrieve the document
     * 
     * @return A symbolic name that can be passed to the get method to retrieve the actual
     *         document
     * 
     * @throws RepositoryAccessException
     *             if some I/O error occurs
     */
    String put(String ipa, String path, InputStream data, ContentMetadata metadata) throws RepositoryAccessException;

	/**
	 * Retrieves a document from the store.
	 * 
	 * @param ipa
	 *            The code specifying the organization whose document has been stored
	 * @param id
	 *            The symbolic name associated to the document when it has been stored
	 * 
	 * @return The stream of bytes composing the document
	 * 
	 * @throws RepositoryAccessException
	 *             if some I/O error occurs
	 */
    InputStream get(String ipa, String id) throws RepositoryAccessException;

    /**
     * Retrieves a document from the store.
     *
     * @param ipa
     *            The code specifying the organization whose document has been stored
     * @param path
     *            Optional path where to store the file. When null or blank is provided the file is looked in the root directory of the
     *            storage place
     * @param id
     *            The symbolic name associated to the document when it has been stored
     *
     * @return The stream of bytes composing the document
     *
     * @throws RepositoryAccessException
     *             if some I/O error occurs
     */
    InputStream get(String ipa, String path, String id) throws RepositoryAccessException;

    /**
     * Retrieves the metadata associated to a document from the store.
     * 
     * @param ipa
     *            The code specifying the organization whose document has been stored
     * @param id
     *            The symbolic name associated to the document when it has been stored
     * 
     * @return The metadata associated to the stored document
     * 
     * @throws RepositoryAccessException
     *             if some I/O error occurs
     */
    ContentMetadata getMetadata(String ipa, String id) throws RepositoryAccessException;

    /**
     * Retrieves the metadata associated to a document from the store.
     *
     * @param ipa
     *            The code specifying the organization whose document has been stored
     * @param path
     *            Optional path where to store the file. When null or blank is provided the file is looked in the root directory of the
     *            storage place
     * @param id
     *            The symbolic name associated to the document when it has been stored
     *
     * @return The metadata associated to the stored document
     *
     * @throws RepositoryAccessException
     *             if some I/O error occurs
     */
    ContentMetadata getMetadata(String ipa, String path, String id) throws RepositoryAccessException;


	/**
	 * Deletes a document from the store.
	 * 
	 * @param ipa
	 *            The code specifying the organization whose document has been stored
	 * @param id
	 *            The symbolic name associated to the document when it has been stored
	 * 
	 * @throws RepositoryAccessException
	 *             if some I/O error occurs
	 */
    void delete(String ipa, String id) throws RepositoryAccessException;

    /**
     * Deletes a document from the store.
     *
     * @param ipa
     *            The code specifying the organization whose document has been stored
     * @param id
     *            The symbolic name associated to the document when it has been stored
     * @param path
     *            Optional path where to store the file. When null or blank is provided the file is looked in the root directory of the
     *            storage place
     *
     * @throws RepositoryAccessException
     *             if some I/O error occurs
     */
    void delete(String ipa, String path, String id) throws RepositoryAccessException;



}
