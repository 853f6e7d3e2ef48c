/*
 * Stand-in for the update server, which can't be had: answers app.updater.UpdateHelper's update
 * check (GET /update?apiVersion=<key>&versionCode=<installed>) with the version given on the command
 * line, as JSON with the fields of app.update.model.UpdateInfo, and serves the given APK file.
 * Run: java -cp target/classes:<android-all jar> updateserver.UpdateServer <versionCode> <apk> [port] [versionName]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static final int DEFAULT_PORT = 8090;

    public static HttpServer start(int port, final int versionCode, final String versionName, final File apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("update check: " + exchange.getRequestURI());
                String answer;
                try {
                    answer = new JSONObject()
                            .put("versionCode", versionCode)
                            .put("versionName", versionName)
                            .put("title", "Version " + versionName)
                            .put("changelog", "")
                            .put("downloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apk.getName())
                            .put("fileSize", apk.length())
                            .toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.createContext("/" + apk.getName(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("download: " + exchange.getRequestURI());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(apk.toPath(), out);
                } catch (IOException e) {
                    System.out.println("download stopped by the client");
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: UpdateServer <versionCode> <apk> [port] [versionName]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
        String versionName = args.length > 3 ? args[3] : args[0];
        start(port, Integer.parseInt(args[0]), versionName, new File(args[1]));
        System.out.println("update server on http://127.0.0.1:" + port + "/update");
    }
}
