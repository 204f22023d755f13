// Stand-in for the app's REST backend (the real server can't be had):
// the in-memory state tables (loaded from seed.json) and the helpers every handler shares.
package com.zenlafen.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

final class Store {
    /** A request the server refuses: becomes {"error":true,"message":...}. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", Locale.US);
    /** Hotel-booking statuses after which nothing can be changed any more. */
    static final Set<String> FINAL = Set.of("Cancelled", "Cancelled by Master", "Checked In", "Check Out");
    static final int OTP_MINUTES = 10;

    final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    final Map<String, Request.Upload> uploads = new HashMap<>();
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** "http://127.0.0.1:<port>/", set once the server has its port. */
    String root = "";

    // ---- loading -------------------------------------------------------------------------------

    /** Drops everything and reloads seed.json. Values "@today+N" become dd-MM-yyyy dates and
     *  "@epoch+N" epoch seconds, N days from now (N may have a fraction), so the seed never ages. */
    void load() {
        tables.clear();
        counters.clear();
        uploads.clear();
        log.clear();
        JsonObject seed;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
        for (Map.Entry<String, JsonElement> t : seed.entrySet()) {
            JsonArray rows = t.getValue().isJsonArray() ? t.getValue().getAsJsonArray() : new JsonArray();
            if (t.getValue().isJsonObject()) rows.add(t.getValue());
            List<JsonObject> list = table(t.getKey());
            int max = 0;
            for (JsonElement e : rows) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                for (String key : new ArrayList<>(row.keySet())) row.add(key, resolve(row.get(key)));
                list.add(row);
                double id = toDouble(s(row, "id"));
                if (!Double.isNaN(id)) max = Math.max(max, (int) id);
            }
            counters.put(t.getKey(), max);
        }
        for (JsonObject h : table("hotels")) h.addProperty("ratings", rating(s(h, "id")));
    }

    private static JsonElement resolve(JsonElement v) {
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) return v;
        String s = v.getAsString();
        if (s.startsWith("@today")) {
            return new JsonPrimitive(DAY.format(today().plusDays((long) offset(s, "@today"))));
        }
        if (s.startsWith("@epoch")) {
            return new JsonPrimitive(now() + Math.round(offset(s, "@epoch") * 86400));
        }
        return v;
    }

    private static double offset(String s, String marker) {
        String n = s.substring(marker.length()).replace("+", "");
        return n.isEmpty() ? 0 : Double.parseDouble(n);
    }

    // ---- tables --------------------------------------------------------------------------------

    List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    JsonObject find(String table, String id) {
        if (id.isEmpty()) return null;
        for (JsonObject row : table(table)) if (s(row, "id").equals(id)) return row;
        return null;
    }

    List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : table(table)) if (filter.test(row)) out.add(row);
        return out;
    }

    /** Gives the row the next id of its table and stores it. */
    JsonObject insert(String table, JsonObject row) {
        int id = counters.merge(table, 1, Integer::sum);
        JsonObject stored = new JsonObject();
        stored.addProperty("id", String.valueOf(id));
        for (Map.Entry<String, JsonElement> e : row.entrySet()) stored.add(e.getKey(), e.getValue());
        table(table).add(stored);
        return stored;
    }

    /** Newest first: by the given epoch-seconds field, then by id. */
    static void newestFirst(List<JsonObject> rows, String timeKey) {
        rows.sort(Comparator.comparingDouble((JsonObject r) -> toDouble(s(r, timeKey)))
                .thenComparingDouble(r -> toDouble(s(r, "id"))).reversed());
    }

    // ---- values --------------------------------------------------------------------------------

    static String s(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static double d(JsonObject row, String key) {
        return toDouble(s(row, key));
    }

    static boolean flag(JsonObject row, String key) {
        String v = s(row, key);
        return v.equals("true") || v.equals("1");
    }

    static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static double round2(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    static LocalDate today() {
        return LocalDate.now();
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** A dd-MM-yyyy date, or null when it does not parse. */
    static LocalDate parseDay(String s) {
        try {
            return LocalDate.parse(s.trim(), DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String dayTime(long epochSeconds) {
        return DAY_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault()));
    }

    /** The status shown for a stay: a stored "Pending" turns into "Checked In" / "Check Out" by date. */
    static String stayStatus(String stored, String checkIn, String checkOut) {
        if (!stored.equals("Pending")) return stored;
        LocalDate in = parseDay(checkIn), out = parseDay(checkOut), today = today();
        if (out != null && !today.isBefore(out)) return "Check Out";
        if (in != null && !today.isBefore(in)) return "Checked In";
        return stored;
    }

    String randomToken(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    int randomInt(int bound) {
        return random.nextInt(bound);
    }

    // ---- replies and URLs ----------------------------------------------------------------------

    static JsonObject ok(String message, JsonElement data) {
        return obj("error", false, "message", message, "data", data == null ? new JsonObject() : data);
    }

    /** A JSON object from key/value pairs; values are strings, numbers, booleans or JSON. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof JsonElement e) o.add(key, e);
            else if (v instanceof Number n) o.addProperty(key, n);
            else if (v instanceof Boolean b) o.addProperty(key, b);
            else o.addProperty(key, String.valueOf(v));
        }
        return o;
    }

    /** Copies the values of the keys from one row into another ("" for a missing one). */
    static JsonObject copy(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) to.add(k, from.has(k) ? from.get(k).deepCopy() : new JsonPrimitive(""));
        return to;
    }

    /** An absolute URL for a path this server serves ("uploads/x.png"), "" for "". */
    String url(String path) {
        return path.isEmpty() ? "" : root + path;
    }

    /** The generated picture of a seeded image name. */
    String picture(String name) {
        return name.isEmpty() ? "" : root + "static/" + name + ".png";
    }

    /** The first image name of a hotel, "" when it has none. */
    static String firstImage(JsonObject hotel) {
        JsonArray images = hotel.getAsJsonArray("images");
        return images == null || images.isEmpty() ? "" : images.get(0).getAsString();
    }

    /** Keeps an upload in memory and returns its path under this server. */
    String saveUpload(String prefix, Request.Upload file) {
        String ext = "jpg";
        String name = file.filename().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.substring(dot + 1).matches("[a-z0-9]{1,5}")) ext = name.substring(dot + 1);
        else if (file.contentType().contains("png")) ext = "png";
        String stored = prefix + "_" + (uploads.size() + 1) + "." + ext;
        uploads.put(stored, file);
        log("UPLOAD " + stored + " (" + file.bytes().length + " bytes)");
        return "uploads/" + stored;
    }

    void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    // ---- things several handlers do -------------------------------------------------------------

    JsonObject config() {
        List<JsonObject> c = table("config");
        return c.isEmpty() ? new JsonObject() : c.get(0);
    }

    JsonObject user(Request r) {
        JsonObject u = find("users", r.str("user_id"));
        if (u == null && !r.token.isEmpty()) {
            for (JsonObject row : table("users")) if (s(row, "token").equals(r.token)) u = row;
        }
        if (u == null) throw new Fail("User not found");
        return u;
    }

    JsonObject hotel(String id) {
        JsonObject h = find("hotels", id);
        if (h == null) throw new Fail("Hotel not found");
        return h;
    }

    /** Average review rating of a hotel with one decimal, "" when it has none. */
    String rating(String hotelId) {
        List<JsonObject> reviews = rows("reviews", r -> s(r, "hotel_id").equals(hotelId));
        if (reviews.isEmpty()) return "";
        double sum = 0;
        for (JsonObject r : reviews) sum += d(r, "rating");
        return String.format(Locale.US, "%.1f", sum / reviews.size());
    }

    void notify(String userId, String type, String text) {
        insert("notifications", obj("user_id", userId, "notification", text, "notification_type", type, "created", now()));
        log("NOTIFY user " + userId + " (" + type + "): " + text);
    }

    /** Adds (or, negative, takes) money to a user's wallet and writes the history row. */
    void wallet(JsonObject user, double delta, String action) {
        double balance = round2(d(user, "wallet") + delta);
        user.addProperty("wallet", money(balance));
        LocalDateTime t = LocalDateTime.now();
        insert("wallet_history", obj("user_id", s(user, "id"), "amount", money(Math.abs(delta)), "action", action,
                "closing_balance", money(balance), "status", "Success", "date", DAY.format(t), "time", TIME.format(t),
                "created", now()));
        log("WALLET user " + s(user, "id") + " " + action + " " + (delta < 0 ? "-" : "+") + money(Math.abs(delta))
                + " -> " + money(balance));
    }

    /** Makes a fresh 4-digit OTP, never the previous one (older unused ones stop working), and
     *  "sends" it by logging it. */
    String newOtp(JsonObject user, String purpose) {
        String id = s(user, "id");
        String last = "";
        for (JsonObject o : rows("otps", o -> s(o, "user_id").equals(id))) {
            o.addProperty("used", true);
            last = s(o, "code");
        }
        String code;
        do code = String.format("%04d", randomInt(10000)); while (code.equals(last));
        insert("otps", obj("user_id", id, "code", code, "purpose", purpose, "created", now(), "used", false));
        user.addProperty("pending", purpose);
        log("OTP " + code + " for user " + id + " (" + purpose + ") to " + s(user, "phone") + " / " + s(user, "email"));
        return code;
    }

    /** Checks the newest OTP of the user for one of the purposes and uses it up. */
    void useOtp(JsonObject user, String code, Set<String> purposes) {
        if (code.isEmpty()) throw new Fail("Please enter the OTP");
        JsonObject newest = null;
        for (JsonObject o : table("otps")) {
            if (s(o, "user_id").equals(s(user, "id")) && purposes.contains(s(o, "purpose"))) newest = o;
        }
        if (newest == null || flag(newest, "used") || !s(newest, "code").equals(code)) throw new Fail("Invalid OTP");
        if (now() - d(newest, "created") > OTP_MINUTES * 60) throw new Fail("OTP has expired, please resend");
        newest.addProperty("used", true);
        user.addProperty("pending", "");
    }
}
