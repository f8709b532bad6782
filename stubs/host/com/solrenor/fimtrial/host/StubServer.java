// Stand-in for the servers the app talks to (stubs/, see README): the configuration host, the
// package and WS_DOWNLOAD_URL hosts, WS_URL and STATS_URL, served from a data folder on localhost.
package com.solrenor.fimtrial.host;

import com.solrenor.fimtrial.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public final File data;
    private final HttpServer http;
    /** Each request as "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** WS subscriptions: "device &lt;deviceID&gt;" and "issue &lt;issueId&gt; &lt;deviceID&gt;". */
    public final Set<String> subscriptions = Collections.synchronizedSet(new TreeSet<>());
    /** The decoded stats messages, one map of fields each. */
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());

    public StubServer(File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address that the served configuration gives for this server. */
    public String address() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String request = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        System.out.println("[server] " + request);
        requests.add(request);
        try {
            if (path.endsWith(".json")) {
                File file = new File(data, path);
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                send(ex, 200, json.replace("{server}", address()).getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/packages/") && path.endsWith(".zip")) {
                sendPackage(ex, path.substring("/packages/".length(), path.length() - 4));
            } else if (path.equals("/download") && query != null) {
                sendPackage(ex, URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
            } else if (path.equals("/ws")) {
                send(ex, 200, subscribe(readPost(ex)).getBytes(StandardCharsets.UTF_8), null);
            } else if (path.equals("/stats")) {
                Map<String, String> message = readPost(ex);
                stats.add(message);
                System.out.println("[stats server] " + message);
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(ex, 404, new byte[0], null);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private String subscribe(Map<String, String> qs) {
        String m = String.valueOf(qs.get("m"));
        String device = qs.get("deviceID");
        if (device == null || qs.get("applicationId") == null) return "error";
        switch (m) {
            case "ADD_DEVICE_NOTIF": subscriptions.add("device " + device); break;
            case "REMOVE_DEVICE_NOTIF": subscriptions.remove("device " + device); break;
            case "ADD_APP_NOTIF": subscriptions.add("issue " + Integer.parseInt(qs.get("issueId")) + " " + device); break;
            case "REMOVE_APP_NOTIF": subscriptions.remove("issue " + Integer.parseInt(qs.get("issueId")) + " " + device); break;
            default: return "error";
        }
        System.out.println("[ws server] " + m + " " + device + " -> ok");
        return "ok";
    }

    /** Reads form field qs: Base64, then AES with the app's key, then a query string. */
    private static Map<String, String> readPost(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String qs = parse(body, true).get("qs");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MainActivity.CIPHER_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return parse(new String(cipher.doFinal(Base64.getDecoder().decode(qs)), StandardCharsets.UTF_8), false);
    }

    private static Map<String, String> parse(String query, boolean decode) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1);
            fields.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, "UTF-8") : value);
        }
        return fields;
    }

    /** Zips a folder of data/packages, folders before their files as `zip -r` writes them. */
    private void sendPackage(HttpExchange ex, String name) throws Exception {
        File folder = new File(data, "packages/" + name);
        if (!folder.isDirectory()) {
            send(ex, 404, new byte[0], null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        byte[] body = bytes.toByteArray();
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        send(ex, 200, body, md5);
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            ZipEntry entry = new ZipEntry(prefix + file.getName() + (file.isDirectory() ? "/" : ""));
            entry.setTime(0);
            zip.putNextEntry(entry);
            if (file.isDirectory()) {
                zip.closeEntry();
                addToZip(zip, file, entry.getName());
            } else {
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String md5) throws IOException {
        if (md5 != null) ex.getResponseHeaders().set("Content-MD5", md5);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
