// Stand-in for the operator's profile servers (the OMA CAB contact card and pres-content status icon server, and the
// two-dimension-code card server), which can't be had here. It listens on loopback only and keeps each document that
// is PUT under its path (a user's contact card, photo or QR card), with an ETag that changes on every PUT. A GET
// answers the document (200), 304 when If-None-Match names its ETag, or 404. A PUT that names an ETag in
// If-None-Match, as ProfileNetHelper sends the version it last saw, gets 412 and the current ETag when that is not
// the stored one. A request with an empty Authorization gets a Digest challenge (401), as a GBA server does; a UA
// token or a Digest answer is taken as it comes, since no BSF can be asked for the key.
package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileServer {

    private static class Document {
        final byte[] body;
        final String type;
        final String etag;

        Document(byte[] body, String type) {
            this.body = body;
            this.type = type;
            this.etag = "\"" + UUID.randomUUID() + "\"";
        }
    }

    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public ProfileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !(auth.startsWith("Digest ") || auth.matches("UA token=.+"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"profile\", nonce=\"" + UUID.randomUUID() + "\", qop=\"auth\", algorithm=MD5");
            send(exchange, 401, null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String seen = exchange.getRequestHeaders().getFirst("If-None-Match");
        Document doc = documents.get(path);
        // Only PUT is told apart, so a DELETE, which an XCAP server such as the OMA CAB one
        // accepts, is answered here like a GET and leaves the document stored.
        if ("PUT".equals(exchange.getRequestMethod())) {
            if (seen != null && (doc == null || !seen.equals(doc.etag))) {
                send(exchange, 412, doc);
                return;
            }
            doc = new Document(read(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Content-Type"));
            documents.put(path, doc);
            send(exchange, 200, doc);
        } else if (doc == null) {
            send(exchange, 404, null);
        } else if (doc.etag.equals(seen)) {
            send(exchange, 304, doc);
        } else {
            exchange.getResponseHeaders().add("Content-Type", doc.type);
            exchange.getResponseHeaders().add("Etag", doc.etag);
            exchange.sendResponseHeaders(200, doc.body.length);
            exchange.getResponseBody().write(doc.body);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, Document doc) throws IOException {
        if (doc != null) {
            exchange.getResponseHeaders().add("Etag", doc.etag);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
