/*
 * Holds the tenant code returned in a reply, set and read through a plain getter and setter with a
 * no-argument constructor.
 */
package it.selvalia.myp3.mychannel.client.model;

public class TenantCodeResponse {

	private String tenantCode;

	public TenantCodeResponse() {
	
	}
	//-----------------------------------------------
	// GETTERS / SETTERS
	//-----------------------------------------------
	public String getTenantCode() {
		return tenantCode;
	}
	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}
	
}
