/*
 * A plain stand-in for the app's servers (flights.example, tiles.example, image-host.example,
 * travel-guide.example, downloads.example): one HTTPS server on 127.0.0.1:443 (or -Dstub.port) that
 * answers from the data files in stubs/ (-Dstub.dir) and the app's metro data file.
 *
 * TLS key store and trust store (password "stubstub"), made from the project root with:
 *   keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -startdate 2000/01/01 -validity 36500
 *     -dname "CN=stub server" -ext "SAN=dns:flights.example,dns:tiles.example,dns:image-host.example,
 *     dns:travel-guide.example,dns:downloads.example,dns:localhost,ip:127.0.0.1"
 *     -storetype PKCS12 -keystore stubs/server/server.p12 -storepass stubstub
 *   keytool -exportcert -rfc -alias stub-server -keystore stubs/server/server.p12 -storepass stubstub
 *     | keytool -importcert -noprompt -alias stub-server -storetype PKCS12
 *       -keystore stubs/server/truststore.p12 -storepass stubstub
 * Clients reach it through -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=stubstub.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** The one city the data files describe: the metroId of its data and offline map URLs. */
    static final String CITY = "bangkok";
    static final int PAGE = 12;
    static final Pattern BOARD = Pattern.compile("/fs/x/([A-Za-z0-9]+)/([01])");
    static final Pattern TILE = Pattern.compile("/uploads/metro/schemes/([^/]+)/(1000|500|250|125)/(\\d+)_(\\d+)\\.jpg");
    static final Pattern GALLERY = Pattern.compile("/uploads/i/i/([^/]+)");
    static final Pattern LOGO = Pattern.compile("/uploads/air/([A-Za-z0-9]+)\\.png");
    static final Pattern MAP = Pattern.compile("/uploads/metro/offline/([^/]+)\\.map");
    static final Pattern DATA = Pattern.compile("/uploads/metro/data/([^/]+)\\.json");

    private static HttpsServer server;

    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.getInteger("stub.port", 443);
        try {
            char[] pass = "stubstub".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir(), "server/server.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        } catch (BindException e) {
            // Each Robolectric sandbox loads this class anew; the first one's server keeps the port.
            System.err.println("stub server: port " + port + " in use, taking it as a running stub server");
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public static void main(String[] args) {
        start();
        System.out.println("stub server on 127.0.0.1:" + Integer.getInteger("stub.port", 443));
    }

    static File dir() {
        return new File(System.getProperty("stub.dir", "stubs"));
    }

    static JSONObject readJson(File f) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    static File metroFile() {
        return new File(dir(), "../src/main/assets/metro.json");
    }

    static JSONObject stations() throws IOException, JSONException {
        return readJson(metroFile()).getJSONObject("metro").getJSONObject("stations");
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        byte[] body = null;
        String type = "application/octet-stream";
        try {
            Matcher m;
            if (host.equals("flights.example") && (m = BOARD.matcher(path)).matches()) {
                body = board(m.group(1).toUpperCase(Locale.ROOT), m.group(2).equals("1"), query);
            } else if (host.equals("tiles.example") && (m = TILE.matcher(path)).matches()) {
                body = tile(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
                type = "image/jpeg";
            } else if (host.equals("image-host.example") && (m = GALLERY.matcher(path)).matches()) {
                body = galleryNames().contains(m.group(1)) ? picture(m.group(1), 640, 400) : null;
                type = m.group(1).matches("(?i).*\\.jpe?g") ? "image/jpeg" : "image/png";
            } else if (host.equals("travel-guide.example") && (m = LOGO.matcher(path)).matches()) {
                body = airlines().contains(m.group(1)) ? picture(m.group(1) + ".png", 96, 96) : null;
                type = "image/png";
            } else if (host.equals("downloads.example") && (m = MAP.matcher(path)).matches() && m.group(1).equals(CITY)) {
                body = mapFile();
            } else if (host.equals("downloads.example") && (m = DATA.matcher(path)).matches() && m.group(1).equals(CITY)) {
                body = deflate(Files.readAllBytes(metroFile().toPath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(404, body.length);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** zlib stream, as the app's InflatedJsonRequest (InflaterInputStream) reads it. */
    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    // ---- flight board: {"x": [flight...]} of one airport and direction, by scheduled time, 12 a page,
    // deflated; page 0 starts at the first flight at or after the file's "now", page p at 12 x p
    // flights before that (earlier flights, as the app's pull to refresh asks for them)

    static byte[] board(String airport, boolean arrivals, String query) throws IOException, JSONException {
        JSONObject data = readJson(new File(dir(), "server/flights.json"));
        JSONObject airports = data.getJSONObject("airports");
        if (!airports.has(airport)) return null;
        int page = 0;
        boolean next = false;
        String lang = "en";
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals("p") && p.length > 1) page = Math.max(0, Integer.parseInt(p[1]));
            if (p[0].equals("n")) next = true;
            if (p[0].equals("ln") && p.length > 1) lang = p[1];
        }
        String side = arrivals ? "Arrival" : "Departure";
        List<JSONObject> list = new ArrayList<>();
        JSONArray flights = data.getJSONArray("flights");
        for (int i = 0; i < flights.length(); i++) {
            JSONObject f = flights.getJSONObject(i);
            if (f.getString(side + "_Airport").equals(airport)) list.add(f);
        }
        list.sort((a, b) -> time24(a, side).compareTo(time24(b, side)));
        int first = 0;
        while (first < list.size() && time24(list.get(first), side).compareTo(data.getString("now")) < 0) first++;
        // "n" asks for the 12 flights after page p
        int from = first - page * PAGE + (next ? PAGE : 0);
        JSONArray x = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(list.size(), from + PAGE); i++) {
            JSONObject f = new JSONObject(list.get(i).toString());
            for (String s : new String[]{"Departure", "Arrival"}) {
                f.put(s + "_Airport_name", name(airports, f.getString(s + "_Airport"), lang));
                JSONObject t = f.getJSONObject(s).getJSONObject("ScheduledTime").getJSONObject("@attributes");
                t.put("Time", LocalTime.parse(t.getString("Time24")).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
            }
            x.put(f);
        }
        return deflate(new JSONObject().put("x", x).toString().getBytes(StandardCharsets.UTF_8));
    }

    static String time24(JSONObject f, String side) {
        return f.optJSONObject(side).optJSONObject("ScheduledTime").optJSONObject("@attributes").optString("Time24");
    }

    static String name(JSONObject airports, String code, String lang) {
        JSONObject names = airports.optJSONObject(code);
        if (names == null) return code;
        return names.optString(lang, names.optString("en", code));
    }

    static List<String> airlines() throws IOException, JSONException {
        List<String> codes = new ArrayList<>();
        JSONArray flights = readJson(new File(dir(), "server/flights.json")).getJSONArray("flights");
        for (int i = 0; i < flights.length(); i++) codes.add(flights.getJSONObject(i).getString("AirlineCode"));
        return codes;
    }

    static List<String> galleryNames() throws IOException, JSONException {
        List<String> names = new ArrayList<>();
        JSONArray info = readJson(metroFile()).optJSONArray("img_info");
        for (int i = 0; info != null && i < info.length(); i++) names.add(info.getJSONObject(i).getString("img"));
        return names;
    }

    // ---- placeholder art

    /** A plain picture whose colour comes from its name; JPEG or PNG by the name's extension. */
    static byte[] picture(String name, int w, int h) throws IOException {
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        return image(w, h, c, name.matches("(?i).*\\.jpe?g") ? "jpg" : "png");
    }

    static byte[] image(int w, int h, Color c, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int frame = c.darker().getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // a darker frame marks the picture's edges
                boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                img.setRGB(x, y, edge ? frame : c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A 256 px tile of a station scheme (sw x sh at level 1000) at scale level/1000; null outside. */
    static byte[] tile(String id, int level, int col, int row) throws IOException, JSONException {
        JSONObject st = stations().optJSONObject(id);
        if (st == null || st.optInt("scheme") != 1) return null;
        double scale = level / 1000.0;
        int cols = (int) Math.ceil(st.getInt("sw") * scale / 256), rows = (int) Math.ceil(st.getInt("sh") * scale / 256);
        if (col >= cols || row >= rows) return null;
        Color[] colours = {new Color(0xe8f0f8), new Color(0xe8f8ec), new Color(0xf8f4e0), new Color(0xf8e8ec)};
        return image(256, 256, colours[Integer.numberOfTrailingZeros(1000 / level)], "jpg");
    }

    // ---- offline map: a mapsforge binary map file (format version 3) over the stations' bounding box

    static final int BASE_ZOOM = 14, MIN_ZOOM = 0, MAX_ZOOM = 20;

    static byte[] mapFile() throws IOException, JSONException {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        JSONObject stations = stations();
        for (Iterator<String> it = stations.keys(); it.hasNext(); ) {
            JSONObject s = stations.getJSONObject(it.next());
            double lat = s.optDouble("lat", 0), lon = s.optDouble("lon", 0);
            if (lat == 0 && lon == 0) continue;
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        if (minLat > maxLat) return null;
        // microdegrees, with a margin of 0.01 degrees around the stations
        int[] box = {(int) Math.round((minLat - 0.01) * 1e6), (int) Math.round((minLon - 0.01) * 1e6),
                (int) Math.round((maxLat + 0.01) * 1e6), (int) Math.round((maxLon + 0.01) * 1e6)};
        long left = tileX(box[1]), right = tileX(box[3]), top = tileY(box[2]), bottom = tileY(box[0]);
        long tiles = (right - left + 1) * (bottom - top + 1);
        // every tile: a zoom table of 0 POIs and 0 ways per zoom level, and a first way offset of 0
        int tileSize = 2 * (MAX_ZOOM - MIN_ZOOM + 1) + 1;
        long subSize = tiles * 5 + tiles * tileSize;
        long date = metroFile().lastModified();
        int headerLength = header(box, date, 0, 0).length;
        byte[] header = header(box, date, headerLength + subSize, headerLength);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(header);
        for (long i = 0; i < tiles; i++) {
            // A mapsforge tile index entry is a 5-byte offset from the start of the sub-file, and
            // its top bit flags a tile covered only by water. Real files set that flag on sea
            // tiles, but here it is never set. The index itself fills the first tiles x 5 bytes,
            // so the first tile's data begins right after it.
            long offset = tiles * 5 + i * tileSize; // 5-byte index entry, water flag off
            for (int b = 4; b >= 0; b--) out.write((int) (offset >>> (8 * b)));
        }
        out.write(new byte[(int) (tiles * tileSize)]);
        return bytes.toByteArray();
    }

    static byte[] header(int[] box, long date, long fileSize, long subStart) throws IOException {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(fields);
        out.writeInt(3); // file version
        out.writeLong(fileSize);
        out.writeLong(date);
        for (int v : box) out.writeInt(v); // minLat, minLon, maxLat, maxLon
        out.writeShort(256); // tile size
        string(out, "Mercator");
        out.writeByte(0x04); // flags: "created by" present
        string(out, "stub server");
        // Real mapsforge files list the POI and way tags that their records refer to by index.
        // Both lists are empty here, which agrees with tiles that carry no POIs or ways.
        out.writeShort(0); // POI tags
        out.writeShort(0); // way tags
        out.writeByte(1); // zoom intervals
        out.writeByte(BASE_ZOOM);
        out.writeByte(MIN_ZOOM);
        out.writeByte(MAX_ZOOM);
        out.writeLong(subStart);
        out.writeLong(fileSize - subStart);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(all);
        head.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        head.writeInt(fields.size());
        head.write(fields.toByteArray());
        return all.toByteArray();
    }

    static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(b.length); // VBE-U length, one byte for strings under 128 bytes
        out.write(b);
    }

    static long tileX(int microLon) {
        return (long) Math.floor((microLon / 1e6 + 180) / 360 * (1L << BASE_ZOOM));
    }

    static long tileY(int microLat) {
        double sin = Math.sin(Math.toRadians(microLat / 1e6));
        return (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1L << BASE_ZOOM));
    }
}
