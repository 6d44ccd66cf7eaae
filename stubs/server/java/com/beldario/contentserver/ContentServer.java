/*
 * Stand-in for the app's content server, which can't be reached here: the hosts of
 * helper/Settings (MAIN_URL, API_URL: main menu, main DB, offline map, pictures, galleries, the
 * city relations), the stats host of model/MarkerModel, and the Yandex and Bing geocoders that
 * activities/SearchGlActivity asks. It serves one sample city from the plain files of
 * stubs/server/data, on one host:port; the app reaches it when the default preference
 * "content_server_url" names it (Settings.url keeps the path and query of each request).
 * At start it builds the main SQLite DB from main.sql and the offline map zip (routing graph and
 * map file) from city.osm; the graph with GraphHopper's OSM reader.
 */
package com.beldario.contentserver;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.CmdArgs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves one city over HTTP from the data folder. The constructor fills every field but server and
 * statsPosts, and start binds the socket. After that, handle only reads those fields, except
 * statsPosts, which the handler threads append to. Each request is matched against a fixed list of
 * paths, in order.
 */
public class ContentServer {

    /**
     * The folder that read and readLocalized resolve every file name against.
     */
    private final File dataDir;
    /**
     * Keys of server.properties; the code reads app_id, map_name, map_time, site, country and
     * city.
     */
    private final Properties city = new Properties();
    /** Values of the @name@ placeholders of the main menu templates. */
    private final Map<String, String> values = new HashMap<>();
    /**
     * One {address, latitude, longitude} row per addr_search record, as strings in id order; the
     * two geocoder answers search only these.
     */
    private final List<String[]> addresses = new ArrayList<>();
    private final List<String[]> pictures = new ArrayList<>();
    /**
     * Handler threads from the cached pool append while a caller may read; the copy-on-write list
     * allows both without locking.
     */
    private final List<String> statsPosts = new CopyOnWriteArrayList<>();
    /**
     * The built SQLite file as served; sqlite_size and sqlite_hash describe exactly these bytes.
     */
    private byte[] database;
    private byte[] mapZip;
    /**
     * The request path that returns mapZip; buildMap sets it.
     */
    private String mapZipPath;
    /**
     * Null until start, so getUrl works only after start.
     */
    private HttpServer server;

    /** Reads the data folder and builds the main DB and the offline map zip. */
    public ContentServer(File dataDir) throws IOException, SQLException {
        this.dataDir = dataDir;
        // Going through read and a StringReader makes the file load as UTF-8, where
        // Properties.load of a stream would use ISO 8859-1.
        city.load(new StringReader(read("server.properties")));
        // Each property becomes a @key@ placeholder; buildDatabase and buildMap add more later and
        // overwrite any property of the same name.
        for (String key : city.stringPropertyNames()) {
            values.put(key, city.getProperty(key));
        }
        File work = Files.createTempDirectory("content-server").toFile();
        // buildDatabase runs first because it fills addresses and the sqlite_* values.
        buildDatabase(new File(work, "main.sqlite"));
        buildMap(work);
        // Lines split on \n; a trailing \r goes with trim. A # marks a comment only in the first
        // column, since it is tested before trimming.
        for (String line : read("pictures.txt").split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                // file, shape, colour, server id, author, licence
                pictures.add(line.trim().split("\\s{2,}"));
            }
        }
    }

    /** Starts serving on 127.0.0.1:port (0: a free port). */
    public ContentServer start(int port) throws IOException, InterruptedException {
        // Bound to the loopback address only; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        // A new thread for each concurrent exchange when none is idle; daemon threads don't keep
        // the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        // started from a daemon thread, so that its dispatcher thread is one too and a test JVM
        // that started the server can end
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        // Waits until server.start has returned, so the dispatcher runs before this method
        // returns.
        starter.join();
        return this;
    }

    /** The value for "content_server_url", e.g. http://127.0.0.1:8765. */
    public String getUrl() {
        // getAddress gives the port actually bound, which differs from the one asked for when that
        // was 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The path of the offline map zip, the one the app downloads ("-v3.zip"). */
    public String getMapZipPath() {
        return mapZipPath;
    }

    /** The stats POSTs received so far, oldest first, each "path?form body". */
    public List<String> getStatsPosts() {
        return statsPosts;
    }

    /** ContentServer [PORT (8765)] [DATA_FOLDER (stubs/server/data)]: serves until stopped. */
    public static void main(String[] args) throws Exception {
        // The port is the first argument and the folder the second, so a single argument sets only
        // the port.
        ContentServer server = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/server/data"))
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Content server stand-in at " + server.getUrl()
                + " (the app's preference content_server_url); Ctrl-C stops it.");
        // Every server thread is a daemon, so main must block or the JVM would exit at once.
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * The first matching branch wins, so order matters. file is the last path segment, e.g.
     * "a.jpg" for "/files/pics/7/a.jpg".
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String appId = city.getProperty("app_id");
            // Without a lang parameter the English files are used.
            String lang = query.containsKey("lang") ? query.get("lang") : "en";
            // Only POSTs under /api/ are recorded; a POST to another path falls through to the
            // routes below.
            if (exchange.getRequestMethod().equals("POST") && path.startsWith("/api/")) {
                // MarkerModel's stats: installevent, paidbuyads, paidviewads
                statsPosts.add(path + "?" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                send(exchange, 200, "application/json", "{\"result\":\"ok\"}");
            } else if (path.equals("/api.php") && "getMainMenuV2".equals(query.get("action"))) {
                // one city: every appId gets it (SplashActivity probes with appId 7)
                send(exchange, 200, "application/json", fill(readLocalized("main_menu_", lang)));
            } else if (path.equals("/api.php") && "getRelation".equals(query.get("action"))
                    || path.startsWith("/appsRelations/api/getList/")) {
                // && binds tighter than ||, so any path under /appsRelations/api/getList/ matches
                // whatever its query.
                send(exchange, 200, "application/json", readLocalized("relations_", lang));
            } else if (path.equals("/files/sqliteForAll/" + appId + "/main.sqlite")) {
                send(exchange, 200, "application/octet-stream", database);
            } else if (path.equals(mapZipPath)) {
                send(exchange, 200, "application/zip", mapZip);
            } else if (path.startsWith("/files/pics/" + appId + "/") && findPicture(file) != null) {
                // Only names listed in pictures.txt are served; other names under the pictures
                // path get 404.
                send(exchange, 200, "image/jpeg", draw(findPicture(file)));
            } else if (path.startsWith("/files/gallery/" + appId + "/") && file.endsWith(".json")) {
                // Drops ".json": "42.json" asks for the pictures of server id "42".
                send(exchange, 200, "application/json", gallery(file.substring(0, file.length() - 5)));
            } else if (path.startsWith("/1.x")) {
                // A results value that is not a number throws NumberFormatException, which the
                // catch below turns into a 500.
                send(exchange, 200, "application/json", yandex(query.get("geocode"), limit(query.get("results"))));
            } else if (path.startsWith("/REST/v1/Locations")) {
                send(exchange, 200, "application/json", bing(query.get("query"), limit(query.get("maxResults"))));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            // Runtime failures become a 500 with the exception text; an IOException goes on to
            // HttpServer.
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * Runs main.sql one statement at a time: lines collect until one ends in ";". A "--" line is
     * left out of the text but still ends the statement if it ends in ";".
     */
    private void buildDatabase(File file) throws IOException, SQLException {
        // Creates the SQLite driver directly instead of looking it up through DriverManager.
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
             Statement statement = db.createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (String line : read("main.sql").split("\n")) {
                if (!line.startsWith("--")) {
                    sql.append(line).append('\n');
                }
                if (line.trim().endsWith(";")) {
                    statement.executeUpdate(sql.toString());
                    sql.setLength(0);
                }
            }
            try (ResultSet version = statement.executeQuery("SELECT time_update FROM version")) {
                // The version table's time_update becomes @sqlite_time@.
                values.put("sqlite_time", version.getString(1));
            }
            try (ResultSet rows = statement.executeQuery("SELECT msa_address, latitude, longitude FROM addr_search ORDER BY id")) {
                while (rows.next()) {
                    addresses.add(new String[]{rows.getString(1), rows.getString(2), rows.getString(3)});
                }
            }
        }
        // Read after the try block has closed the connection, so the file on disk is complete.
        database = Files.readAllBytes(file.toPath());
        values.put("sqlite_size", String.valueOf(database.length));
        values.put("sqlite_hash", md5(database));
    }

    /**
     * The zip the app unpacks into its maps folder: "<map_name>-gh/" with the routing graph, the
     * map file "<map_name>.map" and the ".md5" partner of each file (StartHelper.checkIsMapFilesValid).
     */
    private void buildMap(File work) throws IOException {
        String name = city.getProperty("map_name");
        File osm = new File(dataDir, "city.osm");
        File folder = new File(work, name + "-gh");
        // the routing graph, as GetDirectionsActivity loads it with GraphHopper.forMobile(): car and
        // foot, with contraction hierarchies for the fastest weighting of each
        GraphHopper hopper = new GraphHopperOSM().init(new CmdArgs()
                .put("graph.location", folder.getAbsolutePath())
                .put("datareader.file", osm.getAbsolutePath())
                .put("graph.flag_encoders", "car,foot")
                // the whole city is one small network: keep it, in small files
                .put("prepare.min_network_size", 0)
                .put("prepare.min_one_way_network_size", 0)
                .put("graph.dataaccess.segment_size", 1 << 12));
        // The graph folder is new in a fresh temporary directory, so this imports city.osm.
        hopper.importOrLoad();
        // Closes the graph storage before its files are hashed and zipped.
        hopper.close();
        Element bounds;
        try {
            // Takes the first bounds element of the OSM file; the file must have one, or the
            // getAttribute calls below fail.
            bounds = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osm)
                    .getElementsByTagName("bounds").item(0);
        } catch (Exception e) {
            throw new IOException("Cannot read " + osm, e);
        }
        // map_time is in seconds; the map file gets it times 1000, in milliseconds.
        long mapTime = Long.parseLong(city.getProperty("map_time"));
        MapFileWriter.write(new File(folder, name + ".map"),
                Double.parseDouble(bounds.getAttribute("minlat")), Double.parseDouble(bounds.getAttribute("minlon")),
                Double.parseDouble(bounds.getAttribute("maxlat")), Double.parseDouble(bounds.getAttribute("maxlon")),
                mapTime * 1000, 14, 0, 21);
        // This listing is taken before any .md5 file exists, so no .md5 file gets a partner of its
        // own.
        for (File file : folder.listFiles()) {
            Files.write(new File(file.getPath() + ".md5").toPath(),
                    md5(Files.readAllBytes(file.toPath())).getBytes(StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Listed again so that the .md5 files go into the zip too.
            File[] files = folder.listFiles();
            // listFiles has no fixed order; sorting keeps the entry order, and so map_size, the
            // same from run to run.
            Arrays.sort(files);
            for (File file : files) {
                // Entries sit under the folder name, e.g. "city-gh/city.map" for map_name city.
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        mapZip = bytes.toByteArray();
        // offlineMap.url; DownloadActivity and SettingsActivity ask for its "-v3.zip" form
        String mapPath = "/files/offlineMaps/" + city.getProperty("app_id") + "/" + name + ".zip";
        // With app_id 7 and map_name city this gives "/files/offlineMaps/7/city-v3.zip", while
        // map_url names the plain ".zip" path on the site host.
        mapZipPath = mapPath.replace(".zip", "-v3.zip");
        values.put("map_url", city.getProperty("site") + mapPath);
        values.put("map_size", String.valueOf(mapZip.length));
        // The OSM bounds go into the menu as the placeholders left, bottom, right and top.
        values.put("left", bounds.getAttribute("minlon"));
        values.put("bottom", bounds.getAttribute("minlat"));
        values.put("right", bounds.getAttribute("maxlon"));
        values.put("top", bounds.getAttribute("maxlat"));
    }

    /**
     * Exact match on the file column; the first matching row wins.
     */
    private String[] findPicture(String file) {
        for (String[] picture : pictures) {
            if (picture[0].equals(file)) {
                return picture;
            }
        }
        return null;
    }

    /** The picture as a 160x120 JPEG: its shape in its colour on white. */
    private static byte[] draw(String[] picture) throws IOException {
        // Headless mode is set so that AWT can draw without a display; it only has effect if AWT
        // was not started before.
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 160, 120);
        // The colour column is hex RGB: "ff0000" draws red. A bad value throws, and handle answers
        // 500.
        graphics.setColor(new Color(Integer.parseInt(picture[2], 16)));
        if (picture[1].equals("circle")) {
            graphics.fillOval(40, 20, 80, 80);
        } else if (picture[1].equals("square")) {
            graphics.fillRect(40, 20, 80, 80);
        } else if (picture[1].equals("triangle")) {
            graphics.fillPolygon(new int[]{80, 120, 40}, new int[]{20, 100, 100}, 3);
        } else {
            // Any shape name other than circle, square or triangle draws a diamond.
            graphics.fillPolygon(new int[]{80, 120, 80, 40}, new int[]{20, 60, 100, 60}, 4);
        }
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The image has no alpha channel, which the JPEG writer needs.
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** {"gallery":[...]} of the pictures of a point, as PhotosActivity reads it into PicPoi. */
    private String gallery(String serverId) {
        // picture_url and picLink get the same URL, and authorLink is left empty; with no matching
        // row the list is empty.
        StringBuilder items = new StringBuilder();
        for (String[] picture : pictures) {
            if (picture[3].equals(serverId)) {
                String url = city.getProperty("site") + "/files/pics/" + city.getProperty("app_id") + "/" + picture[0];
                items.append(items.length() == 0 ? "" : ",").append("{\"picture_url\":").append(quote(url))
                        .append(",\"picLink\":").append(quote(url)).append(",\"author\":").append(quote(picture[4]))
                        .append(",\"authorLink\":\"\",\"pictureLicense\":").append(quote(picture[5])).append('}');
            }
        }
        return "{\"gallery\":[" + items + "]}";
    }

    /** A Yandex geocoder answer (format=json) from the addr_search rows. */
    private String yandex(String query, int limit) {
        List<String[]> found = findAddresses(query, limit);
        StringBuilder members = new StringBuilder();
        for (String[] address : found) {
            // Point pos is "longitude latitude", the reverse of the row order.
            members.append(members.length() == 0 ? "" : ",").append("{\"GeoObject\":{\"metaDataProperty\":"
                    + "{\"GeocoderMetaData\":{\"kind\":\"house\",\"precision\":\"exact\",\"text\":")
                    .append(quote(city.getProperty("country") + ", " + city.getProperty("city") + ", " + address[0]))
                    .append("}},\"name\":").append(quote(address[0]))
                    .append(",\"description\":").append(quote(city.getProperty("city") + ", " + city.getProperty("country")))
                    .append(",\"Point\":{\"pos\":\"").append(address[2]).append(' ').append(address[1]).append("\"}}}");
        }
        // found is the count after the limit is applied, and results echoes the limit.
        return "{\"response\":{\"GeoObjectCollection\":{\"metaDataProperty\":{\"GeocoderResponseMetaData\":{\"request\":"
                + quote(query) + ",\"found\":\"" + found.size() + "\",\"results\":\"" + limit + "\"}},\"featureMember\":["
                + members + "]}}}";
    }

    /** A Bing Locations answer from the addr_search rows. */
    private String bing(String query, int limit) {
        List<String[]> found = findAddresses(query, limit);
        StringBuilder resources = new StringBuilder();
        for (String[] address : found) {
            // Coordinates are [latitude, longitude]; estimatedTotal counts only the results
            // returned.
            String point = "{\"type\":\"Point\",\"coordinates\":[" + address[1] + "," + address[2] + "]";
            resources.append(resources.length() == 0 ? "" : ",")
                    .append("{\"__type\":\"Location:http://schemas.microsoft.com/search/local/ws/rest/v1\",\"name\":")
                    .append(quote(address[0] + ", " + city.getProperty("city") + ", " + city.getProperty("country")))
                    .append(",\"point\":").append(point).append("},\"confidence\":\"High\",\"entityType\":\"Address\"")
                    .append(",\"geocodePoints\":[").append(point)
                    .append(",\"calculationMethod\":\"Rooftop\",\"usageTypes\":[\"Display\"]}]}");
        }
        return "{\"authenticationResultCode\":\"ValidCredentials\",\"statusCode\":200,\"statusDescription\":\"OK\","
                + "\"resourceSets\":[{\"estimatedTotal\":" + found.size() + ",\"resources\":[" + resources + "]}]}";
    }

    /**
     * The addresses matching most words of query (a word matches a word of the address it begins;
     * case and accents aside), in table order, at most limit.
     */
    private List<String[]> findAddresses(String query, int limit) {
        List<String> words = words(query == null ? "" : query);
        List<String[]> found = new ArrayList<>();
        // A start of 1 means an address matching no word is never returned, and a query without
        // words finds nothing.
        int best = 1;
        for (String[] address : addresses) {
            int score = 0;
            for (String word : words) {
                for (String token : words(address[0])) {
                    // Each query word counts at most once per address; a word repeated in the
                    // query counts twice.
                    if (token.startsWith(word)) {
                        score++;
                        break;
                    }
                }
            }
            // A higher score drops every earlier match. For "main 12", "12 Main Street" scores 2
            // and "Main Square" 1, so only the first stays.
            if (score > best) {
                best = score;
                found.clear();
            }
            if (score == best) {
                found.add(address);
            }
        }
        // A view of found, at most limit long; a limit of 0 gives an empty list and a negative one
        // throws.
        return found.subList(0, Math.min(limit, found.size()));
    }

    private static List<String> words(String text) {
        // NFD splits accents off their letters, and removing the marks leaves plain letters:
        // "Café" becomes "cafe".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        // Anything that is neither a letter nor a digit separates words; empty pieces from leading
        // separators are skipped.
        for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static int limit(String value) {
        // Ten results when the parameter is absent.
        return value == null ? 10 : Integer.parseInt(value);
    }

    private String fill(String template) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            // A placeholder with no value stays as it is. HashMap order is unspecified, so a value
            // that itself contains @key@ may or may not be replaced.
            template = template.replace("@" + value.getKey() + "@", value.getValue());
        }
        return template;
    }

    /** data/<prefix><lang>.json, or the English one when there is none for lang. */
    private String readLocalized(String prefix, String lang) throws IOException {
        // Letters other than a to z are dropped: "pt-BR" becomes "pt" and looks for
        // main_menu_pt.json.
        String name = prefix + lang.replaceAll("[^a-z]", "") + ".json";
        return read(new File(dataDir, name).isFile() ? name : prefix + "en.json");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                // A pair with no "=" or with an empty name is skipped, and a repeated name keeps
                // its last value. Names are not decoded, and URLDecoder turns "+" into a space.
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Lowercase hex, 32 characters, the same format as the .md5 files.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        // Text bodies are encoded as UTF-8, and the content type says so.
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends the exact length; for an empty body 0 means chunked to HttpServer, and closing the
        // stream still ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
