/*
 * Outcomes of processing a message; getValue returns a string identical to each constant's name.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

public enum ProcessedMessageStatus {
 	PENDING("PENDING"),
	DELIVERED("DELIVERED"),
  CF_NOT_ALLOWED("CF_NOT_ALLOWED"),
	KO("KO");

	private final String status;

	ProcessedMessageStatus(String status) {
		this.status = status;
	}

	public String getValue(){
		return this.status;
	}
}
