/*
 * Carries three string context values as a plain bean, built either empty and then filled with
 * setters, or all at once through the three-argument constructor.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

public class Headers {

    /**
     * None of the fields has a default or validation; unset ones stay null and print as null in
     * toString.
     */
    private String tenantContext;
    private String securityContext;
    private String requestContext;

    public Headers() { super(); }

    /**
     * All three parameters are strings, so passing them out of order compiles and silently swaps
     * the contexts; the order is tenant, security, request.
     */
    public Headers (
            String tenantContext,
            String securityContext,
            String requestContext
    ) {
        this.tenantContext = tenantContext;
        this.securityContext = securityContext;
        this.requestContext = requestContext;
    }

    public String getTenantContext() {
        return tenantContext;
    }

    public void setTenantContext(String tenantContext) {
        this.tenantContext = tenantContext;
    }

    public String getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(String securityContext) {
        this.securityContext = securityContext;
    }

    public String getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(String requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    public String toString() {
        return "Headers [tenantContext=" + tenantContext + ", securityContext=" + securityContext + ", requestContext=" + requestContext + "]";
    }

}
