/*
 * Paints coin-themed artwork onto an Android Canvas: a single coin, or a pack illustration whose
 * layout and glow depend on a tier number. drawPackArt paints a tinted glow first and then
 * composes private helpers (pouch, vase, chest, coin stacks, loose coins, sparkles) in a fixed
 * back-to-front order, so later shapes cover earlier ones. All helpers share one static Paint and
 * mutate its style, color, shader and stroke width. Each helper sets every attribute it relies on
 * before drawing and clears any gradient shader after use.
 */
package com.zentavel.nanorider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class CoinArtRenderer {
    /**
     * Shared by every draw call and never reset as a whole. Any gradient shader must be cleared
     * before a solid-color draw, because an attached shader overrides the paint's color.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CoinArtRenderer() {
    }

    /**
     * Draws one standalone coin of radius r by delegating directly to the same coin helper the
     * pack art uses.
     */
    public static void drawAgsCoin(Canvas canvas, float cx, float cy, float r) {
        drawCoin(canvas, cx, cy, r);
    }


    /**
     * Tier picks the scene: any value of 0 or below draws the pouch, 1 the coin stacks, 2 the
     * vase, and 3 or above the chest. Every offset and size is a fraction of r, so the art scales
     * with r; the glow reaches 1.15 r, slightly beyond r.
     */
    public static void drawPackArt(Canvas canvas, float cx, float cy, float r, int tier) {
        // Paired with the restore at the end, so the canvas state is returned as it was received.
        canvas.save();
        int glow = tier >= 3 ? Color.argb(125, 250, 204, 21)
                : tier == 2 ? Color.argb(105, 245, 158, 11)
                : tier == 1 ? Color.argb(90, 56, 189, 248)
                : Color.argb(75, 251, 191, 36);
        paint.setStyle(Paint.Style.FILL);
        // Fades from the tier color at the center to fully transparent at the edge, giving a soft
        // halo behind the art.
        paint.setShader(new RadialGradient(cx, cy, r * 1.15f, glow, Color.argb(0, 15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r * 1.15f, paint);
        paint.setShader(null);

        // The three loose coins are drawn after the pouch so they sit in front of its lower right
        // side.
        if (tier <= 0) {
            drawPouch(canvas, cx - r * 0.16f, cy + r * 0.04f, r * 0.52f);
            drawCoin(canvas, cx + r * 0.34f, cy + r * 0.28f, r * 0.23f);
            drawCoin(canvas, cx + r * 0.14f, cy + r * 0.38f, r * 0.21f);
            drawCoin(canvas, cx + r * 0.48f, cy + r * 0.06f, r * 0.18f);
        } else if (tier == 1) {
            drawCoinStack(canvas, cx - r * 0.42f, cy + r * 0.42f, r * 0.25f, 4);
            drawCoinStack(canvas, cx + r * 0.02f, cy + r * 0.45f, r * 0.27f, 6);
            drawCoinStack(canvas, cx + r * 0.44f, cy + r * 0.40f, r * 0.23f, 5);
            drawSparkle(canvas, cx - r * 0.56f, cy - r * 0.36f, r * 0.14f, Color.rgb(254, 240, 138));
            drawSparkle(canvas, cx + r * 0.54f, cy - r * 0.28f, r * 0.13f, Color.rgb(125, 211, 252));
        } else if (tier == 2) {
            drawTreasureVase(canvas, cx - r * 0.08f, cy + r * 0.08f, r * 0.62f);
            drawCoinStack(canvas, cx + r * 0.48f, cy + r * 0.44f, r * 0.21f, 6);
            drawCoinStack(canvas, cx - r * 0.54f, cy + r * 0.45f, r * 0.20f, 4);
            drawSparkle(canvas, cx + r * 0.38f, cy - r * 0.48f, r * 0.17f, Color.rgb(253, 224, 71));
            drawSparkle(canvas, cx - r * 0.44f, cy - r * 0.35f, r * 0.14f, Color.WHITE);
        } else {
            // The side stacks are drawn before the chest so the chest overlaps them, and the two
            // loose coins come after it so they sit in front.
            drawCoinStack(canvas, cx - r * 0.62f, cy + r * 0.44f, r * 0.22f, 7);
            drawCoinStack(canvas, cx + r * 0.62f, cy + r * 0.44f, r * 0.22f, 7);
            drawRoyalChest(canvas, cx, cy + r * 0.12f, r * 0.66f);
            drawCoin(canvas, cx - r * 0.24f, cy + r * 0.48f, r * 0.19f);
            drawCoin(canvas, cx + r * 0.24f, cy + r * 0.48f, r * 0.19f);
            drawSparkle(canvas, cx, cy - r * 0.62f, r * 0.19f, Color.rgb(103, 232, 249));
            drawSparkle(canvas, cx - r * 0.58f, cy - r * 0.46f, r * 0.15f, Color.rgb(253, 224, 71));
            drawSparkle(canvas, cx + r * 0.58f, cy - r * 0.46f, r * 0.15f, Color.rgb(253, 224, 71));
        }
        canvas.restore();
    }

    /**
     * The bag outline runs from the top left down around the bottom and back up to the top right,
     * using quadratic curves that bulge outward. The neck and tie band are drawn after the body so
     * they cover its top edge.
     */
    private static void drawPouch(Canvas canvas, float cx, float cy, float r) {
        Path bag = new Path();
        bag.moveTo(cx - r * 0.36f, cy - r * 0.58f);
        bag.quadTo(cx - r * 0.92f, cy + r * 0.10f, cx - r * 0.68f, cy + r * 0.72f);
        bag.quadTo(cx, cy + r * 0.92f, cx + r * 0.68f, cy + r * 0.72f);
        bag.quadTo(cx + r * 0.92f, cy + r * 0.10f, cx + r * 0.36f, cy - r * 0.58f);
        bag.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), Shader.TileMode.CLAMP));
        canvas.drawPath(bag, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Math.max keeps a visible outline at small sizes; for example, r = 10 gives 0.8, so 1.5
        // px is used instead.
        paint.setStrokeWidth(Math.max(1.5f, r * 0.08f));
        paint.setColor(Color.rgb(251, 191, 36));
        canvas.drawPath(bag, paint);
        Path neck = new Path();
        neck.moveTo(cx - r * 0.35f, cy - r * 0.56f);
        neck.lineTo(cx - r * 0.52f, cy - r * 0.92f);
        neck.lineTo(cx, cy - r * 0.76f);
        neck.lineTo(cx + r * 0.52f, cy - r * 0.92f);
        neck.lineTo(cx + r * 0.35f, cy - r * 0.56f);
        neck.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(217, 119, 6));
        canvas.drawPath(neck, paint);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(new RectF(cx - r * 0.42f, cy - r * 0.62f, cx + r * 0.42f, cy - r * 0.46f), r * 0.08f, r * 0.08f, paint);
    }

    /**
     * The three coins are painted before the vase, so the vase body covers their lower halves and
     * they appear to spill from its mouth. The blue band is painted last, on top of the body.
     */
    private static void drawTreasureVase(Canvas canvas, float cx, float cy, float r) {
        drawCoin(canvas, cx - r * 0.24f, cy - r * 0.68f, r * 0.22f);
        drawCoin(canvas, cx + r * 0.22f, cy - r * 0.66f, r * 0.22f);
        drawCoin(canvas, cx, cy - r * 0.78f, r * 0.25f);
        Path vase = new Path();
        vase.moveTo(cx - r * 0.42f, cy - r * 0.58f);
        vase.lineTo(cx - r * 0.30f, cy - r * 0.30f);
        // Mirrored cubic curves form the bulging sides; the left curve runs downward and the right
        // curve runs back upward, closing one continuous outline.
        vase.cubicTo(cx - r * 0.92f, cy - r * 0.04f, cx - r * 0.76f, cy + r * 0.62f, cx - r * 0.32f, cy + r * 0.78f);
        vase.lineTo(cx + r * 0.32f, cy + r * 0.78f);
        vase.cubicTo(cx + r * 0.76f, cy + r * 0.62f, cx + r * 0.92f, cy - r * 0.04f, cx + r * 0.30f, cy - r * 0.30f);
        vase.lineTo(cx + r * 0.42f, cy - r * 0.58f);
        vase.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx - r * 0.60f, cy - r * 0.40f, cx + r * 0.60f, cy + r * 0.70f, Color.rgb(253, 224, 71), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
        canvas.drawPath(vase, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, r * 0.07f));
        paint.setColor(Color.rgb(254, 249, 195));
        canvas.drawPath(vase, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(14, 165, 233));
        RectF band = new RectF(cx - r * 0.60f, cy + r * 0.04f, cx + r * 0.60f, cy + r * 0.20f);
        canvas.drawRoundRect(band, r * 0.06f, r * 0.06f, paint);
    }

    /**
     * Paints the lid shape, then five coins, then the chest body. Because the body comes after the
     * coins, it covers their lower parts, so the coins appear to rest inside the chest. The cyan
     * clasp is drawn last so it sits over the body and its outline.
     */
    private static void drawRoyalChest(Canvas canvas, float cx, float cy, float r) {
        Path crown = new Path();
        crown.moveTo(cx - r * 0.78f, cy - r * 0.18f);
        crown.lineTo(cx - r * 0.68f, cy - r * 0.76f);
        crown.quadTo(cx, cy - r * 0.92f, cx + r * 0.68f, cy - r * 0.76f);
        crown.lineTo(cx + r * 0.78f, cy - r * 0.18f);
        crown.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(124, 45, 18));
        canvas.drawPath(crown, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.8f, r * 0.08f));
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawPath(crown, paint);
        drawCoin(canvas, cx - r * 0.38f, cy - r * 0.22f, r * 0.20f);
        drawCoin(canvas, cx + r * 0.38f, cy - r * 0.22f, r * 0.20f);
        drawCoin(canvas, cx - r * 0.14f, cy - r * 0.30f, r * 0.22f);
        drawCoin(canvas, cx + r * 0.14f, cy - r * 0.30f, r * 0.22f);
        drawCoin(canvas, cx, cy - r * 0.40f, r * 0.22f);
        RectF body = new RectF(cx - r * 0.76f, cy - r * 0.14f, cx + r * 0.76f, cy + r * 0.62f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(body.left, body.top, body.right, body.bottom, Color.rgb(146, 64, 14), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(body, r * 0.12f, r * 0.12f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, r * 0.09f));
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(body, r * 0.12f, r * 0.12f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(34, 211, 238));
        canvas.drawRoundRect(new RectF(cx - r * 0.15f, cy - r * 0.22f, cx + r * 0.15f, cy + r * 0.14f), r * 0.06f, r * 0.06f, paint);
    }

    /**
     * Layer i is drawn at cy - i * 0.32 r, so stacking goes upward and each new coin covers the
     * one below. For example, r = 20 with 6 layers puts the top coin at cy - 32. A layers value of
     * 0 or less draws nothing.
     */
    private static void drawCoinStack(Canvas canvas, float cx, float cy, float r, int layers) {
        float rx = r;
        float ry = r * 0.42f;
        float gap = r * 0.32f;
        for (int i = 0; i < layers; i++) {
            float y = cy - i * gap;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(180, 83, 9));
            // The darker rounded rectangle under each oval gives the coin its visible edge
            // thickness.
            canvas.drawRoundRect(new RectF(cx - rx, y - ry * 0.2f, cx + rx, y + ry * 0.9f), ry * 0.45f, ry * 0.45f, paint);
            paint.setShader(new LinearGradient(cx - rx, y - ry, cx + rx, y + ry, Color.rgb(254, 240, 138), Color.rgb(245, 158, 11), Shader.TileMode.CLAMP));
            canvas.drawOval(new RectF(cx - rx, y - ry, cx + rx, y + ry), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.2f, r * 0.10f));
            paint.setColor(Color.rgb(255, 251, 235));
            // The inner ring uses 72 percent of the face's width and 68 percent of its height, so
            // the rim stays elliptical.
            canvas.drawOval(new RectF(cx - rx * 0.72f, y - ry * 0.68f, cx + rx * 0.72f, y + ry * 0.68f), paint);
        }
    }

    /**
     * Paints four layers in order: a dark circle offset by (0.08 r, 0.12 r) as a drop shadow, the
     * gradient face, a light ring at 0.74 r, and a dark diamond emblem. For r = 10, the shadow
     * shifts by (0.8, 1.2) and the ring stroke is max(1.3, 1.4) = 1.4.
     */
    private static void drawCoin(Canvas canvas, float cx, float cy, float r) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawCircle(cx + r * 0.08f, cy + r * 0.12f, r, paint);
        paint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, Color.rgb(254, 240, 138), Color.rgb(234, 179, 8), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.3f, r * 0.14f));
        paint.setColor(Color.rgb(255, 251, 235));
        canvas.drawCircle(cx, cy, r * 0.74f, paint);
        Path coinA = new Path();
        coinA.moveTo(cx, cy - r * 0.42f);
        coinA.lineTo(cx + r * 0.28f, cy);
        coinA.lineTo(cx, cy + r * 0.42f);
        coinA.lineTo(cx - r * 0.28f, cy);
        coinA.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawPath(coinA, paint);
    }

    /**
     * The four-point star alternates tips at distance r with inner corners at 0.24 r on each
     * diagonal, giving eight vertices.
     */
    private static void drawSparkle(Canvas canvas, float cx, float cy, float r, int color) {
        Path star = new Path();
        star.moveTo(cx, cy - r);
        star.lineTo(cx + r * 0.24f, cy - r * 0.24f);
        star.lineTo(cx + r, cy);
        star.lineTo(cx + r * 0.24f, cy + r * 0.24f);
        star.lineTo(cx, cy + r);
        star.lineTo(cx - r * 0.24f, cy + r * 0.24f);
        star.lineTo(cx - r, cy);
        star.lineTo(cx - r * 0.24f, cy - r * 0.24f);
        star.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(star, paint);
    }
}
