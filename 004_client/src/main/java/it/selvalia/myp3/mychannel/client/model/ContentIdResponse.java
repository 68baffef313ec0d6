/*
 * Holds one content id read back from a reply, through a no-argument constructor and a setter.
 */
package it.selvalia.myp3.mychannel.client.model;

public class ContentIdResponse {

	private String contentId;

	public ContentIdResponse() {
	
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
}
