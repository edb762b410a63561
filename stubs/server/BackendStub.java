/*
 * Stand-in for the app's back end, which cannot be had: one small server, run on its own with
 * `java stubs/server/BackendStub.java [keystore] [password]`. It listens on 127.0.0.2, HTTP on
 * port 80 and HTTPS on 443 (with the key made at build time, target/stub.jks); stubs/server/hosts
 * sends the app's host names there. It does the work for real, keeping what it is told in memory.
 *
 * POST /registerUserAndroid.jsp  registers a user: {"username": handle}, or {"errors": [...]}
 *                                when a required field is missing or the e-mail is registered.
 * POST /androidPurchase.jsp      records an app-store purchase: 200 when itemId and purchaseState
 *                                are there, else 400. Each is kept and printed ("Purchase N: ...").
 * GET /android/checkVersion.jsp?fileName=&version=  "true" when its copy of the file (under
 *                                stubs/server/files) has a higher "version" than the one asked about.
 * GET /android/downloadFile.jsp?fileName=  its copy of the file; for NAME.zip with no such copy, a
 *                                zip holding lessons/NAME from files/lessons/NAME, or from
 *                                files/encrypted/NAME encrypted as the app's CryptoUtil decrypts:
 *                                Base64 of IV + AES/CBC/PKCS5Padding under the lesson key.
 * GET /android/downloadTest.jsp?testName=  a zip holding the test files/NAME and, for NAME.xml, its
 *                                explanations NAME_exp.xml, under the same names.
 * GET /android/downloadVideo.jsp?name=  a zip holding NAME/ and the slide show files/videos/NAME/
 *                                (slideshow.json, audio, slides).
 * POST /android/requestPurchaseCOD.jsp  takes a cash-on-delivery order: 200 and the order's number
 *                                when every field in COD_ORDER_FIELDS is there, else 400. Each
 *                                order taken is kept and printed ("COD order N: field=value ...").
 * GET /serveAppAd.jsp?app_channel=  the ads held for the channel, one per image under
 *                                files/ads/CHANNEL/, as <ads><ad><id/><image_url/><click_url/></ad></ads>;
 *                                GET /ads/CHANNEL/IMAGE serves the image. Its url carries a query,
 *                                so that the app's appended "&userId=" stays out of the path.
 * GET http://audio.example/FILE   a lesson's passage recording, files/audio/FILE.
 * GET /rss/NAME                  the RSS feed files/rss/NAME.xml.
 * GET /android/activatePromo.jsp, activateTxn.jsp, checkSubscription.jsp  licence and purchase
 *                                checks: always "false", as no promo code, transaction or
 *                                subscription is ever valid here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    static final String[] REQUIRED_REGISTRATION_FIELDS = {"fullname", "email", "password", "mobile", "state", "city", "exam"};

    static final String[] COD_ORDER_FIELDS = {"userId", "fullname", "email", "addrline1", "city", "state", "country", "pincode", "itemId", "months"};

    static final Path FILES = Paths.get("stubs/server/files").toAbsolutePath().normalize();
    static final byte[] LESSON_KEY = "jee-lesson-key-1".getBytes(StandardCharsets.US_ASCII);
    static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"?(\\d+)");

    /** Registered users: e-mail to handle. */
    final Map<String, String> users = new LinkedHashMap<>();

    /** App-store purchases reported, each the form it came with. */
    final List<Map<String, String>> purchases = new ArrayList<>();

    /** Cash-on-delivery orders taken, each the form it came with. */
    final List<Map<String, String>> orders = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/stub.jks";
        String password = args.length > 1 ? args[1] : "stubpass";
        BackendStub backend = new BackendStub();
        InetSocketAddress host = new InetSocketAddress("127.0.0.2", 80);
        HttpServer http = HttpServer.create(host, 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", backend::handle);
            server.start();
        }
        System.out.println("BackendStub listening on 127.0.0.2:80 and :443");
    }

    static SSLContext sslContext(String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/registerUserAndroid.jsp":
                    send(exchange, 200, register(params));
                    break;
                case "/androidPurchase.jsp":
                    boolean recorded = recordPurchase(params);
                    send(exchange, recorded ? 200 : 400, recorded ? "ok" : "itemId and purchaseState are required");
                    break;
                case "/android/checkVersion.jsp":
                    send(exchange, 200, String.valueOf(isNewer(params.get("fileName"), params.get("version"))));
                    break;
                case "/android/downloadFile.jsp":
                    byte[] file = download(params.get("fileName"));
                    send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                    break;
                case "/android/downloadTest.jsp":
                    byte[] test = downloadTest(params.get("testName"));
                    send(exchange, test == null ? 404 : 200, test == null ? new byte[0] : test);
                    break;
                case "/android/requestPurchaseCOD.jsp":
                    String order = takeOrder(params);
                    send(exchange, order == null ? 400 : 200, order == null ? "missing order fields" : order);
                    break;
                case "/android/downloadVideo.jsp":
                    byte[] video = downloadVideo(params.get("name"));
                    send(exchange, video == null ? 404 : 200, video == null ? new byte[0] : video);
                    break;
                case "/serveAppAd.jsp":
                    send(exchange, 200, ads(params.get("app_channel")));
                    break;
                case "/android/activatePromo.jsp":
                case "/android/activateTxn.jsp":
                case "/android/checkSubscription.jsp":
                    send(exchange, 200, "false");
                    break;
                default:
                    Path served = path.startsWith("/rss/") ? file("rss/" + path.substring("/rss/".length()) + ".xml")
                            : path.startsWith("/ads/") ? file(path.substring(1))
                            : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).startsWith("audio.example") ? file("audio" + path) : null;
                    if (served != null) {
                        send(exchange, 200, Files.readAllBytes(served));
                        break;
                    }
                    send(exchange, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    synchronized String register(Map<String, String> form) {
        for (String field : REQUIRED_REGISTRATION_FIELDS) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) {
                return error(field + " is required");
            }
        }
        String email = form.get("email").trim().toLowerCase();
        if (users.containsKey(email)) {
            return error("A user with this e-mail is already registered");
        }
        String handle = email.substring(0, Math.max(email.indexOf('@'), 1)).replaceAll("[^a-z0-9]", "") + (users.size() + 1);
        users.put(email, handle);
        return "{\"username\":\"" + handle + "\"}";
    }

    synchronized boolean recordPurchase(Map<String, String> form) {
        if (form.getOrDefault("itemId", "").isEmpty() || form.getOrDefault("purchaseState", "").isEmpty()) {
            return false;
        }
        purchases.add(form);
        System.out.println("Purchase " + purchases.size() + ": " + form);
        return true;
    }

    synchronized String takeOrder(Map<String, String> form) {
        for (String field : COD_ORDER_FIELDS) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
        }
        orders.add(form);
        System.out.println("COD order " + orders.size() + ": " + form);
        return String.valueOf(orders.size());
    }

    /** The file's path under FILES, or null when the name is missing or leads outside it. */
    static Path file(String name) {
        if (name == null) {
            return null;
        }
        Path path = FILES.resolve(name).normalize();
        return path.startsWith(FILES) && Files.isRegularFile(path) ? path : null;
    }

    static boolean isNewer(String name, String version) throws IOException {
        Path path = file(name);
        if (path == null) {
            return false;
        }
        Matcher m = VERSION.matcher(Files.readString(path));
        int asked;
        try {
            asked = Integer.parseInt(version.trim());
        } catch (RuntimeException e) {
            asked = 0;
        }
        return m.find() && Integer.parseInt(m.group(1)) > asked;
    }

    static byte[] download(String name) throws IOException {
        Path path = file(name);
        if (path != null) {
            return Files.readAllBytes(path);
        }
        if (name == null || !name.endsWith(".zip")) {
            return null;
        }
        String plain = name.substring(0, name.length() - ".zip".length());
        String lesson = "lessons/" + plain;
        Path lessonPath = file(lesson);
        Path encryptedPath = file("encrypted/" + plain);
        if (lessonPath == null && encryptedPath == null) {
            return null;
        }
        byte[] content = lessonPath != null ? Files.readAllBytes(lessonPath) : encrypt(Files.readAllBytes(encryptedPath));
        return zip(Map.of(lesson, content));
    }

    static byte[] downloadTest(String name) throws IOException {
        Path test = file(name);
        if (test == null) {
            return null;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(name, Files.readAllBytes(test));
        Path explanations = name.endsWith(".xml") ? file(name.replaceFirst("\\.xml$", "_exp.xml")) : null;
        if (explanations != null) {
            entries.put(FILES.relativize(explanations).toString(), Files.readAllBytes(explanations));
        }
        return zip(entries);
    }

    static byte[] downloadVideo(String name) throws IOException {
        Path dir = name == null ? null : FILES.resolve("videos").resolve(name).normalize();
        if (dir == null || !dir.startsWith(FILES.resolve("videos")) || !Files.isDirectory(dir)) {
            return null;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                entries.put(name + "/" + file.getFileName(), Files.readAllBytes(file));
            }
        }
        return zip(entries);
    }

    static String ads(String channel) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>\n");
        Path dir = channel == null ? null : FILES.resolve("ads").resolve(channel).normalize();
        if (dir != null && dir.startsWith(FILES.resolve("ads")) && Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> images = Files.list(dir)) {
                for (Path image : (Iterable<Path>) images.sorted()::iterator) {
                    String name = image.getFileName().toString();
                    String id = name.replaceFirst("\\.[^.]*$", "");
                    xml.append("<ad><id>").append(id)
                            .append("</id><image_url>http://www.testprep.example/ads/").append(channel).append('/').append(name)
                            .append("?ad=").append(id).append("</image_url><click_url>http://www.portal.example/offers/").append(id)
                            .append("</click_url></ad>\n");
                }
            }
        }
        return xml.append("</ads>\n").toString();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LESSON_KEY, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getEncoder().encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String error(String message) {
        return "{\"errors\":[{\"msg\":\"" + message.replace("\"", "'") + "\"}]}";
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
