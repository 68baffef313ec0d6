/*
 * Checks the bean-validation rules of MessageModel, Content and PaymentData with a Spring
 * LocalValidatorFactoryBean. The validator is built once for the class with MessageModel's own
 * message source, so each broken rule yields a readable text. Every test starts from one valid
 * model, breaks or removes fields, and compares sets of messages, so order and duplicates don't
 * count.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

class MessageModelTest {

    private static LocalValidatorFactoryBean validator;

    @BeforeAll
    static void buildValidator() {
        validator = new LocalValidatorFactoryBean();
        // The message source is set before afterPropertiesSet, which builds the underlying
        // validator. afterPropertiesSet is called by hand because no Spring container manages this
        // bean here.
        validator.setValidationMessageSource(new MessageModel().messageSource());
        validator.afterPropertiesSet();
    }

    @AfterAll
    static void closeValidator() {
        validator.close();
    }

    static Set<String> violations(MessageModel model) {
        return validator.validate(model).stream().map(ConstraintViolation::getMessage).collect(Collectors.toSet());
    }

    static MessageModel validModel() {
        Content content = new Content();
        content.setSubject("Payment notice");
        // new char[80] holds 80 NUL characters, so the replace gives 80 'm's, a length the first
        // test shows the markdown rule accepts.
        content.setMarkdown(new String(new char[80]).replace('\0', 'm'));
        content.setPaymentData(new PaymentData(1500, "302000100000019421"));
        MessageModel model = new MessageModel();
        model.setFiscalCode("RSSMRA80A01H501U");
        model.setTenantCode("TENANT1");
        // 3600 is exactly the minimum that the time-to-live message names, so the valid model sits
        // on the boundary.
        model.setTimeToLive(3600);
        model.setContent(content);
        return model;
    }

    @Test
    void aValidModelHasNoViolations() {
        assertEquals(new HashSet<String>(), violations(validModel()));
    }

    @Test
    void eachBrokenRuleGivesItsText() {
        MessageModel model = validModel();
        // "Too short" has 9 characters, one below the 10 that the subject message requires.
        model.getContent().setSubject("Too short");
        model.getContent().setMarkdown(null);
        model.getContent().setPaymentData(new PaymentData(0, " "));
        model.setFiscalCode("RSSMRA80A01H501");
        // A single space is reported as missing, so the rule rejects blank text and not only null.
        model.setTenantCode(" ");
        model.setTimeToLive(60);

        assertEquals(new HashSet<>(Arrays.asList(
                "The subject must be between 10 and 120 characters long",
                "The markdown is mandatory",
                "The amount must be at least 1",
                "The notice number is mandatory",
                "The fiscal code is not valid",
                "The tenant code is mandatory",
                "The time to live must be at least 3600 seconds")), violations(model));
    }

    @Test
    void contentIsMandatoryAndPaymentDataOptional() {
        MessageModel model = validModel();
        // Null payment data raises nothing. Null content raises only the content message, so the
        // content's inner rules are not checked when it is absent.
        model.getContent().setPaymentData(null);
        assertEquals(new HashSet<String>(), violations(model));

        model.setContent(null);
        assertEquals(new HashSet<>(Arrays.asList("The content is mandatory")), violations(model));
    }
}
