/*
 * Holds a message's body: a subject, markdown text, optional payment data and a due date, checked
 * by Bean Validation with messages given as bundle keys in braces.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

public class Content {

    @NotNull(message = "{content.subject.mandatory}")
    @Length(min = 10, max = 120, message = "{content.subject.length}")
    private String subject;

    @NotBlank(message = "{content.markDown.mandatory}")
    @Length(min = 80, max = 10000, message = "{content.markDown.length}")
    private String markdown;

    /**
     * Cascades validation into PaymentData's rules only when this field is non-null; a null value
     * passes.
     */
    @Valid
    private PaymentData paymentData;

    private Date dueDate;

    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getMarkdown() {
        return markdown;
    }
    public void setMarkdown(String markdown) {
        this.markdown = markdown;
    }

    public PaymentData getPaymentData() {
        return paymentData;
    }
    public void setPaymentData(PaymentData paymentData) {
        this.paymentData = paymentData;
    }

    public Date getDueDate() {
        return dueDate;
    }
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
    @Override
    public String toString() {
        return "Content [subject=" + subject + ", markdown=" + markdown + ", paymentData=" + paymentData + ", dueDate=" + dueDate + "]";
    }

}
