/*
 * Draws one game frame per GL callback. It first advances the shared track engine under that
 * object's lock, then derives the clear colour, field of view and an eased camera from the
 * engine's phase, biome and timers. It then draws, in this order, the floor, slingshot band,
 * finish and props, track items, the player's car and particles. All drawing goes through one
 * shader program and shares the vp, model and mvp scratch matrices, so each draw helper rebuilds
 * model and mvp before it emits. Meshes are read from assets into direct buffers keyed by id each
 * time the surface is created, and a unit cube and cylinder are built in code.
 */
package com.zentavel.nanorider;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer for the track, scenery, track items, the player vehicle and particles.
 *
 * Meshes are loaded from .m3d assets: a 4-byte header, a little-endian vertex count, then
 * 9 floats per vertex (x, y, z, nx, ny, nz, r, g, b) drawn as triangles.
 */
public class NanoRenderer3D implements GLSurfaceView.Renderer {

    /**
     * Pairs the interleaved float buffer of one loaded mesh with its vertex count. That count is
     * passed straight to glDrawArrays, and each vertex spans 9 floats, which is 36 bytes.
     */
    private static class MeshAsset {
        final FloatBuffer buf;
        final int vertexCount;
        MeshAsset(FloatBuffer b, int c) { buf = b; vertexCount = c; }
    }

    /**
     * The application context is kept, not the caller's context. It is used only to open mesh
     * assets.
     */
    private final Context ctx;
    /**
     * Read and updated each frame while holding this object's monitor, so the update and every
     * read in the render helpers see one consistent state.
     */
    private final NanoTrackEngine engine;
    private final SoundEngine sound;
    /**
     * Called once at the end of each frame, after the engine lock is released. A null value means
     * no callback.
     */
    private FrameListener frameListener;

    /**
     * Filled by loadAllM3dMeshes. An id whose asset failed to load is absent, and emitLoadedMesh
     * draws nothing for it.
     */
    private final Map<String, MeshAsset> meshes = new HashMap<>();

    // unit primitive buffers (x,y,z,nx,ny,nz,r,g,b)
    private FloatBuffer unitCubeBuf;
    /**
     * Holds 16 segments times 12 vertices, which is 192 vertices, each with the same 9-float
     * layout as the cube.
     */
    private FloatBuffer unitCylBuf;
    private int unitCylVerts;

    /**
     * Handles are looked up by name once the program is linked in onSurfaceCreated. Every draw
     * helper uploads to these same locations.
     */
    private int progMesh;
    private int uMvp, uModel, uLightDir, uCamPos, uTint;
    private int aPos, aNorm, aColor;

    /**
     * vp is proj times view and is recomputed each frame before any draw. model and mvp are
     * scratch shared by every draw helper, so a helper must finish emitting before the next one
     * overwrites them.
     */
    private final float[] view = new float[16];
    private final float[] proj = new float[16];
    private final float[] vp = new float[16];
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    /**
     * Left unnormalised here because the fragment shader normalises it.
     */
    private final float[] lightDir = {0.45f, 0.88f, -0.35f};

    /**
     * Zero only until the first surface creation. onDrawFrame falls back to a 16 ms step while it
     * is zero.
     */
    private long lastNs = 0L;
    /**
     * The eased camera position. Each frame it moves part of the way toward a target chosen by
     * game phase, and these values are only its starting point.
     */
    private float camX = 1.9f;
    private float camY = 2.8f;
    private float camZ = -5.5f;

    /**
     * Stored so onDrawFrame can rebuild the projection every frame as the FOV eases. The aspect is
     * replaced in onSurfaceChanged, and 0.56 applies only until then.
     */
    private float currentAspect = 0.56f;
    private float currentFov = 50f;

    /**
     * Takes the application context so the renderer keeps no reference to the caller's context.
     */
    public NanoRenderer3D(Context context, NanoTrackEngine trackEngine, SoundEngine soundEngine) {
        ctx = context.getApplicationContext();
        engine = trackEngine;
        sound = soundEngine;
    }

    /**
     * The listener is read without synchronisation at the end of each frame.
     */
    public void setFrameListener(FrameListener listener) { frameListener = listener; }

    /**
     * Receives one call per rendered frame on the GL thread.
     */
    public interface FrameListener { void onFrameTick(); }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Depth testing plus source-alpha blending lets the shadow, speed pad and particles fade
        // by the alpha of their tint.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The program is linked again on every surface creation, because GLSurfaceView calls
        // onSurfaceCreated whenever the EGL context is recreated and old handles are then invalid.
        progMesh = linkProgram(VS_MESH, FS_MESH);
        uMvp = GLES20.glGetUniformLocation(progMesh, "uMvp");
        uModel = GLES20.glGetUniformLocation(progMesh, "uModel");
        uLightDir = GLES20.glGetUniformLocation(progMesh, "uLightDir");
        uCamPos = GLES20.glGetUniformLocation(progMesh, "uCamPos");
        uTint = GLES20.glGetUniformLocation(progMesh, "uTint");
        aPos = GLES20.glGetAttribLocation(progMesh, "aPos");
        aNorm = GLES20.glGetAttribLocation(progMesh, "aNorm");
        aColor = GLES20.glGetAttribLocation(progMesh, "aColor");

        // Must run before the first onDrawFrame, since the emit helpers read the primitive buffers
        // and the mesh map.
        buildUnitPrimitives();
        loadAllM3dMeshes();
        // Setting this here means the first frame's dt measures only the time since setup.
        lastNs = System.nanoTime();
    }

    /**
     * Clears first, so a surface recreation reloads every mesh instead of mixing old and new
     * entries.
     */
    private void loadAllM3dMeshes() {
        meshes.clear();
        String[] ids = {
                "wheel_round",
                "car_sled_starter",
                "car_jeep_red",
                "car_roadster_blue",
                "car_monster_sky",
                "car_hyper_gold",
                "driver_tiny",
                "kenney_coin",
                "kenney_flag",
                "kenney_grass",
                "kenney_finish",
                "giant_snail",
                "giant_cat",
                "giant_toddler",
                "giant_carrot",
                "giant_scallion",
                "giant_mushroom",
                "terracotta_pot",
                "soda_can",
                "ramp_yellow",
                "battery_nitro",
                "dice_tower",
                "matchstick",
                "kibble_bowl",
                "sneaker",
                "armchair",
                "guitar",
                "barn_coop"
        };
        // Each asset is read as a 4-byte header, then a vertex count, then 36 bytes per vertex. An
        // exception on any id skips only that id, and the loop moves on to the next one.
        for (String id : ids) {
            try {
                InputStream is = ctx.getAssets().open(id + ".m3d");
                DataInputStream dis = new DataInputStream(is);
                // The header bytes are read only to advance the stream past them.
                byte[] magic = new byte[4];
                dis.readFully(magic);
                // The count is stored little-endian, but DataInputStream reads big-endian, so the
                // bytes are reversed. For example, bytes 24 00 00 00 read as 0x24000000 and
                // reverse to 36.
                int vc = Integer.reverseBytes(dis.readInt());
                // 9 floats times 4 bytes per vertex, so 36 vertices need 1296 bytes.
                byte[] data = new byte[vc * 36];
                dis.readFully(data);
                dis.close();
                // Android's glVertexAttribPointer needs a direct buffer. The order is set before
                // asFloatBuffer so the float view decodes little-endian values.
                ByteBuffer bb = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
                // Rewinding after put makes the float view start at the first vertex.
                bb.put(data).position(0);
                meshes.put(id, new MeshAsset(bb.asFloatBuffer(), vc));
            } catch (Exception ignored) {
                // mesh not critical — continue loading others
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Clamping to at least 1 keeps a zero-sized surface from dividing by zero in the aspect.
        // For example, 1080 by 1920 gives an aspect of 0.5625.
        GLES20.glViewport(0, 0, Math.max(1, width), Math.max(1, height));
        float aspect = (float) Math.max(1, width) / (float) Math.max(1, height);
        currentAspect = aspect;
        // Near and far planes of 0.35 and 195 are repeated in onDrawFrame, and both must change
        // together.
        Matrix.perspectiveM(proj, 0, currentFov, aspect, 0.35f, 195f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        // The time step is in seconds, for example 16.6 ms gives 0.0166. The first frame before
        // any setup uses a 16 ms step.
        float dt = lastNs == 0L ? 0.016f : (now - lastNs) / 1_000_000_000f;
        lastNs = now;

        // Holding the engine's monitor across both update and drawing means no other code that
        // locks the engine can change state mid-frame.
        synchronized (engine) {
            // Updating before reading means this frame draws the state it just computed.
            engine.update(dt, sound);
            // clear colour based on current biome
            if (engine.biome == NanoTrackEngine.Biome.LIVING_KITCHEN) {
                GLES20.glClearColor(0.84f, 0.77f, 0.68f, 1f);
            } else if (engine.biome == NanoTrackEngine.Biome.CAT_CORRIDOR) {
                GLES20.glClearColor(0.78f, 0.83f, 0.88f, 1f);
            } else {
                GLES20.glClearColor(0.45f, 0.76f, 0.98f, 1f);
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // The target is 58 during nitro, 46 while aiming, and 50 otherwise. The ease factor is
            // min(1, 7dt): at dt 0.016 it is 0.112, so going from 50 toward 58 the first step
            // moves about 0.9 degrees.
            float targetFov = 50f;
            if (engine.nitroTimer > 0f) targetFov = 58f;
            else if (engine.phase == NanoTrackEngine.GamePhase.AIMING) targetFov = 46f;
            currentFov = currentFov + (targetFov - currentFov) * Math.min(1f, 7f * dt);
            // Rebuilt every frame because currentFov changes, using the aspect saved by
            // onSurfaceChanged.
            Matrix.perspectiveM(proj, 0, currentFov, currentAspect, 0.35f, 195f);

            float targetCamX;
            float targetCamY;
            float targetCamZ;
            float lookX;
            float lookY;
            float lookZ;
            // Four camera modes are checked in order: showcase menu, menu or aiming at the start,
            // result orbit, and the race chase camera for every other phase.
            if (engine.showcaseDemo && engine.phase == NanoTrackEngine.GamePhase.MENU) {
                // Sways sideways by up to 3.1 units, with a period of 2π/0.0008, about 7.85
                // seconds.
                float drift = (float) Math.sin(System.currentTimeMillis() * 0.0008) * 3.1f;
                targetCamX = engine.carX + drift;
                targetCamY = 3.45f;
                targetCamZ = engine.carZ - 6.8f;
                lookX = engine.carX * 0.6f;
                lookY = 1.05f;
                lookZ = engine.carZ + 11f;
            } else if (engine.phase == NanoTrackEngine.GamePhase.MENU || engine.phase == NanoTrackEngine.GamePhase.AIMING) {
                // The orbit applies only in MENU, and the pull only while AIMING. For example, a
                // pullCharge of 1 moves the target z from -6.85 to -7.75.
                float orbit = engine.phase == NanoTrackEngine.GamePhase.MENU ? (float) Math.sin(System.currentTimeMillis() * 0.0012) * 0.38f : 0f;
                float pull = engine.phase == NanoTrackEngine.GamePhase.AIMING ? engine.pullCharge * 0.9f : 0f;
                targetCamX = 1.55f + orbit;
                targetCamY = 3.05f;
                targetCamZ = -6.85f - pull;
                lookX = 0f;
                lookY = 0.65f;
                lookZ = 5.5f;
            } else if (engine.phase == NanoTrackEngine.GamePhase.RESULT) {
                // The modulo wraps slowOrbit from 7.2 back to 0 every 12 seconds, so the target
                // jumps. The camera easing below spreads that jump over several frames.
                float slowOrbit = (System.currentTimeMillis() % 12000L) * 0.0006f;
                targetCamX = engine.carX + (float) Math.sin(slowOrbit) * 5.2f;
                targetCamY = 3.8f;
                targetCamZ = engine.carZ - 5.2f;
                lookX = engine.carX;
                lookY = 0.9f;
                lookZ = engine.carZ + 2.0f;
            } else {
                // Follows the car at 62% of its lateral offset and rises with its height. Nitro
                // pulls the camera 1.15 further back.
                float nitroPush = engine.nitroTimer > 0f ? 1.15f : 0f;
                targetCamX = 0.62f * engine.carX;
                targetCamY = 4.35f + engine.carY * 0.45f;
                targetCamZ = engine.carZ - 7.8f - nitroPush;
                lookX = 0.78f * engine.carX;
                lookY = 1.15f + engine.carY * 0.35f;
                lookZ = engine.carZ + 12.8f;
            }

            float shakeX = 0f;
            float shakeY = 0f;
            // Shake moves only the eye, not the look target. Its amplitude scales with
            // cameraShake, at 0.45 horizontally and 0.35 vertically.
            if (engine.cameraShake > 0f) {
                float shakePulse = engine.cameraShake;
                shakeX = (float) Math.sin(System.currentTimeMillis() * 0.09) * shakePulse * 0.45f;
                shakeY = (float) Math.cos(System.currentTimeMillis() * 0.11) * shakePulse * 0.35f;
            }

            // At 60 fps the factor is about 0.136 per frame. A dt of 0.118 s or more snaps
            // straight to the target.
            float camSmooth = Math.min(1f, dt * 8.5f);
            camX = camX + (targetCamX - camX) * camSmooth;
            camY = camY + (targetCamY - camY) * camSmooth;
            camZ = camZ + (targetCamZ - camZ) * camSmooth;

            // Shake is added after easing so it never accumulates into camX or camY.
            Matrix.setLookAtM(view, 0, camX + shakeX, camY + shakeY, camZ, lookX, lookY, lookZ, 0f, 1f, 0f);
            // Must come before any render helper, since each one computes mvp as vp times its
            // model.
            Matrix.multiplyMM(vp, 0, proj, 0, view, 0);

            GLES20.glUseProgram(progMesh);
            // Set once per frame because every draw uses the same program.
            GLES20.glUniform3fv(uLightDir, 1, lightDir, 0);
            // Receives the unshaken eased position, so specular and rim lighting do not jitter
            // with the shake.
            GLES20.glUniform3f(uCamPos, camX, camY, camZ);

            // Order matters for blending: translucent pieces such as the shadow and particles are
            // drawn after the surfaces beneath them, so blending mixes with colour already
            // written.
            renderFloorAndTrack();
            renderMatchstickSlingshot();
            renderFinishLineAndScenery();
            renderTrackItems();
            renderPlayerVehicle();
            renderParticles();
        }

        // Runs outside the synchronized block, so the listener never holds the engine's monitor.
        if (frameListener != null) frameListener.onFrameTick();
    }

    // ---- world ----

    private void renderFloorAndTrack() {
        // The visible z window runs from 24 behind the car, but not below -18, to 108 ahead, but
        // not past trackLength plus 60. For example, carZ 0 gives -18 to 108.
        float visStartZ = Math.max(-18f, engine.carZ - 24f);
        float visEndZ = Math.min(engine.trackLength + 60f, engine.carZ + 108f);

        if (engine.biome == NanoTrackEngine.Biome.LIVING_KITCHEN || engine.biome == NanoTrackEngine.Biome.CAT_CORRIDOR) {
            // wooden floor under the track
            float zC = (visStartZ + visEndZ) * 0.5f;
            // Adds 12 of margin on top of the window. For -18 to 108 this gives a centre of 45 and
            // a span of 138.
            float zSpan = visEndZ - visStartZ + 12f;
            drawUnitBox(0f, -0.30f, zC, 34f, 0.50f, zSpan, 0.74f, 0.48f, 0.24f, 1f);
            // plank slats stripe pattern across track
            for (float pz = (float) (Math.floor(visStartZ / 4f) * 4f); pz <= visEndZ; pz += 4f) {
                drawUnitBox(0f, -0.02f, pz, 11.4f, 0.03f, 0.12f, 0.56f, 0.34f, 0.14f, 1f);
            }
            // side walls
            drawUnitBox(-9.5f, 4.8f, zC, 0.80f, 10f, zSpan, 0.64f, 0.60f, 0.55f, 1f);
            drawUnitBox(9.5f, 4.8f, zC, 0.80f, 10f, zSpan, 0.64f, 0.60f, 0.55f, 1f);
            // skirting strips along the walls
            drawUnitBox(-9f, 0.4f, zC, 0.25f, 0.8f, zSpan, 0.95f, 0.94f, 0.91f, 1f);
            drawUnitBox(9f, 0.4f, zC, 0.25f, 0.8f, zSpan, 0.95f, 0.94f, 0.91f, 1f);
        } else {
            // track base with grass strips on both sides
            float zC = (visStartZ + visEndZ) * 0.5f;
            float zSpan = visEndZ - visStartZ + 12f;
            drawUnitBox(0f, -0.35f, zC, 10.6f, 0.60f, zSpan, 0.85f, 0.54f, 0.26f, 1f);
            drawUnitBox(-12.5f, -0.30f, zC, 14.5f, 0.65f, zSpan, 0.35f, 0.74f, 0.28f, 1f);
            drawUnitBox(12.5f, -0.30f, zC, 14.5f, 0.65f, zSpan, 0.35f, 0.74f, 0.28f, 1f);
            // grass patches along the lane sides
            for (float pz = (float) (Math.floor(visStartZ / 8f) * 8f); pz <= visEndZ; pz += 8f) {
                drawMesh("kenney_grass", -5.9f, 0.02f, pz, 0f, 0f, 0f, 1.3f);
                drawMesh("kenney_grass", 5.9f, 0.02f, pz + 3f, 0f, 180f, 0f, 1.3f);
            }
        }
    }

    private void renderMatchstickSlingshot() {
        // The pegs are skipped once the car is more than 24 past the start.
        if (engine.carZ > 24f) return;
        // two stick pegs
        drawMesh("matchstick", -3.2f, 0f, 1.35f, 0f, 0f, 0f, 1f);
        drawMesh("matchstick", 3.2f, 0f, 1.35f, 0f, 0f, 0f, 1f);

        // The band is drawn only while the car is within 2.2 of the start.
        if (engine.carZ < 2.2f) {
            // band drawn as a quadratic curve from peg to peg through the pulled car
            float pullZ = engine.carZ - 1.32f;
            float pullX = engine.carX;
            float endZ = 1.35f;
            float startX = -3.05f;
            float startZ = 1.35f;
            float prevX = startX;
            float prevY = 0.88f;
            float prevZ = startZ;
            int segments = 16;
            // Each step draws a cylinder from the previous point to the new one, so the 16 pieces
            // chain end to end.
            for (int i = 1; i <= segments; i++) {
                float t = (float) i / segments;
                float inv = 1f - t;
                float qx = inv * inv * startX + 2f * inv * t * pullX + t * t * 3.05f;
                float qy = 0.88f - (float) Math.sin(t * Math.PI) * 0.14f;
                float qz = inv * inv * startZ + 2f * inv * t * (pullZ - 0.45f) + t * t * endZ;
                drawRoundRopeSegment(prevX, prevY, prevZ, qx, qy, qz, 0.085f, 0.64f, 0.42f, 0.94f);
                prevX = qx;
                prevY = qy;
                prevZ = qz;
            }
        }
    }

    private void renderFinishLineAndScenery() {
        // finish line checker strip, arch and flags when near
        float finishDist = Math.abs(engine.trackLength - engine.carZ);
        // Shown while the car is within 105 of the finish, on either side of it.
        if (finishDist < 105f) {
            float fz = engine.trackLength;
            for (int i = -5; i <= 5; i++) {
                // There are 11 tiles from x -4.6 to 4.6. Adding 10 keeps the operand non-negative,
                // because Java's % returns -1 for odd negative numbers. Even i values are dark.
                boolean dark = (i + 10) % 2 == 0;
                drawUnitBox(i * 0.92f, 0.02f, fz, 0.92f, 0.04f, 1.4f,
                        dark ? 0.12f : 0.97f, dark ? 0.12f : 0.97f, dark ? 0.14f : 0.97f, 1f);
            }
            drawMesh("kenney_finish", 0f, 0f, fz, 0f, 0f, 0f, 0.78f);
            drawMesh("kenney_flag", -4.7f, 0f, fz, 0f, 0f, 0f, 3.2f);
            drawMesh("kenney_flag", 4.7f, 0f, fz, 0f, 180f, 0f, 3.2f);
        }

        // decorative props in view
        for (int i = 0; i < engine.props.size(); i++) {
            NanoTrackEngine.DecoProp prop = engine.props.get(i);
            float z = prop.z;
            float dz = z - engine.carZ;
            if (dz < -22f || dz > 105f) continue;
            switch (prop.type) {
                case 0:
                    // Type 0 is made of two boxes: a tall upright panel 6.2 high and a long bar 13
                    // deep.
                    drawUnitBox(prop.x, 3.1f, z, 1.15f, 6.2f, 0.34f, 0.60f, 0.38f, 0.22f, 1f);
                    drawUnitBox(prop.x, 4.10f, z + 0.15f, 0.24f, 0.30f, 13f, 0.50f, 0.30f, 0.18f, 1f);
                    break;
                case 1:
                    drawMesh("giant_carrot", prop.x, 0f, z, 16f, prop.rotY, 0f, prop.scale);
                    break;
                case 2:
                    drawMesh("giant_scallion", prop.x, 0f, z, 0f, prop.rotY, 0f, prop.scale);
                    break;
                case 3:
                    drawMesh("giant_mushroom", prop.x, 0f, z, 0f, prop.rotY, 0f, prop.scale);
                    break;
                case 4:
                    drawMesh("soda_can", prop.x, 0f, z, 0f, prop.rotY, 26f, prop.scale);
                    break;
                case 5:
                    drawMesh("armchair", prop.x, 0f, z, 0f, prop.rotY, 0f, prop.scale);
                    break;
                case 6:
                    drawMesh("kibble_bowl", prop.x, 0f, z, 0f, prop.rotY, 0f, prop.scale);
                    break;
                case 7:
                    drawMesh("guitar", prop.x, 0f, z, -12f, prop.rotY, 0f, prop.scale);
                    break;
                case 8:
                    drawMesh("terracotta_pot", prop.x, 0f, z, 0f, prop.rotY, 0f, prop.scale);
                    break;
                case 11:
                    // Ignores the prop's rotation and scale.
                    drawMesh("barn_coop", prop.x, 0f, z, 0f, 0f, 0f, 1f);
                    break;
                case 12:
                    // Type 12 is a large block centred 4.5 up, with a thin orange panel 2.6 in
                    // front of it.
                    drawUnitBox(prop.x, 4.5f, z, 10.5f, 9.0f, 5.0f, 0.82f, 0.78f, 0.74f, 1f);
                    drawUnitBox(prop.x, 2.6f, z - 2.6f, 4.2f, 3.2f, 0.35f, 0.98f, 0.55f, 0.14f, 1f);
                    break;
            }
        }
    }

    private void renderTrackItems() {
        // One timestamp drives the animations here that are not based on item.spin, so all such
        // items move in step.
        long now = System.currentTimeMillis();
        for (int i = 0; i < engine.items.size(); i++) {
            NanoTrackEngine.TrackItem item = engine.items.get(i);
            // Collected or smashed items are skipped, and the rest are culled from 10 behind to
            // 102 ahead.
            if (item.collected || item.smashed) continue;
            float z = item.z;
            float dz = z - engine.carZ;
            if (dz < -10f || dz > 102f) continue;

            switch (item.kind) {
                case COIN: {
                    // spin is treated as radians and turned into degrees of yaw. The height bobs
                    // 0.12 around 0.75 at 1.4 times the spin rate.
                    float ySpin = (float) Math.toDegrees(item.spin);
                    float floatY = 0.75f + (float) Math.sin(item.spin * 1.4f) * 0.12f;
                    // spinning, bobbing coin
                    drawMesh("kenney_coin", item.x, floatY, z, 0f, ySpin, 0f, 1.85f);
                    break;
                }
                case BATTERY_NITRO: {
                    // Spins 1.2 times faster than a coin and bobs 0.14 around 0.45.
                    float ySpin = (float) Math.toDegrees(item.spin * 1.2f);
                    float bob = 0.45f + (float) Math.sin(item.spin * 2f) * 0.14f;
                    // glow base underneath
                    drawUnitCyl(item.x, 0.02f, z, 0.65f, 0.02f, 0.75f, 0.32f, 0.98f, 0.55f);
                    // battery floats above the base
                    drawMesh("battery_nitro", item.x, bob, z, 18f, ySpin, 0f, 1.15f);
                    break;
                }
                case RAMP_JUMP:
                    drawMesh("ramp_yellow", item.x, 0f, z, 0f, 0f, 0f, 1f);
                    break;
                case SPILL_PUDDLE:
                    // two overlapping puddles
                    drawUnitCyl(item.x, 0.03f, z, 1.45f, 0.04f, 0.38f, 0.24f, 0.11f, 0.92f);
                    drawUnitCyl(item.x + 0.32f, 0.035f, z + 0.25f, 0.85f, 0.04f, 0.48f, 0.31f, 0.14f, 0.92f);
                    break;
                case TENNIS_BALL: {
                    // bouncing ball
                    float bob = 0.65f + Math.abs((float) Math.sin(now * 0.006 + item.phase)) * 0.65f;
                    drawUnitCyl(item.x, bob, z, 0.62f, 1.1f, 0.76f, 0.94f, 0.16f, 1f);
                    break;
                }
                case GIANT_SNAIL: {
                    // face the current direction of movement
                    float rotYS = (float) Math.cos(item.phase) * item.moveSpeed >= 0f ? 0f : 180f;
                    drawMesh("giant_snail", item.x, 0f, z, 0f, rotYS, 0f, 1.25f);
                    break;
                }
                case GIANT_CAT: {
                    float rotYC = (float) Math.cos(item.phase) * item.moveSpeed >= 0f ? 0f : 180f;
                    float bob = Math.abs((float) Math.sin(now * 0.008)) * 0.12f;
                    drawMesh("giant_cat", item.x, bob, z, 0f, rotYC, 0f, 1.15f);
                    break;
                }
                case GIANT_TODDLER: {
                    // Uses yaw ±90 instead of 0 or 180, plus a ±6 degree roll sway.
                    float rotYT = (float) Math.cos(item.phase) * item.moveSpeed >= 0f ? 90f : -90f;
                    float sway = (float) Math.sin(now * 0.008) * 6.0f;
                    drawMesh("giant_toddler", item.x, 0f, z, 0f, rotYT, sway, 1.05f);
                    break;
                }
                case GIANT_CARROT:
                    drawMesh("giant_carrot", item.x, 0.70f, z, 86f, 35f, 0f, 0.75f);
                    break;
                case SPEED_PAD:
                    // The pad base has alpha 0.96, and two opaque white stripes sit 0.4 ahead and
                    // behind it.
                    drawUnitBox(item.x, 0.04f, z, 2.1f, 0.05f, 2.4f, 0.08f, 0.85f, 0.92f, 0.96f);
                    drawUnitBox(item.x, 0.06f, z + 0.4f, 1.5f, 0.04f, 0.4f, 0.98f, 0.98f, 0.98f, 1f);
                    drawUnitBox(item.x, 0.06f, z - 0.4f, 1.5f, 0.04f, 0.4f, 0.98f, 0.98f, 0.98f, 1f);
                    break;
                case SLIPPER_SHOE: {
                    drawMesh("sneaker", item.x, 0f, z, 0f, 90f, 0f, 1.05f);
                    break;
                }
                case DICE_TOWER:
                    drawMesh("dice_tower", item.x, 0f, z, 0f, 0f, 0f, 1.05f);
                    break;
                case MAGNET_POWER: {
                    float spin = (float) Math.toDegrees(item.spin * 1.4f);
                    float bob = 0.85f + (float) Math.sin(item.spin * 2f) * 0.16f;
                    // A translucent base disc sits under a bar and two upright boxes, all bobbing
                    // together.
                    drawUnitCyl(item.x, 0.02f, z, 0.70f, 0.02f, 0.15f, 0.85f, 1.00f, 0.65f);
                    drawUnitBox(item.x, bob, z, 0.72f, 0.28f, 0.28f, 0.95f, 0.22f, 0.22f, 1f);
                    drawUnitBox(item.x - 0.26f, bob + 0.34f, z, 0.22f, 0.48f, 0.26f, 0.92f, 0.94f, 0.98f, 1f);
                    drawUnitBox(item.x + 0.26f, bob + 0.34f, z, 0.22f, 0.48f, 0.26f, 0.14f, 0.76f, 0.98f, 1f);
                    break;
                }
            }
        }
    }

    private void renderPlayerVehicle() {
        float px = engine.carX;
        float py = engine.carY;
        float pz = engine.carZ;

        // The shadow shrinks as the car rises: py 2 gives 0.68, and the floor of 0.45 is reached
        // near py 3.44. The scale also lowers the shadow's alpha.
        float shadowScale = Math.max(0.45f, 1.0f - py * 0.16f);
        drawUnitCyl(px, 0.02f, pz, 1.05f * shadowScale, 0.02f, 0f, 0f, 0f, 0.34f * shadowScale);
        // A wider green ring is drawn while the magnet timer runs.
        if (engine.magnetTimer > 0f) {
            drawUnitCyl(px, 0.04f, pz, 1.65f, 0.02f, 0.18f, 0.85f, 1.00f, 0.42f);
        }

        int tier = engine.getActiveCarTier();
        // Toggles every 70 ms while shieldFlashTimer is positive. Even intervals use the red tint.
        boolean invuln = engine.shieldFlashTimer > 0f && ((System.currentTimeMillis() / 70L % 2L) == 0L);
        float[] tint = invuln ? new float[]{1f, 0.45f, 0.45f, 1f} : new float[]{1f, 1f, 1f, 1f};

        // Translate, then roll about z, then pitch about x. Each part copies this matrix into
        // model and appends its local offset, so every part follows the car's pose.
        float[] carModel = new float[16];
        Matrix.setIdentityM(carModel, 0);
        Matrix.translateM(carModel, 0, px, py, pz);
        Matrix.rotateM(carModel, 0, engine.rollDeg, 0f, 0f, 1f);
        Matrix.rotateM(carModel, 0, engine.pitchDeg, 1f, 0f, 0f);

        // Tier 0 uses small, narrow wheels and tier 3 large, wide ones, with every other tier at
        // 1.15. The hub height scales with the wheel, for example 0.32 × 1.48 = 0.47 for tier 3.
        float wheelScale = 1.15f;
        if (tier == 0) wheelScale = 0.68f;
        if (tier == 3) wheelScale = 1.48f;

        float wheelX = 0.66f;
        if (tier == 0) wheelX = 0.62f;
        if (tier == 3) wheelX = 0.78f;
        float wheelY = 0.32f * wheelScale;
        float wheelZFront = tier == 0 ? 0.72f : 0.98f;
        float wheelZRear = tier == 0 ? -0.72f : -0.76f;
        float wheelSpinDeg = (float) Math.toDegrees(engine.wheelSpin);

        float[][] wheelOffsets = {
                {-wheelX, wheelY, wheelZFront},
                {wheelX, wheelY, wheelZFront},
                {-wheelX, wheelY, wheelZRear},
                {wheelX, wheelY, wheelZRear}
        };
        // The first two entries are the front wheels and the last two the rear ones. Negative x is
        // the left side.
        for (int w = 0; w < 4; w++) {
            System.arraycopy(carModel, 0, model, 0, 16);
            Matrix.translateM(model, 0, wheelOffsets[w][0], wheelOffsets[w][1], wheelOffsets[w][2]);
            // left wheels are mirrored and spin the other way
            if (wheelOffsets[w][0] < 0f) Matrix.rotateM(model, 0, 180f, 0f, 1f, 0f);
            Matrix.rotateM(model, 0, wheelOffsets[w][0] < 0f ? -wheelSpinDeg : wheelSpinDeg, 1f, 0f, 0f);
            Matrix.scaleM(model, 0, wheelScale, wheelScale, wheelScale);
            emitLoadedMesh("wheel_round", tint);
        }

        // Tier 0, and any tier outside 1 to 4, keeps the starter body at scale 1.
        String bodyMesh = "car_sled_starter";
        float bodyYOffset = 0f;
        float bodyScale = 1.0f;
        if (tier == 1) {
            bodyMesh = "car_jeep_red";
            bodyScale = 1.15f;
        } else if (tier == 2) {
            bodyMesh = "car_roadster_blue";
            bodyScale = 1.16f;
        } else if (tier == 3) {
            bodyMesh = "car_monster_sky";
            bodyYOffset = 0.22f;
            bodyScale = 1.24f;
        } else if (tier == 4) {
            bodyMesh = "car_hyper_gold";
            bodyScale = 1.18f;
        }
        System.arraycopy(carModel, 0, model, 0, 16);
        Matrix.translateM(model, 0, 0f, bodyYOffset, 0f);
        Matrix.scaleM(model, 0, bodyScale, bodyScale, bodyScale);
        emitLoadedMesh(bodyMesh, tint);

        // The driver sits at 0.14 on tier 0, 0.85 on tier 3, and 0.64 otherwise. The antenna below
        // is placed from this same height.
        float driverY = tier == 0 ? 0.14f : (tier == 3 ? 0.85f : 0.64f);
        float headZ = tier == 0 ? 0.0f : -0.15f;
        System.arraycopy(carModel, 0, model, 0, 16);
        Matrix.translateM(model, 0, 0f, driverY, headZ);
        Matrix.scaleM(model, 0, 0.96f, 0.96f, 0.96f);
        emitLoadedMesh("driver_tiny", tint);

        // antenna pole with a tip box, swaying with the wheels
        float lean = (float) Math.sin(engine.wheelSpin * 0.35f) * 3f;
        System.arraycopy(carModel, 0, model, 0, 16);
        Matrix.translateM(model, 0, 0.48f, driverY + 0.95f, -0.78f);
        Matrix.rotateM(model, 0, lean, 1f, 0f, 0f);
        Matrix.scaleM(model, 0, 0.045f, 1.55f, 0.045f);
        // The emitUnit helpers do not compute mvp themselves, so it is built here. These pieces
        // use fixed colours and do not pick up the shield tint.
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        emitUnitCylTint(0.18f, 0.20f, 0.22f, 1f);

        System.arraycopy(carModel, 0, model, 0, 16);
        // The tip follows the lean by a z shift of 0.02 per degree instead of a rotation.
        Matrix.translateM(model, 0, 0.48f, driverY + 1.74f, -0.78f + lean * 0.02f);
        Matrix.scaleM(model, 0, 0.16f, 0.16f, 0.16f);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        emitUnitBoxTint(0.96f, 0.20f, 0.18f, 1f);
    }

    private void renderParticles() {
        for (int i = 0; i < engine.particles.size(); i++) {
            NanoTrackEngine.Particle3D p = engine.particles.get(i);
            // Maps life to opacity: 0 gives 1, maxLife gives 0, and anything past maxLife is
            // clamped to 0. For example, life 0.3 with maxLife 1.2 gives 0.75.
            float alpha = Math.max(0f, 1f - p.life / p.maxLife);
            drawUnitBox(p.x, p.y, p.z, p.size, p.size, p.size, p.r, p.g, p.b, alpha);
        }
    }

    // ---- draw helpers ----

    private void drawMesh(String id, float px, float py, float pz, float rotX, float rotY, float rotZ, float uniformScale) {
        // Builds the model as translate, then yaw, then pitch, then roll, skipping zero angles.
        // The white tint leaves the mesh's vertex colours unchanged.
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, px, py, pz);
        if (rotY != 0f) Matrix.rotateM(model, 0, rotY, 0f, 1f, 0f);
        if (rotX != 0f) Matrix.rotateM(model, 0, rotX, 1f, 0f, 0f);
        if (rotZ != 0f) Matrix.rotateM(model, 0, rotZ, 0f, 0f, 1f);
        Matrix.scaleM(model, 0, uniformScale, uniformScale, uniformScale);
        float[] white = {1f, 1f, 1f, 1f};
        emitLoadedMesh(id, white);
    }

    /**
     * Expects the caller to have set model, and computes mvp itself. A missing id returns before
     * any GL call.
     */
    private void emitLoadedMesh(String id, float[] tint) {
        MeshAsset asset = meshes.get(id);
        if (asset == null) {
            // skip meshes that failed to load
            return;
        }
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0);
        GLES20.glUniform4fv(uTint, 1, tint, 0);
        int stride = 36;
        // The buffer's position at the moment of each pointer call sets where that attribute
        // starts: float 0 for position, 3 for normal and 6 for colour. A stride of 36 bytes steps
        // one vertex.
        asset.buf.position(0);
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, stride, asset.buf);
        GLES20.glEnableVertexAttribArray(aPos);
        asset.buf.position(3);
        GLES20.glVertexAttribPointer(aNorm, 3, GLES20.GL_FLOAT, false, stride, asset.buf);
        GLES20.glEnableVertexAttribArray(aNorm);
        asset.buf.position(6);
        GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, stride, asset.buf);
        GLES20.glEnableVertexAttribArray(aColor);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, asset.vertexCount);
    }

    /**
     * The unit cylinder's axis is y. Yaw turns it toward the segment's horizontal direction, and
     * 90 plus pitch tips y onto the segment. For a segment along +z, yaw 0 and pitch 0 rotate y
     * onto z. Length is stretched 5%, with a minimum of 0.05, so neighbours overlap.
     */
    private void drawRoundRopeSegment(float ax, float ay, float az, float bx, float by, float bz, float radius, float r, float g, float b) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, (ax + bx) * 0.5f, (ay + by) * 0.5f, (az + bz) * 0.5f);
        Matrix.rotateM(model, 0, yaw, 0f, 1f, 0f);
        Matrix.rotateM(model, 0, 90f + pitch, 1f, 0f, 0f);
        Matrix.scaleM(model, 0, radius * 2f, Math.max(0.05f, length * 1.05f), radius * 2f);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        emitUnitCylTint(r, g, b, 1f);
    }

    private void drawUnitBox(float px, float py, float pz, float sx, float sy, float sz, float r, float g, float b, float a) {
        // The cube spans ±0.5, so the scale is the full size and py is the centre. For example, y
        // -0.30 with height 0.5 puts the top at -0.05.
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, px, py, pz);
        Matrix.scaleM(model, 0, sx, sy, sz);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        emitUnitBoxTint(r, g, b, a);
    }

    private void drawUnitCyl(float px, float py, float pz, float radius, float height, float r, float g, float b, float a) {
        // The unit radius is 0.5, hence radius × 2. The height is the full height centred on py.
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, px, py, pz);
        Matrix.scaleM(model, 0, radius * 2f, height, radius * 2f);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        emitUnitCylTint(r, g, b, a);
    }

    private void emitUnitBoxTint(float r, float g, float b, float a) {
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0);
        GLES20.glUniform4f(uTint, r, g, b, a);
        int stride = 36;
        unitCubeBuf.position(0);
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, stride, unitCubeBuf);
        GLES20.glEnableVertexAttribArray(aPos);
        unitCubeBuf.position(3);
        GLES20.glVertexAttribPointer(aNorm, 3, GLES20.GL_FLOAT, false, stride, unitCubeBuf);
        GLES20.glEnableVertexAttribArray(aNorm);
        unitCubeBuf.position(6);
        GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, stride, unitCubeBuf);
        GLES20.glEnableVertexAttribArray(aColor);
        // 6 faces × 2 triangles × 3 vertices gives 36.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);
    }

    private void emitUnitCylTint(float r, float g, float b, float a) {
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0);
        GLES20.glUniform4f(uTint, r, g, b, a);
        int stride = 36;
        unitCylBuf.position(0);
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, stride, unitCylBuf);
        GLES20.glEnableVertexAttribArray(aPos);
        unitCylBuf.position(3);
        GLES20.glVertexAttribPointer(aNorm, 3, GLES20.GL_FLOAT, false, stride, unitCylBuf);
        GLES20.glEnableVertexAttribArray(aNorm);
        unitCylBuf.position(6);
        GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, stride, unitCylBuf);
        GLES20.glEnableVertexAttribArray(aColor);
        // Same attribute setup as the cube, but drawing unitCylVerts vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, unitCylVerts);
    }

    private void buildUnitPrimitives() {
        float s = 0.5f;
        // Six floats per vertex, position then normal. The expansion below adds white colour so
        // that only the tint sets a primitive's colour.
        float v[] = {
                -s, -s, s, 0, 0, 1, s, -s, s, 0, 0, 1, s, s, s, 0, 0, 1, -s, -s, s, 0, 0, 1, s, s, s, 0, 0, 1, -s, s, s, 0, 0, 1,
                s, -s, -s, 0, 0, -1, -s, -s, -s, 0, 0, -1, -s, s, -s, 0, 0, -1, s, -s, -s, 0, 0, -1, -s, s, -s, 0, 0, -1, s, s, -s, 0, 0, -1,
                -s, s, s, 0, 1, 0, s, s, s, 0, 1, 0, s, s, -s, 0, 1, 0, -s, s, s, 0, 1, 0, s, s, -s, 0, 1, 0, -s, s, -s, 0, 1, 0,
                -s, -s, -s, 0, -1, 0, s, -s, -s, 0, -1, 0, s, -s, s, 0, -1, 0, -s, -s, -s, 0, -1, 0, s, -s, s, 0, -1, 0, -s, -s, s, 0, -1, 0,
                s, -s, s, 1, 0, 0, s, -s, -s, 1, 0, 0, s, s, -s, 1, 0, 0, s, -s, s, 1, 0, 0, s, s, -s, 1, 0, 0, s, s, s, 1, 0, 0,
                -s, -s, -s, -1, 0, 0, -s, -s, s, -1, 0, 0, -s, s, s, -1, 0, 0, -s, -s, -s, -1, 0, 0, -s, s, s, -1, 0, 0, -s, s, -s, -1, 0, 0
        };
        float[] buf = new float[36 * 9];
        for (int i = 0; i < 36; i++) {
            buf[i * 9] = v[i * 6];
            buf[i * 9 + 1] = v[i * 6 + 1];
            buf[i * 9 + 2] = v[i * 6 + 2];
            buf[i * 9 + 3] = v[i * 6 + 3];
            buf[i * 9 + 4] = v[i * 6 + 4];
            buf[i * 9 + 5] = v[i * 6 + 5];
            buf[i * 9 + 6] = 1f;
            buf[i * 9 + 7] = 1f;
            buf[i * 9 + 8] = 1f;
        }
        // Native order suits a buffer filled from Java floats, unlike the little-endian mesh
        // files.
        unitCubeBuf = ByteBuffer.allocateDirect(buf.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        unitCubeBuf.put(buf).position(0);

        // 16 segments, each with a side quad and a top and bottom cap triangle
        int segments = 16;
        // 12 vertices per segment: 6 for the side quad and 3 for each cap.
        unitCylVerts = segments * 12;
        float[] cyl = new float[unitCylVerts * 9];
        int cIdx = 0;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            float x0 = (float) (0.5 * Math.cos(a0));
            float z0 = (float) (0.5 * Math.sin(a0));
            float x1 = (float) (0.5 * Math.cos(a1));
            float z1 = (float) (0.5 * Math.sin(a1));
            // One mid-angle normal per side face gives flat-shaded facets.
            float nx = (float) Math.cos((a0 + a1) * 0.5);
            float nz = (float) Math.sin((a0 + a1) * 0.5);
            cIdx = putCV(cyl, cIdx, x0, -0.5f, z0, nx, 0f, nz);
            cIdx = putCV(cyl, cIdx, x1, -0.5f, z1, nx, 0f, nz);
            cIdx = putCV(cyl, cIdx, x1, 0.5f, z1, nx, 0f, nz);
            cIdx = putCV(cyl, cIdx, x0, -0.5f, z0, nx, 0f, nz);
            cIdx = putCV(cyl, cIdx, x1, 0.5f, z1, nx, 0f, nz);
            cIdx = putCV(cyl, cIdx, x0, 0.5f, z0, nx, 0f, nz);
            // Each cap triangle fans from the centre of the top or bottom face.
            cIdx = putCV(cyl, cIdx, 0f, 0.5f, 0f, 0f, 1f, 0f);
            cIdx = putCV(cyl, cIdx, x0, 0.5f, z0, 0f, 1f, 0f);
            cIdx = putCV(cyl, cIdx, x1, 0.5f, z1, 0f, 1f, 0f);
            cIdx = putCV(cyl, cIdx, 0f, -0.5f, 0f, 0f, -1f, 0f);
            cIdx = putCV(cyl, cIdx, x1, -0.5f, z1, 0f, -1f, 0f);
            cIdx = putCV(cyl, cIdx, x0, -0.5f, z0, 0f, -1f, 0f);
        }
        unitCylBuf = ByteBuffer.allocateDirect(cyl.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        unitCylBuf.put(cyl).position(0);
    }

    /**
     * Writes one 9-float vertex with white colour and returns the index just past it.
     */
    private int putCV(float[] cyl, int cIdx, float x, float y, float z, float nx, float ny, float nz) {
        cyl[cIdx] = x;
        cyl[cIdx + 1] = y;
        cyl[cIdx + 2] = z;
        cyl[cIdx + 3] = nx;
        cyl[cIdx + 4] = ny;
        cyl[cIdx + 5] = nz;
        cyl[cIdx + 6] = 1f;
        cyl[cIdx + 7] = 1f;
        cyl[cIdx + 8] = 1f;
        return cIdx + 9;
    }

    /**
     * The caller is onSurfaceCreated, which looks up uniforms and attributes on the returned
     * handle.
     */
    private int linkProgram(String vs, String fs) {
        int v = compile(GLES20.GL_VERTEX_SHADER, vs);
        int f = compile(GLES20.GL_FRAGMENT_SHADER, fs);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, v);
        GLES20.glAttachShader(p, f);
        GLES20.glLinkProgram(p);
        return p;
    }

    private int compile(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        return s;
    }

    /**
     * Passes the world-space normal and position to the fragment shader for lighting. Clip
     * position uses the combined uMvp.
     */
    private static final String VS_MESH =
            "uniform mat4 uMvp;uniform mat4 uModel;" +
                    "attribute vec3 aPos;attribute vec3 aNorm;attribute vec3 aColor;" +
                    "varying vec3 vNormal;varying vec3 vColor;varying vec3 vWorldPos;" +
                    "void main() {" +
                    "  vNormal = normalize(mat3(uModel) * aNorm);" +
                    "  vColor = aColor;" +
                    "  vWorldPos = (uModel * vec4(aPos, 1.0)).xyz;" +
                    "  gl_Position = uMvp * vec4(aPos, 1.0);" +
                    "}";

    /**
     * Light = colour × (0.42 + 0.24·hemisphere + 0.55·diffuse), plus specular and rim, then times
     * the tint and clamped. An upward face under lightDir has L.y ≈ 0.839, so its factor is about
     * 1.12. Alpha comes only from uTint.
     */
    private static final String FS_MESH =
            "precision mediump float;" +
                    "uniform vec3 uLightDir;uniform vec3 uCamPos;uniform vec4 uTint;" +
                    "varying vec3 vNormal;varying vec3 vColor;varying vec3 vWorldPos;" +
                    "void main() {" +
                    "  vec3 N = normalize(vNormal);" +
                    "  vec3 L = normalize(uLightDir);" +
                    "  vec3 V = normalize(uCamPos - vWorldPos);" +
                    "  vec3 H = normalize(L + V);" +
                    "  float hemi = 0.5 + 0.5 * N.y;" +
                    "  float diff = max(dot(N, L), 0.0);" +
                    "  float spec = pow(max(dot(N, H), 0.0), 22.0) * 0.28;" +
                    "  float rim = pow(1.0 - max(dot(N, V), 0.0), 2.5) * 0.14;" +
                    "  vec3 lit = vColor * (0.42 + 0.24 * hemi + diff * 0.55) + vec3(spec + rim);" +
                    "  lit *= uTint.rgb;" +
                    "  gl_FragColor = vec4(clamp(lit, 0.0, 1.0), uTint.a);" +
                    "}";
}
