/*
 * serve strips the context prefix and dispatches to yp, cw or regal while holding the instance's
 * lock, so the token, nonce and data maps see one request at a time. It then sends the Answer:
 * null becomes 404, a text Answer goes out as UTF-8 plain text, and anything else goes out as JSON
 * through LocalServer.send. Any RuntimeException in a handler, such as an unparsable screeningId,
 * becomes a 400 carrying its message, and the exchange is always closed. register shares one
 * instance across all three prefixes, so a token issued by /cw/ login is accepted by /yp/ calls.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The account backends of the local server, answering from the data file's "users", "tickets" and
 * "regal" keys (plus its "films", "cinemas" and "screenings"):
 * <ul>
 * <li>/yp/ token (form grant_type=password with username, password, recaptchaToken, or
 * grant_type=refresh_token), users/me (GET, PUT), users (POST sign-up), booking-token, bookings;</li>
 * <li>/cw/ login and login/facebook (form), tickets/{siteId}/{transactionId} and .../cancel;</li>
 * <li>/regal/ hmac, member/login (form, with an X-Signature "id:hex" of an issued nonce id),
 * moviesfeed, theatres.</li>
 * </ul>
 * Calls for a user take "Authorization: Bearer token" with a token this server issued; an unknown
 * or expired one (after "tokenLifetimeSeconds") gets 401. Sign-ups, updates, tokens and refunds
 * live in memory until the server stops. A ticket's film, cinema and time come from its screening.
 */
public class AccountRoutes {

    private final JsonObject data;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, LocalDateTime> accessExpiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> nonces = new HashMap<>();

    private AccountRoutes(JsonObject data) {
        this.data = data;
    }

    public static void register(HttpServer server, JsonObject data) {
        AccountRoutes r = new AccountRoutes(data);
        server.createContext("/yp/", ex -> r.serve(ex, "/yp/"));
        server.createContext("/cw/", ex -> r.serve(ex, "/cw/"));
        server.createContext("/regal/", ex -> r.serve(ex, "/regal/"));
    }

    /** A status and a JSON body (or plain text). */
    private static final class Answer {
        final int code;
        final JsonElement json;
        final String text;

        Answer(int code, JsonElement json, String text) {
            this.code = code;
            this.json = json;
            this.text = text;
        }
    }

    private static Answer ok(JsonElement json) {
        return new Answer(200, json, null);
    }

    private static Answer fail(int code, String message) {
        return new Answer(code, LocalServer.error(message), null);
    }

    private void serve(HttpExchange ex, String prefix) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(prefix.length());
            Answer a;
            synchronized (this) {
                a = "/yp/".equals(prefix) ? yp(ex, path) : "/cw/".equals(prefix) ? cw(ex, path) : regal(ex, path);
            }
            if (a == null) {
                LocalServer.send(ex, 404, LocalServer.error("not found"));
            } else if (a.text != null) {
                byte[] bytes = a.text.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(a.code, bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                LocalServer.send(ex, a.code, a.json);
            }
        } catch (RuntimeException e) {
            LocalServer.send(ex, 400, LocalServer.error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    // ---- /yp/ ----

    private Answer yp(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (path.equals("token") && method.equals("POST")) {
            Map<String, String> f = form(ex);
            if ("refresh_token".equals(f.get("grant_type"))) {
                // remove makes each refresh token single-use; the access token issued with it
                // stays valid until its own expiry.
                String userId = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
                return userId == null ? fail(401, "Invalid refresh token") : ok(issueTokens(userId));
            }
            if (isEmpty(f.get("recaptchaToken"))) return fail(400, "Missing reCAPTCHA token");
            JsonObject user = checkPassword(f.get("username"), f.get("password"));
            return user == null ? fail(400, "Invalid username or password") : ok(issueTokens(LocalServer.str(user, "id")));
        }
        if (path.equals("users") && method.equals("POST")) {
            if (isEmpty(LocalServer.query(ex).get("recaptchaToken"))) return fail(400, "Missing reCAPTCHA token");
            JsonObject req = LocalServer.body(ex);
            if (userByEmail(LocalServer.str(req, "email")) != null) return fail(409, "User Already exists");
            if (!req.has("termsAccepted") || !req.get("termsAccepted").getAsBoolean()) return fail(400, "Terms not accepted");
            JsonObject user = new JsonObject();
            user.addProperty("id", String.valueOf(nextUserId()));
            for (String k : new String[]{"firstName", "lastName", "email", "phoneNumber", "password"}) user.add(k, req.get(k));
            user.addProperty("marketingConsent", false);
            users().add(user);
            JsonObject tokens = issueTokens(LocalServer.str(user, "id"));
            return ok(userResponse(user, tokens));
        }
        JsonObject user = bearerUser(ex);
        if (user == null) return fail(401, "Missing, unknown or expired token");
        if (path.equals("users/me") && method.equals("GET")) {
            JsonObject tokens = new JsonObject();
            tokens.addProperty("accessToken", bearer(ex));
            return ok(userResponse(user, tokens));
        }
        if (path.equals("users/me") && method.equals("PUT")) {
            JsonObject c = LocalServer.body(ex);
            for (String k : new String[]{"firstName", "lastName", "email", "phoneNumber"}) {
                if (c.has(k) && !c.get(k).isJsonNull()) user.add(k, c.get(k));
            }
            if (c.has("consents")) user.add("marketingConsent", c.getAsJsonObject("consents").get("marketingConsent"));
            return ok(customer(user));
        }
        if (path.equals("booking-token") && method.equals("GET")) {
            Map<String, String> q = LocalServer.query(ex);
            JsonObject screening = screening(Integer.parseInt(q.get("screeningId")));
            if (screening == null || screening.get("siteId").getAsInt() != Integer.parseInt(q.get("siteId"))) {
                return fail(404, "unknown screening");
            }
            return new Answer(200, null, "titan-" + UUID.randomUUID());
        }
        if (path.equals("bookings") && method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("tickets")) {
                JsonObject t = e.getAsJsonObject();
                if (LocalServer.str(user, "id").equals(LocalServer.str(t, "customerId"))) out.add(booking(t));
            }
            return ok(out);
        }
        return null;
    }

    private JsonObject issueTokens(String userId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        accessExpiry.put(access, LocalDateTime.now().plusSeconds(data.get("tokenLifetimeSeconds").getAsLong()));
        refreshTokens.put(refresh, userId);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", access);
        o.addProperty("refreshToken", refresh);
        return o;
    }

    private static JsonObject customer(JsonObject user) {
        JsonObject c = new JsonObject();
        for (String k : new String[]{"id", "firstName", "lastName", "email", "phoneNumber"}) c.add(k, user.get(k));
        JsonObject consents = new JsonObject();
        consents.add("marketingConsent", user.get("marketingConsent"));
        c.add("consents", consents);
        return c;
    }

    private static JsonObject userResponse(JsonObject user, JsonObject tokens) {
        JsonObject o = new JsonObject();
        o.add("customer", customer(user));
        o.add("accessToken", tokens);
        return o;
    }

    /** A ticket as the bookings list gives it. */
    private JsonObject booking(JsonObject t) {
        JsonObject s = screening(t.get("screeningId").getAsInt());
        JsonObject o = new JsonObject();
        o.add("transactionId", t.get("transactionId"));
        o.add("referenceNumber", t.get("referenceNumber"));
        o.addProperty("eventName", LocalServer.str(film(LocalServer.str(s, "filmCode")), "name"));
        o.add("relatedSiteId", s.get("siteId"));
        o.add("refunded", t.get("refunded"));
        o.addProperty("eventDate", LocalServer.startOf(s).format(LocalServer.ORDER_DT));
        o.add("eventId", s.get("id"));
        o.addProperty("eventPoster", LocalServer.str(s, "filmCode") + ".jpg");
        o.addProperty("eventRating", LocalServer.str(film(LocalServer.str(s, "filmCode")), "rating"));
        o.addProperty("venueName", "Screen " + LocalServer.str(t, "screen"));
        o.add("customerId", t.get("customerId"));
        return o;
    }

    // ---- /cw/ ----

    private Answer cw(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (path.equals("login") && method.equals("POST")) {
            Map<String, String> f = form(ex);
            if (isEmpty(f.get("reCaptcha"))) return fail(400, "Missing reCAPTCHA token");
            return ok(cwLogin(checkPassword(f.get("email"), f.get("password"))));
        }
        if (path.equals("login/facebook") && method.equals("POST")) {
            String token = form(ex).get("accessToken");
            JsonObject match = null;
            for (JsonElement e : users()) {
                if (!isEmpty(token) && token.equals(LocalServer.str(e.getAsJsonObject(), "facebookToken"))) match = e.getAsJsonObject();
            }
            return ok(cwLogin(match));
        }
        String[] parts = path.split("/");
        if (parts.length < 3 || !parts[0].equals("tickets")) return null;
        JsonObject user = bearerUser(ex);
        if (user == null) return fail(401, "Missing, unknown or expired token");
        JsonObject ticket = null;
        for (JsonElement e : list("tickets")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("transactionId").getAsString().equals(parts[2]) && LocalServer.str(user, "id").equals(LocalServer.str(t, "customerId"))
                    && screening(t.get("screeningId").getAsInt()).get("siteId").getAsString().equals(parts[1])) ticket = t;
        }
        if (parts.length == 3 && method.equals("GET")) {
            return ticket == null ? fail(404, "NO_DATA") : ok(order(ticket));
        }
        if (parts.length == 4 && parts[3].equals("cancel") && method.equals("POST")) {
            if (ticket == null) return fail(404, "NO_DATA");
            if (ticket.get("refunded").getAsBoolean()) return fail(409, "INVALID_INPUT_PARAMETER");
            ticket.addProperty("refunded", true);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            return ok(o);
        }
        return null;
    }

    private JsonObject cwLogin(JsonObject user) {
        JsonObject o = new JsonObject();
        if (user == null) {
            o.addProperty("resultCode", -1);
            return o;
        }
        JsonObject d = new JsonObject();
        d.add("id", user.get("id"));
        d.add("fn", user.get("firstName"));
        d.add("ln", user.get("lastName"));
        d.add("email1", user.get("email"));
        d.add("token", issueTokens(LocalServer.str(user, "id")).get("accessToken"));
        d.add("favSiteId", user.get("favSiteId"));
        o.addProperty("resultCode", 0);
        o.add("data", d);
        return o;
    }

    /** The ticket's details in the booking system's order shape, one entry per seat. */
    private JsonObject order(JsonObject t) {
        JsonObject s = screening(t.get("screeningId").getAsInt());
        return LocalServer.orderOf(s, film(LocalServer.str(s, "filmCode")), t.get("transactionId"), t.get("referenceNumber"),
                t.getAsJsonArray("seats"), LocalServer.str(t, "screen"));
    }

    // ---- /regal/ ----

    private Answer regal(HttpExchange ex, String path) throws IOException {
        JsonObject regal = data.getAsJsonObject("regal");
        if (path.equals("hmac")) {
            JsonObject h = regal.getAsJsonObject("hmac").deepCopy();
            // Ids come from the map's size, and member/login removes entries, so an id can repeat:
            // after k1 is issued and used, the next hmac call sees size 0 and issues k1 again.
            h.addProperty("id", "k" + (nonces.size() + 1));
            h.addProperty("keyNonce", UUID.randomUUID().toString());
            h.addProperty("messageNonce", UUID.randomUUID().toString());
            nonces.put(LocalServer.str(h, "id"), h);
            return ok(h);
        }
        if (path.equals("member/login") && ex.getRequestMethod().equals("POST")) {
            String signature = ex.getRequestHeaders().getFirst("X-Signature");
            int colon = signature == null ? -1 : signature.indexOf(':');
            // Only checks that the id before the colon was issued and not yet used and that the
            // rest is lowercase hex; no digest is computed. The nonce is removed before the hex
            // test, so a malformed signature still uses it up.
            if (colon < 0 || nonces.remove(signature.substring(0, colon)) == null
                    || !signature.substring(colon + 1).matches("[0-9a-f]+")) {
                return fail(401, "Invalid or missing signature");
            }
            Map<String, String> f = form(ex);
            JsonObject user = checkPassword(f.get("email"), f.get("password"));
            if (user == null) return fail(401, "Invalid email or password");
            JsonObject o = new JsonObject();
            o.addProperty("sessionToken", UUID.randomUUID().toString());
            o.add("memberToken", issueTokens(LocalServer.str(user, "id")).get("accessToken"));
            o.add("membershipId", user.get("id"));
            o.add("firstName", user.get("firstName"));
            o.add("lastName", user.get("lastName"));
            o.add("email", user.get("email"));
            o.add("mobilePhone", user.get("phoneNumber"));
            o.add("clubId", user.get("favSiteId"));
            return ok(o);
        }
        String territory = LocalServer.str(regal, "territory");
        if (path.equals("moviesfeed")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("films")) {
                JsonObject f = e.getAsJsonObject();
                if (!LocalServer.MAPI.equals(LocalServer.str(f, "source")) || !contains(f.getAsJsonArray("territories"), territory)) continue;
                JsonObject o = new JsonObject();
                for (String k : new String[]{"code", "name", "edi", "releaseDate", "weight", "attributeIds",
                        "synopsis", "cast", "directors", "length", "cats", "trailerUrl"}) o.add(k, f.get(k));
                o.add("ratingName", f.get("rating"));
                // True when the release date is today or earlier by the server's clock.
                o.addProperty("hasEventsInTerritory", !LocalDate.parse(LocalServer.str(f, "releaseDate")).isAfter(LocalDate.now()));
                o.addProperty("apiSource", LocalServer.MAPI);
                out.add(o);
            }
            return ok(out);
        }
        if (path.equals("theatres")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : list("cinemas")) {
                JsonObject c = e.getAsJsonObject();
                if (!LocalServer.MAPI.equals(LocalServer.str(c, "apiSource")) || !territory.equals(LocalServer.str(c, "territory"))) continue;
                JsonObject o = c.deepCopy();
                o.remove("territory");
                out.add(o);
            }
            return ok(out);
        }
        return null;
    }

    // ---- data ----

    private JsonArray list(String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    private JsonArray users() {
        if (!data.has("users")) data.add("users", new JsonArray());
        return data.getAsJsonArray("users");
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement e : users()) {
            JsonObject u = e.getAsJsonObject();
            if (email != null && email.equalsIgnoreCase(LocalServer.str(u, "email"))) return u;
        }
        return null;
    }

    private JsonObject checkPassword(String email, String password) {
        JsonObject u = userByEmail(email);
        return u != null && LocalServer.str(u, "password").equals(password) ? u : null;
    }

    private int nextUserId() {
        int max = 0;
        // Needs numeric ids; for users 1, 2 and 5 the next id is 6.
        for (JsonElement e : users()) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    private String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    /** The user of the request's token, or null when it is missing, unknown or expired. */
    private JsonObject bearerUser(HttpExchange ex) {
        String token = bearer(ex);
        String userId = token == null ? null : accessTokens.get(token);
        // A token is rejected once its expiry is before now; a user removed from the data also
        // gives null.
        if (userId == null || accessExpiry.get(token).isBefore(LocalDateTime.now())) return null;
        for (JsonElement e : users()) {
            if (userId.equals(LocalServer.str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject screening(int id) {
        for (JsonElement e : list("screenings")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject film(String code) {
        for (JsonElement e : list("films")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement e : values) {
            if (e.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The fields of a form-encoded body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            // i > 0 skips pairs without '=' or with an empty name; a repeated name keeps its last
            // value.
            if (i > 0) {
                f.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }
}
