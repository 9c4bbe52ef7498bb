// Part of the stand-in for the GBA client (see Bootstrapping): the HTTP Digest answer (RFC 2617) to a server's
// challenge, with the btid as the user name and the NAF key as the password; Apache HttpClient's DigestScheme does
// the digest.
package com.obvalin.gba;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;

import java.nio.charset.StandardCharsets;

public class GBAAuth {

    public static String getGBAHttpAuth(String btid, byte[] ks, String method, String uri, HttpAuthHeader challenge)
            throws Exception {
        DigestScheme scheme = new DigestScheme();
        scheme.processChallenge(new BasicHeader("WWW-Authenticate", challenge.value));
        return scheme.authenticate(new UsernamePasswordCredentials(btid, new String(ks, StandardCharsets.UTF_8)),
                new BasicHttpRequest(method, uri), new BasicHttpContext()).getValue();
    }
}
