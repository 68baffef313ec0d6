/*
 * Plain mutable holder of one item's code and value; both start as null, and the setters take any
 * string, null included, without checks.
 */
package it.selvalia.myp3.myconfig.client.models;

/**
 * A configuration item as the MyConfig service returns it: its code and its value.
 */
public class ConfItemDto {

    private String code;
    private String value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
