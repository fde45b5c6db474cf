package com.zentavel.nanorider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Full-screen garage, store and quest overlays. Each draw reassigns the RectF fields to the bounds
 * just painted, so they always match the latest layout. One Paint is shared, so every draw sets
 * the style, colour, size, alignment and typeface it needs.
 */
public class NanoHudView extends View {
    private final NanoTrackEngine engine;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;
    private final AgsApiClient api;
    private final Paint p;

    private final RectF rModalBack;
    private final RectF[] rGarageCars;

    private final RectF rShopStarter;
    private final RectF rShopNoAds;
    private final RectF rShopAd;
    private final RectF[] rShopPacks;

    private final RectF rDaily1x;
    private final RectF rDaily2x;
    private final RectF[] rQuestBtns;

    private final RectF rSubAdBanner;

    private final GameConfig cfg;

    private void drawGarageModal(Canvas c, int W, int H, float s) {
        p.setStyle(Paint.Style.FILL);
        // Alpha 242 of 255 is about 95% opaque, so the race stays faintly visible behind the
        // modal.
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, W, H, p);

        float pad = 16 * s;
        float top = 32 * s;
        drawOutlinedText(c, "NANO RIDER GARAGE", W / 2f, top + 22 * s, 21 * s, Color.rgb(56, 189, 248));
        drawOutlinedText(c, "Upgrade CAR Card to Unlock Stronger 3D Rides!", W / 2f, top + 42 * s, 11.5f * s, Color.rgb(186, 230, 253));

        String[] carNames = {"Starter Go-Kart", "Red Trail 4x4 Jeep", "Cobalt Striped Roadster", "Titan Sky Monster 4x4", "Apex Gold Hyperbuggy"};
        String[] carReqs = {"Unlocked Default", "Requires Car Lv.2", "Requires Car Lv.4", "Requires Car Lv.6", "Requires Car Lv.9"};
        int[] colors = {Color.rgb(148, 163, 184), Color.rgb(239, 68, 68), Color.rgb(59, 130, 246), Color.rgb(56, 189, 248), Color.rgb(250, 204, 21)};

        int currentTier = engine.getUnlockedMaxCarTier();
        int activeTier = engine.getActiveCarTier();

        float cardY = top + 56 * s;
        float availableBottom = H - getSubAdReserve(s) - 56 * s;
        float spacing = 8 * s;
        float idealCardH = 102 * s;
        // Five cards have four 8s gaps (32s), and 42s also leaves 10s of slack. Example at s=1
        // with 500px between cardY and availableBottom: min(102, 458/5) = 91.6px per card.
        float cardH = Math.min(idealCardH, (availableBottom - cardY - 42 * s) / 5f);

        // The count 5 must match carNames, carReqs, colors and rGarageCars.
        for (int i = 0; i < 5; i++) {
            rGarageCars[i].set(pad, cardY, W - pad, cardY + cardH);
            // Tiers are 0-based, so a max tier of 2 unlocks the first three cards.
            boolean isUnlocked = (i <= currentTier);
            boolean isActive = (i == activeTier);

            drawStyledCard(c, rGarageCars[i], isActive ? Color.rgb(74, 222, 128) : (isUnlocked ? colors[i] : Color.rgb(51, 65, 85)), s);

            p.setStyle(Paint.Style.FILL);
            p.setColor(colors[i]);
            c.drawCircle(rGarageCars[i].left + 30 * s, rGarageCars[i].centerY(), 18 * s, p);
            drawOutlinedText(c, "T" + (i + 1), rGarageCars[i].left + 30 * s, rGarageCars[i].centerY() + 5 * s, 12.5f * s, Color.WHITE);

            // drawOutlinedText shares this Paint, so alignment and typeface are reset before a
            // plain drawText.
            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setColor(Color.WHITE);
            p.setTextSize(13.5f * s);
            c.drawText(carNames[i], rGarageCars[i].left + 60 * s, rGarageCars[i].top + 25 * s, p);

            p.setTypeface(Typeface.DEFAULT);
            p.setColor(isUnlocked ? Color.rgb(148, 163, 184) : Color.rgb(248, 113, 113));
            p.setTextSize(10.5f * s);
            // The bonus grows linearly with the tier index. Tier 3 shows +45% speed and +36%
            // boost.
            String statStr = isUnlocked
                    ? ("Top Speed +" + (i * 15) + "% \u00b7 Boost Tank +" + (i * 12) + "%")
                    : carReqs[i];
            c.drawText(statStr, rGarageCars[i].left + 60 * s, rGarageCars[i].top + 43 * s, p);

            // The bar ends 104s from the right and the equip button starts at 94s, leaving a 10s
            // gap.
            RectF upgradeBar = new RectF(rGarageCars[i].left + 60 * s, rGarageCars[i].bottom - 18 * s, rGarageCars[i].right - 104 * s, rGarageCars[i].bottom - 10 * s);
            p.setColor(Color.rgb(30, 41, 59));
            c.drawRoundRect(upgradeBar, 4 * s, 4 * s, p);
            p.setColor(colors[i]);
            // The fill depends only on the index, never on real progress. It runs from 1.5/6.5 ≈
            // 23% for tier 0 to 5.5/6.5 ≈ 85% for tier 4, so it is never full.
            c.drawRoundRect(new RectF(upgradeBar.left, upgradeBar.top, upgradeBar.left + upgradeBar.width() * ((i + 1.5f) / 6.5f), upgradeBar.bottom), 4 * s, 4 * s, p);

            RectF equipBtn = new RectF(rGarageCars[i].right - 94 * s, rGarageCars[i].centerY() - 15 * s, rGarageCars[i].right - 10 * s, rGarageCars[i].centerY() + 15 * s);
            p.setColor(isActive ? Color.rgb(16, 185, 129) : (isUnlocked ? Color.rgb(59, 130, 246) : Color.rgb(51, 65, 85)));
            c.drawRoundRect(equipBtn, 10 * s, 10 * s, p);
            drawOutlinedText(c, isActive ? "EQUIPPED" : (isUnlocked ? "SELECT" : "LOCKED"), equipBtn.centerX(), equipBtn.centerY() + 4 * s, 10 * s, Color.WHITE);

            cardY += cardH + spacing;
        }

        // The button sits at availableBottom and is 48s tall, inside the 56s kept above the ad
        // reserve.
        rModalBack.set(pad, availableBottom, W - pad, availableBottom + 48 * s);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);

        drawSubScreenAdBanner(c, W, H, pad, s);
    }

    private void drawStoreModal(Canvas c, int W, int H, float s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, W, H, p);

        float pad = 16 * s;
        float top = 32 * s;
        drawOutlinedText(c, "AGS NANO RIDER STORE", W / 2f, top + 24 * s, 21 * s, Color.rgb(250, 204, 21));

        String walletLabel = "WALLET: " + engine.coinsBank + " AGS   \u00b7   CLOUD AGS: " + api.getCloudCoins();
        drawOutlinedText(c, walletLabel, W / 2f, top + 46 * s, 12 * s, Color.WHITE);

        float starterY = top + 58 * s;
        rShopStarter.set(pad, starterY, W - pad, starterY + 54 * s);
        drawGradientButton(c, rShopStarter, "STARTER BUNDLE: +450 AGS (" + MonetizationManager.STARTER_BUNDLE.priceLabel + ")", Color.rgb(217, 119, 6), Color.rgb(146, 64, 14), s);

        float noAdsY = starterY + 62 * s;
        rShopNoAds.set(pad, noAdsY, W - pad, noAdsY + 58 * s);
        drawGradientButton(c, rShopNoAds, monetization.areAdsRemoved() ? "VIP NO-ADS PASS \u00b7 ACTIVE FOREVER" : ("VIP NO-ADS FOREVER (" + cfg.removeAdsCoinsCost + " AGS \u00b7 +" + cfg.removeAdsBonusCoins + " BONUS)"), monetization.areAdsRemoved() ? Color.rgb(6, 95, 70) : Color.rgb(109, 40, 217), Color.rgb(30, 41, 88), s);

        float backButtonY = H - 68 * s;
        float adButtonY = backButtonY - 58 * s;
        float packsTop = noAdsY + 68 * s;
        float gap = 10 * s;
        float blockW = (W - 2 * pad - gap) * 0.5f;
        // The 92s floor wins over fitting above the ad button. Example at s=1, H=800: packsTop
        // 220, ad 674, blockH = max(92, (674-12-220-10)/2) = 216.
        float blockH = Math.max(92 * s, (adButtonY - 12 * s - packsTop - gap) * 0.5f);

        // This is a 2×2 grid: i/2 gives the row and i%2 the column. COIN_PACKS and rShopPacks need
        // at least four entries.
        for (int i = 0; i < 4; i++) {
            int row = i / 2;
            int col = i % 2;
            float cx = col * (blockW + gap) + pad;
            float cy = packsTop + row * (blockH + gap);
            rShopPacks[i].set(cx, cy, cx + blockW, cy + blockH);

            MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[i];
            drawStyledCard(
                    c,
                    rShopPacks[i],
                    i == 2 ? Color.rgb(250, 204, 21) : (i == 3 ? Color.rgb(192, 132, 252) : Color.rgb(56, 189, 248)),
                    s
            );

            if (pack.badge != null && !pack.badge.isEmpty()) {
                // The badge straddles the card's top edge, from 7s above it to 10s below.
                RectF badge = new RectF(cx + blockW * 0.2f, cy - 7 * s, cx + blockW * 0.8f, cy + 10 * s);
                p.setStyle(Paint.Style.FILL);
                p.setColor(i == 2 ? Color.rgb(250, 204, 21) : (i == 3 ? Color.rgb(168, 85, 247) : Color.rgb(14, 165, 233)));
                c.drawRoundRect(badge, 7 * s, 7 * s, p);
                drawOutlinedText(c, pack.badge, badge.centerX(), badge.centerY() + 3.2f * s, 8.5f * s, Color.WHITE);
            }

            drawOutlinedText(c, pack.title, rShopPacks[i].centerX(), cy + 25 * s, 11.2f * s, Color.WHITE);
            // Art size is capped at 24% of the block height, so short blocks keep room for their
            // text.
            CoinArtRenderer.drawPackArt(c, rShopPacks[i].centerX(), cy + blockH * 0.50f, Math.min(34 * s, blockH * 0.24f), i);
            drawOutlinedText(c, "+" + pack.agsAmount + " AGS", rShopPacks[i].centerX(), cy + blockH - 27 * s, 14 * s, Color.rgb(250, 204, 21));
            drawOutlinedText(c, "BUY " + pack.priceLabel, rShopPacks[i].centerX(), cy + blockH - 9 * s, 11.5f * s, Color.rgb(74, 222, 128));
        }

        rShopAd.set(pad, adButtonY, W - pad, adButtonY + 48 * s);
        drawGradientButton(c, rShopAd, "FREE +" + cfg.rewardedAdCoins + " AGS (WATCH AD \u00b7 " + monetization.getRemainingRewardedToday() + " LEFT)", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);

        rModalBack.set(pad, backButtonY, W - pad, backButtonY + 48 * s);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);

        // This screen draws no sub-screen banner. An empty RectF contains no point, so no banner
        // area stays behind from another screen.
        rSubAdBanner.setEmpty();
    }

    private void drawQuestsModal(Canvas c, int W, int H, float s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, W, H, p);

        float pad = 16 * s;
        float top = 32 * s;
        drawOutlinedText(c, "DAILY STREAK & MISSIONS", W / 2f, top + 22 * s, 20 * s, Color.rgb(250, 204, 21));

        String streakLabel = "Streak: " + retention.getCurrentStreak() + " Days  \u00b7  Best: " + retention.getBestStreak() + " Days";
        drawOutlinedText(c, streakLabel, W / 2f, top + 44 * s, 12 * s, Color.rgb(148, 163, 184));

        float calendarY = top + 56 * s;
        RectF calCard = new RectF(pad, calendarY, W - pad, calendarY + 144 * s);
        boolean isClaimable = retention.canClaimDailyReward();
        drawStyledCard(c, calCard, isClaimable ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248), s);

        // The calendar uses a 12s left margin plus six 6s gaps (60s total), leaving 12s on the
        // right.
        float dayWidth = (calCard.width() - 60 * s) / 7f;
        // The week wraps every 7 days. A streak of 9 highlights D3 and marks D1–D2 as claimed,
        // while a streak of 7 restarts at D1 with none marked.
        int todayDay = retention.getCurrentStreak() % 7;

        // STREAK_REWARDS must have at least seven entries.
        for (int d = 0; d < 7; d++) {
            float dx = calCard.left + 12 * s + d * (dayWidth + 6 * s);
            RectF dayBox = new RectF(dx, calendarY + 14 * s, dx + dayWidth, calendarY + 74 * s);
            boolean isToday = isClaimable && (d == todayDay);
            boolean isClaimedDay = d < todayDay;

            p.setColor(isToday ? Color.rgb(245, 158, 11) : (isClaimedDay ? Color.rgb(16, 185, 129) : Color.rgb(30, 41, 59)));
            c.drawRoundRect(dayBox, 8 * s, 8 * s, p);

            drawOutlinedText(c, "D" + (d + 1), dayBox.centerX(), dayBox.top + 22 * s, 10 * s, Color.WHITE);
            drawOutlinedText(c, "+" + RetentionEngine.STREAK_REWARDS[d], dayBox.centerX(), dayBox.top + 48 * s, 11 * s, Color.WHITE);
        }

        float btnY = calendarY + 88 * s;
        if (isClaimable) {
            int nextDayReward = retention.getNextDailyRewardCoins();
            // Subtracting 34s covers the 12s left margin, the 10s gap and the 12s right margin.
            float btnW = (calCard.width() - 34 * s) * 0.5f;
            rDaily1x.set(calCard.left + 12 * s, btnY, calCard.left + 12 * s + btnW, btnY + 42 * s);
            rDaily2x.set(rDaily1x.right + 10 * s, btnY, calCard.right - 12 * s, btnY + 42 * s);

            drawGradientButton(c, rDaily1x, "CLAIM +" + nextDayReward + " AGS", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);
            // The 2X label simply doubles the same reward value.
            drawGradientButton(c, rDaily2x, "2X AD (+" + (nextDayReward * 2) + " AGS)", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), s);
        } else {
            // Emptied rects contain no point, so claim taps have nothing to hit once today is
            // claimed.
            rDaily1x.setEmpty();
            rDaily2x.setEmpty();
            drawOutlinedText(c, "TODAY'S BONUS CLAIMED!", calCard.centerX(), btnY + 25 * s, 13 * s, Color.rgb(74, 222, 128));
        }

        float questY = calCard.bottom + 14 * s;
        float questH = 74 * s;

        // Indices 0–2 must exist in QUEST_TARGETS, QUEST_REWARDS, QUEST_TITLES and rQuestBtns.
        for (int i = 0; i < 3; i++) {
            float questCardY = questY + i * (questH + 9 * s);
            RectF qCard = new RectF(pad, questCardY, W - pad, questCardY + questH);
            boolean isReady = retention.isQuestReadyToClaim(i);
            boolean isClaimedQuest = retention.isQuestClaimed(i);
            int curProgress = retention.getQuestProgress(i);
            int requiredProgress = RetentionEngine.QUEST_TARGETS[i];
            int claimedReward = RetentionEngine.QUEST_REWARDS[i];

            drawStyledCard(
                    c,
                    qCard,
                    isClaimedQuest ? Color.rgb(16, 185, 129) : (isReady ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248)),
                    s
            );
            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setColor(Color.WHITE);
            p.setTextSize(13 * s);
            c.drawText(RetentionEngine.QUEST_TITLES[i], qCard.left + 14 * s, questCardY + 27 * s, p);

            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.rgb(148, 163, 184));
            p.setTextSize(10.8f * s);
            c.drawText("Progress: " + curProgress + " / " + requiredProgress + "   \u00b7   Reward: +" + claimedReward + " AGS", qCard.left + 14 * s, questCardY + 50 * s, p);

            rQuestBtns[i].set(qCard.right - 88 * s, qCard.centerY() - 17 * s, qCard.right - 12 * s, qCard.centerY() + 17 * s);
            // The claimed state takes precedence over ready in both the colour and the label.
            p.setColor(isClaimedQuest ? Color.rgb(30, 41, 59) : (isReady ? Color.rgb(245, 158, 11) : Color.rgb(30, 58, 138)));
            c.drawRoundRect(rQuestBtns[i], 10 * s, 10 * s, p);
            drawOutlinedText(c, isClaimedQuest ? "DONE" : (isReady ? "CLAIM" : ("+" + claimedReward + " AGS")), rQuestBtns[i].centerX(), rQuestBtns[i].centerY() + 4 * s, 10.5f * s, Color.WHITE);
        }

        // This uses the same placement rule as the garage back button, so it clears the ad
        // reserve.
        float backButtonY = H - getSubAdReserve(s) - 56 * s;
        rModalBack.set(pad, backButtonY, W - pad, backButtonY + 48 * s);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);

        drawSubScreenAdBanner(c, W, H, pad, s);
    }
}
