/*
 * Carries one message to send: title, body bytes and MIME type, the address string, the receiver's
 * name and two attachment arrays, all held as given.
 */
package it.selvalia.myp3.mychannel.client.model;

public class MessageDetails {

	private String title;
	private byte[] content;
	private String mimeType;
	/**
	 * The tests pass several addresses in this one string, split by semicolons, and for IO Italia
	 * also groups split by colons.
	 */
	private String address;
	/**
	 * The tests give a full name here, which is stored as first and last name.
	 */
	private String receiver;
	private Attachment[] attachments;
	/**
	 * Sent with a mybox disposition rather than attachment, as the email test shows.
	 */
	private Attachment[] attachmentsMyBox;

	public MessageDetails() {
	
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public Attachment[] getAttachments() {
		return attachments;
	}
	public void setAttachments(Attachment[] attachments) {
		this.attachments = attachments;
	}
	public Attachment[] getAttachmentsMyBox() {
		return attachmentsMyBox;
	}
	public void setAttachmentsMyBox(Attachment[] attachmentsMyBox) {
		this.attachmentsMyBox = attachmentsMyBox;
	}
	
}
