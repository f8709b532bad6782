// Stand-in for the servers the app talks to (stubs/, see README): the configuration host, the
// package and WS_DOWNLOAD_URL hosts, WS_URL and STATS_URL, served from a data folder on localhost.
// The configuration host is reached over HTTPS through a CONNECT proxy (https.proxyHost/Port), with a
// certificate made for its name on the first start, which this JVM alone trusts.
package com.solrenor.fimtrial.host;

import com.solrenor.fimtrial.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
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
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    public final File data;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private static SSLContext tls;
    /** Each request as "METHOD path?query", with " (https)" after those that came over HTTPS. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** WS subscriptions: "device &lt;deviceID&gt;" and "issue &lt;issueId&gt; &lt;deviceID&gt;". */
    public final Set<String> subscriptions = Collections.synchronizedSet(new TreeSet<>());
    /** The decoded stats messages, one map of fields each. */
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());

    public StubServer(File data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        if (tls == null) tls = tls();
        // Sets the default for every HttpsURLConnection in this JVM, whose trust holds only the
        // generated certificate, so unlike on a device no public certificate authority is trusted.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel);
        accept.setDaemon(true);
        accept.start();
    }

    /** A key and a certificate for the configuration host's names, trusted by the same context. */
    private static SSLContext tls() throws Exception {
        File store = new File(Files.createTempDirectory("stub-tls").toFile(), "stub.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        // The certificate names only these two hosts, so any other host reached through the tunnel
        // fails the name check; it is made once per JVM and is valid for two days.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storepass", "stubpass",
                "-keyalg", "RSA", "-validity", "2", "-dname", "CN=www.app-config.example",
                "-ext", "SAN=dns:www.app-config.example,dns:www.appconfig.example").inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stubpass".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** The CONNECT proxy: each tunnel, whatever host it asks for, leads to the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                // The CONNECT request is read up to its closing blank line and dropped, so unlike
                // a real proxy its host and port never choose the target; a '\r' after a mismatch
                // restarts the match at one.
                for (int matched = 0, b; matched < 4 && (b = in.read()) != -1; ) {
                    matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
                }
                Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, server);
                pipe(server, client);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side closed
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    /** The address that the served configuration gives for this server. */
    public String address() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        tunnel.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String request = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (ex instanceof HttpsExchange ? " (https)" : "");
        System.out.println("[server] " + request);
        requests.add(request);
        try {
            if (path.endsWith(".json")) {
                File file = new File(data, path);
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // The data folder's JSON is served as it stands except that each {server} becomes
                // this server's own address, so hosts named there lead back here rather than to
                // the real ones.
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
