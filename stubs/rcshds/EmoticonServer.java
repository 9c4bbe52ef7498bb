// Stand-in for the operator's sticker server (the setting emoticon_download_host, once 203.0.113.11), which can't be
// had here: it listens on this machine only and serves the sticker files it was given, by the id that
// EmoticonDownloader asks for at /rcshds/rcs/android/getEmotion.action?id=ID&token=TOKEN. A request without a token
// gets 401, an unknown id 404.
package rcshds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class EmoticonServer implements Runnable {
    private static final String PATH = "/rcshds/rcs/android/getEmotion.action";

    private final ServerSocket socket;
    private final Map<String, File> stickers = new HashMap<String, File>();
    private boolean held;

    /** Listens on 127.0.0.1 at port, or at a free port for 0. */
    public EmoticonServer(int port) throws IOException {
        socket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "EmoticonServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port, as the setting takes it. */
    public String getHost() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** While held, requests wait for release(), as over a slow network. */
    public synchronized void hold(boolean held) {
        this.held = held;
        notifyAll();
    }

    public synchronized void addSticker(String id, File file) {
        stickers.put(id, file);
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String line;
        // Headers are read and dropped, so a request without a Host header is served here, whereas
        // an HTTP/1.1 server must answer it with 400.
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String target = request.length > 1 ? request[1] : "";
        int query = target.indexOf('?');
        Map<String, String> params = new HashMap<String, String>();
        if (query >= 0) {
            for (String pair : target.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            target = target.substring(0, query);
        }
        File file;
        synchronized (this) {
            while (held) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            file = stickers.get(params.get("id"));
        }
        OutputStream out = client.getOutputStream();
        if (!PATH.equals(target) || !"GET".equals(request[0])) {
            status(out, "404 Not Found");
        } else if (params.get("token") == null || params.get("token").isEmpty()) {
            status(out, "401 Unauthorized");
        } else if (file == null || !file.isFile()) {
            status(out, "404 Not Found");
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
        }
        out.flush();
    }

    private static void status(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
    }
}
