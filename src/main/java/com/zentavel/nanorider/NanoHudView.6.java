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

public class NanoHudView extends View {
  private final Paint p;
  private final Paint strokeP;
  private final Paint gradP;
  private final RectF rect;

  // Engine and retention data used by the layout renderer.
  private final NanoTrackEngine engine;
  private final RetentionEngine retention;
  private final GameConfig cfg;

  // Runtime HUD state: unlocked level, current star result, offline reward, and POTD copy.
  private int unlockedMaxLevel;
  private int currentLevelStars;
  private int offlineGarageCoins;
  private String potdName, potdMsg;
  private int potdScore;

  // Persistent hit areas for menu buttons, level arrows, title pill, offer buttons, and upgrade cards.
  private final RectF rChest;
  private final RectF rQuests;
  private final RectF rCircuits;
  private final RectF rStore;
  private final RectF rGarage;
  private final RectF rPrevLvl;
  private final RectF rNextLvl;
  private final RectF rCircuitTitlePill;
  private final RectF rChampFlash;
  private final RectF rCardSling;
  private final RectF rCardCar;
  private final RectF rCardInc;
  private final RectF rOffline1x;
  private final RectF rOffline2x;

  private Bitmap bmpSlingshot, bmpCar, bmpIncome;
  private long chestReadyAtMs;

  /**
   * Draws the menu HUD, or only the power meter while aiming. Each hit rect is positioned here on
   * every frame, and hidden controls are emptied so an empty RectF never matches a touch.
   */
  private void drawMenuAndAimOverlay(Canvas canvas, int w, int h, float s) {
    float yTop = 92f * s;
    // Falls back to the static definition for the level number when no live circuit is set.
    NanoTrackEngine.CircuitDef currentDef = engine.currentCircuit != null
        ? engine.currentCircuit
        : NanoTrackEngine.getCircuitDef(engine.currentLevel);

    // ─── 1) 3 OUTLINED TEXTS ALIGNED CENTERED FOR NO COLLISIONS ───
    rCircuitTitlePill.set(w * 0.5f - 78f * s, yTop - 26f * s, w * 0.5f + 78f * s, yTop + 26f * s);

    drawOutlinedText(canvas, "CIRCUIT " + engine.currentLevel + (currentDef.isInfinite ? " ∞" : ""), w * 0.5f, yTop, 23f * s,
        currentDef.isInfinite ? Color.rgb(233, 213, 255) : Color.WHITE);
    drawStarRow(canvas, w * 0.5f, yTop + 13f * s, currentLevelStars, 3, 6.8f * s);

    drawOutlinedText(canvas, currentDef.name.toUpperCase(Locale.US) + " · " + engine.biome.displayName.toUpperCase(Locale.US), w * 0.5f,
        yTop + 32f * s, 9.6f * s, Color.rgb(254, 240, 138));

    // %.0f rounds the time limit to whole seconds for display.
    String goalTxt = engine.isChampionshipLevel()
        ? String.format(Locale.US, "CHAMPIONSHIP 1.5X AGS · BEAT %.0fs!", engine.raceTimeLimitSec)
        : String.format(Locale.US, "GOAL: BEAT %.0fs TO FINISH!", engine.raceTimeLimitSec);
    drawOutlinedText(canvas, goalTxt, w * 0.5f, yTop + 47f * s, 10.5f * s,
        engine.isChampionshipLevel() ? Color.rgb(250, 204, 21) : Color.rgb(125, 211, 252));

    // ─── 2) LEVEL NAV ARROWS (<) AND (>) ───
    if (engine.currentLevel > 1) {
      rPrevLvl.set(w * 0.5f - 118f * s, yTop - 24f * s, w * 0.5f - 82f * s, yTop + 6f * s);
      p.setColor(Color.argb(155, 15, 23, 42));
      canvas.drawRoundRect(rPrevLvl, 10f * s, 10f * s, p);
      drawOutlinedText(canvas, "<", rPrevLvl.centerX(), rPrevLvl.centerY() + 5.5f * s, 15f * s, Color.WHITE);
    } else {
      // Emptied rather than left at the last position, so a tap where the arrow used to be does
      // nothing on circuit 1.
      rPrevLvl.setEmpty();
    }

    if (engine.currentLevel < unlockedMaxLevel) {
      rNextLvl.set(w * 0.5f + 82f * s, yTop - 24f * s, w * 0.5f + 118f * s, yTop + 6f * s);
      p.setColor(Color.argb(155, 15, 23, 42));
      canvas.drawRoundRect(rNextLvl, 10f * s, 10f * s, p);
      drawOutlinedText(canvas, ">", rNextLvl.centerX(), rNextLvl.centerY() + 5.5f * s, 15f * s, Color.WHITE);
    } else {
      // Same rule for the next arrow: it exists only while the current level is below the unlocked
      // maximum.
      rNextLvl.setEmpty();
    }

    if (engine.phase == NanoTrackEngine.GamePhase.AIMING) {
      // The banner is not drawn while aiming, so its hit area is cleared too.
      rChampFlash.setEmpty();
      float pw = 210f * s, ph = 22f * s, px = (w - pw) * 0.5f, py = h * 0.25f;
      rect.set(px, py, px + pw, py + ph);
      p.setColor(Color.argb(190, 18, 20, 30));
      canvas.drawRoundRect(rect, 11f * s, 11f * s, p);
      // Bar colour bands: above 0.8 purple, above 0.45 green, otherwise yellow. The label switches
      // at 0.82, so a charge of 0.81 gives a purple bar reading "POWER 81%".
      int c = engine.pullCharge > 0.8f ? Color.rgb(192, 132, 252) : (engine.pullCharge > 0.45f ? Color.rgb(74, 222, 128) : Color.rgb(250, 204, 21));
      p.setColor(c);
      // Fill width scales with pullCharge across the inner width (pw minus 3s padding each side).
      // At 0.5 it covers half of 204s.
      canvas.drawRoundRect(new RectF(px + 3f * s, py + 3f * s, px + 3f * s + (pw - 6f * s) * engine.pullCharge, py + ph - 3f * s),
          9f * s, 9f * s, p);
      String chargeLbl = engine.pullCharge > 0.82f ? "OVERDRIVE 100%!!" : "POWER " + Math.round(engine.pullCharge * 100f) + "%";
      drawOutlinedText(canvas, chargeLbl, w * 0.5f, py - 10f * s, 17f * s, c);
      drawOutlinedText(canvas, "RELEASE TO LAUNCH!", w * 0.5f, py + ph + ph, 13f * s, Color.WHITE);
      // While aiming only the power meter is shown; upgrade cards are skipped.
      return;
    } else {
      // Player of the Day banner right under the level text
      float pillY = yTop + 55f * s;
      float bannerHFinal = 44f * s;
      rChampFlash.set(12f * s, pillY, w - 12f * s, pillY + bannerHFinal);
      // The sine is mapped into 0..1, with a period of 2π/0.0042 ≈ 1496 ms. The border's green
      // channel then swings 188..222 and blue 21..76.
      float pulseAlpha = (float) Math.sin(System.currentTimeMillis() * 0.0042) * 0.5f + 0.5f;
      int borderCol = Color.rgb(250, (int) (188 + pulseAlpha * 34), (int) (21 + pulseAlpha * 55));
      p.setStyle(Paint.Style.FILL);
      p.setColor(Color.argb(205, 14, 21, 38));
      canvas.drawRoundRect(rChampFlash, 13f * s, 13f * s, p);
      strokeP.setStyle(Paint.Style.STROKE);
      strokeP.setStrokeWidth(2f * s);
      strokeP.setColor(borderCol);
      canvas.drawRoundRect(rChampFlash, 13f * s, 13f * s, strokeP);

      // Player of the Day info
      drawKingCrown(canvas, rChampFlash.left + 21f * s, rChampFlash.centerY() + 1f * s, 11.5f * s);
      drawOutlinedTextAlign(canvas, "PLAYER OF THE DAY · " + truncate(potdName, 10) + " · " + potdScore, rChampFlash.left + 39f * s, rChampFlash.top + 18f * s, 10.2f * s, Color.rgb(253, 224, 71), Paint.Align.LEFT);
      // The shared paint is set explicitly here because earlier helper calls may leave a different
      // alignment, typeface or size on it.
      p.setTextAlign(Paint.Align.LEFT);
      p.setTypeface(Typeface.DEFAULT);
      p.setColor(Color.rgb(226, 232, 240));
      p.setTextSize(9.5f * s);
      canvas.drawText("\"" + truncate(potdMsg, 32) + "\"", rChampFlash.left + 39f * s, rChampFlash.bottom - 9f * s, p);

      // Top 10 scoreboard button
      RectF topTenBtn = new RectF(rChampFlash.right - 66f * s, rChampFlash.centerY() - 12f * s, rChampFlash.right - 7f * s, rChampFlash.centerY() + 12f * s);
      gradP.setShader(new LinearGradient(topTenBtn.left, topTenBtn.top, topTenBtn.left, topTenBtn.bottom, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
      canvas.drawRoundRect(topTenBtn, 8f * s, 8f * s, gradP);
      // Cleared right after use so later fills with gradP do not reuse this button's gradient.
      gradP.setShader(null);
      drawOutlinedText(canvas, "TOP 10 ▸", topTenBtn.centerX(), topTenBtn.centerY() + 3.8f * s, 9.5f * s, Color.WHITE);

      // Offline garage reward with 1x / 2x claim buttons
      if (offlineGarageCoins > 0) {
        RectF garBanner = new RectF(w * 0.5f - 135f * s, rChampFlash.bottom + 6f * s, w * 0.5f + 135f * s, rChampFlash.bottom + 44f * s);
        drawStyledCard(canvas, garBanner, Color.rgb(250, 204, 21), s);
        drawOutlinedText(canvas, "GARAGE: +" + offlineGarageCoins + " AGS!", garBanner.left + 84f * s, garBanner.centerY() + 4f * s, 10.5f * s, Color.rgb(253, 224, 71));
        rOffline1x.set(garBanner.right - 98f * s, garBanner.top + 5f * s, garBanner.right - 52f * s, garBanner.bottom - 5f * s);
        rOffline2x.set(garBanner.right - 48f * s, garBanner.top + 5f * s, garBanner.right - 6f * s, garBanner.bottom - 5f * s);
        p.setColor(Color.rgb(16, 185, 129));
        canvas.drawRoundRect(rOffline1x, 8f * s, 8f * s, p);
        p.setColor(Color.rgb(245, 158, 11));
        canvas.drawRoundRect(rOffline2x, 8f * s, 8f * s, p);
        drawOutlinedText(canvas, "GET", rOffline1x.centerX(), rOffline1x.centerY() + 4f * s, 9.5f * s, Color.WHITE);
        drawOutlinedText(canvas, "2X", rOffline2x.centerX(), rOffline2x.centerY() + 4f * s, 9.5f * s, Color.WHITE);
      } else {
        rOffline1x.setEmpty();
        rOffline2x.setEmpty();
      }

      // ─── 4) MENU BUTTONS NON-OVERLAPPING ───
      float ty = h * 0.34f;

      // Chest
      rChest.set(12f * s, ty, 74f * s, ty + 62f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rChest, 14f * s, 14f * s, p);
      drawChestGlyph(canvas, rChest.centerX(), rChest.centerY() - 8f * s, 17f * s);
      // Clamped at zero, so the "CLAIM!" test below is effectively diff == 0.
      long diff = Math.max(0, chestReadyAtMs - System.currentTimeMillis());
      // Minutes are not wrapped into hours: 125000 ms shows "02:05", and 90 minutes shows "90:00".
      String tLbl = diff <= 0 ? "CLAIM!" : String.format(Locale.US, "%02d:%02d", diff / 60000, (diff / 1000) % 60);
      drawOutlinedText(canvas, tLbl, rChest.centerX(), rChest.bottom - 7f * s, 10.5f * s, diff <= 0 ? Color.rgb(74, 222, 128) : Color.WHITE);

      // Quests
      rQuests.set(12f * s, ty + 70f * s, 74f * s, ty + 120f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rQuests, 14f * s, 14f * s, p);
      drawOutlinedText(canvas, "QUESTS", rQuests.centerX(), rQuests.centerY() + 4f * s, 10.5f * s, Color.rgb(253, 224, 71));

      // ⭐ QUEST RED BADGE
      int readyBadgeCount = retention != null ? retention.getReadyBadgeCount() : 0;
      if (readyBadgeCount > 0) {
        p.setColor(Color.rgb(239, 68, 68));
        canvas.drawCircle(rQuests.right - 8f * s, rQuests.top + 8f * s, 8.5f * s, p);
        drawOutlinedText(canvas, String.valueOf(readyBadgeCount), rQuests.right - 8f * s, rQuests.top + 11.5f * s, 10f * s, Color.WHITE);
      }

      // Stages menu button
      rCircuits.set(12f * s, ty + 128f * s, 74f * s, ty + 178f * s);
      p.setColor(Color.argb(175, 30, 41, 88)); // Premium Deep Indigo background
      canvas.drawRoundRect(rCircuits, 14f * s, 14f * s, p);
      strokeP.setStyle(Paint.Style.STROKE);
      strokeP.setStrokeWidth(1.5f * s);
      strokeP.setColor(Color.rgb(192, 132, 252));
      canvas.drawRoundRect(rCircuits, 14f * s, 14f * s, strokeP);
      drawOutlinedText(canvas, "STAGES", rCircuits.centerX(), rCircuits.centerY() - 2f * s, 10f * s, Color.rgb(216, 180, 254));
      drawOutlinedText(canvas, "30 + ∞", rCircuits.centerX(), rCircuits.bottom - 9f * s, 9.5f * s, Color.rgb(253, 224, 71));

      // Store
      rStore.set(w - 74f * s, ty, w - 12f * s, ty + 62f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rStore, 14f * s, 14f * s, p);
      drawStoreBasketGlyph(canvas, rStore.centerX(), rStore.centerY() - 8f * s, 16.5f * s);
      drawOutlinedText(canvas, "STORE", rStore.centerX(), rStore.bottom - 7f * s, 10.5f * s, Color.WHITE);

      // Garage
      rGarage.set(w - 74f * s, ty + 70f * s, w - 12f * s, ty + 120f * s);
      p.setColor(Color.argb(165, 22, 24, 34));
      canvas.drawRoundRect(rGarage, 14f * s, 14f * s, p);
      drawOutlinedText(canvas, "GARAGE", rGarage.centerX(), rGarage.centerY() - 1f * s, 10.5f * s, Color.rgb(56, 189, 248));
      // The tier is shown 1-based.
      drawOutlinedText(canvas, "TIER " + (engine.getActiveCarTier() + 1), rGarage.centerX(), rGarage.bottom - 8f * s, 9.5f * s, Color.WHITE);
      float bobY = (float) Math.sin(System.currentTimeMillis() * 0.0055) * 3.5f * s;
      // The hint bobs ±3.5s with a period of about 1142 ms.
      drawOutlinedText(canvas, "PULL BACK & RELEASE TO LAUNCH", w * 0.5f, h - 188f * s - (16f * s) + bobY, 16f * s, Color.WHITE);
    }

    // ─── 6) NON-OVERLAPPING BUYERS / UPGRADE CARDS ───
    float cardW = (w - 24f * s - 18f * s) / 3f;
    float cardH = 166f * s;
    float cardY = h - cardH - 12f * s;
    rCardSling.set(12f * s, cardY, 12f * s + cardW, cardY + cardH);
    rCardCar.set(12f * s + cardW + 9f * s, cardY, 12f * s + cardW * 2f + 9f * s, cardY + cardH);
    rCardInc.set(12f * s + (cardW + 9f * s) * 2f, cardY, 12f * s + cardW * 3f + 18f * s, cardY + cardH);

    drawUpgradeCard(canvas, rCardSling, "SLINGSHOT", engine.slingshotLevel, engine.getUpgradeCost(engine.slingshotLevel, cfg.slingshotBaseCost), bmpSlingshot, Color.rgb(225, 36, 56), s, false);
    drawUpgradeCard(canvas, rCardCar, "CAR", engine.carLevel, engine.getUpgradeCost(engine.carLevel, cfg.carBaseCost), bmpCar, Color.rgb(56, 165, 235), s, true);
    drawUpgradeCard(canvas, rCardInc, "INCOME", engine.incomeLevel, engine.getUpgradeCost(engine.incomeLevel, cfg.incomeBaseCost), bmpIncome, Color.rgb(245, 166, 35), s, false);
  }
}
