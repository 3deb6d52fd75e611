/*
 * Stand-in for the servers the app reaches, for the tests and the start under Robolectric (README,
 * "Stand-ins"). Two servers, answering from the files in stubs/data:
 *
 *  - the user's IPTV panel, plain http on 127.0.0.1:8080 (typed at login as http://127.0.0.1:8080,
 *    or http://line.example.com:8080 through stubs/hosts): player_api.php with the Xtream actions,
 *    the stream paths /live, /movie, /series and /timeshift (data/clip.ts or clip.mp4; /live sends
 *    it over and over in real time until the client hangs up) and /images/<name>.png;
 *  - the maker's services at the names in stubs/hosts, https on 127.0.0.1:443 with a certificate
 *    keytool makes at the first start (target/stubs/server.p12, trusted through
 *    target/stubs/truststore.jks): config.php, api/license.php (always refuses), api/resolve.php,
 *    api/trialinfo.php, api/trial.php (hands out no line), api/sports.php, pair.php (the pairing
 *    API and its page), api/qr.php (PNG made with ZXing), api/update.php and the APK it names,
 *    rss.xml and /images/<name>.png.
 *
 * Run from the project root: bash stubs/run.sh, or java -cp <zxing core jar> stubs/StandIn.java
 * [--lease PID]. With --lease it stops once every process that joined it has ended (GET
 * /stubs/join?pid=N on the panel port joins, and answers with the trust store); the tests start
 * it that way. A port already in use is taken as the stand-in already running.
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final int PANEL_PORT = 8080, HTTPS_PORT = 443;
    static final String PASS = "changeit";           // key and trust store password (pom.xml too)
    static final long CLIP_MS = 2000;                // data/clip.* play this long
    static final long START = now();                 // the data's relative dates count from here
    static Path data = Path.of("stubs/data"), out = Path.of("target/stubs"), hosts = Path.of("stubs/hosts");
    static Map<String, Object> panel, live, vod, series, maker, sports;
    static final Map<String, AtomicInteger> watching = new ConcurrentHashMap<>();   // user -> streams now
    static final Map<String, Map<String, Object>> pairings = new ConcurrentHashMap<>(); // code -> creds
    static final Set<Long> leases = ConcurrentHashMap.newKeySet();
    static boolean leased;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (int i = 0; i < args.length; i++) switch (args[i]) {
            case "--data" -> data = Path.of(args[++i]);
            case "--out" -> out = Path.of(args[++i]);
            case "--lease" -> { leased = true; lease(Long.parseLong(args[++i])); }
            default -> throw new IllegalArgumentException("unknown option " + args[i]);
        }
        panel = load("panel.json"); live = load("live.json"); vod = load("vod.json");
        series = load("series.json"); maker = load("maker.json"); sports = load("sports.json");
        HttpServer http;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PANEL_PORT), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
        } catch (BindException e) {
            System.out.println("stand-in: port " + PANEL_PORT + " or " + HTTPS_PORT + " in use: taken as already running");
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        var pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        https.setExecutor(pool);
        http.createContext("/", ex -> serve(ex, true));
        https.createContext("/", ex -> serve(ex, false));
        http.start();
        https.start();
        System.out.println("stand-in: panel http://127.0.0.1:" + PANEL_PORT + ", maker's services https on "
            + HTTPS_PORT + " for " + String.join(" ", names()) + "; data " + data + ", keys " + out);
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────

    static void serve(HttpExchange ex, boolean isPanel) {
        try {
            if (isPanel) panel(ex); else maker(ex);
        } catch (IOException e) {
            System.out.println("stand-in: " + ex.getRequestURI() + ": " + e);   // mostly a client that went away
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", e.toString().getBytes(UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8));
    }

    static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(UTF_8));
    }

    /** The query, and for a POST the form body too. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) m.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        return m;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
        return m;
    }

    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    static Map<String, Object> load(String name) throws IOException {
        return obj(Json.parse(Files.readString(data.resolve(name))));
    }

    @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }
    static long num(Map<String, Object> m, String key) { return m.get(key) == null ? 0 : ((Number) m.get(key)).longValue(); }
    static String str(Map<String, Object> m, String key) { return m.get(key) == null ? "" : String.valueOf(m.get(key)); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> find(List<Map<String, Object>> l, String key, String value) {
        return value == null ? null : l.stream().filter(m -> str(m, key).equals(value)).findFirst().orElse(null);
    }
    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "127.0.0.1:" + PANEL_PORT : h;
    }
    static String image(HttpExchange ex, String name) { return "http://" + host(ex) + "/images/" + name + ".png"; }

    /** The host names of stubs/hosts but localhost: the certificate's names. */
    static List<String> names() throws IOException {
        List<String> n = new ArrayList<>();
        for (String line : Files.readAllLines(hosts)) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < w.length; i++) if (!w[i].equals("localhost")) n.add(w[i]);
        }
        return n;
    }

    /** TLS with the stand-in's key, made by keytool (with the trust store) when missing or older than stubs/hosts. */
    static byte[] trustBytes;

    static SSLContext tls() throws Exception {
        Path p12 = out.resolve("server.p12"), crt = out.resolve("server.crt"), trust = out.resolve("truststore.jks");
        if (!Files.exists(p12) || !Files.exists(trust)
                || Files.getLastModifiedTime(hosts).compareTo(Files.getLastModifiedTime(p12)) > 0) {
            Files.createDirectories(out);
            for (Path p : List.of(p12, crt, trust)) Files.deleteIfExists(p);
            String san = "SAN=" + String.join(",", names().stream().map(n -> "dns:" + n).toList());
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=XPlay stand-in", "-ext", san, "-storetype", "PKCS12", "-keystore", p12, "-storepass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", p12, "-storepass", PASS, "-file", crt);
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", crt, "-storetype", "JKS",
                "-keystore", trust, "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) { ks.load(in, PASS.toCharArray()); }
        // The trust store that joining JVMs get, made from the key in use: the file may have been
        // written over by a JVM that joined another checkout's stand-in.
        KeyStore t = KeyStore.getInstance("JKS");
        t.load(null, null);
        t.setCertificateEntry("stand-in", ks.getCertificate("stand-in"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        t.store(b, PASS.toCharArray());
        trustBytes = b.toByteArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(Object... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        for (Object a : args) cmd.add(a.toString());
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed: " + cmd);
    }

    static void lease(long pid) {
        if (!leases.add(pid)) return;
        ProcessHandle.of(pid).ifPresentOrElse(h -> h.onExit().thenRun(() -> free(pid)), () -> free(pid));
    }

    static void free(long pid) {
        leases.remove(pid);
        if (leased && leases.isEmpty()) {
            System.out.println("stand-in: every process that joined has ended; stopping");
            System.exit(0);
        }
    }

    // ── The IPTV panel ──────────────────────────────────────────────────────

    static void panel(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = params(ex);
        if (path.equals("/player_api.php")) playerApi(ex, q);
        else if (path.startsWith("/images/")) png(ex, path);
        else if (path.equals("/stubs/join")) {
            lease(Long.parseLong(q.get("pid")));
            send(ex, 200, "application/octet-stream", trustBytes);
        } else stream(ex, path.substring(1).split("/"));
    }

    static Map<String, Object> account(String user, String pass) {
        Map<String, Object> a = find(list(panel, "accounts"), "username", user);
        return a != null && str(a, "password").equals(pass) ? a : null;
    }

    static boolean active(Map<String, Object> a) {
        return str(a, "status").equalsIgnoreCase("Active") && (a.get("exp_days") == null || START + num(a, "exp_days") * 86400 > now());
    }

    static String time(long t, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of(str(panel, "timezone"))).format(Instant.ofEpochSecond(t));
    }

    static void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> a = account(q.get("username"), q.get("password"));
        if (a == null) { json(ex, map("user_info", map("auth", 0))); return; }
        String action = q.getOrDefault("action", "");
        if (action.isEmpty()) { json(ex, login(ex, a)); return; }
        if (!active(a)) { json(ex, List.of()); return; }
        String cat = q.get("category_id");
        Object body = switch (action) {
            case "get_live_categories" -> live.get("categories");
            case "get_live_streams" -> inCategory(list(live, "channels").stream().map(c -> channel(ex, c)).toList(), cat);
            case "get_vod_categories" -> vod.get("categories");
            case "get_vod_streams" -> inCategory(list(vod, "movies").stream().map(m -> movie(ex, m)).toList(), cat);
            case "get_vod_info" -> vodInfo(ex, find(list(vod, "movies"), "stream_id", q.get("vod_id")));
            case "get_series_categories" -> series.get("categories");
            case "get_series" -> inCategory(list(series, "series").stream().map(s -> show(ex, s)).toList(), cat);
            case "get_series_info" -> seriesInfo(ex, find(list(series, "series"), "series_id", q.get("series_id")));
            case "get_short_epg" -> map("epg_listings", epg(find(list(live, "channels"), "stream_id", q.get("stream_id")),
                Integer.parseInt(q.getOrDefault("limit", "4")), false));
            case "get_simple_data_table" -> map("epg_listings", epg(find(list(live, "channels"), "stream_id", q.get("stream_id")),
                Integer.MAX_VALUE, true));
            default -> List.of();
        };
        json(ex, body);
    }

    static Map<String, Object> login(HttpExchange ex, Map<String, Object> a) {
        long now = now();
        Map<String, Object> user = map(
            "username", a.get("username"), "password", a.get("password"), "message", "", "auth", 1,
            "status", a.get("status"),
            "exp_date", a.get("exp_days") == null ? null : String.valueOf(START + num(a, "exp_days") * 86400),
            "is_trial", str(a, "is_trial"),
            "active_cons", String.valueOf(num(a, "active_cons") + watching.computeIfAbsent(str(a, "username"), k -> new AtomicInteger()).get()),
            "created_at", String.valueOf(START - num(a, "created_days") * 86400),
            "max_connections", str(a, "max_connections"),
            "allowed_output_formats", panel.get("allowed_output_formats"));
        Map<String, Object> server = map(
            "url", host(ex).replaceAll(":\\d+$", ""), "port", String.valueOf(PANEL_PORT), "https_port", String.valueOf(HTTPS_PORT),
            "server_protocol", "http", "timezone", str(panel, "timezone"),
            "timestamp_now", now, "time_now", time(now, "yyyy-MM-dd HH:mm:ss"));
        return map("user_info", user, "server_info", server);
    }

    static List<Map<String, Object>> inCategory(List<Map<String, Object>> items, String cat) {
        return cat == null || cat.isEmpty() ? items : items.stream().filter(i -> str(i, "category_id").equals(cat)).toList();
    }

    static Map<String, Object> channel(HttpExchange ex, Map<String, Object> c) {
        String cat = str(find(list(live, "categories"), "category_id", str(c, "category_id")), "category_name");
        return map("num", c.get("num"), "name", c.get("name"), "stream_type", "live", "stream_id", c.get("stream_id"),
            "stream_icon", image(ex, "ch" + c.get("stream_id")), "epg_channel_id", c.get("epg_channel_id"),
            "added", String.valueOf(START - 90 * 86400), "is_adult", cat.toLowerCase().contains("adult") ? "1" : "0",
            "category_id", c.get("category_id"), "category_ids", List.of(Long.parseLong(str(c, "category_id"))),
            "custom_sid", "", "tv_archive", c.get("tv_archive"), "direct_source", "",
            "tv_archive_duration", c.get("tv_archive_duration"));
    }

    static double fiveBased(Map<String, Object> m) { return Math.round(Double.parseDouble(str(m, "rating")) * 5) / 10.0; }

    static String clock(long secs) { return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60); }

    static Map<String, Object> movie(HttpExchange ex, Map<String, Object> m) {
        return map("num", list(vod, "movies").indexOf(m) + 1, "name", m.get("name"), "stream_type", "movie",
            "stream_id", m.get("stream_id"), "stream_icon", image(ex, "vod" + m.get("stream_id")),
            "rating", m.get("rating"), "rating_5based", fiveBased(m),
            "added", String.valueOf(START - num(m, "added_days") * 86400), "category_id", m.get("category_id"),
            "category_ids", List.of(Long.parseLong(str(m, "category_id"))),
            "container_extension", m.get("container_extension"), "custom_sid", "", "direct_source", "");
    }

    static Object vodInfo(HttpExchange ex, Map<String, Object> m) {
        if (m == null) return map();
        Map<String, Object> info = map("movie_image", image(ex, "vod" + m.get("stream_id")),
            "backdrop_path", List.of(image(ex, "vod" + m.get("stream_id") + "_bg")), "tmdb_id", "",
            "name", m.get("name"), "o_name", m.get("name"), "plot", m.get("plot"), "cast", m.get("cast"),
            "actors", m.get("cast"), "director", m.get("director"), "genre", m.get("genre"),
            "releasedate", m.get("releasedate"), "duration_secs", m.get("duration_secs"),
            "duration", clock(num(m, "duration_secs")), "rating", m.get("rating"),
            "youtube_trailer", m.get("youtube_trailer"));
        Map<String, Object> data = map("stream_id", m.get("stream_id"), "name", m.get("name"),
            "added", String.valueOf(START - num(m, "added_days") * 86400), "category_id", m.get("category_id"),
            "container_extension", m.get("container_extension"), "custom_sid", "", "direct_source", "");
        return map("info", info, "movie_data", data);
    }

    static Map<String, Object> show(HttpExchange ex, Map<String, Object> s) {
        return map("num", list(series, "series").indexOf(s) + 1, "name", s.get("name"), "series_id", s.get("series_id"),
            "cover", image(ex, "series" + s.get("series_id")), "plot", s.get("plot"), "cast", s.get("cast"),
            "director", s.get("director"), "genre", s.get("genre"), "releaseDate", s.get("releaseDate"),
            "last_modified", String.valueOf(START - num(s, "modified_days") * 86400), "rating", s.get("rating"),
            "rating_5based", fiveBased(s), "backdrop_path", List.of(image(ex, "series" + s.get("series_id") + "_bg")),
            "youtube_trailer", s.get("youtube_trailer"), "episode_run_time", str(s, "episode_minutes"),
            "category_id", s.get("category_id"), "category_ids", List.of(Long.parseLong(str(s, "category_id"))));
    }

    static Object seriesInfo(HttpExchange ex, Map<String, Object> s) {
        if (s == null) return map();
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        long secs = num(s, "episode_minutes") * 60;
        for (Map<String, Object> season : list(s, "seasons")) {
            long n = num(season, "season_number");
            @SuppressWarnings("unchecked") List<String> titles = (List<String>) season.get("episodes");
            seasons.add(map("air_date", season.get("air_date"), "episode_count", titles.size(), "id", n,
                "name", "Season " + n, "overview", "", "season_number", n, "cover", image(ex, "series" + s.get("series_id"))));
            List<Object> eps = new ArrayList<>();
            for (int e = 1; e <= titles.size(); e++) {
                long id = num(s, "series_id") * 1000 + n * 100 + e;
                eps.add(map("id", String.valueOf(id), "episode_num", e,
                    "title", String.format("%s - S%02dE%02d - %s", s.get("name"), n, e, titles.get(e - 1)),
                    "container_extension", s.get("container_extension"),
                    "info", map("plot", "Episode " + e + " of season " + n + " of " + s.get("name") + ".",
                        "duration_secs", secs, "duration", clock(secs), "movie_image", image(ex, "ep" + id),
                        "rating", s.get("rating"), "season", n),
                    "season", n, "added", String.valueOf(START - num(s, "modified_days") * 86400),
                    "custom_sid", "", "direct_source", ""));
            }
            episodes.put(String.valueOf(n), eps);
        }
        return map("seasons", seasons, "info", show(ex, s), "episodes", episodes);
    }

    /**
     * A channel's programmes: its schedule repeated from midnight UTC a week ago. The short EPG
     * starts at the programme on now; the full table also holds the past day, or the catch-up days
     * when more, with has_archive on what catch-up can play.
     */
    static List<Map<String, Object>> epg(Map<String, Object> c, int limit, boolean table) {
        List<Map<String, Object>> listings = new ArrayList<>();
        if (c == null || str(c, "epg_channel_id").isEmpty()) return listings;
        List<Map<String, Object>> rota = list(obj(live.get("schedules")), str(c, "schedule"));
        long now = now(), archive = num(c, "tv_archive") == 1 ? num(c, "tv_archive_duration") * 86400 : 0;
        long from = table ? now - Math.max(archive, 86400) : now, until = now + (table ? 86400 : 2 * 86400);
        long t = now - now % 86400 - 7 * 86400;
        for (int i = 0; t < until && listings.size() < limit; i++) {
            Map<String, Object> p = rota.get(i % rota.size());
            long end = t + num(p, "minutes") * 60;
            if (end > from) {
                Map<String, Object> l = map("id", String.valueOf(num(c, "stream_id") * 100000 + i),
                    "epg_id", str(c, "stream_id"), "title", b64(str(p, "title")), "lang", "en",
                    "start", time(t, "yyyy-MM-dd HH:mm:ss"), "end", time(end, "yyyy-MM-dd HH:mm:ss"),
                    "description", b64(str(p, "description")), "channel_id", c.get("epg_channel_id"),
                    "start_timestamp", String.valueOf(t), "stop_timestamp", String.valueOf(end));
                if (table) {
                    l.put("now_playing", t <= now && now < end ? 1 : 0);
                    l.put("has_archive", end <= now && t >= now - archive ? 1 : 0);
                }
                listings.add(l);
            }
            t = end;
        }
        return listings;
    }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(UTF_8)); }

    /** /live|movie|series/{user}/{pass}/{id}[.ext] and /timeshift/{user}/{pass}/{minutes}/{start}/{id}[.ext]. */
    static void stream(HttpExchange ex, String[] s) throws Exception {
        int n = s[0].equals("timeshift") ? 6 : 4;
        if (s.length != n || !List.of("live", "movie", "series", "timeshift").contains(s[0])) {
            text(ex, 404, "text/plain", "not found");
            return;
        }
        Map<String, Object> a = account(dec(s[1]), dec(s[2]));
        if (a == null || !active(a)) { text(ex, 403, "text/plain", "forbidden"); return; }
        String file = s[n - 1], id = file.replaceAll("\\.[^.]*$", ""), ext = file.substring(id.length());
        Map<String, Object> ch = find(list(live, "channels"), "stream_id", id);
        boolean known = switch (s[0]) {
            case "live" -> ch != null;
            case "timeshift" -> ch != null && num(ch, "tv_archive") == 1;
            case "movie" -> find(list(vod, "movies"), "stream_id", id) != null;
            default -> episode(id);
        };
        if (!known) { text(ex, 404, "text/plain", "not found"); return; }
        // An HLS endpoint answers a .m3u8 name with a text playlist; here .m3u8 gets the MPEG-TS
        // clip bytes as video/mp2t instead.
        boolean ts = ext.isEmpty() || ext.equals(".ts") || ext.equals(".m3u8");
        byte[] clip = Files.readAllBytes(data.resolve(ts ? "clip.ts" : "clip.mp4"));
        AtomicInteger now = watching.computeIfAbsent(str(a, "username"), k -> new AtomicInteger());
        now.incrementAndGet();
        try {
            ex.getResponseHeaders().set("Content-Type", ts ? "video/mp2t" : "video/mp4");
            if (!s[0].equals("live")) ranged(ex, clip);
            else {
                ex.sendResponseHeaders(200, 0);
                // Unlike a real live channel, every copy sent is the same clip, one per CLIP_MS,
                // so a player sees the same two seconds repeating. The loop ends only when a write
                // fails after the client has gone, and the finally block then lowers the user's
                // count.
                for (OutputStream o = ex.getResponseBody(); ; Thread.sleep(CLIP_MS)) { o.write(clip); o.flush(); }
            }
        } finally {
            now.decrementAndGet();
        }
    }

    static boolean episode(String id) {
        long e;
        try { e = Long.parseLong(id); } catch (NumberFormatException x) { return false; }
        Map<String, Object> s = find(list(series, "series"), "series_id", String.valueOf(e / 1000));
        Map<String, Object> season = s == null ? null : find(list(s, "seasons"), "season_number", String.valueOf(e % 1000 / 100));
        return season != null && e % 100 >= 1 && e % 100 <= ((List<?>) season.get("episodes")).size();
    }

    /** The whole file, or the one byte range asked for ("bytes=a-" or "bytes=a-b"). */
    static void ranged(HttpExchange ex, byte[] b) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=a-" or "bytes=a-b" range is honoured. A suffix range such as
        // bytes=-500, or a list of ranges, fails the match and gets the whole body with 200, where
        // HTTP would let a server send just the part asked for.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!m.matches()) { ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); return; }
        int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(m.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        ex.sendResponseHeaders(206, to - from + 1);
        ex.getResponseBody().write(b, from, to - from + 1);
    }

    /** /images/<name>.png: a plain square in a colour of its own per name. */
    static void png(HttpExchange ex, String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0x7F7F7F | 0x404040;
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }

    // ── The maker's services ────────────────────────────────────────────────

    static void maker(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex);
        Map<String, Object> update = obj(maker.get("update"));
        switch (path) {
            case "/config.php" -> json(ex, maker.get("config"));
            case "/api/license.php" -> json(ex, license(q.getOrDefault("action", "")));
            case "/api/resolve.php" -> {
                Map<String, Object> c = find(list(maker, "codes"), "code", q.getOrDefault("code", "").trim());
                json(ex, c == null ? map("error", maker.get("code_error"))
                    : map("username", c.get("username"), "password", c.get("password"), "portals", c.get("portals")));
            }
            case "/api/trialinfo.php" -> json(ex, maker.get("trialinfo"));
            case "/api/trial.php" -> json(ex, map("ok", false, "message", maker.get("trial_refusal")));
            case "/api/sports.php" -> json(ex, sportsDay(q.getOrDefault("d", ""), "1".equals(q.get("live"))));
            case "/pair.php" -> pair(ex, q);
            case "/api/qr.php" -> qr(ex, q.get("d"));
            case "/api/update.php" -> json(ex, update);
            case "/rss.xml" -> rss(ex);
            default -> {
                if (path.startsWith("/images/")) png(ex, path);
                else if (path.equals(URI.create(str(update, "url")).getPath())) apk(ex, str(update, "version_name"));
                else text(ex, 404, "text/plain", "not found");
            }
        }
    }

    /** license.php, action check or redeem: never allowed. */
    static Map<String, Object> license(String action) {
        Map<String, Object> l = obj(maker.get("license"));
        boolean known = action.equals("check") || action.equals("redeem");
        return map("ok", known, "allowed", false, "status", l.get("status"), "trialEndsAt", 0, "paidUntil", 0,
            "priceEur", l.get("price_eur"), "message", known ? l.get(action + "_message") : "Unknown action.");
    }

    /**
     * The fixtures of day d (UTC). An event under way is live only when live=1 asks for it; with
     * live=0 it reads as not started. A finished one carries its score.
     */
    static Map<String, Object> sportsDay(String d, boolean liveAsked) {
        LocalDate day;
        try { day = LocalDate.parse(d); } catch (Exception e) { return map("ok", false, "error", "Bad date: " + d); }
        long now = now(), length = num(sports, "match_minutes") * 60;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Map<String, Object>> events = new ArrayList<>();
        List<Object> leagues = new ArrayList<>();
        for (Map<String, Object> e : list(sports, "events")) {
            long start = e.containsKey("start_in_min") ? now - now % 60 + num(e, "start_in_min") * 60
                : today.plusDays(num(e, "day")).atTime(LocalTime.parse(str(e, "time"))).toEpochSecond(ZoneOffset.UTC);
            if (!LocalDate.ofEpochDay(Math.floorDiv(start, 86400)).equals(day)) continue;
            Map<String, Object> league = find(list(sports, "leagues"), "id", str(e, "league_id"));
            boolean over = now >= start + length, on = liveAsked && start <= now && !over;
            @SuppressWarnings("unchecked") List<String> score = (List<String>) e.get("score");
            events.add(map("id", e.get("id"), "title", e.get("home") + " vs " + e.get("away"), "sport", league.get("sport"),
                "league_id", e.get("league_id"), "league", league.get("name"), "league_badge", badge(str(league, "badge")),
                "home", e.get("home"), "away", e.get("away"), "home_badge", badge(str(e, "home")), "away_badge", badge(str(e, "away")),
                "home_score", over || on ? score.get(0) : "", "away_score", over || on ? score.get(1) : "",
                "start", start, "status", over ? "FT" : on ? "LIVE" : "NS", "live", on,
                "progress", on ? Math.min(90, (now - start) / 60) + "'" : "", "round", e.get("round"), "venue", e.get("venue"),
                "channels", ((List<?>) e.get("channels")).stream().map(c -> map("name", c)).toList()));
            Map<String, Object> l = map("id", league.get("id"), "name", league.get("name"), "sport", league.get("sport"),
                "badge", badge(str(league, "badge")));
            if (!leagues.contains(l)) leagues.add(l);
        }
        events.sort((a, b) -> Long.compare(num(a, "start"), num(b, "start")));
        return map("ok", true, "error", "", "date", d, "updated", now, "premium", sports.get("premium"),
            "leagues", leagues, "events", events);
    }

    static String badge(String name) {
        return "https://api.example/images/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "_") + ".png";
    }

    /**
     * pair.php: action=new reserves a code, action=poll answers ready once the page ?c=<code> has
     * been sent a portal, user and password (then forgets the code); ?c=<code> is that page.
     */
    static void pair(HttpExchange ex, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "");
        if (action.equals("new")) {
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
            SecureRandom r = new SecureRandom();
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 4; i++) b.append(alphabet.charAt(r.nextInt(alphabet.length())));
                code = b.toString();
            } while (pairings.putIfAbsent(code, new ConcurrentHashMap<>()) != null);
            json(ex, map("code", code));
        } else if (action.equals("poll")) {
            String code = q.getOrDefault("code", "");
            Map<String, Object> creds = pairings.getOrDefault(code, Map.of());
            if (!creds.isEmpty() && pairings.remove(code, creds)) json(ex, map("ready", true, "user", creds.get("user"),
                "pass", creds.get("pass"), "portal", creds.get("portal")));
            else json(ex, map("ready", false));
        } else if (q.containsKey("c")) {
            String code = q.get("c").trim().toUpperCase(), portal = q.getOrDefault("portal", "").trim(),
                user = q.getOrDefault("user", "").trim(), pass = q.getOrDefault("pass", "");
            Map<String, Object> creds = pairings.get(code);
            if (creds == null) { text(ex, 404, "text/html", page("Unknown or expired code " + esc(code) + ".")); return; }
            if (!portal.isEmpty() && !user.isEmpty() && !pass.isEmpty()) {
                creds.putAll(map("portal", portal, "user", user, "pass", pass));
                text(ex, 200, "text/html", page("Sent. Your TV signs in now."));
            } else {
                text(ex, 200, "text/html", page("Pair code " + esc(code) + "</p><form method=\"post\" action=\"pair.php\">"
                    + "<input type=\"hidden\" name=\"c\" value=\"" + esc(code) + "\">"
                    + "<p><label>Server <input name=\"portal\" placeholder=\"http://host:port\"></label>"
                    + "<p><label>Username <input name=\"user\"></label>"
                    + "<p><label>Password <input name=\"pass\" type=\"password\"></label>"
                    + "<p><button>Send to TV</button></form><p>"));
            }
        } else text(ex, 400, "text/plain", "action=new, action=poll&code=, or c=");
    }

    static String page(String body) { return "<!doctype html><meta charset=\"utf-8\"><title>Pair your TV</title><p>" + body; }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** qr.php?d=: a PNG QR code of d. */
    static void qr(HttpExchange ex, String d) throws Exception {
        if (d == null || d.isEmpty()) { text(ex, 400, "text/plain", "d is missing"); return; }
        BitMatrix m = new QRCodeWriter().encode(d, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 2));
        int scale = 8;
        BufferedImage img = new BufferedImage(m.getWidth() * scale, m.getHeight() * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, m.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }

    /** The APK update.php names: a zip holding its version name. */
    static void apk(HttpExchange ex, String version) throws IOException {
        // Unlike a real APK, the zip holds only version.txt, with no manifest or code, so
        // Android's package installer would not accept it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(UTF_8));
        }
        send(ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    /** rss.xml, the ticker's feed: the news items of maker.json, dated from now. */
    static void rss(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
            .append(esc(str(obj(maker.get("config")), "app_name"))).append("</title><link>https://api.example/</link><description>News</description>\n");
        for (Map<String, Object> n : list(maker, "news")) {
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(now() - num(n, "minutes_ago") * 60).atZone(ZoneOffset.UTC));
            b.append("<item><title>").append(esc(str(n, "title"))).append("</title><link>").append(esc(str(n, "link")))
                .append("</link><guid>").append(esc(str(n, "link"))).append("</guid><pubDate>").append(date).append("</pubDate></item>\n");
        }
        text(ex, 200, "application/rss+xml", b.append("</channel></rss>\n").toString());
    }

    // ── JSON (the data files and the answers) ───────────────────────────────

    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw err();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw err();
                return l;
            }
            if (c == '"') return string();
            for (String w : List.of("true", "false", "null"))
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw err();
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) { if (s.charAt(i++) != c) throw err(); }

        RuntimeException err() { return new IllegalArgumentException("bad JSON at offset " + i); }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
                b.append(']');
            } else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else b.append(v);   // numbers, booleans, null
        }
    }
}
