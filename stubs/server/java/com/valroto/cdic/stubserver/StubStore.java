// Part of the stand-in for the app's REST server (see StubServer): its in-memory store.
package com.valroto.cdic.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stub server's in-memory state: named tables of JsonObject rows (keys in the snake_case the
 * app's APIClient writes, ordered by id), the login tokens handed out and the latest app version.
 * Not thread-safe on its own: StubServer serialises access.
 */
final class StubStore {

    /** Ids above this are the app's local placeholders (counted down from Integer.MAX_VALUE). */
    static final long PLACEHOLDER_ID = 2_000_000_000L;

    final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    final Map<String, Long> tokens = new LinkedHashMap<>(); // token -> user id
    int latestVersion;
    String updatePath = "/files/cdic.apk";

    /** Loads the seed file from the classpath: every array becomes a table; "update" holds the version. */
    StubStore(String seedResource) throws IOException {
        InputStream in = StubStore.class.getClassLoader().getResourceAsStream(seedResource);
        if (in == null) throw new IOException("Seed data not found on the classpath: " + seedResource);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject seed = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    List<JsonObject> rows = table(e.getKey());
                    for (JsonElement row : e.getValue().getAsJsonArray()) rows.add(row.getAsJsonObject());
                    rows.sort(BY_ID);
                }
            }
            JsonObject update = seed.getAsJsonObject("update");
            if (update != null) {
                latestVersion = update.get("version_code").getAsInt();
                if (update.has("path")) updatePath = update.get("path").getAsString();
            }
        }
    }

    static final Comparator<JsonObject> BY_ID = Comparator.comparingLong(r -> num(r, "id"));

    List<JsonObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    JsonObject find(String table, long id) {
        for (JsonObject row : table(table)) if (num(row, "id") == id) return row;
        return null;
    }

    JsonObject findBy(String table, String key, String value) {
        if (value == null) return null;
        for (JsonObject row : table(table)) if (value.equalsIgnoreCase(str(row, key))) return row;
        return null;
    }

    long nextId(String table) {
        long max = 0;
        for (JsonObject row : table(table)) if (num(row, "id") < PLACEHOLDER_ID) max = Math.max(max, num(row, "id"));
        return max + 1;
    }

    /**
     * Inserts or updates a row and stamps it. A placeholder id (or none), or is_new=true, means a
     * new row under a new server id unless a row with the same uuid is already held (a retried
     * upload). Otherwise the row with that id takes the fields sent. Returns the stored row.
     */
    JsonObject upsert(String table, JsonObject incoming) {
        long id = num(incoming, "id");
        boolean placeholder = id <= 0 || id > PLACEHOLDER_ID || bool(incoming, "is_new");
        JsonObject row = placeholder ? null : find(table, id);
        if (row == null) row = findBy(table, "uuid", str(incoming, "uuid"));
        long now = now();
        if (row == null) {
            row = incoming.deepCopy();
            row.addProperty("id", placeholder ? nextId(table) : id);
            table(table).add(row);
            table(table).sort(BY_ID);
        } else {
            for (Map.Entry<String, JsonElement> e : incoming.entrySet()) {
                if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) row.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        if (!row.has("uuid")) row.addProperty("uuid", UUID.randomUUID().toString());
        if (num(row, "created") <= 0) row.addProperty("created", now);
        if (row.has("is_new")) row.addProperty("is_new", false);
        if (row.has("sync_status")) row.addProperty("sync_status", "synced");
        row.addProperty("updated", now);
        return row;
    }

    /** The user a Bearer token belongs to, or null. */
    JsonObject userForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : find("users", id);
    }

    String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, num(user, "id"));
        return token;
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    // Lenient readers: a missing, null or unparsable value reads as 0 / false / null.
    static long num(JsonObject o, String key) { return (long) dbl(o, key); }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try { return e.getAsDouble(); } catch (NumberFormatException ex) { return 0; }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return false;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()) || "true".equalsIgnoreCase(e.getAsString());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean isDeleted(JsonObject row) {
        String d = str(row, "deleted_at");
        return d != null && !d.isEmpty() && !d.equalsIgnoreCase("null");
    }
}
