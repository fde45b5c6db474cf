package com.zentavel.nanorider;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;

import agsserver.AgsServerStandIn;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Runs MainActivity on Robolectric as the app joins it: the renderer's frame methods do the GL
 * thread's part, and the HUD is drawn (which sets its touch rectangles) before it is touched.
 */
final class Harness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final NanoHudView hud;
    final NanoTrackEngine engine;
    final NanoRenderer3D renderer;
    final SharedPreferences prefs;
    private final Bitmap frameBuffer;

    private Harness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        hud = field(activity, "hud");
        engine = field(activity, "engine");
        renderer = field(activity, "renderer");
        prefs = field(activity, "prefs");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, hud.getWidth(), hud.getHeight());
        frameBuffer = Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888);
        draw();
    }

    /** The app's preferences, to set what an earlier session left before a launch. */
    static SharedPreferences savedPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ags_nano_rider_v1", 0);
    }

    /** Starts the game server's stand-in and points the app at it through the server address setting. */
    static AgsServerStandIn startServer() {
        try {
            AgsServerStandIn server = new AgsServerStandIn();
            new AgsApiClient(savedPrefs()).setServerUrl(server.url());
            return server;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static Harness launch() {
        return new Harness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Launches and goes past the splash and, on a first launch, the guide's SKIP. */
    static Harness launchToMenu() {
        Harness h = launch();
        h.passSplash();
        if (h.hud.activeScreen == NanoHudView.Screen.ONBOARDING) h.tap("rOnboardSkip");
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = findField(owner.getClass(), name);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            findField(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    NanoHudView.HudActions actions() { return field(hud, "actions"); }

    /** What the app's SoundPool played, as Robolectric records it. */
    ShadowSoundPool soundPool() { return shadowOf((SoundPool) field(field(activity, "sound"), "pool")); }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void draw() {
        hud.draw(new Canvas(frameBuffer));
        idle();
    }

    /** The texts the HUD draws now, as Robolectric's canvas records them. */
    String drawnText() {
        Canvas canvas = new Canvas(frameBuffer);
        hud.draw(canvas);
        idle();
        ShadowLegacyCanvas record = (ShadowLegacyCanvas) shadowOf(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < record.getTextHistoryCount(); i++) texts.append(record.getDrawnTextEvent(i).text).append('\n');
        return texts.toString();
    }

    /** The splash ends on the first draw after 1650 ms; its start is set back instead of waiting. */
    void passSplash() {
        setField(hud, "splashStartMs", 0L);
        draw();
        draw();
    }

    /** One GL frame, about 16 ms after the last one, then the main looper's posted work. */
    void frame() {
        try { Thread.sleep(16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        renderer.onDrawFrame(null);
        idle();
    }

    /** Runs frames until the condition holds; fails after the timeout. */
    void framesUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in frames");
            frame();
        }
    }

    /** Waits for work on the network threads to come back through the main looper. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Signs in by email through the app's client, as the auth dialog does, reading the code the server sent. */
    void signIn(AgsServerStandIn server, String email) {
        AgsApiClient api = field(activity, "api");
        api.requestLoginOtp(email, null);
        await(() -> server.otpFor(email) != null);
        api.verifyOtp(email, server.otpFor(email), false, null);
        await(api::isOnlineSession);
    }

    RectF rect(String name) { return field(hud, name); }

    RectF rect(String name, int index) { return ((RectF[]) field(hud, name))[index]; }

    void tap(String name) { draw(); tapAt(rect(name)); }

    void tap(String name, int index) { draw(); tapAt(rect(name, index)); }

    void tapAt(RectF r) {
        if (r.isEmpty()) throw new AssertionError("button not drawn");
        tapAt(r.centerX(), r.centerY());
    }

    void tapAt(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        draw();
    }

    void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        hud.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A point of the menu that no drawn button covers, where a touch begins the aim. */
    float[] freeSpot() {
        draw();
        for (float y = hud.getHeight() * 0.3f; y < hud.getHeight() * 0.7f; y += 10f) {
            for (float x = 20f; x < hud.getWidth() - 20f; x += 10f) {
                if (!coveredByButton(x, y)) return new float[]{x, y};
            }
        }
        throw new AssertionError("no free spot on the menu");
    }

    private boolean coveredByButton(float x, float y) {
        for (Field f : NanoHudView.class.getDeclaredFields()) {
            f.setAccessible(true);
            try {
                Object v = f.get(hud);
                if (v instanceof RectF && ((RectF) v).contains(x, y)) return true;
                if (v instanceof RectF[]) for (RectF r : (RectF[]) v) if (r != null && r.contains(x, y)) return true;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** A menu touch that hits no button, a drag down by dragPx, and the lift. */
    void launchRace(float dragPx) {
        float[] p = freeSpot();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_MOVE, p[0], p[1] + dragPx);
        touch(MotionEvent.ACTION_UP, p[0], p[1] + dragPx);
        idle();
    }

    /** Runs the race's frames until the result. */
    void raceToResult() {
        framesUntil(() -> engine.phase == NanoTrackEngine.GamePhase.RESULT, 60_000);
        draw();
    }

    /** Closes the activity as Android does when the player leaves, and launches it again. */
    Harness relaunch() {
        controller.pause().stop().destroy();
        return launch();
    }
}
