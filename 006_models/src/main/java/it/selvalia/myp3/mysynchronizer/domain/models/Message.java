/*
 * Serializable base bean carrying a string id, which is protected so subclasses can read and set
 * it directly.
 */
package it.selvalia.myp3.mysynchronizer.domain.models;

import java.io.Serializable;

/**
 * Base of every message, holding its id.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
