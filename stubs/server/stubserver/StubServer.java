/*
 * Stands in for the app's backend REST server (the host RetrofitService.getBaseUrl() names), which cannot be had.
 * Serves every endpoint the app's RetrofitService calls, at the root of its base URL (no path prefix), with state
 * kept in memory: users, access tokens, anonymous/e-mail/phone identities, voucher and coin instances, credits,
 * referral codes, contacts, region unlocks, mission prizes and received events. The catalogue and the settings come
 * from catalogue.json and config.json in its data folder (default stubs/server/). Payments are a billing stand-in:
 * declined unless a test's own Java call (addCard/approveCharge) allows them. Codes it would send by SMS or e-mail
 * are printed on System.out and kept for lastCode(). Run alone: java stubserver.StubServer PORT [DATA_DIR]
 * (-Dstubserver.verbose=true also prints each request).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private static final Map<String, Integer> MAIN_ERR = Map.of("anonymous", 204000, "phone", 204001, "facebook", 204002, "google", 204003, "email", 204004);
    private static final Map<String, Integer> SECONDARY_ERR = Map.of("phone", 204501, "facebook", 204502, "google", 204503);

    private final Path dir;
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    private Catalogue cat;
    private JsonObject config;
    private long catStamp = -1, cfgStamp = -1;

    private static final class User {
        final String id;
        final Set<String> ids = new LinkedHashSet<>();
        double credits, lat, lng;
        long locAt;
        String limitedTimeDate;
        boolean incognito, redeemedReferral;
        int approvals;
        final Map<String, String> tags = new LinkedHashMap<>();
        final Set<String> unlocked = new HashSet<>();
        final Map<String, JsonObject> vouchers = new LinkedHashMap<>(), coins = new LinkedHashMap<>();
        final List<JsonObject> cards = new ArrayList<>();
        final List<Double> charges = new ArrayList<>();
        List<String> contacts = new ArrayList<>();

        User(String id) { this.id = id; }
    }

    private static final class Email {
        String password;
        boolean verified, passwordSet = true;
    }

    private final Map<String, User> owners = new HashMap<>();               // identity -> account
    private final Map<String, String> access = new HashMap<>();             // access token -> identity
    private final Map<String, String> anonTokens = new HashMap<>(), emailTokens = new HashMap<>(), phoneTokens = new HashMap<>();
    private final Map<String, Email> emails = new HashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>(), confirmCodes = new HashMap<>(), lastCodes = new HashMap<>();
    private final Map<String, User> referralCodes = new HashMap<>();
    private final Set<String> usedReferralCodes = new HashSet<>();
    private final Map<String, Map<String, String>> rel = new HashMap<>();   // user id -> other user id -> status as seen by the first
    private final Map<String, Set<String>> prizeWinners = new HashMap<>();  // mission id @ schedule id -> user ids
    private final Map<String, Integer> claims = new HashMap<>();            // voucher id -> instances ever created
    private final Map<String, List<JsonObject>> inbox = new HashMap<>();

    public StubServer() { this(Paths.get("stubs/server")); }

    public StubServer(Path dataDir) {
        this.dir = dataDir;
        reload();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StubServer s = args.length > 1 ? new StubServer(Paths.get(args[1])) : new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        say("serving " + s.getBaseUrl() + "/ from " + s.dir.toAbsolutePath());
        Thread.currentThread().join();   // serves until killed
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8, r -> daemon(r, "stubserver"));
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // started from a daemon thread, so the server's dispatcher thread is a daemon too and never holds a JVM open
        Thread t = daemon(http::start, "stubserver-start");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        http = null;
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** The app's base URL for this server: no trailing slash and no path prefix. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    // ---------------------------------------------------------------- test-only calls

    /** The last code sent by SMS or e-mail to a phone number or e-mail address (verification, confirmation, reset). */
    public synchronized String lastCode(String address) { return lastCodes.get(address.toLowerCase(Locale.US)); }

    /** Applies an e-mail confirmation code, as the link in the e-mail would. */
    public synchronized boolean confirmEmail(String code) {
        Email e = emails.get(confirmCodes.remove(code));
        if (e != null) e.verified = true;
        return e != null;
    }

    /** Billing stand-in: gives the account a card (the first becomes the default); returns the card token. */
    public synchronized String addCard(String identity, String lastFour) {
        User u = account(identity);
        JsonObject c = new JsonObject();
        c.addProperty("lastFour", lastFour);
        c.addProperty("imageUrl", "{base}/img/card.png");
        c.addProperty("isDefault", u.cards.isEmpty());
        c.addProperty("token", "card-" + hex(6));
        u.cards.add(c);
        return c.get("token").getAsString();
    }

    /** Billing stand-in: lets the account's next transaction succeed. */
    public synchronized void approveCharge(String identity) { account(identity).approvals++; }

    public synchronized void addCredits(String identity, double amount) { account(identity).credits += amount; }

    /** Changes a field of a catalogue voucher in memory (e.g. "expires", as time passing would); block hashes follow. */
    public synchronized void setVoucherField(String voucherId, String key, String value) {
        cat.voucher(voucherId).addProperty(key, value);
        cat = new Catalogue(cat.data);
    }

    public synchronized double credits(String identity) { return account(identity).credits; }

    public synchronized List<JsonObject> voucherInstances(String identity) { return copies(account(identity).vouchers.values()); }

    /** Every identity of the account that owns this identity. */
    public synchronized List<String> identities(String identity) { return new ArrayList<>(account(identity).ids); }

    /** Region tags unlocked by the account: tag id -> time. */
    public synchronized Map<String, String> tags(String identity) { return new LinkedHashMap<>(account(identity).tags); }

    /** Bodies received by a recording endpoint, by path after v2/users/ (e.g. "feedback2", "rateus", "events"). */
    public synchronized List<JsonObject> received(String kind) { return copies(inbox.getOrDefault(kind, List.of())); }

    /** Makes every access token unknown, so the app's next user call gets 401 and recreates its token. */
    public synchronized void invalidateTokens() { access.clear(); }

    /** The live catalogue entry of a mission (E-47); changes, e.g. status "paused", are served at once. */
    public synchronized JsonObject mission(String missionId) { return cat.find("missions", "missionId", missionId); }

    /** The live config/android answer; changes are served at once (until config.json itself changes). */
    public synchronized JsonObject config() { return config.getAsJsonObject("android"); }

    private User account(String identity) {
        User u = owners.get(identity);
        if (u == null) throw new IllegalArgumentException("no account with identity " + identity);
        return u;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int code;
        final Object body;   // JsonElement, byte[] (PNG) or String (text)

        Reply(int code, Object body) { this.code = code; this.body = body; }
    }

    private static Reply ok(Object body) { return new Reply(200, body); }

    private static Reply ok() { return ok(new JsonObject()); }

    private static Reply st(int code) { return new Reply(code, new JsonObject()); }

    private static Reply err(int code, String key, Object value) { return new Reply(code, obj(key, value)); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            byte[] in = ex.getRequestBody().readAllBytes();
            JsonObject body = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
                if (e.isJsonObject()) body = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            synchronized (this) {
                reload();
                r = route(path, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = st(500);
        }
        byte[] out;
        String type = "application/json; charset=UTF-8";
        if (r.body instanceof byte[]) {
            out = (byte[]) r.body;
            type = "image/png";
        } else if (r.body instanceof String) {
            out = ((String) r.body).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=UTF-8";
        } else {
            out = GSON.toJson((JsonElement) r.body).replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        if (Boolean.getBoolean("stubserver.verbose")) say(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", type);
        if (r.code == 304) {
            ex.sendResponseHeaders(304, -1);
        } else {
            ex.sendResponseHeaders(r.code, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private void reload() {
        try {
            long c = Files.getLastModifiedTime(dir.resolve("catalogue.json")).toMillis();
            if (c != catStamp) {
                cat = new Catalogue(JsonParser.parseString(Files.readString(dir.resolve("catalogue.json"))).getAsJsonObject());
                catStamp = c;
            }
            long f = Files.getLastModifiedTime(dir.resolve("config.json")).toMillis();
            if (f != cfgStamp) {
                config = JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject();
                cfgStamp = f;
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub server data not readable in " + dir.toAbsolutePath(), e);
        }
    }

    private Reply route(String p, JsonObject b, String auth) throws IOException {
        String[] s = p.split("/");
        switch (p) {
            case "config/android": return ok(config());
            case "layers/geojson/features": return ok(cat.list("features"));
            case "v2/blockhashes": return ok(cat.blockHashes());
            case "v2/partials/4": return ok(cat.partials());
            case "v2/offers/count": return ok(offersCount());
            case "v2/guides": return ok(cat.wrap("guides", cat.all("guides"), "hash"));
            case "v2/users/register/anonymous": {
                String id = "anonymous::" + hex(12), t = hex(16);
                anonTokens.put(t, id);
                newUser(id);
                return ok(obj("anonymousToken", t));
            }
            case "v2/users/token": return token(b);
            case "v2/users/eventsanonymous": return events("eventsanonymous", b);
            default: break;
        }
        if (s[0].equals("img") && s.length == 2) return ok(png(s[1], 64, 0));
        if (p.startsWith("confirm/email2/") && s.length == 3)
            return confirmEmail(s[2]) ? ok("Your e-mail address is confirmed.") : new Reply(404, "Unknown or used confirmation code.");
        if (s.length == 5 && s[0].equals("v1") && s[1].equals("users") && s[2].equals("vouchers") && s[4].equals("qrcode")) {
            JsonObject vi = instance(s[3]);
            return vi == null ? st(404) : ok(png(s[3] + str(vi, "manualCode"), 25, 8));
        }
        if (p.startsWith("v2/users/")) {
            String ident = auth != null && auth.startsWith("X-SV-Token2 ") ? access.get(auth.substring(12).trim()) : null;
            User u = ident == null ? null : owners.get(ident);
            return u == null ? st(401) : user(u, ident, p.substring(9), b);
        }
        if (s[0].equals("v2")) return catalogue(s);
        return st(404);
    }

    // ---------------------------------------------------------------- catalogue (no auth)

    private Reply catalogue(String[] s) {
        boolean category = s.length > 1 && Catalogue.CATEGORIES.contains(s[1]);
        if (s.length == 2 && category) return ok(cat.wrap(s[1], cat.all(s[1]), "hash"));
        if (s.length == 3 && s[1].equals("vouchers")) {
            JsonObject v = cat.voucher(s[2]);
            return v == null ? st(404) : ok(cat.wrap("vouchers", Catalogue.pub(v), "blockHash"));
        }
        if (s.length == 3 && category) {
            JsonObject o = cat.find(s[1], "id", s[2]);
            return o == null ? st(404) : ok(cat.wrap(s[1], o, "blockHash"));
        }
        if (s.length == 4 && s[1].equals("hotels") && List.of("rooms", "pools", "spas").contains(s[3]))
            return ok(cat.wrap(s[3], cat.where(s[3], "categoryId", List.of(s[2])), "blockHash"));
        if (s.length == 4 && s[1].equals("categories") && s[3].equals("coupons"))
            return ok(cat.wrap("coupons", cat.where("coupons", "couponCategoryId", List.of(s[2])), "blockHash"));
        if (s.length == 4 && s[1].equals("coupons") && s[2].equals("categories"))
            return ok(cat.wrap("coupons", cat.where("coupons", "couponCategoryId", Arrays.asList(s[3].split("[;,]"))), "blockHash"));
        if (s.length == 5 && s[1].equals("categories") && s[3].equals("vouchers") && s[4].equals("5"))
            return ok(cat.wrap("vouchers", cat.where("vouchers", "categoryId", List.of(s[2])), "blockHash"));
        return st(404);
    }

    private JsonObject offersCount() {
        JsonObject o = new JsonObject();
        for (String k : List.of("attractions", "hotels", "museums", "nightlife", "restaurants", "shows", "tours")) {
            List<String> ids = new ArrayList<>();
            for (JsonElement e : cat.list(k)) ids.add(e.getAsJsonObject().get("id").getAsString());
            int n = cat.where("coupons", "couponCategoryId", ids).size();
            for (JsonElement e : cat.where("vouchers", "categoryId", ids)) if ("active".equals(str(e.getAsJsonObject(), "status"))) n++;
            o.addProperty(k, n);
        }
        return o;
    }

    // ---------------------------------------------------------------- identities and tokens

    private User newUser(String identity) {
        User u = new User(hex(8));
        u.ids.add(identity);
        owners.put(identity, u);
        return u;
    }

    /** The identity a credential stands for, or null when unknown or deleted. */
    private String resolve(String type, String token) {
        if (type == null || token == null) return null;
        switch (type) {
            case "anonymous": { String i = anonTokens.get(token); return owners.containsKey(i) ? i : null; }
            case "email": { String i = emailTokens.get(token); return i != null && emails.containsKey(i.substring(7)) ? i : null; }
            case "phone": return phoneTokens.get(token);
            default: return null;   // Facebook and Google tokens cannot be verified here
        }
    }

    private Reply token(JsonObject b) {
        String type = str(b, "type"), main = resolve(type, str(b, "token"));
        if (main == null) return err(303, "errorCode", MAIN_ERR.getOrDefault(type, 204999));
        List<String> links = new ArrayList<>();
        JsonObject sec = b.has("secondaryTokens") ? b.getAsJsonObject("secondaryTokens") : new JsonObject();
        for (String k : sec.keySet()) {
            String j = resolve(k, str(sec, k));
            if (j == null && SECONDARY_ERR.containsKey(k)) return err(303, "errorCode", SECONDARY_ERR.get(k));
            if (j != null) links.add(j);
        }
        User u = owners.containsKey(main) ? owners.get(main) : newUser(main);
        for (String j : links) {
            if (!j.startsWith("anonymous::") && !owners.containsKey(j)) {
                owners.put(j, u);
                u.ids.add(j);
            }
        }
        String value = hex(20);
        access.put(value, main);
        JsonArray secondary = new JsonArray();
        for (String i : u.ids) if (!i.equals(main) && !i.startsWith("anonymous::")) secondary.add(i);
        JsonObject o = obj("value", value);
        o.addProperty("identity", main);
        o.addProperty("puid", u.id);
        o.add("secondaryIdentities", secondary);
        return ok(o);
    }

    private void deleteUser(User u) {
        for (String i : u.ids) {
            owners.remove(i);
            if (i.startsWith("email::")) emails.remove(i.substring(7));
        }
        for (Map<String, String> m : List.of(access, anonTokens, emailTokens, phoneTokens)) m.values().removeIf(u.ids::contains);
        rel.remove(u.id);
        for (Map<String, String> m : rel.values()) m.remove(u.id);
        referralCodes.values().removeIf(x -> x == u);
    }

    /** [email, password] from base64("email::password"), or null. */
    private static String[] credentials(String c) {
        try {
            String[] p = new String(Base64.getMimeDecoder().decode(c), StandardCharsets.UTF_8).split("::", 2);
            return p.length == 2 && p[0].contains("@") && !p[1].isEmpty() ? new String[]{p[0].trim().toLowerCase(Locale.US), p[1]} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean passwordOk(String[] c) {
        return c != null && emails.containsKey(c[0]) && emails.get(c[0]).password.equals(c[1]);
    }

    private String emailToken(String email) {
        String t = hex(16);
        emailTokens.put(t, "email::" + email);
        return t;
    }

    private void sendConfirmation(String email) {
        String code = hex(8);
        confirmCodes.values().remove(email);
        confirmCodes.put(code, email);
        send(email, code, "e-mail to " + email + ": confirm your address at " + getBaseUrl() + "/confirm/email2/" + code);
    }

    private void send(String address, String code, String message) {
        lastCodes.put(address.toLowerCase(Locale.US), code);
        say(message);
    }

    private static boolean signedIn(User u) {
        for (String i : u.ids) if (!i.startsWith("anonymous::")) return true;
        return false;
    }

    // ---------------------------------------------------------------- user endpoints (X-SV-Token2)

    private Reply user(User u, String ident, String r, JsonObject b) {
        long now = System.currentTimeMillis();
        String[] s = r.split("/");
        switch (r) {
            case "me": return ok(me(u));
            case "me/applaunch": case "me/locationpromptshown": case "me/locationpromptaccepted": case "feedback2":
            case "rateus": case "rateus-feedback": case "notification-click":
                record(r, ident, b);
                return ok();
            case "delete-user":
                deleteUser(u);
                return ok(obj("isDeleted", true));
            case "me/secondary/register":   // Facebook/Google tokens cannot be verified: refused as the app handles it
                return err(303, "errorCode", "facebook".equals(str(b, "secondaryType")) ? 205002 : 205999);
            case "me/secondary/unregister": {
                String i = str(b, "secondaryIdentity");
                if (i == null || i.equals(ident) || !u.ids.remove(i)) return st(404);
                owners.remove(i);
                return ok();
            }
            case "register/email2": {
                String[] c = credentials(str(b, "credentials"));
                if (c == null || emails.containsKey(c[0])) return st(409);
                Email e = new Email();
                e.password = c[1];
                emails.put(c[0], e);
                sendConfirmation(c[0]);
                return ok(obj("emailToken", emailToken(c[0])));
            }
            case "emailtoken2": {
                String[] c = credentials(str(b, "credentials"));
                return passwordOk(c) ? ok(obj("emailToken", emailToken(c[0]))) : st(403);
            }
            case "checkpassword/email2": return passwordOk(credentials(str(b, "credentials"))) ? ok() : st(403);
            case "changepassword/email2": {
                String[] o = credentials(str(b, "oldCredentials")), n = credentials(str(b, "newCredentials"));
                if (!passwordOk(o) || n == null || !n[0].equals(o[0])) return st(403);
                emails.get(o[0]).password = n[1];
                emails.get(o[0]).passwordSet = true;
                return ok();
            }
            case "requestreset/email2": {
                String email = String.valueOf(str(b, "email")).trim().toLowerCase(Locale.US);
                Email e = emails.get(email);
                if (e == null) return st(404);
                e.password = digits(4);
                e.passwordSet = false;
                send(email, e.password, "e-mail to " + email + ": your temporary password is " + e.password);
                return ok();
            }
            case "requestconfirm/email2":
                for (String i : u.ids) if (i.startsWith("email::") && emails.containsKey(i.substring(7))) {
                    sendConfirmation(i.substring(7));
                    return ok();
                }
                return st(400);
            case "register/phone": case "register/phone/voice": {
                String phone = str(b, "phone");
                if (phone == null || !phone.matches("\\+?[0-9]{6,15}")) return st(400);
                String code = r.endsWith("voice") && phoneCodes.containsKey(phone) ? phoneCodes.get(phone) : digits(6);
                phoneCodes.put(phone, code);
                record(r, ident, b);
                send(phone, code, (r.endsWith("voice") ? "voice call to " : "SMS to ") + phone + ": your verification code is " + code);
                return ok();
            }
            case "verify/phone": {
                String phone = str(b, "phone"), code = str(b, "code");
                if (phone == null || code == null || !code.equals(phoneCodes.get(phone))) return st(403);
                phoneCodes.remove(phone);
                String t = hex(16);
                phoneTokens.put(t, "phone::" + phone);
                return ok(obj("phoneToken", t));
            }
            case "vouchers/5": {
                JsonArray a = cat.all("vouchers");
                for (JsonElement e : a) e.getAsJsonObject().addProperty("blockHash", cat.hash("vouchers"));
                return ok(a);
            }
            case "vouchers/instances": return ok(array(u.vouchers.values()));
            case "vouchers/instanceswithtransfer": {
                User from = owners.get(anonTokens.get(String.valueOf(str(b, "anonymousToken"))));
                if (from != null && from != u) {
                    u.vouchers.putAll(from.vouchers);
                    from.vouchers.clear();
                }
                return ok(array(u.vouchers.values()));
            }
            case "vouchers/create": return claim(u, ident, cat.voucher(str(b, "voucherId")), now);
            case "vouchers/soldout": {
                JsonArray ids = new JsonArray();
                for (String i : soldOut()) ids.add(i);
                JsonObject o = obj("timestampHash", Catalogue.hash("soldout", ids));
                o.add("soldOutVoucherIds", ids);
                return ok(o);
            }
            case "vouchers/unlockingregions": {
                JsonObject v = cat.voucher(str(b, "voucherId"));
                JsonArray out = new JsonArray();
                if (v != null && v.has("regions"))
                    for (JsonElement e : cat.list("regions")) {
                        JsonObject g = e.getAsJsonObject();
                        if (!Collections.disjoint(strings(g.getAsJsonArray("tagIds")), strings(v.getAsJsonArray("regions")))) {
                            JsonObject o = obj("regionId", str(g, "regionId"));
                            if (g.has("displayGeometries")) o.add("displayGeometries", g.get("displayGeometries"));
                            out.add(o);
                        }
                    }
                return ok(out);
            }
            case "email-coupons-list": return emailCoupons(b, ident);
            case "credits": return ok(obj("standard", u.credits));
            case "credits/referral": {
                for (Map.Entry<String, User> e : referralCodes.entrySet()) if (e.getValue() == u) return ok(obj("referralCode", e.getKey()));
                String code;
                do code = randomCode(6); while (referralCodes.containsKey(code));
                referralCodes.put(code, u);
                return ok(obj("referralCode", code));
            }
            case "credits/referral/redeem": {
                String code = String.valueOf(str(b, "code")).trim().toUpperCase(Locale.US);
                User owner = referralCodes.get(code);
                if (u.redeemedReferral) return ok(flags("hasRedeemedReferralCode"));
                if (usedReferralCodes.contains(code)) return ok(flags("isUsedReferralCode"));
                if (owner == null || owner == u) return ok(flags(null));
                double bonus = config.has("referralCredits") ? config.get("referralCredits").getAsDouble() : 5;
                u.credits += bonus;
                owner.credits += bonus;
                u.redeemedReferral = true;
                usedReferralCodes.add(code);
                return ok(obj("isSuccess", true));
            }
            case "missions": return ok(cat.wrap("missions", cat.list("missions"), "hash"));
            case "missions/prizes/count": return prizeCount(u, b);
            case "missions/claim-prize": return claimPrize(u, b, now);
            case "coins": {
                JsonArray coins = coins(u, now);
                JsonObject o = new JsonObject();
                o.add("data", coins);
                o.add("metadata", obj("hash", Catalogue.hash("coins", coins)));
                return ok(o);
            }
            case "coins/instances": return ok(array(u.coins.values()));
            case "coins/create": return pickUp(u, b, now);
            case "credits/coininstance/redeem": {
                JsonObject ci = u.coins.get(String.valueOf(str(b, "hash")));
                if (ci == null || !"claimed".equals(str(ci, "status")) || !ci.has("credits")) return ok(obj("isSuccess", false));
                u.credits += ci.get("credits").getAsDouble();
                ci.addProperty("status", "redeemed");
                ci.addProperty("redeemedAt", fmt(now));
                return ok(obj("isSuccess", true));
            }
            case "contacts": {
                u.contacts = strings(b.getAsJsonArray("contactIdentities"));
                JsonArray out = new JsonArray();
                for (String ci : u.contacts) {
                    User o = owners.get(ci);
                    if (o == null || o == u) continue;
                    JsonObject c = obj("contactIdentity", ci);
                    c.addProperty("status", view(u, o, now));
                    out.add(c);
                }
                return ok(out);
            }
            case "contacts/locations": {
                JsonArray out = new JsonArray();
                for (String ci : u.contacts) {
                    User o = owners.get(ci);
                    if (o == null || o == u || !"active".equals(view(u, o, now))) continue;
                    JsonObject c = obj("contactIdentity", ci);
                    c.addProperty("lat", o.lat);
                    c.addProperty("lng", o.lng);
                    c.addProperty("idle", (now - o.locAt) / MIN);
                    out.add(c);
                }
                return ok(out);
            }
            case "incognito":
                u.incognito = bool(b, "incognito");
                return ok();
            case "location":
                if (!b.has("lat") || !b.has("lng")) return st(400);
                u.lat = b.get("lat").getAsDouble();
                u.lng = b.get("lng").getAsDouble();
                u.locAt = Math.min(now, parse(str(b, "time"), now));
                record(r, ident, b);
                return ok();
            case "locationsettings":
                u.limitedTimeDate = str(b, "limitedTimeDate");
                return ok();
            case "location/regions": {
                JsonArray out = new JsonArray();
                for (JsonElement e : cat.all("regions")) out.add(e);
                return ok(cat.wrap("regions", out, "hash"));
            }
            case "location/region":
                record(r, ident, b);
                return region(u, b, now);
            case "braintree/clienttoken": return ok(obj("braintreeClientToken", "stub-client-token-" + u.id));
            case "braintree/paymentmethods": {
                JsonObject o = new JsonObject();
                o.add("creditCards", array(u.cards));
                return ok(o);
            }
            case "braintree/setdefaultpaymentmethod": {
                String t = str(b, "token");
                boolean found = false;
                for (JsonObject c : u.cards) found |= t != null && t.equals(str(c, "token"));
                if (found) for (JsonObject c : u.cards) c.addProperty("isDefault", t.equals(str(c, "token")));
                return ok(obj("isSuccess", found));
            }
            case "braintree/transaction": {
                boolean paid = charge(u, b, false);
                return ok(obj("result", obj("isSuccess", paid)));
            }
            case "braintree/defaulttransaction":
                return charge(u, b, true) ? ok(obj("isSuccess", true)) : err(402, "isSuccess", false);
            case "events": return events("events", b);
            default: break;
        }
        if (s.length == 3 && s[0].equals("vouchers") && s[1].equals("instances")) {
            JsonObject vi = u.vouchers.get(s[2]);
            return vi == null ? st(404) : ok(vi);
        }
        if (s.length == 3 && s[0].equals("vouchers") && s[2].equals("manualredeem")) {
            JsonObject vi = u.vouchers.get(s[1]);
            if (vi == null) return st(404);
            // the merchant's staff code from the catalogue (the app takes it as a masked 4-digit entry); else the instance's code
            JsonObject v = cat.voucher(str(vi, "voucherId"));
            String code = v != null && v.has("staffCode") ? str(v, "staffCode") : str(vi, "manualCode");
            if (!String.valueOf(code).equals(String.valueOf(str(b, "manualRedeemCode")).trim())) return new Reply(304, null);
            if (!"redeemed".equals(str(vi, "status"))) {
                vi.addProperty("status", "redeemed");
                vi.addProperty("redeemedAt", fmt(now));
            }
            return ok();
        }
        if (s.length == 2 && s[0].equals("contacts")) return relationship(u, s[1], owners.get(str(b, "contactIdentity")));
        return st(404);
    }

    private JsonObject me(User u) {
        JsonObject o = new JsonObject();
        for (String i : u.ids) {
            if (i.startsWith("phone::")) o.addProperty("phone", i.substring(7));
            Email e = i.startsWith("email::") ? emails.get(i.substring(7)) : null;
            if (e != null) {
                o.addProperty("verifiedEmail", e.verified);
                o.addProperty("verifiedPassword", e.passwordSet);
            }
        }
        o.addProperty("incognito", u.incognito);
        o.add("locationSettings", u.limitedTimeDate == null ? new JsonObject() : obj("limitedTimeDate", u.limitedTimeDate));
        o.add("unlockingTagIds", tagList(u));
        return o;
    }

    private void record(String kind, String ident, JsonObject b) {
        JsonObject c = b.deepCopy();
        if (ident != null) c.addProperty("identity", ident);
        inbox.computeIfAbsent(kind, k -> new ArrayList<>()).add(c);
        if (c.has("message") || c.has("feedback") || c.has("rating")) say(kind + " from " + ident + ": " + b);
    }

    private Reply events(String kind, JsonObject b) {
        JsonArray ids = new JsonArray();
        if (b.has("events") && b.get("events").isJsonArray())
            for (JsonElement e : b.getAsJsonArray("events")) {
                if (!e.isJsonObject()) continue;
                record(kind, null, e.getAsJsonObject());
                if (e.getAsJsonObject().has("eventId")) ids.add(e.getAsJsonObject().get("eventId"));
            }
        JsonObject o = new JsonObject();
        o.add("eventIds", ids);
        return ok(o);
    }

    private Reply emailCoupons(JsonObject b, String ident) {
        String email = str(b, "email");
        if (email == null || !email.contains("@")) return st(400);
        List<String> ids = new ArrayList<>();
        if (b.has("categoryId")) ids.add(str(b, "categoryId"));
        else for (JsonElement e : cat.list("hotels")) {
            JsonObject h = e.getAsJsonObject();
            int loc = h.has("locationId") ? h.get("locationId").getAsInt() : 0;
            if (bool(b, "strip") && loc == 682 || bool(b, "downtown") && loc == 668 || bool(b, "offstrip") && loc == 667) ids.add(str(h, "id"));
        }
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : cat.where("coupons", "couponCategoryId", ids)) sb.append("\n  - ").append(str(e.getAsJsonObject(), "title"));
        say("e-mail to " + email + ": your offers list" + (sb.length() == 0 ? " (no offers)" : sb));
        record("email-coupons-list", ident, b);
        return ok();
    }

    // ---------------------------------------------------------------- vouchers

    private JsonObject instance(String hash) {
        for (User x : new HashSet<>(owners.values())) if (x.vouchers.containsKey(hash)) return x.vouchers.get(hash);
        return null;
    }

    private List<String> soldOut() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : cat.list("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (v.has("quantity") && claims.getOrDefault(str(v, "_id"), 0) >= v.get("quantity").getAsInt()) out.add(str(v, "_id"));
        }
        Collections.sort(out);
        return out;
    }

    private Reply claim(User u, String ident, JsonObject v, long now) {
        if (v == null) return st(404);
        String id = str(v, "_id");
        List<String> why = new ArrayList<>();
        if (!"active".equals(str(v, "status")) || parse(str(v, "expires"), Long.MAX_VALUE) < now || parse(str(v, "buyBefore"), Long.MAX_VALUE) < now)
            why.add("This voucher is no longer available.");
        else if (!scheduledNow(v, now)) why.add("This voucher is not available at this time.");
        if (soldOut().contains(id)) why.add("This voucher is sold out.");
        if (!bool(v, "allowsAnonymous") && !signedIn(u)) why.add("You must be signed in to get this voucher.");
        Email e = ident.startsWith("email::") ? emails.get(ident.substring(7)) : null;
        if (e != null && !(e.verified && e.passwordSet)) why.add("Please confirm your e-mail address and password first.");
        if (bool(v, "isRegionLocked") && v.has("regions") && !regionUnlocked(u, v)) why.add("Visit the area on the map to unlock this voucher.");
        String missionId = str(v, "missionId"), prizeKey = null;
        if (missionId != null) {
            JsonObject m = cat.find("missions", "missionId", missionId);
            long[] w = m == null ? null : window(m, now);
            prizeKey = w == null ? null : missionId + "@" + sid(w);
            Set<String> winners = prizeKey == null ? Set.of() : prizeWinners.getOrDefault(prizeKey, Set.of());
            boolean won = prizeKey != null && (holdsCoinFor(u, id, sid(w)) || collected(u, missionId, sid(w)) >= num(m, "requiredCoins", 1));
            if (!won || winners.contains(u.id) || winners.size() >= num(m, "numOfPrizes", 0)) why.add("Complete the mission to win this voucher.");
        }
        boolean creditPriced = "standard".equals(str(v, "priceCreditType")) && num(v, "priceCredit", 0) > 0;
        if (creditPriced && u.credits < num(v, "priceCredit", 0)) why.add("You do not have enough credits for this voucher.");
        double price = num(v, "price", -1), due = Math.round((price * 1.10 + 1.00) * 100) / 100.0;
        Double paid = null;
        if (!creditPriced && price > 0) {
            for (Double c : u.charges) if (c >= due - 0.005 && (paid == null || c < paid)) paid = c;
            if (paid == null) why.add("Payment is required for this voucher.");
        }
        if (!why.isEmpty()) {
            JsonArray a = new JsonArray();
            why.forEach(a::add);
            JsonObject o = new JsonObject();
            o.add("ineligibleReasons", a);
            return new Reply(403, o);
        }
        if (creditPriced) u.credits -= num(v, "priceCredit", 0);
        if (paid != null) u.charges.remove(paid);
        if (prizeKey != null) prizeWinners.computeIfAbsent(prizeKey, k -> new HashSet<>()).add(u.id);
        claims.merge(id, 1, Integer::sum);
        JsonObject vi = obj("hash", hex(12));
        vi.addProperty("voucherId", id);
        vi.addProperty("status", "claimed");
        vi.addProperty("manualCode", digits(6));
        vi.addProperty("purchasedAt", fmt(now));
        u.vouchers.put(vi.get("hash").getAsString(), vi);
        return ok(vi);
    }

    /** Weekday schedules use Los Angeles days (Calendar numbering, Sunday = 1) and HHMM times; 0/0 = all day. */
    private static boolean scheduledNow(JsonObject v, long now) {
        JsonObject s = v.has("schedule") && v.get("schedule").isJsonObject() ? v.getAsJsonObject("schedule") : null;
        if (s == null) return true;
        if ("weekday".equals(str(s, "type"))) {
            ZonedDateTime la = Instant.ofEpochMilli(now).atZone(ZoneId.of("America/Los_Angeles"));
            int day = la.getDayOfWeek().getValue() % 7 + 1, time = la.getHour() * 100 + la.getMinute();
            JsonObject t = s.has("time") ? s.getAsJsonObject("time") : null;
            int from = (int) num(t, "from", 0), to = (int) num(t, "to", 0);
            return strings(s.getAsJsonArray("days")).contains(String.valueOf(day)) && (from == 0 && to == 0 || time >= from && time < to);
        }
        if ("absolute".equals(str(s, "type"))) {
            for (JsonElement e : s.getAsJsonArray("dates")) {
                JsonObject d = e.getAsJsonObject();
                if (now >= parse(str(d, "from"), Long.MAX_VALUE) && now < parse(str(d, "to"), 0)) return true;
            }
            return false;
        }
        return true;
    }

    private boolean regionUnlocked(User u, JsonObject v) {
        long start = parse(str(v, "startDate"), 0);
        for (String tag : strings(v.getAsJsonArray("regions")))
            if (u.tags.containsKey(tag) && parse(u.tags.get(tag), 0) > start) return true;
        return false;
    }

    private Reply region(User u, JsonObject b, long now) {
        JsonObject g = cat.find("regions", "regionId", String.valueOf(str(b, "regionId")));
        if (g == null) return st(404);
        if (!"exit".equals(str(b, "type")))
            for (String tag : strings(g.getAsJsonArray("tagIds"))) u.tags.put(tag, fmt(Math.min(now, parse(str(b, "time"), now))));
        JsonArray unlocked = new JsonArray();
        for (JsonElement e : cat.list("vouchers")) {
            JsonObject v = e.getAsJsonObject();
            if (bool(v, "isRegionLocked") && v.has("regions") && regionUnlocked(u, v) && u.unlocked.add(str(v, "_id"))) unlocked.add(str(v, "_id"));
        }
        JsonObject o = obj("hash", cat.hash("regions"));
        o.add("unlockingTagIds", tagList(u));
        o.add("unlockedVoucherIds", unlocked);
        return ok(o);
    }

    private static JsonArray tagList(User u) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, String> t : u.tags.entrySet()) {
            JsonObject o = obj("tagId", t.getKey());
            o.addProperty("datetime", t.getValue());
            a.add(o);
        }
        return a;
    }

    /** Billing stand-in: succeeds only when a test approved it (and, for the default-card charge, a card exists). */
    private boolean charge(User u, JsonObject b, boolean defaultCard) {
        boolean hasCard = false;
        for (JsonObject c : u.cards) hasCard |= bool(c, "isDefault");
        if (u.approvals == 0 || defaultCard && !hasCard || !b.has("amount")) {
            say("payment declined for account " + u.id + ": " + b);
            return false;
        }
        u.approvals--;
        u.charges.add(b.get("amount").getAsDouble());
        say("payment accepted for account " + u.id + ": " + b);
        return true;
    }

    // ---------------------------------------------------------------- missions and coins

    /** The current window of a mission schedule, computed as the app's Mission.getCurrentScheduleTimes does. */
    private static long[] window(JsonObject m, long now) {
        JsonObject s = m.has("schedule") ? m.getAsJsonObject("schedule") : null;
        String type = str(s, "type");
        if ("absolute".equals(type)) return new long[]{parse(str(s, "startDate"), 0), parse(str(s, "endDate"), 0)};
        long unit = "daily".equals(type) ? DAY : "hourly".equals(type) ? HOUR : 0;
        if (unit == 0) return null;   // weekly and minuteRepeat schedules are not served
        int b = (int) num(s, "startTime", 0), e = (int) num(s, "endTime", 0);
        long base = now - Math.floorMod(now, unit);
        long start = base + (unit == DAY ? b / 100 * 60 + b % 100 : b) * MIN, end = base + (unit == DAY ? e / 100 * 60 + e % 100 : e) * MIN;
        if (b > e) end += unit;
        if (end <= now) { start += unit; end += unit; }
        if (now > start - unit && now <= end - unit) { start -= unit; end -= unit; }
        return new long[]{start, end};
    }

    private static String sid(long[] w) { return fmt(w[0]) + "::" + fmt(w[1]); }

    private static boolean royale(JsonObject m) { return "battleRoyale".equals(str(m, "type")); }

    /** Whether a coin was picked up in a schedule, by the given user or (only == null) by anyone. */
    private boolean picked(String coinId, String sid, User only) {
        for (User x : new HashSet<>(owners.values()))
            if (only == null || x == only)
                for (JsonObject ci : x.coins.values())
                    if (coinId.equals(str(ci, "coinId")) && sid.equals(str(ci, "missionScheduleId"))) return true;
        return false;
    }

    private int collected(User u, String missionId, String sid) {
        int n = 0;
        for (JsonObject ci : u.coins.values()) {
            JsonObject c = cat.find("coins", "coinId", String.valueOf(str(ci, "coinId")));
            if (c != null && missionId.equals(str(c, "missionId")) && sid.equals(str(ci, "missionScheduleId"))) n++;
        }
        return n;
    }

    private static boolean holdsCoinFor(User u, String voucherId, String sid) {
        for (JsonObject ci : u.coins.values()) if (voucherId.equals(str(ci, "voucherId")) && sid.equals(str(ci, "missionScheduleId"))) return true;
        return false;
    }

    private JsonArray coins(User u, long now) {
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.list("coins")) {
            JsonObject c = e.getAsJsonObject(), m = cat.find("missions", "missionId", String.valueOf(str(c, "missionId")));
            long[] w = m == null ? null : window(m, now);
            if (w == null) continue;
            JsonObject o = c.deepCopy();
            o.addProperty("status", "active");
            if (m.has("type")) o.addProperty("missionType", str(m, "type"));
            o.addProperty("scheduleId", sid(w));
            o.addProperty("startDate", fmt(w[0]));
            o.addProperty("endDate", fmt(w[1]));
            o.addProperty("isPickedUp", picked(str(c, "coinId"), sid(w), royale(m) ? null : u));
            out.add(o);
        }
        return out;
    }

    private Reply pickUp(User u, JsonObject b, long now) {
        JsonObject c = cat.find("coins", "coinId", String.valueOf(str(b, "coinId")));
        JsonObject m = c == null ? null : cat.find("missions", "missionId", String.valueOf(str(c, "missionId")));
        if (m == null) return st(404);
        long[] w = window(m, now);
        if (w == null || now < w[0] || now >= w[1] || picked(str(c, "coinId"), sid(w), royale(m) ? null : u)) return st(403);
        JsonObject loc = c.getAsJsonObject("location");
        double reach = 0;
        if (c.has("rules")) for (JsonElement r : c.getAsJsonArray("rules")) reach = Math.max(reach, num(r.getAsJsonObject(), "pickupDistance", 0));
        if (reach > 0 && b.has("latitude") && b.has("longitude") && loc != null
                && meters(b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble(), num(loc, "latitude", 0), num(loc, "longitude", 0)) > reach)
            return st(403);
        JsonObject ci = obj("hash", hex(12));
        ci.addProperty("coinId", str(c, "coinId"));
        for (String k : List.of("credits", "creditType", "voucherId")) if (c.has(k)) ci.add(k, c.get(k));
        ci.addProperty("status", "claimed");
        ci.addProperty("claimedAt", fmt(now));
        ci.addProperty("missionScheduleId", sid(w));
        u.coins.put(ci.get("hash").getAsString(), ci);
        return ok(ci);
    }

    private Reply prizeCount(User u, JsonObject b) {
        JsonObject m = cat.find("missions", "missionId", String.valueOf(str(b, "missionId")));
        String sid = str(b, "missionScheduleId");
        if (m == null || sid == null) return st(404);
        int total = 0, remaining = 0, prizes = (int) num(m, "numOfPrizes", 0);
        for (JsonElement e : cat.list("coins")) {
            JsonObject c = e.getAsJsonObject();
            if (!str(m, "missionId").equals(str(c, "missionId"))) continue;
            total++;
            if (!picked(str(c, "coinId"), sid, royale(m) ? null : u)) remaining++;
        }
        Set<String> winners = prizeWinners.getOrDefault(str(m, "missionId") + "@" + sid, Set.of());
        JsonObject o = obj("totalCoins", total);
        o.addProperty("remainingCoins", remaining);
        o.addProperty("totalPrizes", prizes);
        o.addProperty("remainingPrizes", Math.max(0, prizes - winners.size()));
        o.addProperty("isPersonalPrizeAvailable", !winners.contains(u.id) && winners.size() < prizes);
        return ok(o);
    }

    private Reply claimPrize(User u, JsonObject b, long now) {
        JsonObject m = cat.find("missions", "missionId", String.valueOf(str(b, "missionId")));
        long[] w = m == null ? null : window(m, now);
        if (w == null || !sid(w).equals(str(b, "missionScheduleId"))) return st(403);
        JsonObject prize = m.has("prize") ? m.getAsJsonObject("prize") : null;
        Set<String> winners = prizeWinners.computeIfAbsent(str(m, "missionId") + "@" + sid(w), k -> new HashSet<>());
        if (winners.contains(u.id)) return ok(obj("isSuccess", true));   // a repeated claim changes nothing
        if (!"credit".equals(str(prize, "type")) || collected(u, str(m, "missionId"), sid(w)) < num(m, "requiredCoins", 1)
                || winners.size() >= num(m, "numOfPrizes", 0)) return st(403);
        winners.add(u.id);
        u.credits += num(prize, "amount", 0);
        return ok(obj("isSuccess", true));
    }

    // ---------------------------------------------------------------- contacts

    private String rel(User a, User b) { return rel.getOrDefault(a.id, Map.of()).getOrDefault(b.id, "none"); }

    private void setRel(User a, User b, String status) {
        if (status.equals("none")) rel.getOrDefault(a.id, new HashMap<>()).remove(b.id);
        else rel.computeIfAbsent(a.id, k -> new HashMap<>()).put(b.id, status);
    }

    /** Status of o as u sees it; an active friend who hides the location from u shows as offline. */
    private String view(User u, User o, long now) {
        String s = rel(u, o);
        boolean shares = !o.incognito && o.locAt > 0 && !"blocked".equals(rel(o, u))
                && (o.limitedTimeDate == null || parse(o.limitedTimeDate, 0) > now);
        return s.equals("active") && !shares ? "offline" : s;
    }

    private Reply relationship(User u, String action, User o) {
        if (o == null || o == u) return st(404);
        String s = rel(u, o);
        switch (action) {
            case "request":
                if (s.equals("pending")) { setRel(u, o, "active"); setRel(o, u, "active"); }
                else if (s.equals("none")) { setRel(u, o, "waiting"); setRel(o, u, "pending"); }
                else return st(409);
                return ok();
            case "cancel": case "decline":
                if (!s.equals(action.equals("cancel") ? "waiting" : "pending")) return st(409);
                setRel(u, o, "none");
                setRel(o, u, "none");
                return ok();
            case "approve":
                if (!s.equals("pending")) return st(409);
                setRel(u, o, "active");
                setRel(o, u, "active");
                return ok();
            case "remove":
                setRel(u, o, "none");
                setRel(o, u, "none");
                return ok();
            case "block":
                setRel(u, o, "blocked");
                return ok();
            case "unblock":
                if (!s.equals("blocked")) return st(409);
                setRel(u, o, "active");
                return ok();
            default:
                return st(404);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A plain PNG: one colour for catalogue images, or (modules > 0) a grid drawn from the code for QR images. */
    private static byte[] png(String name, int size, int modules) throws IOException {
        byte[] d = sha(name);
        BufferedImage img = new BufferedImage(modules > 0 ? size * modules : size, modules > 0 ? size * modules : size, BufferedImage.TYPE_INT_RGB);
        Color fill = new Color(d[0] & 0xff, d[1] & 0xff, d[2] & 0xff);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = fill;
                if (modules > 0) {
                    int mx = x / modules, my = y / modules, bit = (my * size + mx) % 256;
                    boolean finder = (mx < 7 || mx >= size - 7) && my < 7 || mx < 7 && my >= size - 7;
                    boolean dark = finder ? Math.max(Math.abs(mx % (size - 7) - 3), Math.abs(my % (size - 7) - 3)) != 2
                            : (d[bit / 8] >> (bit % 8) & 1) == 1;
                    c = dark ? Color.BLACK : Color.WHITE;
                }
                img.setRGB(x, y, c.getRGB());
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] sha(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(rnd.nextInt(10));
        return sb.toString();
    }

    private String randomCode(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(rnd.nextInt(abc.length())));
        return sb.toString();
    }

    private static JsonObject flags(String flag) {
        JsonObject o = obj("isSuccess", false);
        if (flag != null) o.addProperty(flag, true);
        return o;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else if (value != null) o.addProperty(key, value.toString());
        return o;
    }

    private static JsonArray array(Collection<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static List<JsonObject> copies(Collection<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) out.add(o.deepCopy());
        return out;
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (!e.isJsonNull()) out.add(e.getAsString());
        return out;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String k, double def) {
        try {
            String s = str(o, k);
            return s == null ? def : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String k) { return "true".equals(str(o, k)); }

    private static String fmt(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }

    private static long parse(String s, long def) {
        try {
            return s == null ? def : Instant.parse(s).toEpochMilli();
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static void say(String s) { System.out.println("[stubserver] " + s); }
}
