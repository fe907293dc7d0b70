// Stand-ins for the two servers that can't be had here, run from source: java stubs/StandIns.java [send_delay]
// - the Tapdaq ad server (a plain stand-in for an ad service), https://ads-service.example on 127.0.0.1:443:
//   analytics posts, queue ids, queues of adverts, their images as PNGs and the blocked targeting ids;
// - the Talrerio stats collector (a small working replacement), http://collector.example on 127.0.0.1:80:
//   keeps the rows StatManager posts and answers its send_delay (minutes) and the install time.
// Every request, and each posted body, is logged to standard output.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    static final String AD_SERVER = "https://ads-service.example";
    static final int ADVERTS_PER_QUEUE = 3;
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    static int sendDelay;
    static final List<String> collectedBatches = new ArrayList<>();
    static long installTime;

    public static void main(String[] args) throws Exception {
        sendDelay = args.length > 0 ? Integer.parseInt(args[0]) : 0;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keys/ads-service.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer adServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        adServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        adServer.createContext("/", StandIns::adServer);
        adServer.start();

        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        collector.createContext("/", StandIns::collector);
        collector.start();
        log("stand-ins up: ad server on 127.0.0.1:443, collector on 127.0.0.1:80, send_delay " + sendDelay);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- the ad server

    static void adServer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log("ad server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

        if (path.equals("/v2/analytics/bootup")) {
            answer(exchange, 200, "application/json", "{}");
        } else if (path.equals("/v2/analytics/impression") || path.equals("/v2/analytics/click")) {
            // only a creative and targeting id that this server handed out together are taken
            String creativeId = field(body, "creativeId");
            String targetingId = field(body, "targetingId");
            boolean served = creativeId != null && targetingId != null && creativeId.startsWith("creative-")
                    && targetingId.equals("target-" + creativeId.substring("creative-".length()));
            answer(exchange, served ? 200 : 400, "application/json", served ? "{}" : "{\"error\":\"unknown advert\"}");
        } else if (path.equals("/v2/ads/queueIds")) {
            StringBuilder json = new StringBuilder("{\"queueIdList\":[");
            String[] creativeTypes = query.getOrDefault("creativeTypes", "").split(",");
            for (int i = 0; i < creativeTypes.length; i++) {
                json.append(i == 0 ? "" : ",").append("{\"creativeType\":\"").append(creativeTypes[i])
                        .append("\",\"queueId\":\"queue-").append(creativeTypes[i]).append("\"}");
            }
            answer(exchange, 200, "application/json", json.append("]}").toString());
        } else if (path.equals("/v2/ads/queue")) {
            String queueId = query.getOrDefault("queueId", "");
            if (!queueId.startsWith("queue-")) {
                answer(exchange, 404, "application/json", "{\"error\":\"unknown queue\"}");
                return;
            }
            answer(exchange, 200, "application/json", queue(queueId.substring("queue-".length())));
        } else if (path.equals("/v2/ads/blockedTargetingIds")) {
            // nothing this server hands out is blocked for any device
            answer(exchange, 200, "application/json", "[]");
        } else if (path.startsWith("/v2/ads/image/")) {
            String[] parts = path.substring("/v2/ads/image/".length()).split("/");
            answer(exchange, 200, "image/png", image(parts[0], Integer.parseInt(parts[1].replace(".png", ""))));
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    static String queue(String creativeType) {
        StringBuilder json = new StringBuilder("{\"adverts\":[");
        for (int n = 1; n <= ADVERTS_PER_QUEUE; n++) {
            String id = creativeType + "-" + n;
            json.append(n == 1 ? "" : ",").append("{\"appId\":\"app-").append(n)
                    .append("\",\"targetingId\":\"target-").append(id)
                    .append("\",\"creativeId\":\"creative-").append(id)
                    .append("\",\"storeId\":\"com.example.advertised").append(n)
                    .append("\",\"imageUrl\":\"").append(AD_SERVER).append("/v2/ads/image/").append(creativeType).append("/").append(n).append(".png\"");
            if (!creativeType.startsWith("INTERSTITIAL")) {
                json.append(",\"metadata\":{\"iconUrl\":\"").append(AD_SERVER).append("/v2/ads/image/SQUARE_SMALL/").append(n).append(".png\"")
                        .append(",\"appName\":\"Advertised ").append(n)
                        .append("\",\"description\":\"Advert ").append(n).append(" for ").append(creativeType)
                        .append("\",\"ageRating\":\"4+\",\"appSize\":\"").append(10 * n).append(" MB\"")
                        .append(",\"averageReview\":\"4.").append(n).append("\",\"totalReviews\":\"").append(100 * n)
                        .append("\",\"category\":\"Games\",\"appVersion\":\"1.").append(n)
                        .append("\",\"price\":\"0.").append(n).append("9\",\"currency\":\"USD\"}");
            }
            json.append("}");
        }
        return json.append("]}").toString();
    }

    // a PNG of the creative type's shape, 120 pixels to a unit of its aspect ratio
    static byte[] image(String creativeType, int n) throws IOException {
        int width = 3;
        int height = 2;
        if (creativeType.startsWith("SQUARE")) {
            width = 1;
            height = 1;
        } else if (creativeType.startsWith("STRIP")) {
            width = 5;
            height = 1;
        } else if (creativeType.startsWith("NEWSFEED")) {
            width = 2;
            height = 1;
        } else if (creativeType.endsWith("_FAT")) {
            width = 4;
            height = 3;
        }
        if (creativeType.contains("TALL") || creativeType.contains("PORTRAIT")) {
            int swap = width;
            width = height;
            height = swap;
        }
        BufferedImage image = new BufferedImage(width * 120, height * 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(n / (float) ADVERTS_PER_QUEUE, 0.6f, 0.9f));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- the stats collector

    static void collector(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log("collector: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (exchange.getRequestMethod().equals("GET")) {
            // what it has kept, a JSON array of the rows of each post
            synchronized (collectedBatches) {
                answer(exchange, 200, "application/json", "[" + String.join(",", collectedBatches) + "]");
            }
            return;
        }

        String content = parseForm(body).get("content");
        List<String> rows = content == null ? null : parseStringArray(content);
        long earliest = Long.MAX_VALUE;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Matcher time = Pattern.compile("\"time\":\"?(\\d+)").matcher(rows.get(i));
            if (!time.find()) {
                rows = null;
                break;
            }
            earliest = Math.min(earliest, Long.parseLong(time.group(1)));
        }
        if (rows == null) {
            log("collector: refused, not a JSON array of rows with their time: " + content);
            answer(exchange, 200, "text/html", "error: bad content");
            return;
        }

        synchronized (collectedBatches) {
            collectedBatches.add(content);
            // the install time is that of the first row the collector got
            if (installTime == 0 || earliest < installTime)
                installTime = earliest == Long.MAX_VALUE ? System.currentTimeMillis() : earliest;
            for (String row : rows)
                log("collector: row " + row);
            answer(exchange, 200, "application/json",
                    "{\"status\":1,\"send_delay\":" + sendDelay + ",\"time\":" + installTime + "}");
        }
    }

    // ---- helpers

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        answer(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form == null)
            return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    // the strings of a JSON array of strings, or null when it is not one
    static List<String> parseStringArray(String json) {
        String text = json.trim();
        if (!text.startsWith("[") || !text.endsWith("]"))
            return null;
        List<String> strings = new ArrayList<>();
        int i = 1;
        while (true) {
            while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == ','))
                i++;
            if (i >= text.length() - 1)
                return strings;
            if (text.charAt(i) != '"')
                return null;
            StringBuilder string = new StringBuilder();
            for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    char escaped = text.charAt(++i);
                    switch (escaped) {
                        case 'n': string.append('\n'); break;
                        case 't': string.append('\t'); break;
                        case 'r': string.append('\r'); break;
                        case 'b': string.append('\b'); break;
                        case 'f': string.append('\f'); break;
                        case 'u': string.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: string.append(escaped);
                    }
                } else {
                    string.append(c);
                }
            }
            strings.add(string.toString());
            i++;
        }
    }
}
