// Part of the stand-in for the GBA client (see Bootstrapping): a server's WWW-Authenticate challenge.
package com.obvalin.gba;

public class HttpAuthHeader {
    final String value;

    public HttpAuthHeader(String value) {
        this.value = value;
    }
}
