/*
 * Wraps a JSON-over-HTTP game backend for the nano-rider game. It covers sign-in by one-time code
 * or Google token, cloud save sync, match submission, the store, the leaderboard spotlight and
 * referral codes. Session and sync state live in volatile fields mirrored into SharedPreferences;
 * the constructor loads them once and they are written back whenever they change. Network methods
 * queue work on one single-thread executor, so calls run in submission order. Each call goes
 * through request(), which adds the bearer token, normalizes the response body and replays the
 * call after a successful token refresh on 401. Results reach ApiCallback on the main thread
 * through postSuccess and postError.
 */
package com.zentavel.nanorider;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgsApiClient {
    /**
     * Used in every game-scoped path and sent as the x-game-slug header on each request.
     */
    private static final String GAME_SLUG = "nano-rider";
    /**
     * Sent in the body of the verify and Google sign-in calls; the x-client-type header uses a
     * different fixed value.
     */
    private static final String CLIENT_TYPE = "ANDROID";

    /** Six hours: launch auto-sync interval and spotlight cache lifetime. */
    private static final long AUTO_SYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /**
     * Holds the session, the sync state, the spotlight cache (lb_spot_ keys), the referral cache
     * and the pending snapshot, all under separate keys.
     */
    private final SharedPreferences prefs;
    /**
     * One worker thread, so queued calls never overlap. A sync queued right after a sign-in call
     * therefore runs only after persistSession has stored the new tokens.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These fields are written on the executor thread and read from the main thread; volatile
     * makes each write visible across the two.
     */
    private volatile String serverUrl;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String accountEmail;
    private volatile String accountUsername;
    private volatile String accountUserId;
    private volatile int cloudCoins;
    /**
     * Zero means no server save version is known yet; syncGameProgress then leaves baseVersion out
     * of its body.
     */
    private volatile int saveVersion;
    /**
     * Zero means never synced, so the elapsed time in the auto-sync checks is huge and both
     * thresholds pass.
     */
    private volatile long lastSyncMs;
    /**
     * Set through savePendingSnapshot with markDirty and cleared only after a successful
     * syncGameProgress.
     */
    private volatile boolean cloudDirty;

    /**
     * Both methods are invoked on the main looper. syncWallet and fetchReferralInfo return without
     * calling either one when there is no online session.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject result);
        void onError(String message);
    }

    /**
     * Each field falls back to an empty or zero default when its key is absent, so a fresh install
     * starts signed out with no sync history.
     */
    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
        this.serverUrl = prefs.getString("ags_server_url", "https://api.northwind.example");
        this.accessToken = prefs.getString("ags_access_token", "");
        this.refreshToken = prefs.getString("ags_refresh_token", "");
        this.accountEmail = prefs.getString("ags_email", "");
        this.accountUsername = prefs.getString("ags_username", "");
        this.accountUserId = prefs.getString("ags_user_id", "");
        this.cloudCoins = prefs.getInt("ags_cloud_coins", 0);
        this.saveVersion = prefs.getInt("ags_save_version", 0);
        this.lastSyncMs = prefs.getLong("ags_last_sync_ms", 0L);
        this.cloudDirty = prefs.getBoolean("ags_cloud_dirty", false);
    }

    public boolean isCloudDirty() {
        return cloudDirty;
    }

    public int getSaveVersion() {
        return saveVersion;
    }

    public long getLastSyncMs() {
        return lastSyncMs;
    }

    /** Signed in with a backend session rather than a local-only Google session. */
    public boolean isOnlineSession() {
        // Offline Google sessions store an access token that begins with offline_google_. The
        // prefix is what separates them from tokens issued by the backend. isLoggedIn runs first,
        // so startsWith never sees a null token.
        return isLoggedIn() && !accessToken.startsWith("offline_google_");
    }

    /**
     * A null snapshot is ignored. With markDirty false only the stored snapshot is replaced, and
     * the dirty flag keeps whatever value it had.
     */
    public void savePendingSnapshot(JSONObject snapshot, boolean markDirty) {
        if (snapshot == null) {
            return;
        }
        android.content.SharedPreferences.Editor editor = prefs.edit()
                .putString("ags_pending_snapshot", snapshot.toString());
        if (markDirty) {
            cloudDirty = true;
            editor.putBoolean("ags_cloud_dirty", true);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }


    /**
     * Returns false for guests and offline Google sessions, so launch sync is only attempted with
     * backend tokens.
     */
    public boolean shouldAutoSyncOnLaunch() {
        if (!isOnlineSession()) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastSyncMs;
        // Dirty data waits 10 minutes, clean data 6 hours. Example: last sync 15 minutes ago gives
        // true when dirty and false when clean.
        return cloudDirty ? elapsed > (10L * 60L * 1000L) : elapsed > AUTO_SYNC_INTERVAL_MS;
    }

    /**
     * Requires both an online session and unsynced changes.
     */
    public boolean shouldFlushOnStop() {
        if (!isOnlineSession() || !cloudDirty) {
            return false;
        }
        // Example: dirty and last synced 4 minutes ago gives false; at 6 minutes it gives true.
        return System.currentTimeMillis() - lastSyncMs > (5L * 60L * 1000L);
    }



    public boolean isLoggedIn() {
        // Needs both a token and an email. An offline Google session saved with a null or blank
        // email therefore counts as signed out.
        return accessToken != null && !accessToken.isEmpty() && accountEmail != null && !accountEmail.isEmpty();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }


    public String getServerUrl() {
        return serverUrl;
    }

    public String getEmail() {
        return accountEmail;
    }

    public String getUsername() {
        return accountUsername;
    }

    public String getUserId() {
        return accountUserId;
    }

    public int getCloudCoins() {
        return cloudCoins;
    }

    /** Runs UI callbacks on the main thread. */
    public void postToMain(Runnable runnable) {
        if (runnable != null) {
            mainHandler.post(runnable);
        }
    }

    /** Backend base URL; accepts only http(s) URLs with a host. */
    public boolean setServerUrl(String url) {
        if (url == null) {
            return false;
        }
        // Strips trailing slashes so request() can append paths that start with a slash. Example:
        // a URL ending in "//" is stored with no trailing slash.
        String trimmed = url.trim().replaceAll("/+$", "");
        String lower = trimmed.toLowerCase(Locale.US);
        // The scheme check is case-insensitive, but the stored URL keeps the casing the caller
        // typed.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        String rest = trimmed.substring(trimmed.indexOf("://") + 3);
        if (rest.isEmpty() || rest.contains(" ")) {
            return false;
        }
        try {
            // java.net.URL throws on malformed input, and the catch turns that into false. A
            // parsed URL with an empty host is also rejected.
            URL parsed = new URL(trimmed);
            if (parsed.getHost() == null || parsed.getHost().trim().isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // The field and the stored preference change only after every check has passed; a rejected
        // URL leaves the old value in place.
        serverUrl = trimmed;
        prefs.edit().putString("ags_server_url", serverUrl).apply();
        return true;
    }

    /**
     * Clears tokens and identity only. Cloud coins, save version, last-sync time, the dirty flag
     * and the spotlight and referral caches stay stored.
     */
    public void signOut() {
        accessToken = "";
        refreshToken = "";
        accountEmail = "";
        accountUsername = "";
        accountUserId = "";
        prefs.edit()
                .remove("ags_access_token")
                .remove("ags_refresh_token")
                .remove("ags_email")
                .remove("ags_username")
                .remove("ags_user_id")
                .apply();
    }

    /**
     * Unauthenticated. No session is stored, so the caller still has to finish sign-in through
     * verifyOtp.
     */
    public void requestRegister(String email, String username, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("username", username);
                JSONObject result = request("POST", "/auth/register", body, false);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void requestLoginOtp(String email, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // A null email throws inside the try, and the failure reaches onError through
                // postError.
                body.put("email", email.trim());
                JSONObject result = request("POST", "/auth/login", body, false);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * On success persistSession stores the tokens and refreshes the wallet before the callback is
     * posted. Getters read inside onSuccess therefore already show the new account.
     */
    public void verifyOtp(String email, String code, boolean trustDevice, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());
                body.put("code", code.trim());
                body.put("clientType", CLIENT_TYPE);
                JSONObject result = request("POST", "/auth/verify", body, false);
                persistSession(result);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /** Google id_token → backend session + cloud wallet/progress. */
    public void loginWithGoogle(String idToken, ApiCallback cb) {
        // Same flow as verifyOtp: the Google id token is exchanged for backend tokens, stored, and
        // the wallet is refreshed before the callback.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("idToken", idToken);
                body.put("clientType", CLIENT_TYPE);
                JSONObject result = request("POST", "/auth/google", body, false);
                persistSession(result);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /** Local-only Google session without backend tokens. */
    public JSONObject saveOfflineGoogleSession(String email, String displayName, String googleId) {
        // Runs on the caller thread and makes no network call. A null email becomes empty, which
        // leaves isLoggedIn false.
        String safeEmail = email != null ? email.trim() : "";
        // A blank display name falls back to the text before the first @ of the email, and to
        // "Rider" when the email has no @.
        String safeName = displayName != null && !displayName.trim().isEmpty()
                ? displayName.trim()
                : (safeEmail.contains("@") ? safeEmail.split("@")[0] : "Rider");
        String safeId = googleId != null && !googleId.trim().isEmpty()
                ? googleId.trim()
                : "google_local";
        // The prefixed token is what isOnlineSession and getWebProfileUrl check to keep this
        // session off authenticated endpoints.
        accessToken = "offline_google_" + safeId;
        refreshToken = "";
        accountEmail = safeEmail;
        accountUsername = safeName;
        accountUserId = safeId;
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();
        // Builds a result shaped like a backend sign-in response, with a user object plus an
        // offline flag, so callers can treat both paths alike.
        JSONObject user = new JSONObject();
        try {
            user.put("id", accountUserId);
            user.put("email", accountEmail);
            user.put("username", accountUsername);
            JSONObject offline = new JSONObject();
            offline.put("user", user);
            offline.put("offline", true);
            return offline;
        } catch (Exception e) {
            // Falls back to an empty object if building the JSON fails; the session fields above
            // are stored either way.
            return new JSONObject();
        }
    }

    /** Dashboard when signed in, auth page when guest/offline. */
    public String getWebProfileUrl() {
        // The base is fixed; the trailing-slash trim keeps the joined path to a single slash.
        String base = "https://northwind.example";
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // Same test as isOnlineSession: backend sessions get the dashboard path, guests and
        // offline Google sessions get the auth path.
        boolean inCloud = isLoggedIn() && !accessToken.startsWith("offline_google_");
        return base + (inCloud ? "/dashboard" : "/auth");
    }

    public void syncGameProgress(String gameSlug, JSONObject saveData, ApiCallback cb) {
        // The offline check runs on the caller thread, and its error is posted without queuing any
        // work.
        if (!isOnlineSession()) {
            postError(cb, "Offline mode — saved locally");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // The server-facing fields come from the save: unlockedStage defaults to 1, and
                // highScore is sent as bestScore with a default of 0.
                body.put("unlockedStage", saveData.optInt("unlockedStage", 1));
                body.put("bestScore", saveData.optInt("highScore", 0));
                // baseVersion is sent only once a successful sync has stored a positive version.
                if (saveVersion > 0) {
                    body.put("baseVersion", saveVersion);
                }
                body.put("saveData", saveData);
                // The path uses the gameSlug argument, while the other game calls use the fixed
                // GAME_SLUG.
                JSONObject result = request("PUT", "/games/" + gameSlug + "/progress", body, true);
                // Missing response fields keep the current values, so a reply without gameCoins or
                // saveVersion leaves them unchanged.
                int remoteCoins = result.optInt("gameCoins", cloudCoins);
                int remoteVersion = result.optInt("saveVersion", saveVersion);
                long nowMs = System.currentTimeMillis();
                cloudCoins = remoteCoins;
                saveVersion = remoteVersion;
                lastSyncMs = nowMs;
                // The only place the dirty flag is cleared; a failed request leaves it set, so the
                // auto-sync checks keep firing.
                cloudDirty = false;
                prefs.edit()
                        .putInt("ags_cloud_coins", cloudCoins)
                        .putInt("ags_save_version", saveVersion)
                        .putLong("ags_last_sync_ms", lastSyncMs)
                        .putBoolean("ags_cloud_dirty", false)
                        .apply();
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void syncWallet(ApiCallback cb) {
        // Returns without posting anything, so the callback is never invoked for guests.
        if (!isOnlineSession()) {
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject result = request("GET", "/games/" + GAME_SLUG + "/progress", null, true);
                // Only the coin balance is read from the progress response; the save version is
                // not touched.
                cloudCoins = result.optInt("gameCoins", cloudCoins);
                prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Runs two calls in order: start creates a match and returns an id and token, and submit
     * reports the result against them.
     */
    public void submitNanoMatch(
            int score,
            int durationMs,
            int level,
            int distanceMeters,
            int coinsCollected,
            int diamondsHit,
            int carTier,
            ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Not signed in online to AGS Cloud");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject startBody = new JSONObject();
                startBody.put("mode", "SOLO");
                JSONObject meta = new JSONObject();
                meta.put("platform", "android");
                meta.put("game", GAME_SLUG);
                meta.put("level", level);
                startBody.put("metadata", meta);
                JSONObject startRes = request("POST", "/matches/" + GAME_SLUG + "/start", startBody, true);
                String matchId = startRes.optString("matchId", "");
                String matchToken = startRes.optString("matchToken", "");
                // If either value is missing the submit call is skipped and the error goes to the
                // callback.
                if (matchId.isEmpty() || matchToken.isEmpty()) {
                    postError(cb, "Invalid match start response");
                    return;
                }
                JSONObject submitBody = new JSONObject();
                submitBody.put("matchId", matchId);
                submitBody.put("matchToken", matchToken);
                // Scores are clamped at 0 and durations raised to at least 5000 ms. Example: a
                // 3200 ms run is reported as 5000.
                submitBody.put("score", Math.max(0, score));
                submitBody.put("durationMs", Math.max(5000, durationMs));
                // A fresh key on each call; request() also copies it into the Idempotency-Key
                // header.
                submitBody.put("idempotencyKey", "tr-" + UUID.randomUUID().toString());
                JSONObject stats = new JSONObject();
                stats.put("level", level);
                stats.put("distanceMeters", distanceMeters);
                stats.put("coinsCollected", coinsCollected);
                stats.put("diamondsHit", diamondsHit);
                stats.put("carTier", carTier);
                submitBody.put("stats", stats);
                JSONObject submitRes = request("POST", "/matches/" + GAME_SLUG + "/submit", submitBody, true);
                // syncWalletInternal swallows its own failures, so a wallet refresh error cannot
                // turn a successful submit into onError.
                syncWalletInternal();
                postSuccess(cb, submitRes);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void fetchStoreItems(ApiCallback cb) {
        executor.execute(() -> {
            try {
                // Unauthenticated, so guests can browse the store. A bare JSON array response
                // reaches the callback wrapped under "items".
                JSONObject result = request("GET", "/games/" + GAME_SLUG + "/store", null, false);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void purchaseStoreItem(String sku, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to AGS Cloud first");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("sku", sku);
                // Buys one unit per call, with a new idempotency key each time, so two separate
                // taps send two distinct keys.
                body.put("quantity", 1);
                body.put("idempotencyKey", "tr-buy-" + UUID.randomUUID().toString());
                JSONObject result = request("POST", "/wallet/games/" + GAME_SLUG + "/purchases", body, true);
                syncWalletInternal();
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void reportRetentionEvent(JSONObject body, ApiCallback cb) {
        executor.execute(() -> {
            try {
                // The token is attached only for a backend session; otherwise the event is sent
                // anonymously.
                JSONObject result = request("POST", "/telemetry/event", body, isOnlineSession());
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void fetchLeaderboard(ApiCallback callback) {
        // Shortcut for the DAILY spotlight with local score 0 and no forced refresh.
        fetchChampionSpotlight("DAILY", 0, false, callback);
    }

    /** True when stale/missing cache should trigger a background refresh (DAILY default). */
    public boolean shouldAutoRefreshSpotlight(String period) {
        // Same normalization as the other spotlight methods, so all of them share cache keys.
        // Example: "weekly" reads lb_spot_ts_WEEKLY.
        String key = period == null || period.isEmpty() ? "DAILY" : period.toUpperCase(Locale.US);
        long lastMs = prefs.getLong("lb_spot_ts_" + key, 0L);
        // A missing timestamp reads as 0, so a period never fetched always asks for a refresh.
        return System.currentTimeMillis() - lastMs > AUTO_SYNC_INTERVAL_MS;
    }

    public long getSpotlightLastUpdatedMs(String period) {
        String key = period == null || period.isEmpty() ? "DAILY" : period.toUpperCase(Locale.US);
        return prefs.getLong("lb_spot_ts_" + key, 0L);
    }

    public JSONObject getCachedSpotlight(String period) {
        try {
            String key = period == null || period.isEmpty() ? "DAILY" : period.toUpperCase(Locale.US);
            String raw = prefs.getString("lb_spot_json_" + key, "");
            // Returns null when nothing is cached, when the text does not start with "{" or when
            // parsing fails.
            if (raw != null && raw.startsWith("{")) {
                return new JSONObject(raw);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Fetches the leaderboard spotlight for a period and caches the response. */
    public void fetchChampionSpotlight(String period, int localScore, boolean forceRefresh, ApiCallback cb) {
        // Normalized on the caller thread so the query parameter and the cache keys match what the
        // read methods use.
        final String normalizedPeriod = period == null || period.isEmpty() ? "DAILY" : period.toUpperCase(Locale.US);
        executor.execute(() -> {
            try {
                StringBuilder path = new StringBuilder();
                path.append("/leaderboards/").append(GAME_SLUG).append("/spotlight");
                path.append("?period=").append(normalizedPeriod);
                int safeLocal = Math.max(0, localScore);
                path.append("&localScore=").append(safeLocal);
                // The user id is added only for a backend session and is URI-encoded because it
                // goes into the query string.
                if (accountUserId != null && !accountUserId.isEmpty() && isOnlineSession()) {
                    path.append("&userId=").append(Uri.encode(accountUserId));
                }
                // Guests and offline sessions are sent as "Guest".
                String name = "Guest";
                if (isOnlineSession() && accountUsername != null && !accountUsername.isEmpty()) {
                    name = accountUsername;
                }
                path.append("&username=").append(Uri.encode(name));
                if (forceRefresh) {
                    path.append("&refresh=1");
                }
                // Sent without a token even when signed in; identity travels only in the query
                // parameters.
                JSONObject result = request("GET", path.toString(), null, false);
                // The response and the fetch time are cached per period. A failed fetch leaves the
                // previous cache and timestamp untouched.
                prefs.edit()
                        .putString("lb_spot_json_" + normalizedPeriod, result.toString())
                        .putLong("lb_spot_ts_" + normalizedPeriod, System.currentTimeMillis())
                        .apply();
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void updateChampionMessage(String period, String message, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to edit your Champion message");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // A null period becomes DAILY; any other value is sent as given, without the
                // upper-casing the spotlight methods apply.
                body.put("period", period != null ? period : "DAILY");
                body.put("message", message != null ? message.trim() : "");
                JSONObject result = request("POST", "/leaderboards/" + GAME_SLUG + "/champion-message", body, true);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void reportChampionMessage(String period, String reason, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("period", period != null ? period : "DAILY");
                body.put("reason", reason != null ? reason : "inappropriate");
                // Unauthenticated, so reports also work for guests; the reason defaults to
                // "inappropriate".
                JSONObject result = request("POST", "/leaderboards/" + GAME_SLUG + "/report-message", body, false);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Runs synchronously on whichever executor task calls it. It exists to finish a wallet refresh
     * before that task posts its own callback.
     */
    private void syncWalletInternal() {
        try {
            if (!isOnlineSession()) {
                return;
            }
            // The /wallet response is discarded; only the progress call that follows updates the
            // stored coins.
            request("GET", "/wallet", null, true);
            JSONObject progress = request("GET", "/games/" + GAME_SLUG + "/progress", null, true);
            cloudCoins = progress.optInt("gameCoins", cloudCoins);
            prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Tokens may arrive nested under "tokens" or at the top level. In the nested form a missing
     * key keeps the old value; in the top-level form empty strings are ignored.
     */
    private void persistSession(JSONObject result) {
        JSONObject user = result.optJSONObject("user");
        JSONObject tokens = result.optJSONObject("tokens");
        if (tokens != null) {
            accessToken = tokens.optString("accessToken", accessToken);
            refreshToken = tokens.optString("refreshToken", refreshToken);
        } else {
            String at = result.optString("accessToken", "");
            String rt = result.optString("refreshToken", "");
            if (!at.isEmpty()) {
                accessToken = at;
            }
            if (!rt.isEmpty()) {
                refreshToken = rt;
            }
        }
        // A missing user object, or missing fields in it, keep the stored identity.
        if (user != null) {
            accountEmail = user.optString("email", accountEmail);
            accountUsername = user.optString("username", accountUsername);
            accountUserId = user.optString("id", accountUserId);
        }
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();
        // Runs after the new token is stored, so the wallet calls authenticate as the newly
        // signed-in account.
        syncWalletInternal();
    }

    private JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        HttpURLConnection connection = null;
        try {
            // Paths begin with "/" and may carry a query string, which is why setServerUrl strips
            // trailing slashes.
            URL url = new URL(serverUrl + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // 7 s to connect and 10 s to read; a timeout throws and reaches the caller's onError.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("x-client-type", "mobile-android");
            connection.setRequestProperty("x-game-slug", GAME_SLUG);
            // Any idempotencyKey in the body is mirrored into the Idempotency-Key header.
            if (body != null && body.has("idempotencyKey")) {
                connection.setRequestProperty("Idempotency-Key", body.optString("idempotencyKey"));
            }
            if (authenticated && accessToken != null && !accessToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // Only requests with a body write output; GET calls pass null and send none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(payload);
                outputStream.close();
            }

            int code = connection.getResponseCode();
            // Non-2xx responses read the error stream, which can be null; in that case raw stays
            // empty.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String raw = "";
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks and the lines are joined, which leaves JSON content
                // intact.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                raw = sb.toString().trim();
            }

            JSONObject result;
            // Every reply becomes an object: an array is wrapped as {"items": [...]}, an object is
            // used as is, and anything else becomes {"raw": text}. An empty body gives {"raw":
            // ""}. Malformed JSON that starts with "{" throws to the caller.
            if (raw.startsWith("[")) {
                result = new JSONObject();
                result.put("items", new JSONArray(raw));
            } else if (raw.startsWith("{")) {
                result = new JSONObject(raw);
            } else {
                result = new JSONObject();
                result.put("raw", raw);
            }

            // On a 401 for an authenticated call that has a refresh token, the token is refreshed
            // and the same method, path and body are sent again. The refresh call is
            // unauthenticated, so it never enters this branch.
            if (code == 401 && authenticated && refreshToken != null && !refreshToken.isEmpty()) {
                if (!"/auth/refresh".equals(path)) {
                    if (tryRefreshToken()) {
                        connection.disconnect();
                        return request(method, path, body, true);
                    }
                }
            }
            if (code < 200 || code >= 300) {
                // Uses the server's "message" field when present, otherwise text like "HTTP 500".
                // Thrown exceptions reach callers' onError through e.getMessage().
                String message = result.optString("message", "HTTP " + code);
                throw new Exception(message);
            }
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts tokens at the top level or nested under "tokens", and keeps the old refresh token if
     * none comes back. Returns false on any exception or when no access token is returned.
     */
    private boolean tryRefreshToken() {
        try {
            JSONObject body = new JSONObject();
            body.put("refreshToken", refreshToken);
            JSONObject result = request("POST", "/auth/refresh", body, false);
            String at = result.optString("accessToken", "");
            String rt = result.optString("refreshToken", "");
            if (at.isEmpty() && result.has("tokens")) {
                JSONObject tokens = result.optJSONObject("tokens");
                if (tokens != null) {
                    at = tokens.optString("accessToken", "");
                    if (rt.isEmpty()) {
                        rt = tokens.optString("refreshToken", "");
                    }
                }
            }
            if (!at.isEmpty()) {
                accessToken = at;
                if (!rt.isEmpty()) {
                    refreshToken = rt;
                }
                // Only the tokens are written; identity fields are left as they were.
                prefs.edit()
                        .putString("ags_access_token", accessToken)
                        .putString("ags_refresh_token", refreshToken)
                        .apply();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void postSuccess(ApiCallback cb, JSONObject result) {
        // A null callback makes the call fire-and-forget, as showInviteAndProfileDialog does with
        // fetchReferralInfo.
        if (cb == null) {
            return;
        }
        mainHandler.post(() -> cb.onSuccess(result));
    }

    private void postError(ApiCallback cb, String message) {
        if (cb == null) {
            return;
        }
        // A null message, such as an exception thrown without one, is shown as "Network error".
        mainHandler.post(() -> cb.onError(message != null ? message : "Network error"));
    }

    public void shutdown() {
        // Per ExecutorService, execute calls made after this throw RejectedExecutionException on
        // the caller thread.
        executor.shutdown();
    }

    /**
     * These read values cached by fetchReferralInfo; before the first fetch they return 0, 100, 50
     * and false.
     */
    public int getReferralsCount() { return prefs.getInt("ags_referrals_count", 0); }
    public int getReferrerBonus() { return prefs.getInt("ags_ref_inviter_bonus", 100); }
    public int getRefereeBonus() { return prefs.getInt("ags_ref_claimer_bonus", 50); }
    public boolean isReferralClaimed() { return prefs.getBoolean("ags_ref_claimed", false); }

    public void fetchReferralInfo(ApiCallback cb) {
        // Returns silently for guests, so the cached referral values stay at their previous state.
        if (!isOnlineSession()) return;
        executor.execute(() -> {
            try {
                JSONObject resp = request("GET", "/users/me/referral", null, true);
                prefs.edit()
                        .putString("ags_referral_code", resp.optString("referralCode", getReferralCode()))
                        .putInt("ags_referrals_count", resp.optInt("referralsCount", 0))
                        .putBoolean("ags_ref_claimed", resp.optBoolean("alreadyClaimed", false))
                        .putInt("ags_ref_inviter_bonus", resp.optInt("referrerBonusCoins", 100))
                        .putInt("ags_ref_claimer_bonus", resp.optInt("refereeBonusCoins", 50))
                        .apply();
                postSuccess(cb, resp);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void claimReferralCode(String code, String gameSlug, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to redeem invite codes");
            return;
        }
        // Uppercases the code and keeps only A-Z and 0-9. Example: " ab-12 cd " becomes "AB12CD".
        // Codes shorter than 4 characters are rejected before any network call.
        String normalizedCode = code == null ? "" : code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (normalizedCode.length() < 4) {
            postError(cb, "Enter a valid invite code");
            return;
        }
        String ownCode = getReferralCode();
        // The self-invite check compares against the cached code or one derived on the spot,
        // ignoring case.
        if (!ownCode.isEmpty() && normalizedCode.equalsIgnoreCase(ownCode)) {
            postError(cb, "You cannot invite yourself!");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("code", normalizedCode);
                if (gameSlug != null && !gameSlug.isEmpty()) {
                    body.put("gameSlug", gameSlug);
                }
                JSONObject resp = request("POST", "/users/me/referral/claim", body, true);
                // The claimed flag is set only after the server accepts the claim.
                prefs.edit().putBoolean("ags_ref_claimed", true).apply();
                postSuccess(cb, resp);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public String getReferralCode() {
        // A cached code, stored by fetchReferralInfo or by an earlier derivation, is returned
        // first.
        String cached = prefs.getString("ags_referral_code", "");
        if (!cached.isEmpty()) return cached;
        // Derive a code from the account email when none is cached
        if (!isLoggedIn()) return "";
        // The derived code is cached, so later calls return the same value even if the email
        // changes.
        String derived = generateEmailCode(accountEmail, accountUserId);
        prefs.edit().putString("ags_referral_code", derived).apply();
        return derived;
    }

    // Email prefix (3-6 chars) + 4 base-36 chars from a SHA-256 of "id:email"
    private static String generateEmailCode(String email, String id) {
        try {
            String localPart = email != null && email.contains("@")
                    ? email.split("@")[0] : (email != null ? email : "PLAYER");
            String clean = localPart.toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (clean.length() > 6) clean = clean.substring(0, 6);
            while (clean.length() < 3) clean += "X";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String seed = (id != null ? id : "") + ":" + (email != null ? email.toLowerCase() : "");
            byte[] hash = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
            // Masking with 0xFFFFFFFFL turns the signed int into an unsigned value, so the modulo
            // never sees a negative number.
            long num = ByteBuffer.wrap(hash, 0, 4).getInt() & 0xFFFFFFFFL;
            String digits = Long.toString(num % 1_679_616L, 36).toUpperCase();
            while (digits.length() < 4) digits = "0" + digits;
            String code = clean + digits;
            return code.length() > 12 ? code.substring(0, 12) : code;
        } catch (Throwable err) {
            // Any failure, such as a missing SHA-256 provider, yields the same fixed code.
            return "AGSINVITE";
        }
    }

    /**
     * Shows the invite + web profile dialog in the game.
     */
    public void showInviteAndProfileDialog(android.content.Context ctx, String gameSlug, String gameName, ApiCallback onClaimedCb) {
        // Starts a background referral refresh but builds the text from the current cache, so the
        // dialog may show older counts or default bonuses. It builds views and shows a dialog, so
        // it must be called on the main thread.
        fetchReferralInfo(null);
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(ctx, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Invite Friends & Web Profile");
        
        android.widget.LinearLayout layout = new android.widget.LinearLayout(ctx);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);
        
        android.widget.TextView tv = new android.widget.TextView(ctx);
        // getReferralCode may derive and cache a code here if none is stored.
        tv.setText("YOUR INVITE CODE: " + getReferralCode() + "\n"
                + "Share to earn +" + getReferrerBonus() + " AGS per friend "
                + "(friend gets +" + getRefereeBonus() + " AGS).\n"
                + "Friends invited: " + getReferralsCount());
        tv.setTextColor(android.graphics.Color.rgb(110, 231, 183));
        tv.setPadding(0, 0, 0, 20);
        layout.addView(tv);
        
        final android.widget.EditText input = new android.widget.EditText(ctx);
        input.setHint(isReferralClaimed() ? "Friend invite already redeemed ✓" : "Enter friend's invite code");
        // Once the claimed flag is set, the field is disabled and its hint shows the redeemed
        // state.
        input.setEnabled(!isReferralClaimed());
        input.setTextColor(android.graphics.Color.WHITE);
        input.setHintTextColor(android.graphics.Color.GRAY);
        input.setSingleLine(true);
        layout.addView(input);
        
        b.setView(layout);
        
        b.setPositiveButton("CLAIM CODE", (dialog, which) -> {
            // Checked again at tap time, in case a claim finished while the dialog was open.
            if (isReferralClaimed()) return;
            String codeStr = input.getText().toString().trim().toUpperCase();
            // claimReferralCode normalizes the text again and checks session, length and
            // self-invite before any request. Its callbacks arrive on the main thread, so the
            // Toasts are shown from the UI thread.
            claimReferralCode(codeStr, gameSlug, new ApiCallback() {
                @Override public void onSuccess(JSONObject r) {
                    // Falls back to the cached referee bonus when the response has no coinsAwarded
                    // value.
                    int bonus = r.optInt("coinsAwarded", getRefereeBonus());
                    android.widget.Toast.makeText(ctx,
                        "+" + bonus + " AGS claimed from @"
                                + r.optString("referrerUsername", "friend"),
                        android.widget.Toast.LENGTH_LONG).show();
                    if (onClaimedCb != null) onClaimedCb.onSuccess(r);
                }
                @Override public void onError(String m) {
                    android.widget.Toast.makeText(ctx,
                        m != null ? m : "Invite failed",
                        android.widget.Toast.LENGTH_LONG).show();
                    if (onClaimedCb != null) onClaimedCb.onError(m);
                }
            });
        });
        
        b.setNeutralButton("SHARE INVITE", (dialog, which) -> {
            try {
                String code = getReferralCode();
                String shareMsg = "Join me in "
                        + gameName + " (Northwind Arcade)! Use my invite code "
                        + code + " to get +" + getRefereeBonus() + " bonus AGS! "
                        + getWebProfileUrl();
                android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(android.content.Intent.EXTRA_SUBJECT, gameName + " — Invite " + code);
                send.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                android.content.Intent chooser = android.content.Intent.createChooser(send, "Share Invite Code");
                // NEW_TASK lets startActivity work when ctx is not an Activity; any failure is
                // swallowed and the dialog simply closes.
                chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(chooser);
            } catch (Throwable err) { }
        });
        
        b.setNegativeButton("WEB PROFILE", (dialog, which) -> {
            try {
                // Opens the dashboard or auth page chosen by getWebProfileUrl at tap time.
                android.content.Intent i = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, android.net.Uri.parse(getWebProfileUrl()));
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable ex) { }
        });
        
        b.show();
    }
}
