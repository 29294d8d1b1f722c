/*
 * Serves an Ext Direct-style router over HTTPS on the loopback address, using the self-signed
 * certificate from KEYSTORE. handle maps /c/router to tenant "0" and /t/{tenant}/c/router to that
 * tenant, and answers 404 for any other path or for a method other than POST. parse reads either a
 * JSON request or a multipart form whose file parts become uploads, and dispatch runs the call
 * against per-tenant maps that are created on first use. Results go out as JSON with success and
 * data, a RuntimeException as success false with its message, and a Download as an attachment;
 * login sessions are kept across tenants in one cookie map.
 */
package com.company.product.direct.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A STAND-IN for the product's Ext Direct back end, which can't be had here. It is not the product's server: a small
 * Ext Direct router over HTTPS on localhost for the library's example and tests, serving the actions Session, Store
 * and Files on {@code /c/router} (tenant "0") and {@code /t/{tenant}/c/router}. Its certificate is the self-signed
 * one for localhost in {@link #KEYSTORE}; the login password is the system property {@code stub.password}.
 */
public final class ExtDirectRouterStub {
    /** the keystore holding the stand-in's self-signed certificate for localhost, relative to the project root */
    public static final String KEYSTORE = "stubs/localhost.p12";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String SESSION_COOKIE = "STUBSESSION";
    private static final Pattern TENANT_ROUTER = Pattern.compile("/t/([^/]+)/c/router");
    private static final Gson gson = new Gson();

    private final String password = System.getProperty("stub.password", "secret");
    private final Map<String, String> sessionUsers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonElement>> stores = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private record Upload(String filename, byte[] bytes) {}

    private record Call(String action, String method, JsonArray data, List<Upload> uploads) {}

    private record Download(String filename, byte[] bytes) {}

    /**
     * Starts the router on localhost.
     *
     * @param port the port, 0 for a free one
     */
    public ExtDirectRouterStub(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs the router in the foreground.
     *
     * @param args the port, 8443 by default
     */
    public static void main(String[] args) throws Exception {
        ExtDirectRouterStub stub = new ExtDirectRouterStub(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Ext Direct stand-in listening on https://localhost:" + stub.getPort() + "/c/router");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher tenantRouter = TENANT_ROUTER.matcher(path);
            String tenant = "/c/router".equals(path) ? "0" : tenantRouter.matches() ? tenantRouter.group(1) : null;
            if (tenant == null || !"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            JsonObject answer = new JsonObject();
            try {
                Object result = dispatch(tenant, parse(exchange), exchange);
                if (result instanceof Download download) {
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename="
                            + URLEncoder.encode(download.filename(), StandardCharsets.UTF_8));
                    send(exchange, "application/octet-stream", download.bytes());
                    return;
                }
                answer.addProperty("success", true);
                answer.add("data", gson.toJsonTree(result));
            } catch (RuntimeException e) {
                answer.addProperty("success", false);
                answer.addProperty("message", e.getMessage() == null ? e.toString() : e.getMessage());
            }
            send(exchange, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(String tenant, Call call, HttpExchange exchange) {
        JsonArray data = call.data();
        Map<String, JsonElement> store = stores.computeIfAbsent(tenant, t -> new ConcurrentSkipListMap<>());
        Map<String, byte[]> tenantFiles = files.computeIfAbsent(tenant, t -> new ConcurrentHashMap<>());
        switch (call.action() + "." + call.method()) {
            case "Session.login" -> {
                String user = data.get(0).getAsString();
                if (!password.equals(data.get(1).getAsString())) {
                    throw new IllegalArgumentException("bad credentials for " + user);
                }
                String session = UUID.randomUUID().toString();
                sessionUsers.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                return user;
            }
            case "Session.whoami" -> {
                String user = sessionUser(exchange);
                if (user == null) {
                    throw new IllegalStateException("AccessDeniedException: not logged in");
                }
                return user;
            }
            case "Store.put" -> {
                return store.put(data.get(0).getAsString(), data.get(1));
            }
            case "Store.get" -> {
                JsonElement value = store.get(data.get(0).getAsString());
                if (value == null) {
                    throw new IllegalArgumentException("no such key: " + data.get(0).getAsString());
                }
                return value;
            }
            case "Store.keys" -> {
                return new ArrayList<>(store.keySet());
            }
            case "Files.upload" -> {
                String folder = data.get(0).getAsString();
                Map<String, Long> sizes = new TreeMap<>();
                for (Upload upload : call.uploads()) {
                    tenantFiles.put(folder + "/" + upload.filename(), upload.bytes());
                    sizes.put(folder + "/" + upload.filename(), (long) upload.bytes().length);
                }
                return sizes;
            }
            case "Files.download" -> {
                String storedName = data.get(0).getAsString();
                byte[] bytes = tenantFiles.get(storedName);
                if (bytes == null) {
                    throw new IllegalArgumentException("no such file: " + storedName);
                }
                return new Download(storedName.substring(storedName.lastIndexOf('/') + 1), bytes);
            }
            default -> {
                if (!Set.of("Session", "Store", "Files").contains(call.action())) {
                    throw new IllegalArgumentException("unknown action: " + call.action());
                }
                throw new IllegalArgumentException("unknown method: " + call.action() + "." + call.method());
            }
        }
    }

    private String sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && SESSION_COOKIE.equals(nameValue[0])
                        && sessionUsers.containsKey(nameValue[1])) {
                    return sessionUsers.get(nameValue[1]);
                }
            }
        }
        return null;
    }

    /** Reads either body the client sends: an Ext Direct JSON request or a multipart form with file parts. */
    private static Call parse(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement data = request.get("data");
            return new Call(request.get("action").getAsString(), request.get("method").getAsString(),
                    data != null && data.isJsonArray() ? data.getAsJsonArray() : new JsonArray(), List.of());
        }

        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new TreeMap<>();
        List<Upload> uploads = new ArrayList<>();
        // the first delimiter has no leading CRLF
        int position = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (position >= -2 && body[position + delimiter.length] != '-') {
            int contentStart = indexOf(body, headerEnd, position) + headerEnd.length;
            String headers = new String(body, position + delimiter.length, contentStart - position - delimiter.length,
                    StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, contentStart);
            byte[] content = Arrays.copyOfRange(body, contentStart, next);
            String filename = attribute(headers, "filename");
            if (filename != null) {
                uploads.add(new Upload(filename, content));
            } else {
                fields.put(attribute(headers, "name"), new String(content, StandardCharsets.UTF_8));
            }
            position = next;
        }
        JsonArray data = fields.containsKey("data")
                ? JsonParser.parseString(fields.get("data")).getAsJsonArray() : new JsonArray();
        return new Call(fields.get("action"), fields.get("method"), data, uploads);
    }

    private static String attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] bytes, byte[] sought, int from) {
        for (int i = Math.max(from, 0); i <= bytes.length - sought.length; i++) {
            if (Arrays.equals(bytes, i, i + sought.length, sought, 0, sought.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
