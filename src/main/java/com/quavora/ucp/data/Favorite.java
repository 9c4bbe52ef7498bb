/*
 * Entity pairing a row id with a contact lookup string, read and replaced through plain getters
 * and setters.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.<br/>
 * A favorite contact, by its lookup key.
 */
public class Favorite {

    /**
     * Boxed, so the id may be null before the row exists.
     */
    private Long id;
    private String contact_lookup;

    public Favorite(Long id, String contact_lookup) {
        this.id = id;
        this.contact_lookup = contact_lookup;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContact_lookup() {
        return contact_lookup;
    }

    public void setContact_lookup(String contact_lookup) {
        this.contact_lookup = contact_lookup;
    }
}
