/*
 * Plain entity for a row of the contact table: an id and four strings (name, uri, info,
 * asciiname). The constructor sets them, and the getters and setters read or replace them with no
 * checks or conversion.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.<br/>
 * A row of the CONTACT table.
 */
public class Contact {

    /**
     * Boxed Long, so an entity that is not yet stored can carry a null id.
     */
    private Long id;
    private String name;
    private String uri;
    private String info;
    private String asciiname;

    public Contact(Long id, String name, String uri, String info, String asciiname) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.info = info;
        this.asciiname = asciiname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAsciiname() {
        return asciiname;
    }

    public void setAsciiname(String asciiname) {
        this.asciiname = asciiname;
    }
}
