// Stand-in for the app's REST backend (the real server can't be had): a small HTTP server on
// 127.0.0.1 speaking the app's protocol (POST /api/v1/<path>, Base64 JSON in `data`, Base64 JSON back).
package com.zenlafen.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    static final int PAGE_SIZE = 10;

    private final Store store = new Store();
    private final Accounts accounts = new Accounts(store);
    private final Hotels hotels = new Hotels(store);
    private final Packages packages = new Packages(store);
    private final Chat chat = new Chat(store);
    private HttpServer server;
    private ExecutorService pool;
    private final Map<String, Integer> faults = new HashMap<>();

    private Backend() {}

    /** A new server on 127.0.0.1 at a free port, with its state loaded from the seed. */
    public static Backend start() {
        Backend b = new Backend();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the backend's port", e);
        }
        b.store.root = "http://127.0.0.1:" + b.server.getAddress().getPort() + "/";
        b.reset();
        b.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::serve);
        b.server.start();
        b.store.log("START " + b.baseUrl());
        return b;
    }

    public String baseUrl() {
        return store.root + "api/v1/";
    }

    /** Drops all state (uploads and the log too) and reloads the seed. */
    public void reset() {
        synchronized (store) {
            store.load();
            faults.clear();
        }
    }

    /**
     * Until reset (or a null status), requests on path get this HTTP status with an empty body, or
     * with 0 a connection closed before any reply, as a failing server or network would.
     */
    public void fault(String path, Integer status) {
        synchronized (store) {
            if (status == null) faults.remove(path);
            else faults.put(path, status);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live rows of a state table. */
    public List<JsonObject> table(String name) {
        synchronized (store) {
            return store.table(name);
        }
    }

    /** The newest OTP sent to the user, or null. */
    public String lastOtp(String userId) {
        synchronized (store) {
            String code = null;
            for (JsonObject o : store.table("otps")) if (Store.s(o, "user_id").equals(userId)) code = Store.s(o, "code");
            return code;
        }
    }

    public List<String> log() {
        return Collections.unmodifiableList(store.log);
    }

    public static void main(String[] args) {
        Backend b = start();
        System.out.println(b.baseUrl());
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/v1/")) {
                api(ex, path.substring("/api/v1/".length()));
            } else if (path.startsWith("/static/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", Pictures.solid(path.substring(8, path.length() - 4)));
            } else if (path.startsWith("/uploads/") && upload(path.substring(9)) != null) {
                String ext = path.substring(path.lastIndexOf('.') + 1);
                String type = ext.equals("png") || ext.equals("gif") || ext.equals("webp") ? "image/" + ext : "image/jpeg";
                send(ex, 200, type, upload(path.substring(9)).bytes());
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private Request.Upload upload(String name) {
        synchronized (store) {
            return store.uploads.get(name);
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Integer fault;
        synchronized (store) {
            fault = faults.get(path);
            if (fault != null) store.log(ex.getRequestMethod() + " " + path + " -> fault " + fault);
        }
        if (fault != null) {
            ex.getRequestBody().readAllBytes();
            if (fault != 0) send(ex, fault, "text/plain", new byte[0]);
            return;
        }
        JsonObject reply;
        try {
            Request request = decode(ex);
            synchronized (store) {
                reply = route(path, request);
            }
        } catch (Store.Fail f) {
            reply = failure(f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = failure("Something went wrong, please try again");
        }
        String message = reply.get("message").getAsString();
        store.log(ex.getRequestMethod() + " " + path + " -> " + (reply.get("error").getAsBoolean() ? "error: " : "ok: ") + message);
        byte[] body = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "text/plain; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject route(String path, Request r) {
        return switch (path) {
            case "user/login" -> accounts.login(r);
            case "user/register" -> accounts.register(r);
            case "user/validate_register" -> accounts.validateRegister(r);
            case "user/register_otp_verify" -> accounts.registerOtpVerify(r);
            case "user/resend_otp" -> accounts.resendOtp(r);
            case "user/forgot_password" -> accounts.forgotPassword(r);
            case "user/verify_otp" -> accounts.verifyOtp(r);
            case "user/reset_password" -> accounts.resetPassword(r);
            case "user/logout" -> accounts.logout(r);
            case "user/profile" -> accounts.profile(r);
            case "user/image" -> accounts.image(r);
            case "user/user-guide" -> accounts.userGuide(r);
            case "user/notifications" -> accounts.notifications(r);
            case "user/add_show_wallet" -> accounts.addShowWallet(r);
            case "user/wallet_history" -> accounts.walletHistory(r);
            case "payment/stripe" -> accounts.stripe(r);
            case "hotels/listing" -> hotels.listing(r);
            case "hotels/add_remove_favourite" -> hotels.addRemoveFavourite(r);
            case "hotels/favourite_hotels" -> hotels.favouriteHotels(r);
            case "hotels/hotel_details" -> hotels.hotelDetails(r);
            case "hotels/partial_book_hotel" -> hotels.partialBookHotel(r);
            case "hotels/confirm_book_hotel" -> hotels.confirmBookHotel(r);
            case "coupon/hotel_coupon_listing" -> hotels.couponListing(r);
            case "coupon/verify_coupon" -> hotels.verifyCoupon(r);
            case "booking/booking_history" -> hotels.bookingHistory(r);
            case "booking/booking_details" -> hotels.bookingDetails(r);
            case "booking/user_booking_action" -> hotels.cancelBooking(r);
            case "review/review_feedback" -> hotels.review(r);
            case "key/get_booked_room_keys" -> hotels.bookedRoomKeys(r);
            case "booking/user_manual_bookings" -> hotels.manualKeys(r);
            case "booking/user_manual_booking_history" -> hotels.manualHistory(r);
            case "holiday_packages/user_holiday_packages" -> packages.list(r);
            case "holiday_packages/holiday_package_details" -> packages.details(r);
            case "holiday_packages/package_subscribe" -> packages.subscribe(r);
            case "holiday_packages/package_booking_listing" -> packages.bookingListing(r);
            case "holiday_packages/package_booking_details" -> packages.bookingDetails(r);
            case "holiday_packages/cancel_package" -> packages.cancel(r);
            case "message/message_listing" -> chat.listing(r);
            case "message/detail_messages" -> chat.detail(r);
            case "message/send_messages" -> chat.send(r);
            default -> throw new Store.Fail("Unknown endpoint");
        };
    }

    private static JsonObject failure(String message) {
        return Store.obj("error", true, "message", message, "data", new JsonObject());
    }

    /** One page of a list: page_no is 0-based, total_page is the index of the last page. */
    static JsonObject page(Request r, List<JsonObject> rows, String emptyMessage, String message) {
        int page = Math.max(0, r.integer("page_no", 0));
        int last = Math.max(0, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE - 1);
        JsonArray data = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(rows.size(), (page + 1) * PAGE_SIZE); i++) data.add(rows.get(i));
        JsonObject reply = Store.ok(rows.isEmpty() ? emptyMessage : data.isEmpty() ? "No more results" : message, data);
        reply.addProperty("total_page", String.valueOf(last));
        return reply;
    }

    // ---- request decoding ----------------------------------------------------------------------

    /** Reads `data` from a urlencoded form or a multipart body (with its file parts). */
    private static Request decode(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        Map<String, Request.Upload> files = new HashMap<>();
        String data = null;
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            for (Map.Entry<String, Request.Upload> part : multipart(body, boundary(type)).entrySet()) {
                if (part.getKey().equals("data")) data = new String(part.getValue().bytes(), StandardCharsets.UTF_8);
                else files.put(part.getKey(), part.getValue());
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && urlDecode(pair.substring(0, eq)).equals("data")) data = urlDecode(pair.substring(eq + 1));
            }
            if (data == null && !text.contains("=")) data = text;
        }
        return new Request(parseData(data == null ? "" : data), files, token);
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Base64 (standard or URL-safe, whitespace and missing padding tolerated) of a JSON object. */
    private static JsonObject parseData(String data) {
        String s = data.trim();
        if (s.isEmpty()) return new JsonObject();
        if (!s.startsWith("{")) {
            // a '+' that arrived unencoded in a form has become a space
            s = s.replace(' ', '+').replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace("=", "");
            while (s.length() % 4 != 0) s += "=";
            try {
                s = new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Store.Fail("Invalid request data");
            }
        }
        try {
            JsonElement json = JsonParser.parseString(s);
            if (json.isJsonObject()) return json.getAsJsonObject();
        } catch (RuntimeException e) {
            // falls through
        }
        throw new Store.Fail("Invalid request data");
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) return p.substring(9).replace("\"", "");
        }
        throw new Store.Fail("Invalid request data");
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Request.Upload> multipart(byte[] body, String boundary) {
        Map<String, Request.Upload> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) marks.add(i);
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delimiter.length, end = marks.get(k + 1);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) continue;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int from = headerEnd + 4, to = end;
            if (to - 2 >= from && body[to - 2] == '\r' && body[to - 1] == '\n') to -= 2;
            String name = null, filename = "", type = "";
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    String f = headerParam(line, "filename");
                    filename = f == null ? "" : f;
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name == null) continue;
            byte[] content = new byte[to - from];
            System.arraycopy(body, from, content, 0, content.length);
            parts.put(name, new Request.Upload(filename, type, content));
        }
        return parts;
    }

    private static String headerParam(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
