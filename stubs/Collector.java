/*
 * Stand-in for the Talkback collector server (feedback-collector.example), which can't be had
 * here. It serves only what the plug-in calls, on this machine's loopback address:
 * - POST /collector with the form field "content" answers 200 and appends that JSON, one upload
 *   a line, to <folder>/record.jsonl and to its output;
 * - GET /test404, and everything else, answers 404.
 * It listens on http (port 80) and on https (port 443) with a certificate for
 * feedback-collector.example that keytool makes when it starts; the plug-in's JVM trusts it
 * through -Djavax.net.ssl.trustStore=<folder>/truststore.p12 (password changeit), and finds the
 * host through -Djdk.net.hosts.file=target/hosts, which run.sh writes.
 *
 * Run: java stubs/Collector.java <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Collector {

    static final String HOST = "feedback-collector.example";
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(folder);
        Path keyStore = folder.resolve("collector.p12");
        Path certificate = folder.resolve("collector.cer");
        Path trustStore = folder.resolve("truststore.p12");
        Path record = folder.resolve("record.jsonl");
        for (Path file : List.of(keyStore, certificate, trustStore)) {
            Files.deleteIfExists(file);
        }
        keytool("-genkeypair", "-alias", "collector", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keyStore, "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "collector", "-keystore", keyStore, "-storepass", PASSWORD,
                "-file", certificate);
        keytool("-importcert", "-noprompt", "-alias", "collector", "-file", certificate, "-keystore", trustStore,
                "-storepass", PASSWORD);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", exchange -> handle(exchange, record));
            server.start();
        }
        System.out.println("collector stub: http://" + HOST + " and https://" + HOST + " on 127.0.0.1, record "
                + record);
    }

    static void handle(HttpExchange exchange, Path record) throws IOException {
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && "/collector".equals(exchange.getRequestURI().getPath())) {
            String content = formField(exchange, "content");
            if (content != null) {
                synchronized (Collector.class) {
                    Files.writeString(record, content + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND);
                    System.out.println(content);
                }
                status = 200;
            }
        }
        exchange.getRequestBody().close();
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The field of a form-encoded body, decoded in the charset that its Content-Type names. */
    static String formField(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Charset charset = StandardCharsets.UTF_8;
        if (type != null && type.contains("charset=")) {
            charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).trim());
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], charset).equals(name)) {
                return URLDecoder.decode(parts[1], charset);
            }
        }
        return null;
    }

    static void keytool(Object... args) throws IOException, InterruptedException {
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        List<String> command = new ArrayList<>(List.of(keytool.toString()));
        for (Object arg : args) {
            command.add(arg.toString());
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
