/*
 * Holds one receiver id, created empty and then filled through its setter.
 */
package it.selvalia.myp3.mychannel.client.model;

public class ReceiverIdResponse {

	/**
	 * Null until setReceiverId assigns a value.
	 */
	private String receiverId;


	public ReceiverIdResponse() {	

	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

}
