/*
 * Describes one message to process, adding to the inherited Message its content, fiscal code,
 * tenant and service codes, headers, type, operation, time to live and priority. Bean Validation
 * annotations bound the values, and nested Content and PaymentData are checked through @Valid,
 * with constraint messages given as keys in braces. The class also declares a bean method
 * producing a reloadable message source over the classpath messages bundle.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class MessageModel extends Message implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Accepts 3600 to 604800 (7*24*3600) inclusive; null skips both checks, so the value is
	 * optional.
	 */
	@Min(value = 3600, message = "{timeToLive.min}")
    @Max(value = 7*24*3600, message = "{timeToLive.max}")
    private Integer timeToLive;

    private Types type;

    private Operations operation;

    /**
     * Required, and its own subject, markdown and payment data rules are validated as part of this
     * model.
     */
    @NotNull(message = "{content.mandatory}")
    @Valid
    private Content content;

    private DefaultAddresses defaultAddresses;
    
    /**
     * Must be 16 characters: six capitals, two of digit or LMNPQRSTUV, one of ABCDEHLMPRST, two
     * more digit-or-letter, a capital, three digit-or-letter, a capital; for example
     * ABCDEF12A34B567C passes, while lowercase input fails because the pattern is case-sensitive.
     */
    @Pattern(regexp = "[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]$", message="{fiscalCode.wrong}")
    @NotNull(message = "{fiscalCode.mandatory}")
    private String fiscalCode;

    private Headers headers;

    private String serviceCode;

    /**
     * Blank or whitespace-only codes fail, unlike serviceCode and priority, which carry no
     * constraint.
     */
    @NotBlank(message = "{tenantCode.mandatory}")
    private String tenantCode;

    private Integer priority;

    public String getFiscalCode() {
		return fiscalCode;
	}
	
	public void setFiscalCode(String fiscalCode) {
		this.fiscalCode = fiscalCode;
	}
	
	public Integer getTimeToLive() {
        return timeToLive;
    }
    
    public void setTimeToLive(Integer timeToLive) {
        this.timeToLive = timeToLive;
    }
    
    public Content getContent() {
        return content;
    }
    
    public void setContent(Content content) {
        this.content = content;
    }
    
    public DefaultAddresses getDefaultAddresses() {
        return defaultAddresses;
    }
    
    public void setDefaultAddresses(DefaultAddresses defaultAddresses) {
        this.defaultAddresses = defaultAddresses;
    }
    
    public Headers getHeaders() {
        return headers;
    }
    
    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    public String getServiceCode() {
        return serviceCode;
    }
    
    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }


    public Operations getOperation() {
        return operation;
    }

    public void setOperation(Operations operation) {
        this.operation = operation;
    }

    public Types getType() {
        return type;
    }

    public void setType(Types type) {
        this.type = type;
    }
    
    @Override
    public String toString() {
        // The id value is the field inherited from Message.
        return "MessageModel [timeToLive=" + timeToLive + ", type=" + type + ", operation=" + operation + ", "
                + "content=" + content + ", defaultAddresses=" + defaultAddresses	+ ", fiscalCode=" + fiscalCode 
                + ", headers=" + headers + ", serviceCode=" + serviceCode + ", tenantCode=" + tenantCode 
                + ", id=" + id + "]";
    }
      
    
    /**
     * Builds a ReloadableResourceBundleMessageSource that reads the bundle with base name messages
     * from the classpath.
     */
    @Bean(name = "messageSource")
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();

        messageSource.setBasename("classpath:messages");
        messageSource.setCacheSeconds(5); //reload messages every 5 seconds
        return messageSource;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

}
