package com.zentavel.nanorider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

public class NanoHudView extends View {

    private final Paint p;
    private final Paint gradP;

    private final NanoTrackEngine engine;
    private final AgsApiClient api;
    private final SoundEngine sound;
    private boolean hapticsEnabled;

    private final RectF rSetSound;
    private final RectF rSetMusic;
    private final RectF rSetHaptic;
    private final RectF rSetServer;
    private final RectF rSetAuth;
    private final RectF rSetSync;
    private final RectF rSetInvite;
    private final RectF rSetSignOut;
    private final RectF rModalBack;
    private final RectF rSetReplayIntro;

    private void drawSettingsModal(Canvas c, int w, int h, float density) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(242, 8, 13, 28));
        c.drawRect(0, 0, w, h, p);

        float currentY = 32f * density;
        drawOutlinedText(c, "SETTINGS & CLOUD ACCOUNT", w * 0.5f, currentY + 22f * density, 20f * density, Color.WHITE);
        currentY += 44f * density;

        float rowHeight = 48f * density;

        rSetSound.set(16f * density, currentY, w - 16f * density, currentY + rowHeight);
        drawToggleRow(c, rSetSound, "SOUND EFFECTS (SFX)", sound.isMuted() ? "MUTED" : "ACTIVE", !sound.isMuted(), density);
        currentY += rowHeight + 9f * density;

        rSetMusic.set(16f * density, currentY, w - 16f * density, currentY + rowHeight);
        drawToggleRow(c, rSetMusic, "GRAND PRIX MUSIC BGM", sound.isMusicMuted() ? "MUTED" : "PLAYING", !sound.isMusicMuted(), density);
        currentY += rowHeight + 9f * density;

        rSetHaptic.set(16f * density, currentY, w - 16f * density, currentY + rowHeight);
        drawToggleRow(c, rSetHaptic, "HAPTIC VIBRATION", hapticsEnabled ? "ENABLED" : "OFF", hapticsEnabled, density);
        currentY += rowHeight;

        // The server row has no hit area here, so clearing it keeps a touch from landing on a
        // stale rectangle.
        rSetServer.setEmpty();

        float accountCardH = 178f * density;
        float accountCardY = currentY + 14f * density;
        float footerTop = h - getSubAdReserve(density);
        float authButtonTop = footerTop - 56f * density;
        float accountBottomLimit = authButtonTop - 12f * density;
        // The card's bottom is capped so it ends at least 12dp above the REPLAY GUIDE / BACK TO
        // RACE row, which sits 56dp above the ad reserve.
        RectF rAcctCard = new RectF(16f * density, accountCardY, w - 16f * density, Math.min(accountCardY + accountCardH, accountBottomLimit));
        drawStyledCard(c, rAcctCard, api.isOnlineSession() ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21), density);

        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextSize(14f * density);
        c.drawText("AGS UNIFIED CLOUD WALLET", rAcctCard.left + 16f * density, rAcctCard.top + 28f * density, p);

        if (api.isLoggedIn()) {
            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.rgb(74, 222, 128));
            p.setTextSize(12f * density);
            c.drawText("@" + api.getUsername() + " (" + api.getEmail() + ")", rAcctCard.left + 16f * density, rAcctCard.top + 52f * density, p);

            p.setColor(Color.rgb(250, 204, 21));
            c.drawText("GARAGE AGS: " + engine.coinsBank + " \u00b7 INVITE: " + api.getReferralCode(), rAcctCard.left + 16f * density, rAcctCard.top + 74f * density, p);

            // Each button gets a third of the card width minus 52dp (16dp padding on each side
            // plus two 10dp gaps). A 328dp card gives (328-52)/3 = 92dp per button.
            float btnWidth = (rAcctCard.width() - 52f * density) / 3f;
            float btnH = 54f * density;
            rSetSync.set(rAcctCard.left + 16f * density, rAcctCard.bottom - btnH, rAcctCard.left + 16f * density + btnWidth, rAcctCard.bottom - 12f * density);
            rSetInvite.set(rSetSync.right + 10f * density, rAcctCard.bottom - btnH, rSetSync.right + 10f * density + btnWidth, rAcctCard.bottom - 12f * density);
            // SIGN OUT runs to the card's right padding, so any rounding left over from the thirds
            // ends up in this button.
            rSetSignOut.set(rSetInvite.right + 10f * density, rAcctCard.bottom - btnH, rAcctCard.right - 16f * density, rAcctCard.bottom - 12f * density);
            // Only the buttons drawn for the current login state keep a hit area, and the others
            // are emptied so taps can't reach hidden buttons.
            rSetAuth.setEmpty();

            drawGradientButton(c, rSetSync, "SYNC", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), density);
            drawGradientButton(c, rSetInvite, "INVITE/WEB", Color.rgb(5, 150, 105), Color.rgb(16, 185, 129), density);
            drawGradientButton(c, rSetSignOut, "SIGN OUT", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), density);
        } else {
            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.rgb(148, 163, 184));
            p.setTextSize(11.8f * density);
            c.drawText("Connect Google/Email to save AGS & claim #1 rank!", rAcctCard.left + 16f * density, rAcctCard.top + 54f * density, p);

            rSetAuth.set(rAcctCard.left + 16f * density, rAcctCard.bottom - 56f * density, rAcctCard.right - 16f * density, rAcctCard.bottom - 12f * density);
            // Clearing the signed-in buttons keeps their previous bounds from still taking taps
            // after sign-out.
            rSetSync.setEmpty();
            rSetInvite.setEmpty();
            rSetSignOut.setEmpty();

            drawGradientButton(c, rSetAuth, "CONNECT AGS ACCOUNT", Color.rgb(14, 165, 233), Color.rgb(124, 58, 237), density);
        }

        float ctaGap = 10f * density;
        float sideMargin = 16f * density;
        float ctaWidth = (w - sideMargin * 2f - ctaGap);
        // REPLAY GUIDE takes 42% of the row and BACK TO RACE the rest. With w = 360dp the row is
        // 360-32-10 = 318dp, so the buttons are about 133.6dp and 184.4dp wide.
        float replayWidth = ctaWidth * 0.42f;
        // The 48dp row starts at authButtonTop, which leaves an 8dp gap above footerTop.
        rSetReplayIntro.set((float) sideMargin, (float) authButtonTop,
                (float) (sideMargin + replayWidth), (float) (authButtonTop + 48f * density));
        rModalBack.set((float) (rSetReplayIntro.right + ctaGap), (float) authButtonTop,
                (float) (w - sideMargin), (float) (authButtonTop + 48f * density));
        drawGradientButton(c, rSetReplayIntro, "REPLAY GUIDE", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), density);
        drawGradientButton(c, rModalBack, "BACK TO RACE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), density);

        drawSubScreenAdBanner(c, w, h, sideMargin, density);
    }

    // ==========================================================================
    // REFINED TOP HUD BRANDING (ACCOUNT | TOP 10 | SETTINGS GEAR | AGS | GEMS)
    // ==========================================================================
    private final RectF rect;
    private final RectF rAccount;
    private final RectF rRankBtn;
    private final RectF rSettings;
    private final RectF rGemsPlus;

    /**
     * Draws the top HUD and refreshes the hit rectangles for account, TOP 10, settings and gems
     * "+" on every call.
     */
    private void drawTopCurrencyAndHeader(Canvas c, int w, float density) {
        float top = 24f * density;

        // 1. ACCOUNT CLOUD LINK (Pill style at top-left)
        float accW = 84f * density; float accH = 32f * density;
        rAccount.set(12f * density, (float) top, (float) (12f * density + accW), (float) (top + accH));
        p.setStyle(Paint.Style.FILL);
        p.setColor(api.isOnlineSession() ? Color.argb(185, 6, 95, 70) : Color.argb(170, 30, 58, 138));
        c.drawRoundRect(rAccount, 16f * density, 16f * density, p);
        // The username is cut to 7 characters so it fits the 84dp pill next to the dot.
        String accLabel = api.isOnlineSession() ? "● " + truncate(api.getUsername(), 7) : "SIGN IN";
        drawOutlinedText(c, accLabel, rAccount.centerX(), rAccount.centerY() + 4f * density, 10.5f * density, Color.WHITE);

        // 2. COMPACT CROWN TROPHY BUTTON ("TOP 10") slot
        rRankBtn.set(12f * density, (float) (top + 36f * density), (float) (12f * density + accW), (float) (top + 64f * density));
        gradP.setShader(new LinearGradient(rRankBtn.left, rRankBtn.top, rRankBtn.left, rRankBtn.bottom,
                Color.rgb(245, 158, 11), Color.rgb(161, 72, 10), Shader.TileMode.CLAMP));
        c.drawRoundRect(rRankBtn, 14f * density, 14f * density, gradP);
        // gradP is shared, so the shader is cleared to keep the gradient out of later draws with
        // this paint.
        gradP.setShader(null);
        // Premium crown icon + amber-cream text (directly inside this button)
        drawKingCrown(c, rRankBtn.left + 16f * density, rRankBtn.centerY() + 0.5f * density, 7.5f * density);
        drawOutlinedText(c, "TOP 10", rRankBtn.centerX() + 9f * density, rRankBtn.centerY() + 4f * density,
                10.2f * density, Color.rgb(254, 249, 195));

        // 3. Gear settings button at the top right corner
        float gearSize = 38f * density;
        rSettings.set((float)(w - gearSize - 12f * density), (float)(top - 1f * density), (float)(w - 12f * density), (float)(top + gearSize - 1f * density));
        p.setColor(Color.argb(165, 24, 24, 30));
        c.drawRoundRect(rSettings, 13f * density, 13f * density, p);
        drawGearIcon(c, rSettings.centerX(), rSettings.centerY(), 10.5f * density);

        // 4. AGS balance pill (centered, includes the current run's coins while racing)
        float agsW = 112f * density;
        float gemsW = 86f * density;
        float pillGap = 8f * density;
        // This centres the AGS and gems pills as a 206dp group, then shifts them 12dp right. With
        // w = 360dp that is (360-206)/2 + 12 = 89dp.
        float agsLeft = (w - (agsW + gemsW + pillGap)) * 0.5f + 12f * density;
        float pillTop = top + 2f * density;
        float agsRight = agsLeft + agsW;
        float pillBottom = pillTop + 29f * density;
        rect.set(agsLeft, pillTop, agsRight, pillBottom);
        p.setColor(Color.argb(180, 20, 20, 28));
        c.drawRoundRect(rect, 14.5f * density, 14.5f * density, p);
        CoinArtRenderer.drawAgsCoin(c, rect.left + 15f * density, rect.centerY(), 10.5f * density);
        // While racing, the run's coins are added to the bank for display only, and engine values
        // are not changed.
        String agsLabel = formatCompact(engine.phase == NanoTrackEngine.GamePhase.RACING ? engine.coinsBank + engine.runCoins
                : engine.coinsBank) + " AGS";
        drawOutlinedText(c, agsLabel, rect.centerX() + 9f * density, rect.centerY() + 4.5f * density,
                12.2f * density, Color.rgb(254, 240, 138));

        // 5. Gems pill with a "+" button on its right edge
        float gemsLeft = agsRight + pillGap;
        // rect is reused, and from here it holds the gems pill, whose right edge places the "+"
        // button.
        rect.set(gemsLeft, pillTop, gemsLeft + gemsW, pillBottom);
        p.setColor(Color.argb(180, 20, 20, 28));
        c.drawRoundRect(rect, 14.5f * density, 14.5f * density, p);
        drawDiamondIcon(c, rect.left + 15f * density, rect.centerY(), 9.5f * density);
        drawOutlinedText(c, String.valueOf(engine.gemsBank), rect.centerX() + 1f * density, rect.centerY() + 4.5f * density,
                12.5f * density, Color.WHITE);
        // The "+" hit area is 18dp wide, inset 3dp from the pill's right end and 4dp from its top
        // and bottom, and its circle is centred in it.
        rGemsPlus.set(rect.right - 21f * density, rect.top + 4f * density, rect.right - 3f * density,
                rect.bottom - 4f * density);
        p.setColor(Color.rgb(56, 189, 248));
        c.drawCircle(rGemsPlus.centerX(), rGemsPlus.centerY(), 9.5f * density, p);
        drawOutlinedText(c, "+", rGemsPlus.centerX(), rGemsPlus.centerY() + 4f * density, 12.5f * density, Color.WHITE);
    }

}
