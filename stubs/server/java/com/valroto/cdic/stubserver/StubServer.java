/*
 * Stand-in for the CDiC app's REST server, for tests and local runs: the real server can't be had.
 * It serves every endpoint of APIInterface under /api/ as the app's callers use it, keeps what it
 * is sent in memory (tables of JsonObjects seeded from stubserver/seed.json on the classpath) and
 * computes every reply from what it holds. Files under /files/ (the update APK, attachments) need
 * no token. Plain JDK HttpServer + Gson; bound to 127.0.0.1 only.
 *
 * In tests:  StubServer server = StubServer.start(0); ... server.url() ... server.stop();
 * On its own: java ... com.valroto.cdic.stubserver.StubServer 8080
 */
package com.valroto.cdic.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.valroto.cdic.stubserver.StubStore.bool;
import static com.valroto.cdic.stubserver.StubStore.dbl;
import static com.valroto.cdic.stubserver.StubStore.isDeleted;
import static com.valroto.cdic.stubserver.StubStore.now;
import static com.valroto.cdic.stubserver.StubStore.num;
import static com.valroto.cdic.stubserver.StubStore.str;

public final class StubServer {

    /** One request as received: method, path, decoded query (null when none) and body text. */
    public static final class Received {
        public final String method, path, query, body;

        Received(String method, String path, String query, String body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }

        @Override public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Tables whose models the app reads with the snake_case policy; the rest go through a plain Gson. */
    private static final List<String> SNAKE_TABLES = Arrays.asList("a1cs", "clinical_examinations", "admissions", "blood_glucoses");
    /** get-data-count types; each is also the name of its table. */
    private static final List<String> COUNT_TYPES = Arrays.asList("patients", "visits", "admissions", "a1cs",
            "universal_screenings", "clinical_examinations", "stocks", "villages");
    /** Tables whose rows belong to a clinic; an upload without clinic_id gets the caller's. */
    private static final List<String> CLINIC_TABLES = Arrays.asList("patients", "visits", "a1cs",
            "clinical_examinations", "admissions", "universal_screenings", "stocks");
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private interface Route { Reply handle(Call call) throws Exception; }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** A request being served: its parameters (query, then form fields), body, caller and host. */
    private static final class Call {
        String param, body, host, token;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        JsonObject user;

        String p(String name) { return form.containsKey(name) ? form.get(name) : query.get(name); }
        boolean has(String name) { return p(name) != null; }
        Call with(String name, String value) { query.put(name, value); return this; }
        long n(String name, long fallback) {
            try { return (long) Double.parseDouble(p(name)); } catch (RuntimeException e) { return fallback; }
        }
    }

    private final StubStore store;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();

    private StubServer(int port, String seedResource) throws IOException {
        store = new StubStore(seedResource);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);

        on("POST", "login", this::login);
        on("POST", "update_fcm_token", c -> {
            for (String k : new String[]{"fcm_token", "app_version", "device_id"}) c.user.addProperty(k, c.p(k));
            return json(profile(c.user, c.token));
        });
        on("GET", "get_forms", c -> text(200, JSON, forms(c).toString()));
        on("GET", "get_dash_stats", this::dashStats);
        on("GET", "get_patients", c -> list("patients", c));
        on("GET", "get_visits", c -> list("visits", c));
        on("GET", "get_a1cs", c -> list("a1cs", c));
        on("GET", "get_examinations", c -> list("clinical_examinations", c));
        on("GET", "get_admissions", c -> list("admissions", c));
        on("GET", "get_universal_screenings", c -> list("universal_screenings", c));
        on("GET", "get_stocks", c -> list("stocks", c));
        on("GET", "get-villages", c -> list("villages", c));
        on("GET", "get_blood_glucoses", c -> list("blood_glucoses", c));
        on("GET", "get-data-count", c -> {
            String type = c.p("type");
            if (!COUNT_TYPES.contains(type)) return error(422, "Unknown type: " + type);
            JsonObject o = new JsonObject();
            o.addProperty("count", select(type, c).size()); // the same rows the paged call walks through
            return json(o);
        });
        on("GET", "get_visit", c -> one("visits", c));
        on("GET", "get_patient", c -> one("patients", c));
        on("GET", "get_admission", c -> one("admissions", c));
        on("GET", "get_stock", c -> one("stocks", c));
        on("GET", "get-notification", c -> one("notifications", c));
        on("GET", "get-patient-timeline", c -> {
            JsonObject patient = store.find("patients", parseId(c.param));
            if (patient == null) return error(404, "Patient not found");
            return text(200, JSON, timeline(patient).toString());
        });
        on("GET", "get_api_data", c -> {
            JsonObject o = new JsonObject();
            for (String t : new String[]{"diagnoses", "educations", "regions", "housings", "smokings", "tribes"}) o.add(t, idNames(t));
            return json(o);
        });
        on("GET", "get_products", c -> list("products", c));
        on("GET", "get_submissions", c -> list("submissions", c.with("modified", c.param)));
        on("GET", "get-notifications", c -> list("notifications", c.with("modified", c.param)));
        on("GET", "check-update", c -> {
            int installed = (int) c.n("version", 0);
            JsonObject o = new JsonObject();
            o.addProperty("update_url", abs(c, store.updatePath));
            o.addProperty("updated_version", store.latestVersion);
            o.addProperty("installed_version", installed);
            o.addProperty("update_available", store.latestVersion > installed);
            return json(o);
        });
        on("POST", "sync_patients", c -> sync("patients", c));
        on("POST", "sync_visits", c -> sync("visits", c));
        on("POST", "sync_a1c", c -> sync("a1cs", c));
        on("POST", "sync_admissions", c -> sync("admissions", c));
        on("POST", "sync_clinical_examination", c -> sync("clinical_examinations", c));
        on("POST", "sync_universal_screenings", c -> sync("universal_screenings", c));
        on("POST", "sync_stock_usage", c -> sync("stocks", c));
        on("POST", "sync_submissions", this::syncSubmissions);
        on("POST", "update_patient_diagnoses", this::updateDiagnoses);
        on("POST", "confirm_stock_receipt", this::confirmStock);
        on("POST", "notifications/update-read-at", this::readAt);
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1 with the seed data; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port, "stubserver/seed.json");
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>/"; the app appends "api/". */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    /** Copies of the rows a table holds now (stored keys: snake_case), ordered by id. */
    public List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (store) { for (JsonObject r : store.table(table)) out.add(r.deepCopy()); }
        return out;
    }

    /** A copy of one row, or null. */
    public JsonObject row(String table, long id) {
        synchronized (store) { JsonObject r = store.find(table, id); return r == null ? null : r.deepCopy(); }
    }

    /**
     * Inserts or updates a row as a sync upload would (a new server id for a missing or placeholder
     * id, else the fields given replace those held) and stamps updated; returns a copy.
     */
    public JsonObject put(String table, JsonObject row) {
        synchronized (store) { return store.upsert(table, snakeKeys(row)).deepCopy(); }
    }

    /** The requests received so far, oldest first. */
    public List<Received> requests() { synchronized (store) { return new ArrayList<>(received); } }

    public void clearRequests() { synchronized (store) { received.clear(); } }

    public int latestVersion() { synchronized (store) { return store.latestVersion; } }

    /** The version check-update offers; an update is available when it is above the app's. */
    public void setLatestVersion(int versionCode) { synchronized (store) { store.latestVersion = versionCode; } }

    /** Hands out a valid token for a seeded user, as login would, without an HTTP round trip. */
    public String tokenFor(String username) {
        synchronized (store) {
            JsonObject user = store.findBy("users", "username", username);
            if (user == null) throw new IllegalArgumentException("No user " + username);
            return store.issueToken(user);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("CDiC stub server listening on " + server.url() + " (API under " + server.url() + "api/)");
        for (JsonObject u : server.rows("users")) {
            System.out.println("  user " + str(u, "username") + " / " + str(u, "password") + " (" + str(u, "role") + ")");
        }
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void on(String method, String route, Route handler) { routes.put(method + " " + route, handler); }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = readAll(ex.getRequestBody());
            synchronized (store) {
                received.add(new Received(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(), body));
                reply = dispatch(ex, body);
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            reply = error(400, "Malformed request body: " + e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/") && path.length() > 7) return file(path.substring(7));
        if (!path.startsWith("/api/")) return error(404, "Not found: " + path);
        String route = path.substring(5).replaceAll("/+$", "");
        String method = ex.getRequestMethod().toUpperCase();

        Call c = new Call();
        c.body = body;
        c.host = ex.getRequestHeaders().getFirst("Host");
        c.query = parseForm(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) c.form = parseForm(body);

        Route r = routes.get(method + " " + route);
        int slash = route.lastIndexOf('/');
        if (r == null && slash > 0) {
            r = routes.get(method + " " + route.substring(0, slash));
            c.param = route.substring(slash + 1);
        }
        if (r == null) return error(404, "No such endpoint: " + method + " /api/" + route);
        if (!route.equals("login")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            c.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            c.user = store.userForToken(c.token);
            if (c.user == null) return error(401, "Unauthenticated.");
        }
        return r.handle(c);
    }

    private static Reply json(JsonElement body) { return text(200, JSON, GSON.toJson(body)); }

    private static Reply error(int status, String message) { return text(status, JSON, GSON.toJson(obj("error", message))); }

    private static Reply text(int status, String type, String body) { return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8)); }

    private static Reply file(String name) {
        if (name.endsWith(".png")) return new Reply(200, "image/png", PNG);
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        return new Reply(200, type, ("CDiC stub server file " + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Makes a server path ("/files/x") absolute, on the host the caller used. */
    private String abs(Call c, String path) {
        if (path == null || !path.startsWith("/")) return path;
        return "http://" + (c.host != null ? c.host : "127.0.0.1:" + port()) + path;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static JsonElement parse(String body) {
        JsonElement e = new JsonParser().parse(body == null ? "" : body);
        if (e.isJsonNull()) throw new JsonParseException("empty body");
        return e;
    }

    /** Request keys in the stored (snake_case) style: plain-Gson bodies send syncStatus and such. */
    private static JsonObject snakeKeys(JsonObject in) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                JsonArray arr = new JsonArray();
                for (JsonElement item : v.getAsJsonArray()) arr.add(item.isJsonObject() ? snakeKeys(item.getAsJsonObject()) : item);
                v = arr;
            }
            out.add(e.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), v);
        }
        return out;
    }

    private static long parseId(String s) {
        try { return Long.parseLong(s); } catch (RuntimeException e) { return -1; }
    }

    // ---------------------------------------------------------------- reading

    /** A stored row as the app reads it: plain-Gson types take syncStatus/isNew, plus computed fields. */
    private JsonObject out(String table, JsonObject row, Call c) {
        JsonObject o = row.deepCopy();
        o.remove("password");
        if (table.equals("patients")) {
            addHealth(o);
            o.addProperty("age", age(o));
        }
        if (table.equals("notifications")) {
            JsonArray files = new JsonArray();
            if (o.has("files") && o.get("files").isJsonArray()) {
                for (JsonElement f : o.getAsJsonArray("files")) files.add(abs(c, f.getAsString()));
            }
            o.add("files", files);
        }
        if (!SNAKE_TABLES.contains(table)) {
            rename(o, "sync_status", "syncStatus");
            rename(o, "is_new", "isNew");
        }
        return o;
    }

    private static void rename(JsonObject o, String from, String to) { if (o.has(from)) o.add(to, o.remove(from)); }

    /**
     * Rows matching the request: modified/updated cursor (updated > it), min_id (id > it),
     * patient_id, mode (own = caller's clinic, other = the rest), s (name/ref_no search). Stocks are
     * always the caller's clinic's. Ordered by id; blood glucoses newest first.
     */
    private List<JsonObject> select(String table, Call c) {
        long clinic = num(c.user, "clinic_id");
        String mode = c.p("mode"), s = c.p("s");
        boolean own = "own".equalsIgnoreCase(mode) || table.equals("stocks");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : store.table(table)) {
            if (c.has("modified") && num(row, "updated") <= c.n("modified", 0)) continue;
            if (c.has("updated") && num(row, "updated") <= c.n("updated", 0)) continue;
            if (c.has("min_id") && num(row, "id") <= c.n("min_id", 0)) continue;
            if (c.has("patient_id") && num(row, "patient_id") != c.n("patient_id", 0)) continue;
            if (own && num(row, "clinic_id") != clinic) continue;
            if ("other".equalsIgnoreCase(mode) && num(row, "clinic_id") == clinic) continue;
            if (s != null && !s.isEmpty() && !(contains(row, "name", s) || contains(row, "ref_no", s))) continue;
            out.add(row);
        }
        if (table.equals("blood_glucoses")) Collections.reverse(out);
        return out;
    }

    private static boolean contains(JsonObject row, String key, String s) {
        String v = str(row, key);
        return v != null && v.toLowerCase().contains(s.toLowerCase());
    }

    /** A list endpoint: select, then page (1-based, per_page default 100) when page is given. */
    private Reply list(String table, Call c) {
        List<JsonObject> rows = select(table, c);
        if (c.has("page")) {
            int perPage = c.n("per_page", 100) > 0 ? (int) c.n("per_page", 100) : 100;
            int from = (int) Math.min(rows.size(), (Math.max(1, c.n("page", 1)) - 1) * perPage);
            rows = rows.subList(from, Math.min(rows.size(), from + perPage));
        }
        JsonArray arr = new JsonArray();
        for (JsonObject r : rows) arr.add(out(table, r, c));
        return json(arr);
    }

    private Reply one(String table, Call c) {
        JsonObject row = store.find(table, parseId(c.param));
        return row == null ? error(404, "Not found") : json(out(table, row, c));
    }

    private JsonArray idNames(String table) {
        JsonArray arr = new JsonArray();
        for (JsonObject r : store.table(table)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(r, "id"));
            o.addProperty("name", str(r, "name"));
            arr.add(o);
        }
        return arr;
    }

    private String clinicName(long clinicId) { JsonObject c = store.find("clinics", clinicId); return c == null ? "" : str(c, "name"); }

    private int countFor(String table, String key, long value) {
        int n = 0;
        for (JsonObject r : store.table(table)) if (num(r, key) == value && !isDeleted(r)) n++;
        return n;
    }

    private JsonObject profile(JsonObject user, String token) {
        JsonObject p = user.deepCopy();
        p.remove("password");
        long clinic = num(user, "clinic_id");
        p.addProperty("clinic_name", clinicName(clinic));
        p.addProperty("patients", String.valueOf(countFor("patients", "clinic_id", clinic)));
        p.addProperty("visits", String.valueOf(countFor("visits", "clinic_id", clinic)));
        p.addProperty("token", token);
        return p;
    }

    private Reply login(Call c) {
        JsonObject user = store.findBy("users", "username", c.p("username"));
        String password = c.p("password");
        if (user == null || password == null || !password.equals(str(user, "password"))) {
            return error(422, "Invalid username or password");
        }
        return json(profile(user, store.issueToken(user)));
    }

    /** The forms, with select values drawn from a table ("values_from") and server paths made absolute. */
    private JsonArray forms(Call c) {
        long id = Math.max(0, parseId(c.param));
        JsonArray out = new JsonArray();
        for (JsonObject form : store.table("forms")) {
            if (id != 0 && num(form, "id") != id) continue;
            JsonObject f = form.deepCopy();
            for (JsonElement section : f.getAsJsonArray("sections")) {
                for (JsonElement fe : section.getAsJsonObject().getAsJsonArray("fields")) {
                    JsonObject field = fe.getAsJsonObject();
                    if (field.has("values_from")) field.add("values", options(field));
                    field.remove("values_from");
                    if (field.has("url")) field.addProperty("url", abs(c, str(field, "url")));
                }
            }
            out.add(f);
        }
        return out;
    }

    private JsonArray options(JsonObject field) {
        if (field.has("values_from")) return idNames(str(field, "values_from"));
        return field.has("values") ? field.getAsJsonArray("values") : new JsonArray();
    }

    private static int age(JsonObject patient) {
        try {
            return Period.between(LocalDate.parse(str(patient, "dob")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return (int) num(patient, "age");
        }
    }

    /** Patient counts by gender, age group and status: the caller's clinic, or all for an admin. */
    private Reply dashStats(Call c) {
        boolean admin = "admin".equalsIgnoreCase(str(c.user, "role"));
        Map<String, Integer> genders = new TreeMap<>(), ages = new TreeMap<>(), statuses = new TreeMap<>();
        for (JsonObject p : store.table("patients")) {
            if (isDeleted(p) || (!admin && num(p, "clinic_id") != num(c.user, "clinic_id"))) continue;
            int age = age(p);
            String group = age < 18 ? "0-17" : age < 40 ? "18-39" : age < 60 ? "40-59" : "60+";
            genders.merge(capitalise(str(p, "gender")), 1, Integer::sum);
            ages.merge(group, 1, Integer::sum);
            statuses.merge(capitalise(str(p, "status")), 1, Integer::sum);
        }
        JsonObject o = new JsonObject();
        o.add("genders", statItems(genders));
        o.add("ages", statItems(ages));
        o.add("statuses", statItems(statuses));
        return json(o);
    }

    private static final Map<String, String> COLORS = new HashMap<>();

    static {
        String[] pairs = {"Male", "#2196F3", "Female", "#E91E63", "Active", "#29C0B1", "Lost", "#FBBC06",
                "Dead", "#ff3366", "Rolledout", "#6201ED", "0-17", "#8BC34A", "18-39", "#0097A7",
                "40-59", "#FB8C00", "60+", "#9C27B0"};
        for (int i = 0; i < pairs.length; i += 2) COLORS.put(pairs[i], pairs[i + 1]);
    }

    private static JsonArray statItems(Map<String, Integer> counts) {
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject o = obj("name", e.getKey(), "color", COLORS.containsKey(e.getKey()) ? COLORS.get(e.getKey()) : "#9E9E9E");
            o.addProperty("y", e.getValue());
            arr.add(o);
        }
        return arr;
    }

    private static String capitalise(String s) {
        return isEmpty(s) ? "Unknown" : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /** The latest non-deleted row of a patient's records, by date then id. */
    private JsonObject latest(String table, long patientId, String dateKey) {
        JsonObject best = null;
        for (JsonObject r : store.table(table)) {
            if (num(r, "patient_id") != patientId || isDeleted(r)) continue;
            if (best == null || !day(str(r, dateKey)).isBefore(day(str(best, dateKey)))) best = r;
        }
        return best;
    }

    /** A date in either form the app writes, yyyy-MM-dd or "d MMM, yyyy"; unreadable ones sort first. */
    private static LocalDate day(String date) {
        try {
            return date.length() == 10 ? LocalDate.parse(date)
                    : LocalDate.parse(date, DateTimeFormatter.ofPattern("d MMM, yyyy", Locale.US));
        } catch (RuntimeException e) {
            return LocalDate.MIN;
        }
    }

    /** no_admissions and the health summary ([{name,status}] as a string) from the patient's records. */
    private void addHealth(JsonObject p) {
        long id = num(p, "id");
        JsonArray items = new JsonArray();
        JsonObject a1c = latest("a1cs", id, "date"), visit = latest("visits", id, "visit_date");
        if (a1c != null) {
            double v = dbl(a1c, "value");
            items.add(summary("HbA1c " + fmt(v) + "%", v < 7 ? "success" : v < 9 ? "warning" : "danger"));
        }
        if (visit != null && dbl(visit, "systolic") > 0) {
            double sys = dbl(visit, "systolic"), dia = dbl(visit, "diastolic");
            items.add(summary("Blood Pressure " + fmt(sys) + "/" + fmt(dia),
                    sys < 140 && dia < 90 ? "success" : sys < 160 && dia < 100 ? "warning" : "danger"));
        }
        String followUp = str(p, "next_follow_up");
        if (followUp != null && followUp.length() == 10) {
            items.add(summary("Missed Clinic Visit", followUp.compareTo(LocalDate.now().toString()) < 0 ? "danger" : "success"));
        }
        double score = 0;
        String worst = "success";
        for (JsonElement e : items) {
            String st = str(e.getAsJsonObject(), "status");
            score += st.equals("success") ? 1 : st.equals("warning") ? 0.5 : 0;
            if (st.equals("danger") || (st.equals("warning") && worst.equals("success"))) worst = st;
        }
        p.addProperty("no_admissions", countFor("admissions", "patient_id", id));
        p.addProperty("health_summary", items.toString());
        p.addProperty("health_weight_percentage", items.size() == 0 ? 0 : Math.round(100 * score / items.size()));
        p.addProperty("health_summary_class", worst);
        p.addProperty("health_summary_label", worst.equals("success") ? "Good Diabetes Management"
                : worst.equals("warning") ? "Fair Diabetes Management. Some Risk Factors"
                : "Poor Diabetes Management. High Risk Complications");
    }

    private static JsonObject summary(String name, String status) { return obj("name", name, "status", status); }

    /** A JsonObject of string properties: key, value, key, value... */
    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    /** [{type,label,date,color,clinic,timestamp,meta:[{key,value}]}], newest first. */
    private JsonArray timeline(JsonObject p) {
        long id = num(p, "id");
        List<JsonObject> entries = new ArrayList<>();
        entries.add(entry("registration", "Registered", str(p, "registration_date"), "#0097A7",
                clinicName(num(p, "clinic_id")), num(p, "created"),
                "Status", str(p, "status"), "Date of detection", str(p, "date_of_detection")));
        for (JsonObject v : records("visits", id)) {
            entries.add(entry("visit", "Clinic visit", str(v, "visit_date"), "#29C0B1", clinicName(num(v, "clinic_id")),
                    num(v, "created"), "Weight (kg)", val(v, "weight"), "Blood glucose (mmol/L)", val(v, "blood_glucose"),
                    "Blood pressure", dbl(v, "systolic") > 0 ? val(v, "systolic") + "/" + val(v, "diastolic") : null,
                    "Next follow up", str(v, "next_follow_up"), "Notes", str(v, "clinical_notes")));
        }
        for (JsonObject a : records("a1cs", id)) {
            entries.add(entry("a1c", "HbA1c " + val(a, "value") + "%", str(a, "date"), "#FB8C00",
                    clinicName(num(a, "clinic_id")), num(a, "created"), "HbA1c", val(a, "value") + "%"));
        }
        for (JsonObject e : records("clinical_examinations", id)) {
            entries.add(entry("examination", "Clinical examination", str(e, "date"), "#673AB7",
                    clinicName(num(e, "clinic_id")), num(e, "created"), "Creatinine", val(e, "creatinine"),
                    "Total cholesterol", val(e, "total_cholesterol"), "Haemoglobin", val(e, "haemoglobin"),
                    "TSH", val(e, "tsh"), "Urine protein", bool(e, "urine_protein") ? "Positive" : "Negative"));
        }
        for (JsonObject a : records("admissions", id)) {
            entries.add(entry("admission", "Admitted: " + str(a, "reason"), str(a, "date"), "#ff3366",
                    clinicName(num(a, "clinic_id")), num(a, "created"), "Reason", str(a, "reason"),
                    "Treatment", str(a, "treatment"), "Discharged", str(a, "date_of_discharge")));
        }
        entries.sort((x, y) -> Long.compare(num(y, "timestamp"), num(x, "timestamp")));
        JsonArray arr = new JsonArray();
        for (JsonObject e : entries) arr.add(e);
        return arr;
    }

    private List<JsonObject> records(String table, long patientId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : store.table(table)) if (num(r, "patient_id") == patientId && !isDeleted(r)) out.add(r);
        return out;
    }

    private static String val(JsonObject o, String key) { return dbl(o, key) == 0 ? null : fmt(dbl(o, key)); }

    private static JsonObject entry(String type, String label, String date, String color, String clinic,
                                    long created, String... meta) {
        long timestamp = created;
        try { // a yyyy-MM-dd date; otherwise the record's created time
            timestamp = LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        } catch (RuntimeException ignored) { }
        JsonObject o = obj("type", type, "label", label, "date", date == null ? "" : date, "color", color, "clinic", clinic);
        o.addProperty("timestamp", timestamp);
        JsonArray metas = new JsonArray();
        for (int i = 0; i + 1 < meta.length; i += 2) {
            if (meta[i + 1] == null || meta[i + 1].isEmpty()) continue;
            metas.add(obj("key", meta[i], "value", meta[i + 1]));
        }
        o.add("meta", metas);
        return o;
    }

    // ---------------------------------------------------------------- writing

    /** sync_*: a JSON array of full records; each is stored and returned as held. */
    private Reply sync(String table, Call c) {
        JsonElement body = parse(c.body);
        JsonArray in = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
        if (body.isJsonObject()) in.add(body);
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            int before = store.table(table).size();
            JsonObject row = store.upsert(table, snakeKeys(e.getAsJsonObject()));
            enrich(table, row, c.user, store.table(table).size() > before);
            out.add(out(table, row, c));
        }
        return json(out);
    }

    /** Fills what the server knows and the upload may lack: clinic, names, stock item ids, stock levels. */
    private void enrich(String table, JsonObject row, JsonObject user, boolean inserted) {
        if (CLINIC_TABLES.contains(table) && num(row, "clinic_id") == 0) row.addProperty("clinic_id", num(user, "clinic_id"));
        if (Arrays.asList("patients", "visits", "admissions").contains(table) && isEmpty(str(row, "clinic_name"))) {
            row.addProperty("clinic_name", clinicName(num(row, "clinic_id")));
        }
        JsonObject patient = num(row, "patient_id") > 0 ? store.find("patients", num(row, "patient_id")) : null;
        if (patient != null && Arrays.asList("visits", "admissions", "clinical_examinations").contains(table)) {
            if (isEmpty(str(row, "patient_name"))) row.addProperty("patient_name", str(patient, "name"));
            if (table.equals("visits") && isEmpty(str(row, "patient_ref_no"))) row.addProperty("patient_ref_no", str(patient, "ref_no"));
        }
        if (table.equals("patients")) {
            if (isEmpty(str(row, "registration_date"))) row.addProperty("registration_date", LocalDate.now().toString());
            if (isEmpty(str(row, "status")) || "new".equals(str(row, "status"))) row.addProperty("status", "active");
        }
        if (table.equals("universal_screenings") && num(row, "user_id") == 0) row.addProperty("user_id", num(user, "id"));
        if (table.equals("stocks") && row.has("items")) {
            // Item ids: the app sends local ones, so a new stock's items (and any placeholder) get server ids.
            long nextItemId = 1;
            for (JsonObject s : store.table("stocks")) {
                if (s != row && s.has("items")) for (JsonElement i : s.getAsJsonArray("items")) {
                    nextItemId = Math.max(nextItemId, num(i.getAsJsonObject(), "id") + 1);
                }
            }
            for (JsonElement ie : row.getAsJsonArray("items")) {
                JsonObject item = ie.getAsJsonObject();
                long itemId = num(item, "id");
                if (inserted || itemId <= 0 || itemId > StubStore.PLACEHOLDER_ID) item.addProperty("id", nextItemId++);
                item.addProperty("stock_id", num(row, "id"));
                JsonObject product = store.find("products", num(item, "product_id"));
                if (product != null && isEmpty(str(item, "product_name"))) item.addProperty("product_name", str(product, "name"));
                if (inserted && product != null && "used".equalsIgnoreCase(str(row, "type"))) {
                    product.addProperty("qty", Math.max(0, num(product, "qty") - num(item, "qty")));
                    product.addProperty("updated", now());
                }
            }
        }
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    /**
     * sync_submissions: a text body, the JSON array plain Gson writes (camelCase, content a string
     * holding {fieldKey: value}). Stored as submitted, content turned into [{key,label,value}].
     */
    private Reply syncSubmissions(Call c) {
        JsonElement body = parse(c.body);
        if (body.isJsonPrimitive()) body = parse(body.getAsString()); // a JSON-encoded string of the array
        JsonArray out = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject in = snakeKeys(e.getAsJsonObject());
            in.addProperty("content", answers(store.find("forms", num(in, "form_id")), str(in, "content")));
            in.addProperty("status", "submitted");
            JsonObject patient = store.find("patients", num(in, "patient_id"));
            if (isEmpty(str(in, "title")) && patient != null) in.addProperty("title", str(patient, "name"));
            out.add(out("submissions", store.upsert("submissions", in), c));
        }
        return json(out);
    }

    /** {fieldKey: value} -> [{key,label,value}] in the form's field order; select ids become names. */
    private String answers(JsonObject form, String content) {
        JsonElement parsed;
        try { parsed = parse(content); } catch (RuntimeException e) { return content; }
        if (!parsed.isJsonObject()) return content;
        JsonObject values = parsed.getAsJsonObject();
        JsonArray out = new JsonArray();
        Set<String> done = new HashSet<>();
        if (form != null) {
            for (JsonElement section : form.getAsJsonArray("sections")) {
                for (JsonElement fe : section.getAsJsonObject().getAsJsonArray("fields")) {
                    JsonObject field = fe.getAsJsonObject();
                    String key = str(field, "key");
                    if (key == null || !values.has(key) || !done.add(key)) continue;
                    String value = str(values, key);
                    if ("select".equals(str(field, "type"))) {
                        for (JsonElement opt : options(field)) {
                            if (String.valueOf(num(opt.getAsJsonObject(), "id")).equals(value)) value = str(opt.getAsJsonObject(), "name");
                        }
                    }
                    out.add(obj("key", key, "label", str(field, "label"), "value", value));
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            if (!done.contains(e.getKey())) out.add(obj("key", e.getKey(), "label", e.getKey(), "value", str(values, e.getKey())));
        }
        return out.toString();
    }

    /** update_patient_diagnoses: stores diagnoses_ids on the patient; replies with the bare uuid. */
    private Reply updateDiagnoses(Call c) {
        JsonObject in = snakeKeys(parse(c.body).getAsJsonObject());
        JsonObject patient = store.find("patients", num(in, "patient_id"));
        if (patient == null) return error(404, "Patient not found");
        String ids = str(in, "diagnoses");
        patient.addProperty("diagnoses_ids", ids == null ? "" : ids);
        patient.addProperty("updated", now());
        JsonObject row = store.upsert("patient_diagnoses", in);
        return text(200, "text/plain; charset=utf-8", str(row, "uuid"));
    }

    /** confirm_stock_receipt (form id): a supplied stock becomes confirmed and its items enter the products' stock. */
    private Reply confirmStock(Call c) {
        JsonObject stock = store.find("stocks", c.n("id", -1));
        if (stock == null) return error(404, "Stock not found");
        if (!"confirmed".equalsIgnoreCase(str(stock, "status"))) {
            stock.addProperty("status", "confirmed");
            if ("supplied".equalsIgnoreCase(str(stock, "type")) && stock.has("items")) {
                for (JsonElement ie : stock.getAsJsonArray("items")) {
                    JsonObject product = store.find("products", num(ie.getAsJsonObject(), "product_id"));
                    if (product == null) continue;
                    product.addProperty("qty", num(product, "qty") + num(ie.getAsJsonObject(), "qty"));
                    product.addProperty("updated", now());
                }
            }
        }
        stock.addProperty("updated", now());
        return json(out("stocks", stock, c));
    }

    /** notifications/update-read-at (form items = [{"id":n,"read":seconds}]): sets read on each. */
    private Reply readAt(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : parse(c.p("items")).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject n = store.find("notifications", num(item, "id"));
            if (n == null) continue;
            n.addProperty("read", num(item, "read"));
            n.addProperty("read_at_saved", true);
            n.addProperty("updated", now());
            out.add(out("notifications", n, c));
        }
        return json(out);
    }
}
