package com.zentavel.nanorider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import java.util.Locale;

/**
 * NanoHudView — fully custom-drawn HUD surface for Nano Rider.
 * All controls are drawn onto a Canvas.
 */
public class NanoHudView extends View {

    private final Paint p;
    private final Paint strokeP;
    private final Paint gradP;
    private final RectF rect;
    private final RectF rSettings;
    private final RectF rRestart;
    private final RectF rCarPrev;
    private final RectF rCarNext;
    private final RectF rCarShowroom;
    private final RectF rTripleBtn;
    private final RectF rReviveBtn;
    private final RectF rContinueBtn;
    private final RectF rResultStagesBtn;
    private final NanoTrackEngine engine;

    /**
     * Draws one shop card and, for the car card only, rewrites the rCarPrev, rCarNext and
     * rCarShowroom bounds. The card counts as locked when coinsBank is below cost, and that only
     * greys the buy button. The shared rect field holds the icon panel first and the buy button
     * later, so the icon must be drawn before rect is reused.
     */
    private void drawUpgradeCard(Canvas c, RectF box, String name, int lvl, int cost, Bitmap icon, int color, float s, boolean isCarUpgrade) {
        boolean locked = (engine.coinsBank < cost);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(252, 241, 212));
        c.drawRoundRect(box, 14f * s, 14f * s, p);

        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(2.4f * s);
        strokeP.setColor(Color.rgb(34, 30, 28));
        c.drawRoundRect(box, 14f * s, 14f * s, strokeP);

        drawOutlinedText(c, name, box.centerX(), box.top + 19f * s, 12.2f * s, -1);

        // The level badge is centred 4s inside the top-right corner with a 12s radius, so most of
        // it sits outside the card.
        float bx = box.right - 4f * s;
        float by = box.top + 4f * s;
        p.setColor(Color.rgb(245, 158, 11));
        c.drawCircle(bx, by, 12f * s, p);
        strokeP.setStrokeWidth(1.8f * s);
        c.drawCircle(bx, by, 12f * s, strokeP);
        drawOutlinedText(c, String.valueOf(lvl), bx, by + 4.5f * s, 12f * s, -1);

        rect.set(box.left + 8f * s, box.top + 25f * s, box.right - 8f * s, box.top + 96f * s);
        p.setColor(Color.rgb(244, 232, 200));
        c.drawRoundRect(rect, 9f * s, 9f * s, p);

        if (icon != null) {
            // The car icon is drawn smaller and 5s higher so it clears the garage button at the
            // bottom of the panel.
            float scale = isCarUpgrade ? 0.78f : 0.92f;
            float boxSide = Math.min(rect.width(), rect.height()) * scale;
            float drawCy = rect.centerY();
            if (isCarUpgrade) drawCy -= 5f * s;
            c.drawBitmap(icon, null, new RectF(rect.centerX() - boxSide * 0.5f, drawCy - boxSide * 0.5f, rect.centerX() + boxSide * 0.5f, drawCy + boxSide * 0.5f), null);
        }

        // Showroom navigation arrows on the car upgrade card
        if (isCarUpgrade) {
            float arrW = 20f * s;
            // The arrows stop 18s above the panel bottom, and the garage button starts 15s above
            // it, so they never overlap. The showroom area fills the gap between the two arrows.
            rCarPrev.set(rect.left + 2f * s, rect.top + 14f * s, rect.left + 2f * s + arrW, rect.bottom - 18f * s);
            rCarNext.set(rect.right - 2f * s - arrW, rect.top + 14f * s, rect.right - 2f * s, rect.bottom - 18f * s);
            rCarShowroom.set(rCarPrev.right, rect.top, rCarNext.left, rect.bottom);

            // Only the arrow colour depends on an unlocked tier above 0; the arrow bounds are set
            // either way.
            boolean unlocked = engine.getUnlockedMaxCarTier() > 0;
            p.setColor(unlocked ? Color.argb(215, 30, 41, 59) : Color.argb(115, 71, 85, 105));
            c.drawRoundRect(rCarPrev, 6f * s, 6f * s, p);
            c.drawRoundRect(rCarNext, 6f * s, 6f * s, p);
            drawOutlinedText(c, "<", rCarPrev.centerX(), rCarPrev.centerY() + 4.5f * s, 12f * s, -1);
            drawOutlinedText(c, ">", rCarNext.centerX(), rCarNext.centerY() + 4.5f * s, 12f * s, -1);

            float btnW = 36f * s; 
            RectF btnRect = new RectF(rect.centerX() - btnW, rect.bottom - 15f * s, rect.centerX() + btnW, rect.bottom - 2f * s);
            p.setColor(Color.rgb(30, 58, 138));
            c.drawRoundRect(btnRect, 6f * s, 6f * s, p);
            // The active tier is shown 1-based, so tier 0 reads "T1/5".
            drawOutlinedText(c, "GARAGE T" + (engine.getActiveCarTier() + 1) + "/5", btnRect.centerX(), btnRect.centerY() + 3.2f * s, 7.6f * s, Color.rgb(186, 230, 253));
        }

        // 5-tile level ladder
        int stage = ((lvl - 1) % 5) + 1;
        float gap = 3f * s;
        // The card width, less 9s padding on each side and four gaps, is split into five equal
        // tiles.
        float tileW = (box.width() - 18f * s - gap * 4f) / 5f;
        float tileY = box.top + 102f * s;
        // Tiles with an index below stage take the upgrade colour. Stage cycles 1 to 5 with lvl:
        // lvl 5 gives 5 tiles, lvl 6 gives 1, lvl 7 gives 2. For lvl 0, Java's % keeps the sign,
        // so stage is 0 and no tile is lit.
        for (int i = 0; i < 5; i++) {
            float tx = box.left + 9f * s + i * (tileW + gap);
            p.setColor(i < stage ? color : Color.rgb(212, 189, 152));
            c.drawRoundRect(new RectF(tx, tileY, tx + tileW, tileY + 13f * s), 4f * s, 4f * s, p);
        }

        // Buy button
        rect.set(box.left + 8f * s, box.bottom - 44f * s, box.right - 8f * s, box.bottom - 8f * s);
        p.setColor(locked ? Color.rgb(148, 163, 184) : color);
        c.drawRoundRect(rect, 10f * s, 10f * s, p);
        strokeP.setStrokeWidth(1.8f * s);
        c.drawRoundRect(rect, 10f * s, 10f * s, strokeP);
        drawOutlinedText(c, "UPGRADE", rect.centerX(), rect.top + 14.5f * s, 10.5f * s, -1);
        CoinArtRenderer.drawAgsCoin(c, rect.centerX() - 22f * s, rect.bottom - 10f * s, 5.8f * s);
        drawOutlinedText(c, cost + " AGS", rect.centerX() + 7f * s, rect.bottom - 6f * s, 10.5f * s, -1);
    }

    // ═══ Race HUD ═════════════════════════════════════════════════════════════
    private void drawRaceHud(Canvas c, int w, int h, float s) {
        // R (restart) button below the settings button
        rRestart.set(rSettings.left, rSettings.bottom + 10f * s, rSettings.right, rSettings.bottom + 50f * s);
        // rRestart is placed from rSettings, so rSettings must already hold its bounds when this
        // runs.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(160, 24, 24, 30));
        c.drawRoundRect(rRestart, 13f * s, 13f * s, p);
        drawOutlinedText(c, "R", rRestart.centerX(), rRestart.centerY() + 6f * s, 16f * s, -1);

        // Distance read-out (top center)
        String distStr = engine.getDistanceMeters() + "m";
        drawOutlinedText(c, distStr, w * 0.5f, 88f * s, 22f * s, -1);

        // Countdown timer (top center, right below distance); pulses when time is low
        boolean warning = engine.raceTimerSec <= 5.5f;
        // Under 5.5 s left, the timer box and text pulse between 1x and 1.09x scale.
        // |sin(t·0.012)| repeats about every 262 ms.
        float scaleT = warning ? 1f + 0.09f * (float)Math.abs(Math.sin(System.currentTimeMillis() * 0.012)) : 1f;
        RectF timerRect = new RectF(w * 0.5f - 54f * s * scaleT, 96f * s, w * 0.5f + 54f * s * scaleT, 124f * s);
        p.setStyle(Paint.Style.FILL);
        p.setColor(warning ? Color.argb(225, 185, 28, 28) : Color.argb(185, 15, 23, 42));
        c.drawRoundRect(timerRect, 14f * s, 14f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.8f * s);
        strokeP.setColor(warning ? Color.rgb(254, 202, 202) : Color.rgb(56, 189, 248));
        c.drawRoundRect(timerRect, 14f * s, 14f * s, strokeP);
        drawOutlinedText(c, String.format(Locale.US, "%.1fs", engine.raceTimerSec), timerRect.centerX(), timerRect.centerY() + 5.5f * s, 16f * s * scaleT, warning ? Color.rgb(254, 226, 226) : -1);

        // Fading banner text
        if (engine.hudBannerTimer > 0f && engine.hudBannerText != null && !engine.hudBannerText.isEmpty()) {
            // The banner fades out over its last half second. With 0.25 s left, alpha is 0.5,
            // which gives 127.
            float alpha = Math.min(1f, engine.hudBannerTimer * 2f);
            int c2 = (engine.nitroTimer > 0f) ? Color.rgb(192, 132, 252) : Color.rgb(253, 224, 71);
            drawOutlinedText(c, engine.hudBannerText, w * 0.5f, 152f * s, 17f * s, Color.argb((int)(alpha * 255), Color.red(c2), Color.green(c2), Color.blue(c2)));
        }

        // Magnet status
        if (engine.magnetTimer > 0f) {
            drawOutlinedText(c, String.format(Locale.US, "MAGNET %.1fs", engine.magnetTimer), w * 0.5f, 174f * s, 13f * s, Color.rgb(56, 225, 255));
        }

        // Combos are shown only from 4 hits upward.
        if (engine.comboCount >= 4) {
            drawOutlinedText(c, "COMBO x" + engine.comboCount, 58f * s, 108f * s, 13f * s, Color.rgb(253, 224, 71));
        }

        // Fuel gauge (BOOST) — bottom-left
        int fuel = engine.getFuelPercent();
        float fHudX = 16f * s;
        float fHudY = h - 146f * s;
        float fHudW = 104f * s;
        float fHudH = 15f * s;
        rect.set(fHudX, fHudY, fHudX + fHudW, fHudY + fHudH);
        p.setColor(Color.argb(190, 22, 20, 24));
        c.drawRoundRect(rect, 7.5f * s, 7.5f * s, p);
        int fColor = fuel < 25 ? Color.rgb(239, 68, 68) : (engine.nitroTimer > 0f ? Color.rgb(192, 132, 252) : Color.rgb(74, 222, 128));
        p.setColor(fColor);
        // Fill width is proportional to fuel/100 of the 100s inner width. At 50%, the bar is 50s
        // wide.
        c.drawRoundRect(new RectF(fHudX + 2f * s, fHudY + 2f * s, fHudX + 2f * s + (fHudW - 4f * s) * (fuel / 100f), fHudY + fHudH - 2f * s), 6f * s, 6f * s, p);
        drawOutlinedText(c, "BOOST " + fuel + "%", fHudX + fHudW * 0.5f, fHudY - 6f * s, 11f * s, fColor);

        // Speedometer — bottom-left
        float speedometerCx = 66f * s;
        float speedometerCy = h - 78f * s;
        float spR = 44f * s;
        p.setColor(Color.argb(175, 88, 72, 60));
        c.drawCircle(speedometerCx, speedometerCy, spR, p);
        strokeP.setColor(Color.rgb(28, 22, 20));
        strokeP.setStrokeWidth(2.6f * s);
        c.drawCircle(speedometerCx, speedometerCy, spR, strokeP);
        rect.set(speedometerCx - spR + 7f * s, speedometerCy - spR + 7f * s, speedometerCx + spR - 7f * s, speedometerCy + spR - 7f * s);
        strokeP.setStrokeWidth(7f * s);
        strokeP.setColor(Color.rgb(55, 45, 38));
        c.drawArc(rect, 135f, 270f, false, strokeP);
        // The arc saturates at 145 km/h. The gauge starts at 135° and sweeps 270°, leaving a 90°
        // gap at the bottom, so 72.5 km/h fills 135°.
        float speedFraction = Math.min(1f, engine.runDisplayKmh / 145f);
        strokeP.setColor(engine.nitroTimer > 0f ? Color.rgb(192, 132, 252) : Color.rgb(56, 225, 255));
        c.drawArc(rect, 135f, speedFraction * 270f, false, strokeP);
        drawOutlinedText(c, String.valueOf(engine.runDisplayKmh), speedometerCx, speedometerCy + 5f * s, 21f * s, -1);
        drawOutlinedText(c, "km/h", speedometerCx, speedometerCy + 22f * s, 11.5f * s, Color.rgb(226, 232, 240));

        // Track progress bar (right edge of screen)
        float ptY = h * 0.34f;
        float pbY = h * 0.72f;
        float pbX = w - 26f * s;
        rect.set(pbX - 5.5f * s, ptY, pbX + 5.5f * s, pbY);
        p.setColor(Color.argb(190, 82, 54, 34));
        c.drawRoundRect(rect, 5f * s, 5f * s, p);
        strokeP.setColor(Color.rgb(25, 20, 18));
        strokeP.setStrokeWidth(2f * s);
        c.drawRoundRect(rect, 5f * s, 5f * s, strokeP);

        float progress = engine.getProgressPercent() / 100f;
        float fillH = (pbY - ptY);
        // The fill grows upward from pbY. At 50% progress, fillTop sits halfway between ptY and
        // pbY.
        float fillTop = pbY - progress * fillH;
        p.setColor(Color.rgb(56, 189, 248));
        c.drawRoundRect(new RectF(pbX - 11f * s * 0.35f, fillTop, pbX + 11f * s * 0.35f, pbY), 4f * s, 4f * s, p);

        // Checkered flag at the top of the bar
        rect.set(pbX - 12f * s, ptY - 16f * s, pbX + 12f * s, ptY);
        p.setColor(-1);
        c.drawRect(rect, p);
        // -16777216 is opaque black (0xFF000000) and -1 is white. Two black quarters on white form
        // the checkered flag.
        p.setColor(-16777216);
        c.drawRect(rect.left, rect.top, rect.centerX(), rect.centerY(), p);
        c.drawRect(rect.centerX(), rect.centerY(), rect.right, rect.bottom, p);

        // Diamonds sit at 28%, 56% and 84% up the bar. diamondReached is read by the same index,
        // so it needs at least three entries. A reached diamond is drawn larger.
        float[] diamondFractions = {0.28f, 0.56f, 0.84f};
        for (int i = 0; i < diamondFractions.length; i++) {
            float diamondY = pbY - fillH * diamondFractions[i];
            drawDiamondIcon(c, pbX, diamondY, engine.diamondReached[i] ? 10.5f * s : 8.5f * s);
        }
        // Car marker
        p.setColor(Color.rgb(37, 99, 235));
        c.drawRoundRect(new RectF(pbX - 7f * s, fillTop - 10f * s, pbX + 7f * s, fillTop + 10f * s), 4f * s, 4f * s, p);
        drawOutlinedText(c, engine.getProgressPercent() + "%", pbX, fillTop + 23f * s, 11.5f * s, -1);
    }

    // ═══ Result Popup ═════════════════════════════════════════════════════════
    private void drawResultPopup(Canvas c, int w, int h, float s) {
        // Only a win on circuit 30 gets the endless-unlock banner and the purple border.
        boolean isSkyWin = engine.runVictory && engine.currentLevel == 30;
        float bW = Math.min(w - 36f * s, 304f * s);
        // The panel height fits its content: 226s for a plain win, 248s with the banner, and 268s
        // for a loss with two buttons.
        float bH = (engine.runVictory ? (isSkyWin ? 248f : 226f) : 268f) * s;
        float bX = (w - bW) * 0.5f;
        float bY = h * 0.36f;
        rect.set(bX, bY, bX + bW, bY + bH);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(226, 20, 22, 34));
        c.drawRoundRect(rect, 22f * s, 22f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setColor(isSkyWin ? Color.rgb(192, 132, 252) : Color.argb(155, 255, 255, 255));
        strokeP.setStrokeWidth(2.2f * s);
        c.drawRoundRect(rect, 22f * s, 22f * s, strokeP);

        // Circuits past 30 are labelled with an ∞ suffix.
        String jDisp = engine.currentLevel > 30 ? engine.currentLevel + " ∞" : String.valueOf(engine.currentLevel);
        String resTxt = engine.runVictory ? String.format(Locale.US, "CIRCUIT %s CLEAR! (%.1fs)", jDisp, engine.raceTimerSec) : 
                             (engine.timeoutLoss ? "TIME'S UP AT " : "OUT OF BOOST AT ") + engine.getProgressPercent() + "%!";
        int resColor = engine.runVictory ? Color.rgb(134, 239, 172) : Color.rgb(248, 113, 113);
        // The star row is drawn 20s above the panel top, and only on a win.
        if (engine.runVictory) drawStarRow(c, w * 0.5f, bY - 20f * s, engine.computeRunStars(), 3, 14.5f * s);
        drawOutlinedText(c, resTxt, w * 0.5f, bY + 34f * s, 16.5f * s, resColor);

        drawOutlinedText(c, "Earned:", w * 0.5f, bY + 64f * s, 16.5f * s, -1);
        drawOutlinedText(c, "+" + engine.runCoins + " AGS", w * 0.5f + 12f * s, bY + 100f * s, 25f * s, Color.rgb(254, 240, 138));
        CoinArtRenderer.drawAgsCoin(c, w * 0.5f - 64f * s, bY + 92f * s, 13f * s);

        float cy = bY + 118f * s;
        // Endless circuit unlock banner after clearing circuit 30
        if (isSkyWin) {
            RectF endlessBox = new RectF(bX + 22f * s, cy - 2f * s, bX + bW - 22f * s, cy + 24f * s);
            gradP.setShader(new LinearGradient(endlessBox.left, endlessBox.top, endlessBox.left, endlessBox.bottom, Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
            c.drawRoundRect(endlessBox, 10f * s, 10f * s, gradP);
            // The shader is cleared right after use so later draws with gradP get no gradient.
            gradP.setShader(null);
            drawOutlinedText(c, "∞  ENDLESS PRO CIRCUIT UNLOCKED!", endlessBox.centerX(), endlessBox.centerY() + 4f * s, 10.5f * s, Color.rgb(254, 240, 138));
            cy += 30f * s;
        }
        // Revive offer only on a loss, while it hasn't been used yet
        if (!engine.runVictory && !engine.fuelReviveUsed) {
            // Each button takes 46s plus a 10s gap. That is why cy advances by 56s, and by 30s
            // after the banner.
            rReviveBtn.set(bX + 22f * s, cy, bX + bW - 22f * s, cy + 46f * s);
            drawGradientButton(c, rReviveBtn, "FREE +8s OVERTIME & NITRO (AD)", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
            cy += 56f * s;
            // Triple AGS rewarded ad
            rTripleBtn.set(bX + 22f * s, cy, bX + bW - 22f * s, cy + 46f * s);
            drawGradientButton(c, rTripleBtn, engine.tripleAdUsed ? "3X AGS CLAIMED!" : "3X  TRIPLE AGS", engine.tripleAdUsed ? Color.rgb(120, 113, 108) : Color.rgb(250, 204, 21), Color.rgb(217, 119, 6), s);
        } else {
            // Emptying the revive bounds leaves nothing from an earlier loss layout in rReviveBtn
            // while the offer is not drawn.
            rReviveBtn.setEmpty();
            // Without the revive button, the triple button is inset 2s more, shifted down 6s and
            // made 48s tall.
            rTripleBtn.set(bX + 24f * s, cy + 6f * s, bX + bW - 24f * s, cy + 54f * s);
            drawGradientButton(c, rTripleBtn, engine.tripleAdUsed ? "3X AGS CLAIMED!" : "3X  TRIPLE AGS", engine.tripleAdUsed ? Color.rgb(120, 113, 108) : Color.rgb(250, 204, 21), Color.rgb(217, 119, 6), s);
        }

        // Next circuit / garage button below the panel
        rContinueBtn.set(bX + 24f * s, bY + bH + 14f * s, bX + bW - 24f * s, bY + bH + 62f * s);
        // This button hangs below the panel, so its position depends on bH. It names the next
        // circuit after a win, with ∞ past 30, and the garage after a loss.
        drawGradientButton(c, rContinueBtn, engine.runVictory ? "NEXT CIRCUIT " + (engine.currentLevel + 1) + ((engine.currentLevel + 1 > 30) ? " ∞" : "") : "UPGRADE GARAGE", Color.rgb(74, 222, 128), Color.rgb(22, 163, 74), s);

        // Stage map button
        rResultStagesBtn.set(bX + 24f * s, rContinueBtn.bottom + 10f * s, bX + bW - 24f * s, rContinueBtn.bottom + 50f * s);
        // The stages button is chained 10s below the continue button.
        drawGradientButton(c, rResultStagesBtn, "STAGES MAP (30 + ∞)", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
    }
}
