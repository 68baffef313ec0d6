/*
 * Holds a payment's amount, its notice number and whether it becomes invalid after the due date,
 * validated when nested in Content.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class PaymentData {

    @NotNull(message = "{content.paymentData.amount.mandatory}")
    @Min(value = 1, message = "{content.paymentData.amount.min}")
    @Max(value = 999999999, message = "{content.paymentData.amount.max}")
    private long amount;

    @NotBlank(message = "{content.paymentData.noticeNumber.mandatory}")
    private String noticeNumber;

    /**
     * Nullable: the no-argument constructor leaves it null, while the two-argument one sets FALSE.
     */
    private Boolean invalidAfterDueDate;
    
    public PaymentData() {}

    public PaymentData(long amount, String noticeNumber, Boolean invalidAfterDueDate) {
        this.amount = amount;
        this.noticeNumber = noticeNumber;
        this.invalidAfterDueDate = invalidAfterDueDate;
    }

    /**
     * Defaults invalidAfterDueDate to FALSE, so new PaymentData(500, n) yields a non-null flag.
     */
    public PaymentData(long amount, String noticeNumber) {
    	this.amount = amount;
    	this.noticeNumber = noticeNumber;
    	this.invalidAfterDueDate = Boolean.FALSE;
    }
    
    public long getAmount() {
        return amount;
    }
    public void setAmount(long amount) {
        this.amount = amount;
    }
    public String getNoticeNumber() {
        return noticeNumber;
    }
    public void setNoticeNumber(String noticeNumber) {
        this.noticeNumber = noticeNumber;
    }

    public Boolean getInvalidAfterDueDate() {
        return invalidAfterDueDate;
    }

    public void setInvalidAfterDueDate(Boolean invalidAfterDueDate) {
        this.invalidAfterDueDate = invalidAfterDueDate;
    }

}
