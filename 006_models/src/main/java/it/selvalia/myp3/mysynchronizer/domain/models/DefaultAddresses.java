/*
 * Bean with one email property, null until set; toString shows it in brackets, giving
 * "DefaultAddresses [email=null]" when unset.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

/**
 * The addresses used when the receiver has none of its own.
 */
public class DefaultAddresses {

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "DefaultAddresses [email=" + email + "]";
    }

}
