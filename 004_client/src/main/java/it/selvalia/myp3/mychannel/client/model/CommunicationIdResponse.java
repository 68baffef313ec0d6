/*
 * Holds a single communication id, created empty by the no-argument constructor and then filled
 * through its setter.
 */
package it.selvalia.myp3.mychannel.client.model;

public class CommunicationIdResponse {

	/**
	 * Stays null until setCommunicationId assigns it, and the getter returns it unchanged.
	 */
	private String communicationId;

	public CommunicationIdResponse() {	
		
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getCommunicationId() {
		return communicationId;
	}
	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}
	
}
