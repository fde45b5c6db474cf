package com.zentavel.nanorider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import java.util.Locale;
import java.util.Map;

// In-game HUD drawn as an overlay View.
public class NanoHudView extends View {

    private final GameConfig cfg;
    private final NanoTrackEngine engine;
    private final MonetizationManager monetization;

    private final Paint p;
    private final Paint strokeP;
    private final Paint gradP;

    private Bitmap bmpCar, bmpIncome, bmpSlingshot;

    // Progression state
    private int unlockedMaxLevel;
    private int totalStars;
    private final Map<Integer, Integer> stageStars;
    private int selectedCircuitLevel;
    private int stageBrowserPage; // 15 circuits per page; pages past circuit 30 are endless

    private final RectF rModalBack;
    private final RectF rSubAdBanner;
    private final RectF[] rStageTiles;
    private final RectF rStagePrev;
    private final RectF rStageNext;
    private final RectF rStagePlay;

    // Onboarding: animated illustration for each tutorial slide
    // (pull and release / dodge pets and hit ramps / circuits and AGS).
    private void drawOnboardingIllustration(Canvas c, RectF bounds, int slideIdx, float s) {
        // pulse swings between -1 and 1. At 0.0045 rad per ms one full cycle takes about 1.4 s,
        // and it is recomputed on every draw.
        float pulse = (float) Math.sin(System.currentTimeMillis() * 0.0045);
        float cx = bounds.centerX();
        float cy = bounds.centerY();

        if (slideIdx == 0) {
            if (bmpSlingshot != null) {
                float sz = Math.min(bounds.width(), bounds.height()) * 0.62f;
                RectF b = new RectF(cx - sz * 0.5f, cy - sz * 0.55f + pulse * 6f * s,
                        cx + sz * 0.5f, cy + sz * 0.45f + pulse * 6f * s);
                c.drawBitmap(bmpSlingshot, null, b, null);
            }
            drawOutlinedText(c, "PULL DOWN  ->  RELEASE!", cx, bounds.bottom - 18 * s, 13 * s, Color.rgb(250, 204, 21));
        } else if (slideIdx == 1) {
            if (bmpCar != null) {
                float sz = Math.min(bounds.width(), bounds.height()) * 0.62f;
                RectF b = new RectF(cx - sz * 0.5f + pulse * 22 * s, cy - sz * 0.52f,
                        cx + sz * 0.5f + pulse * 22 * s, cy + sz * 0.48f);
                c.drawBitmap(bmpCar, null, b, null);
            }
            drawOutlinedText(c, "DODGE PETS  \u00b7  HIT RAMPS!", cx, bounds.bottom - 18 * s, 13 * s, Color.rgb(56, 189, 248));
        } else {
            if (bmpIncome != null) {
                float sz = Math.min(bounds.width(), bounds.height()) * 0.62f;
                // Math.abs keeps the income art bobbing upward only, twice per pulse cycle,
                // instead of sinking below its rest position.
                RectF b = new RectF(cx - sz * 0.5f, cy - sz * 0.52f - Math.abs(pulse) * 8 * s,
                        cx + sz * 0.5f, cy + sz * 0.48f - Math.abs(pulse) * 8 * s);
                c.drawBitmap(bmpIncome, null, b, null);
            }
            drawOutlinedText(c, "30 CIRCUITS + \u221e PRO  \u00b7  AGS", cx, bounds.bottom - 18 * s, 13 * s, Color.rgb(74, 222, 128));
        }
    }

    /**
     * The bottom space held back for the ad banner (44 * s tall plus a 10 * s gap). It shrinks to
     * a small margin once ads are removed.
     */
    private float getSubAdReserve(float s) {
        return s * (monetization.areAdsRemoved() ? 14f : 62f);
    }

    private void drawSubScreenAdBanner(Canvas c, int w, int h, float pad, float s) {
        if (monetization.areAdsRemoved()) {
            // An empty rect never contains a touch point, so any hit test on the banner stops
            // matching once ads are removed.
            rSubAdBanner.setEmpty();
            return;
        }
        float bannerH = 44 * s;
        float bannerY = h - bannerH - 10 * s;
        rSubAdBanner.set(pad, bannerY, w - pad, bannerY + bannerH);
        drawStyledCard(c, rSubAdBanner, Color.rgb(71, 85, 105), s);

        float edgePad = 8 * s;
        RectF badgeRect = new RectF(rSubAdBanner.left + edgePad, rSubAdBanner.centerY() - 10 * s,
                rSubAdBanner.left + 38 * s, rSubAdBanner.centerY() + 10 * s);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(245, 158, 11));
        c.drawRoundRect(badgeRect, 5 * s, 5 * s, p);
        drawOutlinedText(c, "AD", badgeRect.centerX(), badgeRect.centerY() + 3.5f * s, 9.5f * s, Color.rgb(15, 23, 42));

        // p is a shared Paint. Align, typeface, color and size are all set again before each text
        // draw because other draws leave them changed.
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextSize(11.2f * s);
        String adText = "Go Ad-Free +" + cfg.removeAdsBonusCoins + " AGS Bonus";
        c.drawText(adText, badgeRect.right + edgePad, rSubAdBanner.centerY() + 4 * s, p);

        RectF vipButton = new RectF(rSubAdBanner.right - 70 * s, rSubAdBanner.centerY() - 13 * s,
                rSubAdBanner.right - edgePad, rSubAdBanner.centerY() + 13 * s);
        gradP.setShader(new LinearGradient(vipButton.left, vipButton.top, vipButton.left, vipButton.bottom,
                Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
        c.drawRoundRect(vipButton, 8 * s, 8 * s, gradP);
        // gradP is shared, so the shader is cleared to keep later fills from inheriting this
        // gradient.
        gradP.setShader(null);
        drawOutlinedText(c, "VIP \u25b8", vipButton.centerX(), vipButton.centerY() + 4 * s, 10.5f * s, Color.WHITE);
    }

    private void drawStagesModal(Canvas c, int w, int h, float s) {
        p.setStyle(Paint.Style.FILL);
        // With alpha 246 the backdrop is nearly opaque, so the HUD behind barely shows through.
        p.setColor(Color.argb(246, 8, 13, 28));
        c.drawRect(0, 0, w, h, p);

        float margin = 14 * s;
        float top = 24 * s;
        float backH = 38 * s;
        rModalBack.set(margin, top, margin + 78 * s, top + backH);
        drawStyledCard(c, rModalBack, Color.rgb(120, 138, 164), s);
        drawOutlinedText(c, "\u2190 BACK", rModalBack.centerX(), rModalBack.centerY() + 4.5f * s, 11.5f * s, Color.WHITE);
        drawOutlinedText(c, "CIRCUITS (30 + \u221e)", w * 0.52f, top + backH * 0.65f, 16.5f * s, Color.rgb(250, 204, 21));

        float subAdReserve = getSubAdReserve(s);
        float cardTop = top + backH + 10 * s;
        // The card area never drops below 460 * s, even on short screens, so layout may extend
        // past the banner reserve.
        float targetCardH = Math.max(460 * s, h - subAdReserve - cardTop);
        // compact scales vertical sizes only. It is at most 1 and at least 460/650 ≈ 0.71. For
        // example, 520 * s of space gives 0.8.
        float compact = Math.min(1f, targetCardH / (650 * s));
        // Each page holds 15 circuits: page 0 is 1–15, page 1 is 16–30, and page 2 starts the
        // endless range at 31–45.
        int startLevel = stageBrowserPage * 15 + 1;
        int endLevel = startLevel + 14;
        boolean endlessPage = startLevel > 30;
        boolean unlockedEndless = unlockedMaxLevel > 30;

        RectF header = new RectF(margin, cardTop, w - margin, cardTop + 56 * s * compact);
        drawStyledCard(c, header, endlessPage ? Color.rgb(192, 132, 252) : Color.rgb(250, 204, 21), s);
        String headerText = endlessPage ? "\u221e  ENDLESS PRO CIRCUITS \u00b7 " + startLevel + "\u2013" + endLevel :
                "SIGNATURE CIRCUITS \u00b7 " + startLevel + "\u2013" + endLevel;
        drawOutlinedText(c, headerText, header.centerX(), header.top + 22 * s * compact, 13 * s * compact, 
                endlessPage ? Color.rgb(233, 213, 255) : Color.rgb(253, 224, 71));
        
        // 90 is the star cap for 30 circuits at 3 stars each.
        String starsText = unlockedEndless ? "\u2605 " + totalStars + " STARS  \u00b7  UNLOCKED CIRCUIT " + unlockedMaxLevel + " (\u221e ACTIVE!)" :
                "\u2605 " + totalStars + " / 90 STARS  \u00b7  CLEAR CIRCUIT 30 FOR \u221e PRO";
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(10.5f * s * compact);
        c.drawText(starsText, header.centerX(), header.bottom - 10 * s * compact, p);

        float gridTop = header.bottom + 10 * s * compact;
        // Columns use an unscaled gap, rows a gap scaled by the compact factor
        float colGap = 7 * s;
        float gap = 7 * s * compact;
        // Three columns share the width left after two side margins and two column gaps.
        float tileW = (w - 2 * margin - 2 * colGap) / 3f;
        float tileH = 72 * s * compact;

        // This is a fixed 5×3 grid, so rStageTiles must hold at least 15 rects.
        for (int i = 0; i < 15; i++) {
            int row = i / 3;
            int col = i % 3;
            int lvl = startLevel + i;
            float cx = margin + col * (tileW + colGap);
            float cy = gridTop + row * (tileH + gap);
            rStageTiles[i].set(cx, cy, cx + tileW, cy + tileH);

            // Circuits above unlockedMaxLevel are locked. The highest unlocked one is the "next"
            // circuit to clear.
            boolean locked = lvl > unlockedMaxLevel;
            boolean isNext = lvl == unlockedMaxLevel;
            boolean selected = lvl == selectedCircuitLevel;
            boolean isEndless = lvl > 30;
            int stars = getStageStars(lvl);
            NanoTrackEngine.CircuitDef def = NanoTrackEngine.getCircuitDef(lvl);

            // Color precedence is selected, then locked, then endless, then next, then cleared.
            int tileColor = selected ? Color.rgb(56, 189, 248) :
                    locked ? Color.rgb(51, 65, 85) :
                    isEndless ? Color.rgb(192, 132, 252) :
                    isNext ? Color.rgb(250, 204, 21) : Color.rgb(52, 211, 153);
            drawStyledCard(c, rStageTiles[i], tileColor, s);

            if (selected) {
                strokeP.setStyle(Paint.Style.STROKE);
                strokeP.setStrokeWidth(2.8f * s);
                strokeP.setColor(Color.rgb(125, 211, 252));
                c.drawRoundRect(rStageTiles[i], 16 * s, 16 * s, strokeP);
            }

            // Only one corner badge is shown. The endless mark wins over CUP on every fifth
            // circuit, which wins over NEW.
            if (isEndless) {
                float infX = rStageTiles[i].right - 13 * s;
                float infY = rStageTiles[i].top + 15 * s * compact;
                float infSz = 12.5f * s * compact;
                drawOutlinedText(c, "\u221e", infX, infY, infSz, locked ? Color.rgb(100, 116, 139) : Color.rgb(216, 180, 254));
            } else if (lvl % 5 == 0) {
                drawOutlinedText(c, "CUP", rStageTiles[i].right - 18 * s, rStageTiles[i].top + 13 * s * compact, 8.2f * s * compact, locked ? Color.rgb(100, 116, 139) : Color.rgb(253, 224, 71));
            } else if (isNext) {
                drawOutlinedText(c, "NEW", rStageTiles[i].right - 18 * s, rStageTiles[i].top + 13 * s * compact, 8.2f * s * compact, Color.rgb(253, 224, 71));
            }

            if (locked) {
                drawOutlinedText(c, String.valueOf(lvl), rStageTiles[i].centerX(), rStageTiles[i].top + 29 * s * compact, 17.5f * s * compact, Color.rgb(100, 116, 139));
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setColor(Color.rgb(100, 116, 139));
                p.setTextSize(9.5f * s * compact);
                c.drawText("LOCKED", rStageTiles[i].centerX(), rStageTiles[i].bottom - margin * compact, p);
            } else {
                drawOutlinedText(c, String.valueOf(lvl), rStageTiles[i].centerX(), rStageTiles[i].top + 27 * s * compact, 19 * s * compact, selected ? Color.rgb(125, 211, 252) : Color.WHITE);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT);
                p.setColor(Color.rgb(186, 204, 230));
                p.setTextSize(8.8f * s * compact);
                c.drawText(truncate(def.name, 14), rStageTiles[i].centerX(), rStageTiles[i].top + 43 * s * compact, p);
                // Three slots are filled left to right. Any count of 3 or more shows all filled,
                // and 0 shows all hollow.
                String starStr = (stars >= 1 ? "\u2605" : "\u2606") + " " + (stars >= 2 ? "\u2605" : "\u2606") + " " + (stars >= 3 ? "\u2605" : "\u2606");
                drawOutlinedText(c, starStr, rStageTiles[i].centerX(), rStageTiles[i].bottom - gap, 11.5f * s * compact, stars > 0 ? Color.rgb(250, 204, 21) : Color.rgb(100, 116, 139));
            }
        }

        // Five tile rows sit above the detail card, so it starts below the last row plus a small
        // gap.
        float detailTop = gridTop + 5 * (tileH + gap) + 6 * s * compact;
        RectF detail = new RectF(margin, detailTop, w - margin, detailTop + 54 * s * compact);
        NanoTrackEngine.CircuitDef selDef = NanoTrackEngine.getCircuitDef(selectedCircuitLevel);
        drawStyledCard(c, detail, selDef.isInfinite ? Color.rgb(192, 132, 252) : Color.rgb(56, 189, 248), s);
        // The title is capped at 32 characters so long circuit names fit inside the card.
        drawOutlinedText(c, truncate(selDef.isInfinite ? "CIRCUIT " + selDef.level + " \u221e \u00b7 " + selDef.name.toUpperCase(Locale.US) : "CIRCUIT " + selDef.level + " \u00b7 " + selDef.name.toUpperCase(Locale.US), 32), detail.centerX(), detail.top + 22 * s * compact, 13 * s * compact, Color.WHITE);
        float timeLimit = engine.computeTimeLimit(selDef.level, selDef.trackLength);
        // Every fifth circuit is a cup and gets the 1.5X AGS note. This matches the CUP badge on
        // its tile.
        String detDesc = selDef.biome.displayName + " \u00b7 " + String.format(Locale.US, "%.0fs GOAL", timeLimit) + (selDef.level % 5 == 0 ? " \u00b7 1.5X AGS CUP" : "");
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(253, 224, 71));
        p.setTextSize(10.5f * s * compact);
        c.drawText(detDesc, detail.centerX(), detail.bottom - 10 * s * compact, p);

        float navTop = detail.bottom + 8 * s * compact;
        float navH = 40 * s * compact;
        // At least two pages are always offered. Beyond that the count follows progress:
        // unlockedMaxLevel 47 gives 47 / 15 + 1 = 4.
        int maxPage = Math.max(2, unlockedMaxLevel / 15 + 1);
        float navBtnW = 98 * s;
        rStagePrev.set(margin, navTop, margin + navBtnW, navTop + navH);
        rStageNext.set(w - margin - navBtnW, navTop, w - margin, navTop + navH);
        // PREV is drawn in muted colors on the first page.
        drawGradientButton(c, rStagePrev, "\u25c0 PREV", stageBrowserPage > 0 ? Color.rgb(71, 85, 105) : Color.rgb(30, 41, 59), stageBrowserPage > 0 ? Color.rgb(41, 53, 72) : Color.rgb(19, 27, 46), s);
        // Regular pages read "PAGE n / 2 + ∞". Endless pages show only their own number.
        drawOutlinedText(c, endlessPage ? "\u221e PAGE " + (stageBrowserPage + 1) : "PAGE " + (stageBrowserPage + 1) + " / 2 + \u221e", w * 0.5f, navTop + navH * 0.65f, 12.2f * s * compact, endlessPage ? Color.rgb(216, 180, 254) : Color.WHITE);
        // On page 1 the next page is the first endless one (31–45), hence the ∞ label.
        drawGradientButton(c, rStageNext, stageBrowserPage == 1 ? "\u221e NEXT \u25b6" : "NEXT \u25b6", stageBrowserPage < maxPage ? Color.rgb(139, 92, 246) : Color.rgb(30, 41, 59), stageBrowserPage < maxPage ? Color.rgb(88, 28, 135) : Color.rgb(19, 27, 46), s);

        float playTop = navTop + navH + 8 * s * compact;
        float playH = 48 * s * compact;
        rStagePlay.set(margin, playTop, w - margin, playTop + playH);
        drawGradientButton(c, rStagePlay, "\u25b6  RACE CIRCUIT " + selDef.level + (selDef.isInfinite ? " \u221e" : ""), selDef.isInfinite ? Color.rgb(168, 85, 247) : Color.rgb(16, 185, 129), selDef.isInfinite ? Color.rgb(107, 33, 168) : Color.rgb(5, 150, 105), s);
        // The banner is drawn last so it sits on top of anything laid out into its reserved space.
        drawSubScreenAdBanner(c, w, h, margin, s);
    }
}
