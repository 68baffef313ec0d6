/*
 * Builds a Spring bean validator by hand with MessageModel's message source and checks a fully
 * filled message, printing its violation count. It then checks a mostly empty message and prints
 * each violation's property path and text. The validator is closed only after both checks.
 */
package it.selvalia.myp3.examples;

import it.selvalia.myp3.mysynchronizer.domain.models.Content;
import it.selvalia.myp3.mysynchronizer.domain.models.MessageModel;
import it.selvalia.myp3.mysynchronizer.domain.models.PaymentData;

import javax.validation.ConstraintViolation;

import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/** Validates one good and one broken message and prints the texts of the broken rules. */
public class ModelsExample {

    public static void main(String[] args) {
        LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
        // The message source has to be set before afterPropertiesSet builds the validator, or the
        // texts would not come from it.
        validator.setValidationMessageSource(new MessageModel().messageSource());
        validator.afterPropertiesSet();

        Content content = new Content();
        content.setSubject("Payment notice for the school canteen");
        content.setMarkdown("Dear parent, the payment for the school canteen of this term is due by the end of the month.");
        content.setPaymentData(new PaymentData(4500, "302000100000019421"));
        MessageModel good = new MessageModel();
        good.setFiscalCode("RSSMRA80A01H501U");
        good.setTenantCode("TENANT1");
        good.setTimeToLive(86400);
        good.setContent(content);
        System.out.println("good message: " + validator.validate(good).size() + " violations");

        // Only a short fiscal code and a 60-second time to live are set, so the unset fields, such
        // as the mandatory content, add their own violations.
        MessageModel broken = new MessageModel();
        broken.setFiscalCode("RSSMRA80");
        broken.setTimeToLive(60);
        System.out.println("broken message:");
        // validate returns a Set, so the printed order isn't fixed.
        for (ConstraintViolation<MessageModel> violation : validator.validate(broken))
            System.out.println("  " + violation.getPropertyPath() + ": " + violation.getMessage());
        validator.close();
    }
}
