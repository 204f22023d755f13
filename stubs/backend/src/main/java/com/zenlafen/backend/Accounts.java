// Stand-in for the app's REST backend (the real server can't be had):
// accounts (register, OTP, login, password reset, profile), notifications, wallet and card top-up.
package com.zenlafen.backend;

import static com.zenlafen.backend.Store.d;
import static com.zenlafen.backend.Store.flag;
import static com.zenlafen.backend.Store.money;
import static com.zenlafen.backend.Store.obj;
import static com.zenlafen.backend.Store.ok;
import static com.zenlafen.backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlafen.backend.Store.Fail;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Accounts {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final Store st;

    Accounts(Store st) {
        this.st = st;
    }

    // ---- sign-up and login ---------------------------------------------------------------------

    JsonObject login(Request r) {
        String login = r.str("email"), password = r.raw("password");
        if (login.isEmpty() || password.isEmpty()) throw new Fail("Please enter email/mobile and password");
        JsonObject u = byLogin(login);
        if (u == null || !s(u, "password").equals(password)) throw new Fail("Invalid email/mobile or password");
        JsonObject reply;
        if (!flag(u, "verified")) {
            st.newOtp(u, "login");
            reply = ok("Your account is not verified. We have sent an OTP to your mobile number.", obj("id", s(u, "id")));
            reply.addProperty("code", 4);
        } else {
            u.addProperty("token", st.randomToken(32, ALPHANUMERIC));
            reply = ok("Login successful", userData(u));
            reply.addProperty("code", 1);
        }
        return reply;
    }

    JsonObject validateRegister(Request r) {
        checkNew(r.str("email"), r.str("phone"));
        return ok("Email and mobile number are available", null);
    }

    JsonObject register(Request r) {
        String name = r.str("full_name"), email = r.str("email"), phone = r.str("phone");
        if (name.isEmpty()) throw new Fail("Please enter your name");
        checkNew(email, phone);
        if (r.raw("password").isEmpty()) throw new Fail("Please enter a password");
        if (r.str("sos1").isEmpty()) throw new Fail("Please enter SOS number");
        String code = r.str("referal_by");
        JsonObject referrer = null;
        if (!code.isEmpty()) {
            for (JsonObject u : st.table("users")) if (s(u, "referral").equalsIgnoreCase(code)) referrer = u;
            if (referrer == null) throw new Fail("Invalid referral code");
        }
        JsonObject u = st.insert("users", obj("full_name", name, "email", email, "phone", phone,
                "password", r.raw("password"), "verified", false, "token", st.randomToken(32, ALPHANUMERIC), "image", "",
                "sos1", r.str("sos1"), "sos2", r.str("sos2"), "sos3", r.str("sos3"), "location", "", "date_of_birth", "",
                "gender", "", "referral", newReferralCode(name), "referred_by", referrer == null ? "" : s(referrer, "id"),
                "referral_credited", false, "wallet", "0.00", "pending", "", "reset_allowed", false));
        st.log("REGISTER user " + s(u, "id") + " " + email + " / " + phone);
        st.newOtp(u, "register");
        return ok("Registered. We have sent an OTP to your mobile number.", obj("id", s(u, "id"), "token", s(u, "token")));
    }

    JsonObject registerOtpVerify(Request r) {
        JsonObject u = st.user(r);
        st.useOtp(u, r.str("otp"), Set.of("register", "login"));
        u.addProperty("verified", true);
        u.addProperty("token", st.randomToken(32, ALPHANUMERIC));
        JsonObject referrer = st.find("users", s(u, "referred_by"));
        if (referrer != null && !flag(u, "referral_credited")) {
            double bonus = d(st.config(), "referral_amount");
            if (bonus > 0) {
                st.wallet(referrer, bonus, "Referral Bonus");
                st.notify(s(referrer, "id"), "wallet",
                        "$" + money(bonus) + " referral bonus for inviting " + s(u, "full_name") + " has been added to your wallet.");
            }
            u.addProperty("referral_credited", true);
        }
        return ok("Your account has been verified", userData(u));
    }

    JsonObject resendOtp(Request r) {
        JsonObject u = st.user(r);
        String purpose = s(u, "pending");
        if (purpose.isEmpty()) {
            if (flag(u, "verified")) throw new Fail("There is no pending verification");
            purpose = "register";
        }
        st.newOtp(u, purpose);
        return ok("A new OTP has been sent", null);
    }

    JsonObject forgotPassword(Request r) {
        String login = r.str("email");
        if (login.isEmpty()) throw new Fail("Please enter email or mobile number");
        JsonObject u = byLogin(login);
        if (u == null) throw new Fail("No account found with these details");
        u.addProperty("reset_allowed", false);
        st.newOtp(u, "reset");
        return ok("We have sent an OTP to your registered email and mobile number", obj("id", s(u, "id"), "email", s(u, "email")));
    }

    JsonObject verifyOtp(Request r) {
        JsonObject u = st.user(r);
        if (!s(u, "email").equalsIgnoreCase(r.str("email"))) throw new Fail("Invalid request");
        st.useOtp(u, r.str("otp"), Set.of("reset"));
        u.addProperty("reset_allowed", true);
        return ok("OTP verified", null);
    }

    JsonObject resetPassword(Request r) {
        JsonObject u = st.user(r);
        if (!s(u, "email").equalsIgnoreCase(r.str("email"))) throw new Fail("Invalid request");
        if (!flag(u, "reset_allowed")) throw new Fail("OTP not verified");
        String password = r.str("new_password");
        if (password.isEmpty()) throw new Fail("Please enter a new password");
        if (!password.equals(r.str("confirm_password"))) throw new Fail("Passwords do not match");
        u.addProperty("password", password);
        u.addProperty("reset_allowed", false);
        u.addProperty("token", "");
        st.log("PASSWORD reset for user " + s(u, "id"));
        return ok("Your password has been changed. Please log in.", null);
    }

    /** Always succeeds, so a user can never get stuck logged in. */
    JsonObject logout(Request r) {
        for (JsonObject u : st.table("users")) {
            boolean byToken = !r.token.isEmpty() && s(u, "token").equals(r.token);
            if (s(u, "id").equals(r.str("user_id")) || byToken) u.addProperty("token", "");
        }
        return ok("Logged out successfully", null);
    }

    private JsonObject byLogin(String login) {
        boolean email = login.contains("@");
        for (JsonObject u : st.table("users")) {
            if (email ? s(u, "email").equalsIgnoreCase(login) : phoneKey(s(u, "phone")).equals(phoneKey(login))) return u;
        }
        return null;
    }

    private static String phoneKey(String phone) {
        return phone.replaceAll("[\\s()-]", "");
    }

    private void checkNew(String email, String phone) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Please enter a valid email address");
        if (!phoneKey(phone).matches("\\+?[0-9]{5,15}")) throw new Fail("Please enter a valid mobile number");
        for (JsonObject u : st.table("users")) {
            if (s(u, "email").equalsIgnoreCase(email)) throw new Fail("Email already exists");
        }
        for (JsonObject u : st.table("users")) {
            if (phoneKey(s(u, "phone")).equals(phoneKey(phone))) throw new Fail("Mobile number already exists");
        }
    }

    private String newReferralCode(String name) {
        String base = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        base = (base.isEmpty() ? "USER" : base).substring(0, Math.min(4, Math.max(1, base.length())));
        while (true) {
            String code = base + (10 + st.randomInt(90));
            boolean used = false;
            for (JsonObject u : st.table("users")) used |= s(u, "referral").equalsIgnoreCase(code);
            if (!used) return code;
        }
    }

    private JsonObject userData(JsonObject u) {
        JsonObject data = Store.copy(new JsonObject(), u, "id", "full_name", "email", "phone", "token", "sos1", "sos2", "sos3", "referral");
        data.addProperty("image", st.url(s(u, "image")));
        return data;
    }

    // ---- profile, guide, notifications ---------------------------------------------------------

    JsonObject profile(Request r) {
        JsonObject u = st.user(r);
        switch (r.str("is_update")) {
            case "1":
                return ok("Profile details", profileData(u));
            case "2":
                if (r.str("full_name").isEmpty()) throw new Fail("Please enter your name");
                u.addProperty("full_name", r.str("full_name"));
                u.addProperty("location", r.str("location"));
                return ok("Profile updated successfully", profileData(u));
            default:
                throw new Fail("Invalid request");
        }
    }

    private JsonObject profileData(JsonObject u) {
        JsonObject data = Store.copy(new JsonObject(), u, "id", "email", "full_name", "date_of_birth", "gender", "phone",
                "location", "referral", "sos1", "sos2", "sos3");
        data.addProperty("image", st.url(s(u, "image")));
        data.addProperty("referral_amount", s(st.config(), "referral_amount"));
        return data;
    }

    JsonObject image(Request r) {
        JsonObject u = st.user(r);
        Request.Upload file = r.file("image");
        if (file == null) throw new Fail("Please choose an image");
        u.addProperty("image", st.saveUpload("profile_" + s(u, "id"), file));
        return ok("Profile picture updated", obj("image", st.url(s(u, "image"))));
    }

    JsonObject userGuide(Request r) {
        JsonObject reply = ok("User guide", null);
        reply.addProperty("data", s(st.config(), "user_guide"));
        return reply;
    }

    JsonObject notifications(Request r) {
        String id = s(st.user(r), "id");
        List<JsonObject> rows = st.rows("notifications", n -> s(n, "user_id").equals(id));
        Store.newestFirst(rows, "created");
        JsonArray data = new JsonArray();
        for (JsonObject n : rows) {
            data.add(obj("id", s(n, "id"), "notification", s(n, "notification"),
                    "notification_type", s(n, "notification_type"), "date", Store.dayTime((long) d(n, "created"))));
        }
        return ok(rows.isEmpty() ? "No notifications found" : "Notifications", data);
    }

    // ---- wallet and card payments --------------------------------------------------------------

    JsonObject addShowWallet(Request r) {
        JsonObject u = st.user(r);
        String action = r.str("action");
        if (action.equals("1")) {
            double amount = r.num("amount");
            if (!(amount > 0)) throw new Fail("Please enter a valid amount");
            JsonObject payment = r.object("payment_response");
            if (payment == null && r.str("payment_response").startsWith("{")) {
                payment = JsonParser.parseString(r.str("payment_response")).getAsJsonObject();
            }
            String paymentId = payment == null ? "" : s(payment, "id");
            if (paymentId.isEmpty()) throw new Fail("Payment details are missing");
            String status = s(payment, "status");
            if (!status.isEmpty() && !status.equalsIgnoreCase("succeeded")) throw new Fail("Payment was not completed");
            if (!st.rows("payments", p -> s(p, "payment_id").equals(paymentId)).isEmpty()) {
                throw new Fail("This payment has already been added");
            }
            st.insert("payments", obj("payment_id", paymentId, "user_id", s(u, "id"), "amount", money(amount), "created", Store.now()));
            st.wallet(u, amount, "Add Money");
            st.notify(s(u, "id"), "wallet", "$" + money(amount) + " has been added to your wallet.");
            return ok("Money added successfully", balance(u));
        }
        if (action.equals("2")) return ok("Wallet balance", balance(u));
        throw new Fail("Invalid action");
    }

    private static JsonObject balance(JsonObject u) {
        return obj("total_amount", money(d(u, "wallet")));
    }

    JsonObject walletHistory(Request r) {
        String id = s(st.user(r), "id");
        List<JsonObject> rows = st.rows("wallet_history", h -> s(h, "user_id").equals(id));
        Store.newestFirst(rows, "created");
        JsonArray data = new JsonArray();
        for (JsonObject h : rows) data.add(Store.copy(new JsonObject(), h, "id", "amount", "action", "closing_balance", "status", "date", "time"));
        return ok(rows.isEmpty() ? "No transactions found" : "Wallet history", data);
    }

    /** Makes a payment intent; the card itself is charged by the payment provider's SDK in the app. */
    JsonObject stripe(Request r) {
        JsonObject u = st.user(r);
        double amount = r.num("amount");
        if (!(amount > 0)) throw new Fail("Please enter a valid amount");
        String secret = "pi_" + st.randomToken(24, ALPHANUMERIC) + "_secret_" + st.randomToken(24, ALPHANUMERIC);
        st.insert("payment_intents", obj("user_id", s(u, "id"), "amount", money(amount), "currency",
                r.str("currency").isEmpty() ? "usd" : r.str("currency"), "client_secret", secret, "created", Store.now()));
        st.log("PAYMENT intent for user " + s(u, "id") + " $" + money(amount));
        return ok("Payment initiated", obj("client_secret", secret));
    }
}
