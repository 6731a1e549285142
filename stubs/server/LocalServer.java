/*
 * Serves the sample data over HTTP. Each route runs through exactly(), which insists on the exact
 * path, calls a JsonRoute and sends its result as a 200 JSON body, or sends nothing when the route
 * has already answered with an error. The film, site and event routes share one pipeline:
 * upcoming() joins the data's screenings to the cinemas of the requested backend and territory,
 * and films, sites and events filter or reshape that list. The handlers in this file only read the
 * data tree, copying objects before removing fields. Logins add tokens to a static set that every
 * BP route checks.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local stand-in for the app's backends, for tests and trial runs; no part of the app. Plain
 * Java (com.sun.net.httpserver + Gson) on 127.0.0.1 only, answering from a JSON data file
 * (stubs/data/sample.json):
 * <ul>
 * <li>/mapi-service/ the main movie API: group/eventMasters, group/sites, group/events, banner;</li>
 * <li>/bp/ the BP API: login (app credentials "bp" in the data), then, with "Authorization: Bearer
 * token", group/eventMasters, group/sites, group/events;</li>
 * <li>/orders/OrderById?bookingId=B&amp;orderId=O an order made on the booking page;</li>
 * <li>the account backends, added by AccountRoutes.register.</li>
 * </ul>
 * Screening times in the data are relative (days from today plus a time, or minutes from now), so
 * they are always current; the server's "now" goes out as dt ("yyyy-MM-dd HH:mm:ss"). An unknown
 * id gets 404, a missing or unknown BP token 401.
 * Run: LocalServer [port] [dataFile] (defaults 18080 and stubs/data/sample.json).
 */
public class LocalServer {

    /**
     * Format of each event's dateTime and of the dt field. minutesFromNow starts are cut to the
     * minute, while dt keeps the current seconds.
     */
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Order times put a literal T between date and time and carry no zone or offset.
     */
    static final DateTimeFormatter ORDER_DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * An entry is served under /mapi-service/ only when a cinema's apiSource or a film's source
     * equals this tag.
     */
    static final String MAPI = "mapi";
    /**
     * Matched the same way for the /bp/ routes.
     */
    static final String BP = "biggerPicture";

    /**
     * With default settings, a property holding JsonNull is left out of the written JSON.
     * JsonObject.add stores JsonNull for a field missing from the data.
     */
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    /**
     * A cached pool, so a slow exchange does not hold up others; stop() shuts it down.
     */
    private final ExecutorService executor;
    private final JsonObject data;
    /**
     * A concurrent set because logins and checks run on different pool threads. Tokens are never
     * removed.
     */
    private static final Set<String> bpTokens = ConcurrentHashMap.newKeySet(); // kept across a restart, as a real backend would

    /**
     * Binds to loopback only. A port of 0 takes any free port, which port() then reports. All
     * routes, AccountRoutes' included, are created before server.start().
     */
    private LocalServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        route("/mapi-service/group/eventMasters", ex -> films(ex, MAPI));
        route("/mapi-service/group/sites", ex -> sites(ex, MAPI));
        route("/mapi-service/group/events", ex -> events(ex, MAPI));
        route("/mapi-service/banner", this::banners);
        route("/bp/login", this::bpLogin);
        // On a bad token bpAuthorized has already sent 401, so null tells exactly() not to answer
        // again.
        route("/bp/group/eventMasters", ex -> bpAuthorized(ex) ? films(ex, BP) : null);
        route("/bp/group/sites", ex -> bpAuthorized(ex) ? sites(ex, BP) : null);
        route("/bp/group/events", ex -> bpAuthorized(ex) ? events(ex, BP) : null);
        route("/orders/OrderById", this::order);
        AccountRoutes.register(server, data);
        server.start();
    }

    /**
     * The reader is closed once parsed, since only the tree is kept. Malformed JSON throws
     * JsonSyntaxException, and a top level that is not an object throws IllegalStateException,
     * both before any port is bound.
     */
    public static LocalServer start(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            return new LocalServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * A delay of 0 closes the listener without waiting for exchanges in progress; shutdownNow then
     * interrupts any handler still running.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Both arguments are positional and optional; a non-numeric port throws NumberFormatException.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String file = args.length > 1 ? args[1] : "stubs/data/sample.json";
        LocalServer s = start(port, file);
        System.out.println("LocalServer on " + s.baseUrl() + " (run the app or tests with -Djalnolor.server=" + s.baseUrl() + ")");
    }

    // ---- helpers shared with AccountRoutes ----

    /** A handler that answers 200 with the JSON it returns; null means it answered itself. */
    interface JsonRoute {
        /**
         * Returns the 200 body, or null after sending a response itself through send().
         */
        JsonElement handle(HttpExchange ex) throws IOException;
    }

    /**
     * createContext matches every path that begins with the given one, hence the exactly()
     * wrapper.
     */
    private void route(String path, JsonRoute r) {
        server.createContext(path, exactly(path, r));
    }

    /**
     * A longer path such as /mapi-service/banner/x gets 404. A RuntimeException from the route,
     * e.g. NumberFormatException for siteId=abc, becomes 400 with its message. The exchange is
     * closed in every case.
     */
    static HttpHandler exactly(String path, JsonRoute r) {
        return ex -> {
            try {
                // getPath is decoded and excludes the query, so ?territory=UK does not affect the
                // match.
                if (!ex.getRequestURI().getPath().equals(path)) {
                    send(ex, 404, error("not found"));
                    return;
                }
                JsonElement body = r.handle(ex);
                if (body != null) send(ex, 200, body);
            } catch (RuntimeException e) {
                // String.valueOf writes "null" for an exception without a message.
                send(ex, 400, error(String.valueOf(e.getMessage())));
            } finally {
                ex.close();
            }
        };
    }

    /**
     * Names and values are decoded after splitting the raw query, so an encoded & or = stays
     * inside its value. A repeated name keeps its last value:
     * territory=UK&full=true&x&territory=IE gives {territory=IE, full=true}. No query gives an
     * empty map.
     */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            // i > 0 drops a pair with no = (-1) and one with an empty name (0).
            if (i > 0) q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return q;
    }

    /**
     * Turns + and %20 into spaces. A malformed escape throws IllegalArgumentException, which
     * exactly() answers with 400.
     */
    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * An empty body parses to JsonNull and, like an array or plain value, yields an empty object,
     * so str() on it gives null. Malformed JSON throws and gives 400.
     */
    static JsonObject body(HttpExchange ex) {
        JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /**
     * The length is the UTF-8 byte count, not the character count, so non-ASCII text such as
     * Hebrew is not cut short. Headers must be set before sendResponseHeaders; closing the stream
     * completes the response.
     */
    static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Null for an absent key or JSON null. A number comes back as its text, e.g. 12 as "12", so
     * ids stored as numbers can match query strings.
     */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * A missing section acts as an empty list, so a file without banners serves none.
     */
    private JsonArray list(String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    // ---- data ----

    private JsonObject cinema(int id, String source) {
        // Id and apiSource must both match, so one id may exist once per backend. Returns the
        // first match, or null.
        for (JsonElement e : list("cinemas")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() == id && source.equals(str(c, "apiSource"))) return c;
        }
        return null;
    }

    private JsonObject film(String code, String source) {
        for (JsonElement e : list("films")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("code").getAsString().equals(code) && source.equals(str(f, "source"))) return f;
        }
        return null;
    }

    /**
     * No territory means no filter. Otherwise matching ignores case: "uk" matches ["UK", "IE"].
     */
    private static boolean inTerritories(JsonObject film, String territory) {
        if (territory == null) return true;
        for (JsonElement t : film.getAsJsonArray("territories")) {
            if (territory.equalsIgnoreCase(t.getAsString())) return true;
        }
        return false;
    }

    /**
     * When a territory is asked for, a cinema with no territory in the data is dropped, since
     * equalsIgnoreCase(null) is false.
     */
    private static boolean inTerritory(JsonObject cinema, String territory) {
        return territory == null || territory.equalsIgnoreCase(str(cinema, "territory"));
    }

    /** The screening's start: "day" days from today at "time", or "minutesFromNow" from now. */
    static LocalDateTime startOf(JsonObject screening) {
        // minutesFromNow wins when both forms exist. It counts from the current minute with
        // seconds cut, the same now upcoming() uses: at 14:07:45, minutesFromNow 30 gives
        // 14:37:00.
        if (screening.has("minutesFromNow")) {
            return LocalDateTime.now().withSecond(0).withNano(0).plusMinutes(screening.get("minutesFromNow").getAsInt());
        }
        // day 1 with time "19:30" gives tomorrow at 19:30. time must be ISO HH:mm or HH:mm:ss, and
        // dates use the system default zone.
        return LocalDate.now().plusDays(screening.get("day").getAsInt()).atTime(LocalTime.parse(str(screening, "time")));
    }

    /** Screenings from now on of the given backend, at cinemas in the territory. */
    private JsonArray upcoming(String source, String territory, Integer siteId, String filmCode) {
        // Keeps data order. A screening is dropped if its site is not this source's cinema or is
        // outside the territory, or if it differs from a given siteId or filmCode.
        JsonArray out = new JsonArray();
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        for (JsonElement e : list("screenings")) {
            JsonObject s = e.getAsJsonObject();
            int site = s.get("siteId").getAsInt();
            JsonObject c = cinema(site, source);
            if (c == null || !inTerritory(c, territory)) continue;
            if (siteId != null && site != siteId) continue;
            if (filmCode != null && !filmCode.equals(str(s, "filmCode"))) continue;
            // isBefore is strict, so a screening starting this very minute is still returned.
            if (startOf(s).isBefore(now)) continue;
            out.add(s);
        }
        return out;
    }

    private JsonElement films(HttpExchange ex, String source) throws IOException {
        Map<String, String> q = query(ex);
        String territory = q.get("territory");
        // Only the exact text true turns full on; full=1 or full=TRUE leave it off.
        boolean full = "true".equals(q.get("full"));
        Integer siteId = null;
        // An unknown site, or one outside the requested territory, gets 404 before films are
        // gathered. A non-numeric siteId throws and becomes 400.
        if (q.containsKey("siteId")) {
            siteId = Integer.parseInt(q.get("siteId"));
            JsonObject c = cinema(siteId, source);
            if (c == null || !inTerritory(c, territory)) {
                send(ex, 404, error("unknown site " + siteId));
                return null;
            }
        }
        JsonArray screenings = upcoming(source, territory, siteId, null);
        JsonArray out = new JsonArray();
        for (JsonElement e : list("films")) {
            JsonObject f = e.getAsJsonObject();
            if (!source.equals(str(f, "source"))) continue;
            boolean showing = false;
            for (JsonElement s : screenings) {
                if (f.get("code").getAsString().equals(str(s.getAsJsonObject(), "filmCode"))) showing = true;
            }
            // With a siteId, a film is listed only if it has an upcoming screening there, whatever
            // its territories. Without one, it is listed by territory even when nothing is
            // showing. Example: territory=IE lists a film with territories [UK, IE] but no IE
            // screenings, with hasEventsInTerritory false.
            if (siteId != null ? !showing : !inTerritories(f, territory)) continue;
            out.add(filmJson(f, source, full, showing));
        }
        JsonObject r = new JsonObject();
        r.add("eventMasters", out);
        return r;
    }

    private static JsonObject filmJson(JsonObject f, String source, boolean full, boolean showing) {
        JsonObject o = new JsonObject();
        // Fields missing from the data become JsonNull here and are dropped when sent.
        for (String k : new String[]{"code", "name", "edi", "releaseDate", "weight", "attributeIds"}) o.add(k, f.get(k));
        o.addProperty("hasEventsInTerritory", showing);
        if (MAPI.equals(source)) o.addProperty("apiSource", MAPI);
        if (full) {
            // One rating value, keyed ratingName for the main API and ratingExportCode for BP.
            o.add(MAPI.equals(source) ? "ratingName" : "ratingExportCode", f.get("rating"));
            for (String k : new String[]{"synopsis", "cast", "directors", "length", "cats", "trailerUrl"}) o.add(k, f.get(k));
        }
        return o;
    }

    private JsonElement sites(HttpExchange ex, String source) throws IOException {
        Map<String, String> q = query(ex);
        String territory = q.get("territory");
        // With eventMasterCode, only cinemas with upcoming screenings of that film are listed.
        // Without it, every cinema of this backend in the territory is listed.
        String filmCode = q.get("eventMasterCode");
        if (filmCode != null && film(filmCode, source) == null) {
            // A film of the other backend is simply not shown at this one's cinemas.
            boolean known = film(filmCode, MAPI.equals(source) ? BP : MAPI) != null;
            // Only a code unknown to both backends gets 404. A code of the other backend goes on
            // to the screening filter below.
            if (!known) {
                send(ex, 404, error("unknown film " + filmCode));
                return null;
            }
        }
        JsonArray screenings = filmCode != null ? upcoming(source, territory, null, filmCode) : null;
        JsonArray out = new JsonArray();
        for (JsonElement e : list("cinemas")) {
            JsonObject c = e.getAsJsonObject();
            if (!source.equals(str(c, "apiSource")) || !inTerritory(c, territory)) continue;
            if (screenings != null) {
                boolean showing = false;
                for (JsonElement s : screenings) {
                    if (s.getAsJsonObject().get("siteId").getAsInt() == c.get("id").getAsInt()) showing = true;
                }
                if (!showing) continue;
            }
            // Copied before removing territory, so the shared data keeps that field for later
            // requests and other threads.
            JsonObject o = c.deepCopy();
            o.remove("territory");
            out.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("sites", out);
        return r;
    }

    private JsonElement events(HttpExchange ex, String source) throws IOException {
        Map<String, String> q = query(ex);
        String site = q.get("siteId");
        // siteId is required. Without it, or with an id that is not this backend's cinema, the
        // answer is 404, e.g. "unknown site null".
        JsonObject c = site == null ? null : cinema(Integer.parseInt(site), source);
        if (c == null) {
            send(ex, 404, error("unknown site " + site));
            return null;
        }
        JsonArray out = new JsonArray();
        // No territory filter applies here; eventMasterCode, if given, limits the events to one
        // film.
        for (JsonElement e : upcoming(source, null, c.get("id").getAsInt(), q.get("eventMasterCode"))) {
            JsonObject s = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", s.get("id"));
            o.add("siteId", s.get("siteId"));
            o.add("filmCode", s.get("filmCode"));
            o.add("eventCode", s.get("eventCode"));
            // Worked out on every request, so relative screenings always come out current.
            o.addProperty("dateTime", startOf(s).format(DT));
            o.add("attributeIds", s.get("attributeIds"));
            out.add(o);
        }
        JsonObject r = new JsonObject();
        // Taken after the list is built, so it can be slightly later than the now upcoming()
        // compared against.
        r.addProperty("dt", LocalDateTime.now().format(DT));
        r.add("events", out);
        return r;
    }

    private JsonElement banners(HttpExchange ex) {
        String territory = query(ex).get("territory");
        JsonArray out = new JsonArray();
        for (JsonElement e : list("banners")) {
            JsonObject b = e.getAsJsonObject();
            // With a territory, a banner lacking one is skipped; matching ignores case.
            if (territory != null && !territory.equalsIgnoreCase(str(b, "territory"))) continue;
            JsonObject o = b.deepCopy();
            o.remove("territory");
            // Images are addressed on this server, as an image host would be.
            o.addProperty("imageUrl", baseUrl() + str(b, "imageUrl"));
            out.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("banners", out);
        return r;
    }

    private JsonElement bpLogin(HttpExchange ex) throws IOException {
        // The body is parsed before the method is checked, so malformed JSON gives 400 even on a
        // GET.
        JsonObject req = body(ex);
        JsonObject bp = data.getAsJsonObject("bp");
        // A non-POST request, or a username or password that is missing or differs from the data's
        // bp entry, gets 401. A data file without bp throws, which gives 400.
        if (!"POST".equals(ex.getRequestMethod()) || !str(bp, "username").equals(str(req, "username"))
                || !str(bp, "password").equals(str(req, "password"))) {
            send(ex, 401, error("invalid credentials"));
            return null;
        }
        // Each login issues a new random token; earlier tokens stay valid.
        String token = UUID.randomUUID().toString();
        bpTokens.add(token);
        JsonObject r = new JsonObject();
        r.addProperty("token", token);
        return r;
    }

    private boolean bpAuthorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is matched case-sensitively, and the token is everything after those seven
        // characters. The 401 is sent here, so callers must not answer again.
        if (auth != null && auth.startsWith("Bearer ") && bpTokens.contains(auth.substring(7))) return true;
        send(ex, 401, error("missing or unknown token"));
        return false;
    }

    /** The order as the booking system gives it, its cinema, film and time taken from its screening. */
    private JsonElement order(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        for (JsonElement e : list("orders")) {
            JsonObject o = e.getAsJsonObject();
            // Both ids must match as text, and a missing parameter never matches, which ends in
            // 404.
            if (!str(o, "bookingId").equals(q.get("bookingId")) || !str(o, "orderId").equals(q.get("orderId"))) continue;
            JsonObject screening = null;
            // If several screenings carry the order's screeningId, the last one wins.
            for (JsonElement s : list("screenings")) {
                if (s.getAsJsonObject().get("id").getAsInt() == o.get("screeningId").getAsInt()) screening = s.getAsJsonObject();
            }
            JsonObject film = null;
            // The film is looked up by code alone, from either backend; the last match wins.
            for (JsonElement f : list("films")) {
                if (f.getAsJsonObject().get("code").getAsString().equals(str(screening, "filmCode"))) film = f.getAsJsonObject();
            }
            return orderOf(screening, film, o.get("bookingId"), o.get("bookingNumber"), o.getAsJsonArray("tickets"), str(o, "screen"));
        }
        send(ex, 404, error("unknown order"));
        return null;
    }

    /** A booking in the booking system's order shape, one ticket per seat; the ticket details of the account use it too. */
    static JsonObject orderOf(JsonObject screening, JsonObject film, JsonElement bookingId, JsonElement bookingNumber, JsonArray seats, String screen) {
        JsonArray tickets = new JsonArray();
        // One ticket per element of seats. The data's type, seq, priceInCents, seat and row are
        // renamed to the booking system's keys.
        for (JsonElement t : seats) {
            JsonObject tk = t.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("MovieName", str(film, "name"));
            out.addProperty("SessionId", screening.get("id").getAsString());
            out.add("DeliveryType", tk.get("type"));
            out.add("TicketSequenceNumber", tk.get("seq"));
            out.add("PriceInCentes", tk.get("priceInCents"));
            out.add("SeatNumber", tk.get("seat"));
            out.add("SeatRowId", tk.get("row"));
            tickets.add(out);
        }
        JsonObject booking = new JsonObject();
        booking.add("BookingId", bookingId);
        booking.add("BookingNumber", bookingNumber);
        // Sent as a string even when the data holds a number, like SessionId.
        booking.addProperty("CinemaId", screening.get("siteId").getAsString());
        // Follows startOf, so the date moves with today just as the screening does.
        booking.addProperty("BookingDate", startOf(screening).format(ORDER_DT));
        booking.add("Tickets", tickets);
        booking.addProperty("FilmCode", str(screening, "filmCode"));
        booking.addProperty("Rating", str(film, "rating"));
        booking.addProperty("screenNum", screen);
        // The result nests Booking twice: {"Booking": {"Booking": {...}}}.
        JsonObject inner = new JsonObject();
        inner.add("Booking", booking);
        JsonObject r = new JsonObject();
        r.add("Booking", inner);
        return r;
    }
}
