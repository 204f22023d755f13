// Stand-in for the app's REST backend (the real server can't be had):
// chat between a user and a hotel or Support (counterpart id "1"; hotel ids are never "1").
package com.zenlafen.backend;

import static com.zenlafen.backend.Store.d;
import static com.zenlafen.backend.Store.flag;
import static com.zenlafen.backend.Store.obj;
import static com.zenlafen.backend.Store.ok;
import static com.zenlafen.backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenlafen.backend.Store.Fail;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Chat {
    private final Store st;

    Chat(Store st) {
        this.st = st;
    }

    /** {id, name, image} of a chat counterpart, or null when there is none with that id. */
    private JsonObject counterpart(String id) {
        JsonObject support = st.config().getAsJsonObject("support");
        String name, image;
        if (support != null && s(support, "id").equals(id)) {
            name = s(support, "name");
            image = s(support, "image");
        } else {
            JsonObject h = st.find("hotels", id);
            if (h == null) return null;
            name = s(h, "business_name");
            image = Store.firstImage(h);
        }
        return obj("id", id, "name", name, "image", st.picture(image));
    }

    /** The user's messages with one counterpart (or all when null), oldest first. */
    private List<JsonObject> messages(String uid, String counterpartId) {
        List<JsonObject> rows = st.rows("messages", m -> s(m, "user_id").equals(uid)
                && (counterpartId == null || s(m, "counterpart_id").equals(counterpartId)));
        rows.sort(Comparator.comparingDouble((JsonObject m) -> d(m, "timestamp")).thenComparingDouble(m -> d(m, "id")));
        return rows;
    }

    JsonObject listing(Request r) {
        String uid = s(st.user(r), "id");
        Map<String, List<JsonObject>> byCounterpart = new LinkedHashMap<>();
        for (JsonObject m : messages(uid, null)) {
            byCounterpart.computeIfAbsent(s(m, "counterpart_id"), k -> new ArrayList<>()).add(m);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> e : byCounterpart.entrySet()) {
            JsonObject who = counterpart(e.getKey());
            if (who == null) continue;
            List<JsonObject> list = e.getValue();
            JsonObject last = list.get(list.size() - 1);
            int unread = 0;
            for (JsonObject m : list) if (s(m, "sender").equals("counterpart") && !flag(m, "read")) unread++;
            long time = (long) d(last, "timestamp");
            rows.add(obj("message_user_id", e.getKey(), "name", s(who, "name"), "image", s(who, "image"),
                    "last_message", s(last, "message"), "timestamp", time, "date_time", Store.dayTime(time),
                    "is_read", unread == 0 ? 1 : 0, "unread_count", unread));
        }
        rows.sort(Comparator.comparingLong((JsonObject o) -> o.get("timestamp").getAsLong()).reversed());
        JsonArray data = new JsonArray();
        rows.forEach(data::add);
        return ok(rows.isEmpty() ? "No conversations found" : "Conversations", data);
    }

    JsonObject detail(Request r) {
        String uid = s(st.user(r), "id");
        JsonObject who = counterpart(r.str("message_user_id"));
        if (who == null) throw new Fail("Conversation not found");
        JsonArray list = new JsonArray();
        for (JsonObject m : messages(uid, s(who, "id"))) {
            long time = (long) d(m, "timestamp");
            list.add(obj("id", s(m, "id"), "timestamp", time, "date_time", Store.dayTime(time), "message", s(m, "message"),
                    "send_by", s(m, "sender").equals("user") ? "self" : "other"));
            m.addProperty("read", true);
        }
        return ok(list.isEmpty() ? "No messages yet" : "Messages", obj("message_user_details", who, "messages", list));
    }

    JsonObject send(Request r) {
        String uid = s(st.user(r), "id");
        JsonObject who = counterpart(r.str("message_user_id"));
        if (who == null) throw new Fail("Conversation not found");
        String text = r.str("message");
        if (text.isEmpty()) throw new Fail("Please type a message");
        JsonObject m = st.insert("messages", obj("user_id", uid, "counterpart_id", s(who, "id"), "sender", "user",
                "message", text, "timestamp", Store.now(), "read", true));
        st.log("MESSAGE user " + uid + " -> " + s(who, "name") + ": " + text);
        return ok("Message sent", obj("id", s(m, "id"), "timestamp", (long) d(m, "timestamp")));
    }
}
