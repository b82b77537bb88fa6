/*
 * Stand-in for the speaker's cloud: one HTTPS server on 127.0.0.1:443 that the hosts file in
 * stubs/ points the cloud's host names at, with the certificate that the build makes in
 * stubs/target/stub.p12. Its skill part stands in for a semantic cloud that can't be rebuilt:
 * each reply is built from the request it got. Its feedback part keeps the log files uploaded to
 * it and lists them; its home part unbinds devices for a bearer token.
 */
package com.quarinor.speaker.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStub {
    private static final String FEEDBACK_HOST = "https://r1feedback.speaker.example";
    private static HttpsServer sServer;
    private static final List<Upload> sUploads = new CopyOnWriteArrayList<>();
    private static final List<String> sUnbound = new CopyOnWriteArrayList<>();

    /** A file kept by the feedback server, with the fields it came with. */
    public static class Upload {
        public String mac;
        public String orderNumber;
        public String fileName;
        public String fileMd5;
        public byte[] bytes;
        public long createTime;

        String url() {
            return FEEDBACK_HOST + "/files/" + fileMd5 + "/" + fileName;
        }
    }

    public static List<Upload> uploads() {
        return sUploads;
    }

    /** The devices the home server unbound, each as "id token". */
    public static List<String> unbound() {
        return sUnbound;
    }

    /** Starts the server once for the test JVM. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/phiai/semantic/skill", handler(CloudStub::skill));
        server.createContext("/v1/common/file/upload_file", handler(CloudStub::uploadFile));
        server.createContext("/v1/common/file/query_file_info", handler(CloudStub::queryFileInfo));
        server.createContext("/v1/user/family/0/room/0/device/", handler(CloudStub::deleteDevice));
        server.start();
        sServer = server;
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** A request the handler can't read is answered with 400. */
    private static HttpHandler handler(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 400, "{\"status\":400}");
            }
        };
    }

    private static void skill(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(read(exchange));
        String deviceId = request.optString("device_id");
        JSONObject payload = request.optJSONObject("payload");
        if (deviceId.isEmpty() || payload == null) {
            reply(exchange, 400, "{\"status\":400,\"message\":\"device_id and payload required\"}");
            return;
        }
        reply(exchange, 200, new JSONObject().put("status", 200).put("device_id", deviceId)
                .put("platform", request.optString("s_platform")).put("text", payload.optString("text"))
                .put("payload", payload));
    }

    private static void uploadFile(HttpExchange exchange) throws Exception {
        Map<String, String> fields = new HashMap<>();
        Upload upload = new Upload();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("filename=\"")) {
                upload.fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                upload.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        upload.mac = fields.get("mac");
        upload.orderNumber = fields.get("order_number");
        upload.fileMd5 = fields.get("file_md5");
        if (upload.bytes == null || upload.mac == null || !md5(upload.bytes).equals(upload.fileMd5)) {
            reply(exchange, 200, "{\"status\":400,\"message\":\"file or file_md5 invalid\"}");
            return;
        }
        upload.createTime = System.currentTimeMillis() / 1000;
        sUploads.add(upload);
        reply(exchange, 200, new JSONObject().put("status", 200)
                .put("result", new JSONObject().put("file_url", upload.url())));
    }

    private static void queryFileInfo(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(read(exchange));
        org.json.JSONArray result = new org.json.JSONArray();
        for (Upload upload : sUploads) {
            if (upload.mac.equals(request.optString("mac"))
                    && upload.orderNumber.equals(request.optString("order_number"))) {
                result.put(new JSONObject().put("mac", upload.mac).put("order_number", upload.orderNumber)
                        .put("file_url", upload.url()).put("file_name", upload.fileName)
                        .put("file_md5", upload.fileMd5).put("file_size", upload.bytes.length)
                        .put("create_time", upload.createTime).put("update_time", upload.createTime));
            }
        }
        reply(exchange, 200, new JSONObject().put("status", 200).put("result", result));
    }

    private static void deleteDevice(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null || !authorization.startsWith("Bearer ") ? "" : authorization.substring(7).trim();
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (!"DELETE".equals(exchange.getRequestMethod()) || id.isEmpty()) {
            reply(exchange, 404, "{\"status\":404}");
        } else if (token.isEmpty()) {
            reply(exchange, 401, "{\"status\":401}");
        } else {
            sUnbound.add(id + " " + token);
            reply(exchange, 200, "{\"status\":200}");
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
