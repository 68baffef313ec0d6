/*
 * Carries one attachment as a name, raw bytes and a MIME type. setContent keeps the very array it
 * is given, so later changes to that array show through.
 */
package it.selvalia.myp3.mychannel.client.model;

public class Attachment {

	private String name;
	private byte[] content;
	private String mimeType;

	public Attachment() {
	
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
}
