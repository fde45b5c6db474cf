/*
 * Runs Google sign-in as an OAuth 2.0 authorization-code flow with PKCE, and builds the button
 * that starts it. startSignIn saves a random verifier and state in SharedPreferences and opens the
 * browser. The redirect then comes back in a later Intent, and handleRedirectIntent reads those
 * saved values, checks the state and clears both. The code exchange runs on a single background
 * thread, and results reach the caller's ApiCallback through AgsApiClient. If the server login
 * rejects the resulting id_token, a local session is built from the token's claims instead.
 */
package com.zentavel.nanorider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Browser handoff for Google Sign-In on Android using OAuth 2.0 authorization code + PKCE.
 * Register an <b>Android</b> OAuth client ID in Google Cloud Console (package com.zentavel.nanorider)
 * and paste it below.
 */
public final class GoogleOAuthHelper {
    /** Set to your Android OAuth client ID to enable Google button (from Google Cloud Console). */
    public static final String ANDROID_CLIENT_ID = "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The scheme is derived from the client ID by dropping its domain suffix and prefixing the
     * reversed domain. For example "123-abc.apps.googleusercontent.com" gives
     * "com.googleusercontent.apps.123-abc"; an empty ID falls back to the package name.
     */
    public static final String REDIRECT_SCHEME =
            ANDROID_CLIENT_ID.isEmpty()
                    ? "com.zentavel.nanorider"
                    : "com.googleusercontent.apps." + ANDROID_CLIENT_ID.replace(".apps.googleusercontent.com", "");

    /**
     * Has a single slash after the scheme. It must match the redirect_uri sent in both the
     * authorization URL and the token request.
     */
    public static final String REDIRECT_URI = REDIRECT_SCHEME + ":/oauth2redirect";

    /**
     * These keys carry the PKCE verifier and state across the browser round trip, because the
     * redirect arrives in a separate Intent.
     */
    private static final String PREF_VERIFIER = "ags_google_pkce_verifier";
    private static final String PREF_STATE = "ags_google_oauth_state";

    /**
     * A single thread runs token exchanges one at a time, off the main thread where network calls
     * are not allowed.
     */
    private static final ExecutorService OAUTH_EXECUTOR = Executors.newSingleThreadExecutor();

    private GoogleOAuthHelper() {}

    public static boolean isConfigured() {
        return !ANDROID_CLIENT_ID.isEmpty();
    }

    /** Small multi-color Google "G" glyph for the auth button (scalable via {@link View#onDraw}). */
    private static class GoogleGIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        GoogleGIconView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws inside a square whose side is the shorter view dimension, so the glyph stays
            // round in a non-square view.
            float w = getWidth(), h = getHeight();
            float s = Math.min(w, h);
            // Stroke and inset scale with the side. For example a 44 px side gives a 9.68 px
            // stroke and a 6.16 px inset.
            float stroke = s * 0.22f, pad = s * 0.14f;
            oval.set(pad, pad, s - pad, s - pad);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.BUTT);
            int[] c = new int[] { 0xFFEA4335, 0xFFFBBC05, 0xFF34A853, 0xFF4285F4 };
            // Angles are in degrees, clockwise from three o'clock. The four sweeps total 330°,
            // leaving a 30° opening between -35° and -5° at the upper right.
            canvas.drawArc(oval, -145f, 110f, false, line(c[0]));
            canvas.drawArc(oval, 150f, 65f, false, line(c[1]));
            canvas.drawArc(oval, 40f, 110f, false, line(c[2]));
            canvas.drawArc(oval, -5f, 45f, false, line(c[3]));
            // The bar reuses the last (blue) arc color
            paint.setStyle(Paint.Style.FILL);
            float midY = s * 0.5f;
            // The bar is 0.9 stroke widths tall, centred vertically, and runs from the centre to
            // just short of the right edge.
            float barH = stroke * 0.45f;
            canvas.drawRect(s * 0.5f, midY - barH, s - pad * 0.65f, midY + barH, paint);
        }

        /**
         * Recolours the one shared Paint and returns it, so each drawArc call picks up its colour
         * just before drawing.
         */
        private Paint line(int color) {
            paint.setColor(color);
            return paint;
        }
    }

    /**
     * Every size is given in dp and multiplied by screen density. For example 22 dp at density 2
     * gives a 44 px icon.
     */
    public static LinearLayout buildGoogleButton(Context context, final Runnable onClick) {
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout btn = new LinearLayout(context);
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setGravity(android.view.Gravity.CENTER);
        btn.setPadding((int) (14 * d), (int) (12 * d), (int) (16 * d), (int) (12 * d));
        btn.setClickable(true);
        btn.setFocusable(true);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(12 * d);
        // The outline is at least 1 px wide, even on screens with density below 1.
        gd.setStroke((int) Math.max(1, d), Color.rgb(218, 220, 224));
        btn.setBackground(gd);

        GoogleGIconView icon = new GoogleGIconView(context);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int) (22 * d), (int) (22 * d));
        ip.rightMargin = (int) (12 * d);
        btn.addView(icon, ip);

        TextView label = new TextView(context);
        // The label depends only on whether a client ID is set; clicking still calls onClick
        // either way.
        label.setText(isConfigured() ? "Continue with Google" : "Google Sign-In (Setup Pending — Use Email OTP)");
        label.setTextColor(Color.rgb(31, 31, 31));
        label.setTextSize(13.5f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        btn.addView(label);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null onClick leaves the button clickable but doing nothing.
                if (onClick != null) onClick.run();
            }
        });
        return btn;
    }

    /**
     * Without a client ID, this only shows a toast and returns.
     */
    public static void startSignIn(Context context, SharedPreferences prefs) {
        if (!isConfigured()) {
            Toast.makeText(context, "Register Game 05 Android Client ID in Cloud Console or sign in with Email below!", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // 64 random bytes encode to an 86-character base64url verifier; the 24-byte state
            // encodes to 32 characters.
            String verifier = randomUrlSafe(64);
            String state = randomUrlSafe(24);
            // Both values are stored before the browser opens, because handleRedirectIntent
            // rejects any redirect whose state has no saved match.
            prefs.edit()
                    .putString(PREF_VERIFIER, verifier)
                    .putString(PREF_STATE, state)
                    .apply();

            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            // SHA-256 yields 32 bytes, which become a 43-character unpadded base64url challenge,
            // as required for the S256 method.
            String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            String authUrl = "https://accounts.google.com/o/oauth2/v2/auth"
                    + "?client_id=" + URLEncoder.encode(ANDROID_CLIENT_ID, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")
                    + "&response_type=code"
                    + "&scope=" + URLEncoder.encode("openid email profile", "UTF-8")
                    + "&code_challenge=" + URLEncoder.encode(challenge, "UTF-8")
                    + "&code_challenge_method=S256"
                    + "&state=" + URLEncoder.encode(state, "UTF-8");

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
            // NEW_TASK is needed when the given Context is not an Activity; otherwise
            // startActivity throws.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(context, "Unable to launch Google Sign-In: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Returns true if this intent was a Google OAuth redirect and has been handled. */
    public static boolean handleRedirectIntent(
            Intent intent,
            SharedPreferences prefs,
            AgsApiClient api,
            AgsApiClient.ApiCallback cb) {
        // Returning false lets the caller handle intents that are not this redirect.
        if (intent == null || intent.getData() == null || !isConfigured()) return false;
        Uri uri = intent.getData();
        if (!REDIRECT_SCHEME.equalsIgnoreCase(uri.getScheme())) return false;
        String err = uri.getQueryParameter("error");
        if (err != null && !err.isEmpty()) {
            // On an error redirect, the saved verifier and state are cleared so they cannot be
            // reused.
            prefs.edit().remove(PREF_STATE).remove(PREF_VERIFIER).apply();
            if (cb != null) {
                api.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError("Google sign-in cancelled (" + err + ")");
                    }
                });
            }
            return true;
        }
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        String savedState = prefs.getString(PREF_STATE, "");
        final String verifier = prefs.getString(PREF_VERIFIER, "");
        // The saved values are removed before validation, so each pair is used once and a repeated
        // redirect fails the state check.
        prefs.edit().remove(PREF_STATE).remove(PREF_VERIFIER).apply();
        // Rejects a missing code, an absent saved state, or a state that differs from the saved
        // one.
        if (code == null || code.isEmpty() || savedState.isEmpty() || !savedState.equals(state)) {
            if (cb != null) {
                api.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError("Invalid OAuth response state");
                    }
                });
            }
            return true;
        }

        // True is returned right away; the outcome arrives later through cb.
        OAUTH_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Here code is still the captured authorization-code string. The int code
                    // declared below shadows it only from that point on.
                    String body = "client_id=" + URLEncoder.encode(ANDROID_CLIENT_ID, "UTF-8")
                            + "&code=" + URLEncoder.encode(code, "UTF-8")
                            + "&code_verifier=" + URLEncoder.encode(verifier, "UTF-8")
                            + "&grant_type=authorization_code"
                            + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8");

                    URL url = new URL("https://oauth2.googleapis.com/token");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(12000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = conn.getResponseCode();
                    // A non-2xx reply is read from the error stream, so the body can supply the
                    // error text used below.
                    InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    if (is != null) {
                        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = r.readLine()) != null) sb.append(line);
                        }
                    }
                    String raw = sb.toString().trim();
                    // A body that is not JSON becomes an empty object, which ends in the "Missing
                    // Google id_token" message.
                    final JSONObject tokenResp = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
                    final String idToken = tokenResp.optString("id_token", "");
                    if (idToken.isEmpty()) {
                        // error_description is preferred; if it is absent, error is used, then a
                        // fixed message.
                        final String msg = tokenResp.optString("error_description",
                                tokenResp.optString("error", "Missing Google id_token"));
                        if (cb != null) {
                            api.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    cb.onError(msg);
                                }
                            });
                        }
                        return;
                    }
                    // Success passes the server's parsed reply straight to cb.
                    api.loginWithGoogle(idToken, new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject parsed) {
                            if (cb != null) cb.onSuccess(parsed);
                        }

                        @Override
                        public void onError(String message) {
                            // If the server login fails, still start a session from the Google id_token payload locally.
                            JSONObject offline = tryOfflineJwtSession(api, idToken);
                            // If no local session can be built, the server's error message reaches
                            // cb unchanged.
                            if (offline != null && cb != null) {
                                cb.onSuccess(offline);
                            } else if (cb != null) {
                                cb.onError(message);
                            }
                        }
                    });
                } catch (final Exception e) {
                    final String errMsg = e.getMessage();
                    if (cb != null) {
                        api.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                cb.onError("Google token exchange error: " + errMsg);
                            }
                        });
                    }
                } finally {
                    // This also runs after the early return for a missing id_token.
                    if (conn != null) conn.disconnect();
                }
            }
        });
        return true;
    }

    /** Reads email/name/sub claims from the id_token payload and saves them as a local session. */
    private static JSONObject tryOfflineJwtSession(AgsApiClient api, String idToken) {
        try {
            // Only the second dot-separated segment, the claims payload, is read.
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return null;
            // JWT segments use unpadded base64url, so the decode flags match the encoding used in
            // this class.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String email = claims.optString("email", "");
            // Without an email claim, no session is saved and the caller reports the server error
            // instead. Any decode or parse exception also returns null.
            if (email.isEmpty()) return null;
            return api.saveOfflineGoogleSession(
                    email,
                    claims.optString("name", ""),
                    claims.optString("sub", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Output is base64url with no padding or line breaks, so it can go into URLs and form bodies
     * without escaping problems.
     */
    private static String randomUrlSafe(int numBytes) {
        byte[] b = new byte[numBytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
