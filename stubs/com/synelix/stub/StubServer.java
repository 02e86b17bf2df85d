/*
 * Stand-in server for the two APIs the app calls and that can't be had here: the wallpaper API
 * (GET /prod/<category>) and the commonlib API (/prod/client/..., /prod/iaastatistics/actionlog).
 * JDK only. It answers from data.tsv beside it, renders every image itself as a solid-colour JPEG,
 * and prints one line per request with what it received.
 * Run: java -cp target/classes com.synelix.stub.StubServer <port>
 */
package com.synelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {
    private final List<String[]> wallpapers = new ArrayList<>();
    private final List<String[]> ads = new ArrayList<>();
    private final Map<String, String> config = new HashMap<>();
    /** uuid of each registered client and its UTM string ("" when none). */
    public final Map<String, String> clients = new ConcurrentHashMap<>();
    /** How many ads each client has been given by POST getiaa. */
    private final Map<String, Integer> adsGiven = new HashMap<>();
    /** Each request handled, as "METHOD uri". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> actionLog = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer();
        stub.start(Integer.parseInt(args[0]));
        System.out.println("stub-server: listening on " + stub.base);
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the base URL, ending in /prod/. */
    public String start(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("data.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] row = line.split("\t");
                if (row[0].equals("wallpaper")) wallpapers.add(row);
                else if (row[0].equals("ad")) ads.add(row);
                else if (row[0].equals("config")) config.put(row[1], row[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/prod/";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The ids of the wallpapers of a category, as GET /prod/<category> lists them. */
    public List<String> wallpaperIds(int category) {
        List<String> ids = new ArrayList<>();
        for (String[] w : wallpapers) {
            if (category == 0 || ("," + w[2] + ",").contains("," + category + ",")) ids.add(w[1]);
        }
        return ids;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/prod/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        System.out.println("stub-server: " + requests.get(requests.size() - 1) + " " + body);
        String uuid = field(body, "uuid");
        Matcher m;
        if (path.matches("\\d+")) {
            List<String> ids = wallpaperIds(Integer.parseInt(path));
            StringBuilder json = new StringBuilder("[");
            for (String[] w : wallpapers) {
                if (!ids.contains(w[1])) continue;
                String img = base + "img/" + w[4] + "/";
                json.append(json.length() > 1 ? "," : "").append(String.format(
                        "{\"source\":\"stub\",\"id_in_source\":\"%s\",\"author_name\":\"%s\","
                        + "\"thumbnail_url\":\"%s300x400.jpg\",\"image_url\":\"%s1080x1920.jpg?w=1080\","
                        + "\"download_url\":\"%s1440x2560.jpg\",\"author_profile_image_url\":\"%s96x96.jpg\","
                        + "\"author_portfolio_url\":\"%sauthor/%s\"}",
                        w[1], w[3], img, img, img, img, base, w[1]));
            }
            reply(exchange, ids.isEmpty() ? 404 : 200, "application/json", json.append("]").toString());
        } else if ((m = Pattern.compile("img/(\\w{6})/(\\d+)x(\\d+)\\.jpg").matcher(path)).matches()) {
            BufferedImage image = new BufferedImage(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Integer.parseInt(m.group(1), 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            reply(exchange, 200, "image/jpeg", jpeg.toByteArray());
        } else if (path.startsWith("author/")) {
            String[] w = wallpaper(path.substring("author/".length()));
            reply(exchange, w == null ? 404 : 200, "text/html",
                    "<html><body><h1>" + (w == null ? "" : w[3]) + "</h1></body></html>");
        } else if (path.equals("client/register")) {
            clients.put(uuid, field(body, "utmString"));
            reply(exchange, 200, "application/json", "{\"registered\":true}");
        } else if (path.equals("client/getconfig")) {
            reply(exchange, 200, "application/json", "{\"rateAppCountdown\":" + config.get("rateAppCountdown") + "}");
        } else if (path.equals("client/getiaa")) {
            int given = adsGiven.getOrDefault(uuid, 0);
            adsGiven.put(uuid, given + 1);
            reply(exchange, 200, "application/json", given < ads.size() ? iaa(ads.get(given)) : "{}");
        } else if ((m = Pattern.compile("client/getiaa/(\\d+)").matcher(path)).matches()) {
            String[] ad = null;
            for (String[] a : ads) if (a[1].equals(m.group(1))) ad = a;
            reply(exchange, ad == null ? 404 : 200, "application/json", ad == null ? "{}" : iaa(ad));
        } else if (path.equals("iaastatistics/actionlog")) {
            actionLog.add(field(body, "action") + " " + field(body, "iaaId"));
            reply(exchange, 200, "application/json", "{\"recorded\":" + actionLog.size() + "}");
        } else if ((m = Pattern.compile("click/(\\d+)").matcher(path)).matches()) {
            clicks.merge(m.group(1), 1, Integer::sum);
            reply(exchange, 200, "application/json", "{\"clicks\":" + clicks.get(m.group(1)) + "}");
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    private String[] wallpaper(String id) {
        for (String[] w : wallpapers) if (w[1].equals(id)) return w;
        return null;
    }

    private String iaa(String[] ad) {
        return String.format("{\"iaa\":{\"id\":%s,\"imageUrl\":\"%simg/%s/600x400.jpg\",\"uri\":\"%s\",\"clickUrl\":\"%sclick/%s\"}}",
                ad[1], base, ad[2], ad[3], base, ad[1]);
    }

    /** A string or number field of a flat JSON request body, or "" when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
