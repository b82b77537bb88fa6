/*
 * Stand-in for the speaker's cloud: one HTTPS server on 127.0.0.1:443 that the hosts file in
 * stubs/ points the cloud's host names at, with the certificate that the build makes in
 * stubs/target/stub.p12. Its skill part stands in for a semantic cloud that can't be rebuilt:
 * each reply is built from the request it got.
 */
package com.quarinor.speaker.stubs;

import com.sun.net.httpserver.HttpExchange;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStub {
    private static HttpsServer sServer;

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
        server.createContext("/v1/phiai/semantic/skill", CloudStub::skill);
        server.start();
        sServer = server;
    }

    private static void skill(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange));
            String deviceId = request.optString("device_id");
            JSONObject payload = request.optJSONObject("payload");
            if (deviceId.isEmpty() || payload == null) {
                reply(exchange, 400, new JSONObject().put("status", 400).put("message", "device_id and payload required"));
                return;
            }
            reply(exchange, 200, new JSONObject().put("status", 200).put("device_id", deviceId)
                    .put("platform", request.optString("s_platform")).put("text", payload.optString("text"))
                    .put("payload", payload));
        } catch (Exception e) {
            reply(exchange, 400, "{\"status\":400}");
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
