package com.zentavel.nanorider;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import java.util.Locale;

public class NanoHudView extends View {
    public enum Screen {
        NONE,
        SPLASH,
        ONBOARDING,
        GARAGE,
        STORE,
        QUESTS,
        SETTINGS,
        LEADERBOARD,
        STAGES
    }

    public interface HudActions {
        void onReviveFuelAd();
        void onWatchRewardedStore();
        void onSelectCarSkin(int skinIndex);
        void onUpgradeSlingshot();
        void onUpgradeIncome();
        void onTripleReward();
        void onBuyNoAds();
        void onBuyStarterBundle();
        void onBuyCoinPack(int pack);
        void onToggleSound();
        void onToggleHaptics();
        void onToggleMusic();
        void onUpgradeCar();
        void onContinueAfterResult();
        void onRestartRun();
        void onNextLevel();
        void onPrevLevel();
        void onClaimDailyStreak(boolean doubled);
        void onClaimQuest(int index);
        void onClaimOfflineGarage(boolean doubled);
        void onOpenCloudAuth();
        void onOpenServerUrlDialog();
        void onOpenLeaderboard();
        void onEditChampionMessage(String text);
        void onReportChampionMessage(String uid);
        void onSignOut();
        void onAimBegin();
        void onAimDelta(float aimDelta);
        void onAimRelease();
        void onClaimChest();
        void onOpenInviteAndWeb();
        void onSyncWallet();
        void onOnboardingCompleted();
        void onSteerDrag(float deltaX);
        void onLoadSpotlight(String uid, boolean refreshSettings, boolean ballBurstFx);
        void onSelectCircuit(int listIndex);
    }

    /**
     * The icon methods change this paint's style and colour, and some also change stroke width.
     * Each call sets what it needs before drawing, so callers must not rely on state left over
     * from earlier calls.
     */
    private final Paint p;

    private final Paint strokeP;

    /**
     * This rect is shared scratch space and is overwritten by the chest and basket glyphs.
     */
    private final RectF rect;

    private void drawKingCrown(Canvas canvas, float cx, float cy, float s) {
        Path crown = new Path();
        crown.moveTo(cx - s * 0.95f, cy + s * 0.55f);
        crown.lineTo(cx - s * 1.05f, cy - s * 0.35f);
        crown.lineTo(cx - s * 0.45f, cy + s * 0.05f);
        crown.lineTo(cx, cy - s * 0.72f);
        crown.lineTo(cx + s * 0.45f, cy + s * 0.05f);
        crown.lineTo(cx + s * 1.05f, cy - s * 0.35f);
        crown.lineTo(cx + s * 0.95f, cy + s * 0.55f);
        crown.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(250, 204, 21));
        canvas.drawPath(crown, p);
        strokeP.setStyle(Paint.Style.STROKE);
        // The outline never gets thinner than 1.2 px, so it stays visible on small crowns.
        strokeP.setStrokeWidth(Math.max(1.2f, s * 0.14f));
        strokeP.setColor(Color.rgb(146, 64, 14));
        canvas.drawPath(crown, strokeP);
        p.setColor(Color.rgb(239, 68, 68));
        canvas.drawCircle(cx, cy + s * 0.25f, s * 0.15f, p);
    }

    private void drawDiamondIcon(Canvas canvas, float cx, float cy, float s) {
        Path diamond = new Path();
        diamond.moveTo(cx, cy - s);
        diamond.lineTo(cx + s * 0.85f, cy);
        diamond.lineTo(cx, cy + s);
        diamond.lineTo(cx - s * 0.85f, cy);
        diamond.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(56, 189, 248));
        canvas.drawPath(diamond, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.8f);
        strokeP.setColor(Color.rgb(12, 74, 110));
        canvas.drawPath(diamond, strokeP);
    }

    private void drawGearIcon(Canvas canvas, float cx, float cy, float s) {
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setColor(Color.WHITE);
        strokeP.setStrokeWidth(3.0f);
        canvas.drawCircle(cx, cy, s * 0.58f, strokeP);
        // The six teeth are spaced 60 degrees apart and run outward from 0.65s to 1.05s, just past
        // the ring at 0.58s.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0;
            float x1 = cx + (float) Math.cos(a) * s * 0.65f;
            float y1 = cy + (float) Math.sin(a) * s * 0.65f;
            float x2 = cx + (float) Math.cos(a) * s * 1.05f;
            float y2 = cy + (float) Math.sin(a) * s * 1.05f;
            canvas.drawLine(x1, y1, x2, y2, strokeP);
        }
    }

    private void drawChestGlyph(Canvas canvas, float cx, float cy, float s) {
        rect.set(cx - s, cy - s * 0.65f, cx + s, cy + s * 0.65f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(99, 102, 241));
        canvas.drawRoundRect(rect, 5f, 5f, p);
        p.setColor(Color.rgb(250, 204, 21));
        // The band height and lock radius are fixed in pixels and do not scale with s.
        canvas.drawRect(rect.left, rect.centerY() - 3f, rect.right, rect.centerY() + 3f, p);
        canvas.drawCircle(cx, rect.centerY(), 4.5f, p);
    }

    private void drawStoreBasketGlyph(Canvas canvas, float cx, float cy, float s) {
        rect.set(cx - s, cy - s * 0.45f, cx + s, cy + s * 0.65f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(rect, 5f, 5f, p);
        p.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - s * 0.3f, cy - s * 0.55f, s * 0.35f, p);
        canvas.drawCircle(cx + s * 0.3f, cy - s * 0.55f, s * 0.35f, p);
    }

    private void drawStarRow(Canvas canvas, float cx, float cy, int filled, int total, float s) {
        float spacing = s * 2.55f;
        // This centres the row on cx. With s = 10 and total = 3, spacing is 25.5 and the stars sit
        // at cx - 25.5, cx and cx + 25.5. A total of 0 draws nothing, and filled above total fills
        // every star.
        float startX = cx - (total - 1) * spacing * 0.5f;
        for (int i = 0; i < total; i++) {
            boolean isFilled = i < filled;
            int fillColor = isFilled ? Color.rgb(250, 204, 21) : Color.argb(145, 51, 65, 85);
            int strokeColor = isFilled ? Color.rgb(161, 98, 7) : Color.argb(180, 15, 23, 42);
            drawFivePointStar(canvas, startX + i * spacing, cy, s, fillColor, strokeColor);
        }
    }

    private void drawFivePointStar(Canvas canvas, float cx, float cy, float radius, int fillColor, int strokeColor) {
        Path star = new Path();
        float innerRadius = radius * 0.44f;
        for (int i = 0; i < 10; i++) {
            float r = i % 2 == 0 ? radius : innerRadius;
            // Ten vertices alternate between the outer and inner radius, 36 degrees apart.
            // Starting at -π/2 puts the first tip straight up, because screen y grows downward.
            double a = -Math.PI / 2.0 + i * Math.PI / 5.0;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawPath(star, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(Math.max(1.5f, radius * 0.16f));
        strokeP.setColor(strokeColor);
        canvas.drawPath(star, strokeP);
    }

    private String truncate(String text, int max) {
        if (text == null) return "";
        // The cut keeps max - 1 characters plus the ellipsis, so the result is exactly max long
        // ("Champion" with max 5 gives "Cham…"). At least one character is always kept, so a max
        // of 0 or 1 still returns two characters when cut. Null gives an empty string.
        return text.length() <= max ? text : text.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Formato compacto para contadores (12.4K).
     */
    private String formatCompact(int value) {
        // Only values of 10000 and up are shortened, so 9999 prints in full while 12400 prints as
        // "12.4K". Negative values are never shortened.
        if (value >= 10000) {
            // Locale.US keeps the decimal point a dot whatever the device locale is.
            return String.format(Locale.US, "%.1fK", value / 1000f);
        }
        return String.valueOf(value);
    }

    /**
     * Un puesto del ranking.
     */
    public static class RankRow {
        public String username;
        public int score;
        public int rank;
        public boolean isCurrentUser;
        public boolean isBot;
    }
}
