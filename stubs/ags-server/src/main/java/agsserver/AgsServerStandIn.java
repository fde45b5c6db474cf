// Stand-in for the game's AGS server, which cannot be had here: a small HTTP server on 127.0.0.1
// (a free port) serving every path AgsApiClient calls, answering from what it was sent and has
// stored. It is not the real server; the tests and the start point the app at it through the
// server address setting (AgsApiClient.setServerUrl).
package agsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgsServerStandIn {
    private static final int REFERRER_BONUS = 100;
    private static final int REFEREE_BONUS = 50;

    /** One account, created by register, OTP verify or Google login. */
    public static class Account {
        public final String id;
        public final String email;
        public final String username;
        public int gameCoins;
        public int saveVersion;
        public JSONObject saveData = new JSONObject();
        public final String referralCode;
        public int referralsCount;
        public boolean referralClaimed;

        Account(String id, String email, String username) {
            this.id = id;
            this.email = email;
            this.username = username;
            this.referralCode = inviteCode(email, id);
        }
    }

    /**
     * The code the app derives and shows before any fetch: the email's local part (A-Z and 0-9,
     * upper-cased, at most 6, padded with X to 3), then 4 base-36 characters of a SHA-256 of
     * "id:email".
     */
    private static String inviteCode(String email, String id) {
        String prefix = email.split("@")[0].toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (prefix.length() > 6) prefix = prefix.substring(0, 6);
        while (prefix.length() < 3) prefix += "X";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((id + ":" + email.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            long num = ByteBuffer.wrap(hash, 0, 4).getInt() & 0xFFFFFFFFL;
            return prefix + String.format("%4s", Long.toString(num % 1_679_616L, 36).toUpperCase()).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Score {
        final Account account;
        final int score;
        final LocalDate day;

        Score(Account account, int score, LocalDate day) {
            this.account = account;
            this.score = score;
            this.day = day;
        }
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, String> otpByEmail = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, String[]> openMatches = new HashMap<>();
    private final Map<String, JSONObject> idempotent = new HashMap<>();
    private final List<Score> scores = new ArrayList<>();
    private final Map<String, String> championMessages = new HashMap<>();
    private final Map<String, Integer> storePrices = new LinkedHashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<JSONObject> telemetry = new ArrayList<>();

    public AgsServerStandIn() throws IOException {
        storePrices.put("nano_boost_pack", 120);
        storePrices.put("nano_gem_bundle", 300);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The code the last OTP request made for this email, as the player would read it in the mail. */
    public synchronized String otpFor(String email) { return otpByEmail.get(email.trim().toLowerCase()); }

    public synchronized Account account(String email) { return accountsByEmail.get(email.trim().toLowerCase()); }

    /** Makes every issued access token invalid, as on expiry; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() { accessTokens.clear(); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
            out = route(method, path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (ApiError e) {
            status = e.status;
            out = message(e.getMessage());
        } catch (Exception e) {
            status = 400;
            out = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, String auth) throws Exception {
        String key = method + " " + path;
        switch (key) {
            case "POST /auth/register": return register(body);
            case "POST /auth/login": return requestOtp(body);
            case "POST /auth/verify": return verifyOtp(body);
            case "POST /auth/refresh": return refresh(body);
            case "POST /auth/google": return googleLogin(body);
            case "GET /games/nano-rider/progress": return progress(user(auth));
            case "PUT /games/nano-rider/progress": return saveProgress(user(auth), body);
            case "POST /matches/nano-rider/start": return startMatch(user(auth));
            case "POST /matches/nano-rider/submit": return submitMatch(user(auth), body);
            case "GET /wallet": return wallet(user(auth));
            case "GET /leaderboards/nano-rider/spotlight": return spotlight(q);
            case "POST /leaderboards/nano-rider/champion-message": return championMessage(user(auth), body);
            case "POST /leaderboards/nano-rider/report-message": return report(body);
            case "GET /users/me/referral": return referralJson(user(auth));
            case "POST /users/me/referral/claim": return claimReferral(user(auth), body);
            case "GET /games/nano-rider/store": return store();
            case "POST /wallet/games/nano-rider/purchases": return purchase(user(auth), body);
            case "POST /telemetry/event": telemetry.add(body); return new JSONObject().put("recorded", true);
            default: throw new ApiError(404, "No route for " + key);
        }
    }

    private Account user(String auth) throws ApiError {
        Account a = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (a == null) throw new ApiError(401, "Session expired — sign in again");
        return a;
    }

    private static String email(JSONObject body) throws ApiError {
        String email = body.optString("email", "").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Enter a valid email address");
        return email;
    }

    private Account accountFor(String email, String username) {
        Account a = accountsByEmail.get(email);
        if (a == null) {
            String name = username == null || username.isEmpty() ? email.split("@")[0] : username;
            a = new Account(UUID.randomUUID().toString(), email, name);
            accountsByEmail.put(email, a);
        }
        return a;
    }

    private JSONObject register(JSONObject body) throws Exception {
        String email = email(body);
        if (accountsByEmail.containsKey(email)) throw new ApiError(409, "An account with this email already exists");
        Account a = accountFor(email, body.optString("username", "").trim());
        return new JSONObject().put("user", userJson(a));
    }

    private JSONObject requestOtp(JSONObject body) throws Exception {
        String email = email(body);
        otpByEmail.put(email, String.format("%06d", random.nextInt(1_000_000)));
        return new JSONObject().put("message", "Code sent to " + email);
    }

    private JSONObject verifyOtp(JSONObject body) throws Exception {
        String email = email(body);
        String expected = otpByEmail.get(email);
        if (expected == null || !expected.equals(body.optString("code", "").trim())) throw new ApiError(401, "Invalid or expired code");
        otpByEmail.remove(email);
        return session(accountFor(email, null));
    }

    private JSONObject refresh(JSONObject body) throws Exception {
        Account a = refreshTokens.remove(body.optString("refreshToken", ""));
        if (a == null) throw new ApiError(401, "Invalid refresh token");
        return session(a);
    }

    /** Google's token check is Google's: this reads the email from the id_token's payload as given. */
    private JSONObject googleLogin(JSONObject body) throws Exception {
        String[] parts = body.optString("idToken", "").split("\\.");
        if (parts.length < 2) throw new ApiError(401, "Invalid Google id_token");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return session(accountFor(email(claims), claims.optString("name", "")));
    }

    private JSONObject session(Account a) throws Exception {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, a);
        refreshTokens.put(refresh, a);
        JSONObject tokens = new JSONObject().put("accessToken", access).put("refreshToken", refresh);
        return new JSONObject().put("user", userJson(a)).put("tokens", tokens);
    }

    private static JSONObject userJson(Account a) throws Exception {
        return new JSONObject().put("id", a.id).put("email", a.email).put("username", a.username);
    }

    private static JSONObject progress(Account a) throws Exception {
        return new JSONObject().put("gameCoins", a.gameCoins).put("saveVersion", a.saveVersion).put("saveData", a.saveData);
    }

    /**
     * An upload based on the stored save version (or the account's first save) replaces the
     * stored save. One based on an older version, saved over by another device since, is merged:
     * the higher of each number, either true flag and each stage's higher star count.
     */
    private JSONObject saveProgress(Account a, JSONObject body) throws Exception {
        JSONObject sent = body.optJSONObject("saveData");
        if (sent != null) a.saveData = body.optInt("baseVersion", 0) == a.saveVersion ? sent : merge(a.saveData, sent);
        a.saveVersion++;
        return progress(a);
    }

    private static JSONObject merge(JSONObject stored, JSONObject sent) throws Exception {
        JSONObject merged = new JSONObject(stored.toString());
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = sent.get(k);
            Object old = merged.opt(k);
            if (v instanceof JSONObject && old instanceof JSONObject) merged.put(k, merge((JSONObject) old, (JSONObject) v));
            else if (v instanceof Number && old instanceof Number) merged.put(k, Math.max(((Number) v).longValue(), ((Number) old).longValue()));
            else if (v instanceof Boolean && old instanceof Boolean) merged.put(k, (Boolean) v || (Boolean) old);
            else merged.put(k, v);
        }
        return merged;
    }

    private JSONObject startMatch(Account a) throws Exception {
        String id = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        openMatches.put(id, new String[]{a.id, token});
        return new JSONObject().put("matchId", id).put("matchToken", token);
    }

    private JSONObject submitMatch(Account a, JSONObject body) throws Exception {
        String idem = body.optString("idempotencyKey", "");
        if (idempotent.containsKey(idem)) return idempotent.get(idem);
        String[] open = openMatches.get(body.optString("matchId", ""));
        if (open == null || !open[0].equals(a.id) || !open[1].equals(body.optString("matchToken"))) throw new ApiError(403, "Unknown match or token");
        openMatches.remove(body.optString("matchId"));
        int score = Math.max(0, body.optInt("score", 0));
        scores.add(new Score(a, score, LocalDate.now()));
        JSONObject res = new JSONObject().put("accepted", true).put("score", score);
        if (!idem.isEmpty()) idempotent.put(idem, res);
        return res;
    }

    private static JSONObject wallet(Account a) throws Exception {
        return new JSONObject().put("balances", new JSONObject().put("nano-rider", a.gameCoins));
    }

    private static boolean inPeriod(LocalDate day, String period) {
        LocalDate today = LocalDate.now();
        if ("MONTHLY".equals(period)) return day.getYear() == today.getYear() && day.getMonthValue() == today.getMonthValue();
        if ("YEARLY".equals(period)) return day.getYear() == today.getYear();
        return day.equals(today);
    }

    /** Each player's best score in the period, highest first. */
    private List<Score> board(String period) {
        Map<Account, Score> best = new LinkedHashMap<>();
        for (Score s : scores) {
            if (!inPeriod(s.day, period)) continue;
            Score b = best.get(s.account);
            if (b == null || s.score > b.score) best.put(s.account, s);
        }
        List<Score> rows = new ArrayList<>(best.values());
        rows.sort((x, y) -> Integer.compare(y.score, x.score));
        return rows;
    }

    private static String period(String p) {
        String up = p == null ? "DAILY" : p.toUpperCase();
        return up.equals("MONTHLY") || up.equals("YEARLY") ? up : "DAILY";
    }

    private JSONObject spotlight(Map<String, String> q) throws Exception {
        String period = period(q.get("period"));
        String userId = q.getOrDefault("userId", "");
        List<Score> rows = board(period);
        JSONArray top = new JSONArray();
        JSONObject myRank = null;
        for (int i = 0; i < rows.size(); i++) {
            Score s = rows.get(i);
            boolean me = s.account.id.equals(userId);
            if (i < 10) top.put(new JSONObject().put("rank", i + 1).put("username", s.account.username).put("score", s.score)
                    .put("isCurrentUser", me).put("isBot", false));
            if (me) {
                int toTop10 = i < 10 ? 0 : rows.get(9).score - s.score + 1;
                myRank = new JSONObject().put("rank", i + 1).put("score", s.score).put("inTop10", i < 10).put("pointsToTop10", toTop10);
            }
        }
        JSONObject res = new JSONObject().put("period", period).put("top10", top).put("totalPlayers", rows.size());
        if (!rows.isEmpty()) {
            Score c = rows.get(0);
            res.put("champion", new JSONObject().put("username", c.account.username).put("score", c.score)
                    .put("message", championMessages.getOrDefault(period + ":" + c.account.id, "Beat my score to claim the Crown today!"))
                    .put("canEdit", c.account.id.equals(userId)).put("isBot", false));
        }
        if (myRank != null) res.put("myRank", myRank);
        return res;
    }

    private JSONObject championMessage(Account a, JSONObject body) throws Exception {
        String period = period(body.optString("period"));
        List<Score> rows = board(period);
        if (rows.isEmpty() || rows.get(0).account != a) throw new ApiError(403, "Only the current #1 can set the Champion message");
        String msg = body.optString("message", "").trim();
        if (msg.isEmpty() || msg.length() > 60) throw new ApiError(400, "Enter 1 to 60 characters.");
        championMessages.put(period + ":" + a.id, msg);
        return new JSONObject().put("period", period).put("message", msg);
    }

    private JSONObject report(JSONObject body) throws Exception {
        reports.add(body);
        return new JSONObject().put("reported", true);
    }

    private static JSONObject referralJson(Account a) throws Exception {
        return new JSONObject().put("referralCode", a.referralCode).put("referralsCount", a.referralsCount)
                .put("alreadyClaimed", a.referralClaimed).put("referrerBonusCoins", REFERRER_BONUS).put("refereeBonusCoins", REFEREE_BONUS);
    }

    private JSONObject claimReferral(Account a, JSONObject body) throws Exception {
        String code = body.optString("code", "").toUpperCase();
        Account referrer = null;
        for (Account other : accountsByEmail.values()) if (other.referralCode.equals(code)) referrer = other;
        if (referrer == null) throw new ApiError(404, "Invite code not found");
        if (referrer == a) throw new ApiError(400, "You cannot invite yourself!");
        if (a.referralClaimed) throw new ApiError(409, "You already redeemed an invite code");
        a.referralClaimed = true;
        a.gameCoins += REFEREE_BONUS;
        referrer.gameCoins += REFERRER_BONUS;
        referrer.referralsCount++;
        return new JSONObject().put("coinsAwarded", REFEREE_BONUS).put("referrerUsername", referrer.username);
    }

    private JSONObject store() throws Exception {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Integer> e : storePrices.entrySet()) items.put(new JSONObject().put("sku", e.getKey()).put("priceCoins", e.getValue()));
        return new JSONObject().put("items", items);
    }

    private JSONObject purchase(Account a, JSONObject body) throws Exception {
        String idem = body.optString("idempotencyKey", "");
        if (idempotent.containsKey(idem)) return idempotent.get(idem);
        Integer price = storePrices.get(body.optString("sku"));
        if (price == null) throw new ApiError(404, "Unknown item");
        int total = price * Math.max(1, body.optInt("quantity", 1));
        if (a.gameCoins < total) throw new ApiError(402, "Not enough AGS");
        a.gameCoins -= total;
        JSONObject res = new JSONObject().put("sku", body.optString("sku")).put("spent", total).put("gameCoins", a.gameCoins);
        if (!idem.isEmpty()) idempotent.put(idem, res);
        return res;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
