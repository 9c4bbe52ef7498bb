// Stand-in for the update server that UpgrageService asks (the operator's host, which can't be had here): an HTTP
// server on loopback that answers GET /check_update?client_type=android&client_version_code=N. It holds the one
// release it is given and offers it when N is older; a client at that version or newer gets no update.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpgradeServer {
    private final HttpServer server;

    /**
     * @param type 1 for a forced update, any other for an optional one
     */
    public UpgradeServer(int port, final int versionCode, final int type, final String title, final String content)
            throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The download_url points at this server, but no context serves that path, so fetching it
        // gets 404 here rather than the release file a real update server would send.
        final String downloadUrl = "http://127.0.0.1:" + port + "/rongxin-" + versionCode + ".apk";
        server.createContext("/check_update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int given = -1;
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("client_version_code=")) {
                        given = Integer.parseInt(pair.substring(pair.indexOf('=') + 1));
                    }
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("update_result", given < versionCode ? 1 : 0);
                if (given < versionCode) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("type", type);
                    info.put("title", title);
                    info.put("content", content);
                    info.put("download_url", downloadUrl);
                    info.put("client_version_code", versionCode);
                    answer.put("update_info", info);
                }
                byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
