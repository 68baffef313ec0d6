/*
 * Pairs a schedule id with a communication id; both start null and are set independently through
 * their setters.
 */
package it.selvalia.myp3.mychannel.client.model;

public class ScheduleIdResponse {

	private String scheduleId;
	/**
	 * Set separately from scheduleId, with no check that ties the two ids together.
	 */
	private String communicationId;
	
	public ScheduleIdResponse() {	
				
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getScheduleId() {
		return scheduleId;
	}
	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}
	public String getCommunicationId() {
		return communicationId;
	}
	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}
	
	
}
