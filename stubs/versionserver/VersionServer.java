// Small working replacement of the version server behind Setup.verURL, on 127.0.0.1 with the JDK's HTTP server.
// It serves one folder: GetAppUpdateByAppId?appid=X answers with the record for X in the folder's versions.json
// (an empty answer for an unknown X); any other path answers with that file from the folder (the APK a record names).
// On its own: mvn -q compile exec:java -Dexec.mainClass=versionserver.VersionServer -Dexec.args="stubs/versions 8089"
package versionserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VersionServer {
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = new byte[0];
            int status = 200;
            if (path.endsWith("/GetAppUpdateByAppId")) {
                String appId = "";
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("appid=")) {
                        appId = pair.substring("appid=".length());
                    }
                }
                String records = Files.readString(folder.resolve("versions.json"));
                JsonElement record = JsonParser.parseString(records).getAsJsonObject().get(appId);
                if (record != null) {
                    body = record.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]).toAbsolutePath(), Integer.parseInt(args[1]));
        System.out.println("Version server on http://127.0.0.1:" + args[1] + "/ serving " + args[0]);
    }
}
