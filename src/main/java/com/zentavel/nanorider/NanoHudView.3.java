package com.zentavel.nanorider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import java.util.List;

public class NanoHudView extends View {

    /** Row for the Top-10 list in the leaderboard modal. */
    public static class RankRow {
        public String username;
        public int score;
        public int rank;
        public boolean isBot;
        public boolean isCurrentUser;
    }

    private final AgsApiClient api;

    private final Paint p;
    private final Paint strokeP;
    private final Paint gradP;

    // Leaderboard modal
    private final List<RankRow> lbTop10;
    private boolean lbLoading;
    private boolean lbFromServer;
    private String  lbPeriod;   // DAILY / MONTHLY / YEARLY
    private int     lbMyRank, lbMyScore, lbPointsToTop10, lbTotalPlayers;
    private boolean lbMyInTop10;
    private String  lbChampName, lbChampMsg;
    private int     lbChampScore;
    private boolean lbChampCanEdit, lbChampIsBot;
    private final RectF rModalBack;
    private final RectF rLbRefresh;
    private final RectF[] rLbTabs;
    private final RectF rLbEditMsg;
    private final RectF rLbReportMsg;   // reports a non-bot champion's title
    private final RectF rLbSignIn;

private void drawLeaderboardModal(Canvas c, int w, int h, float s) {
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.argb(246, 8, 13, 28));
    c.drawRect(0, 0, w, h, p);

    final float pad = 14f * s;
    final float topY = 24f * s;
    final float headerH = 38f * s;
    final float reservedBottom = getSubAdReserve(s);
    final float availHeight = (h - reservedBottom) - topY;
    final float preferredContentHeight = 710f * s;
    // Shrinks vertical spacing and text only when the screen is shorter than the preferred 710 dp
    // layout, and never enlarges it. For example, with s=2, h=1200 and a 100 px reserve, the
    // available height is 1052 and the preferred height is 1420, so layoutScale is about 0.74.
    final float layoutScale = Math.min(1.0f, availHeight / preferredContentHeight);

    // Header: back + title
    rModalBack.set(pad, topY, pad + 72f * s, topY + headerH * layoutScale);
    drawStyledCard(c, rModalBack, Color.rgb(120, 138, 164), s);
    drawOutlinedText(c, "← BACK", rModalBack.centerX(), rModalBack.centerY() + 4f * s * layoutScale, 11f * s * layoutScale, Color.WHITE);
    drawOutlinedText(c, "CHAMPIONS & TOP 10", w * 0.5f, topY + headerH * layoutScale * 0.66f, 14.5f * s * layoutScale, Color.WHITE);

    rLbRefresh.set(w - pad - 72f * s, topY, w - pad, topY + headerH * layoutScale);
    gradP.setShader(new LinearGradient(rLbRefresh.left, rLbRefresh.top, rLbRefresh.left, rLbRefresh.bottom,
            lbLoading ? Color.rgb(51, 65, 85) : Color.rgb(14, 165, 233),
            lbLoading ? Color.rgb(30, 41, 59) : Color.rgb(3, 105, 161), Shader.TileMode.CLAMP));
    c.drawRoundRect(rLbRefresh, 11f * s, 11f * s, gradP);
    // The shader is cleared after each gradient fill so later draws with gradP do not inherit it.
    gradP.setShader(null);
    drawOutlinedText(c, lbLoading ? "..." : "↻ SYNC", rLbRefresh.centerX(), rLbRefresh.centerY() + 4f * s * layoutScale, 11f * s * layoutScale, Color.WHITE);

    // Daily / Monthly / Yearly tabs
    float ty = topY + (headerH * layoutScale) + 8f * s * layoutScale;
    float tabH = 32f * s * layoutScale;
    float tabGap = 6f * s;
    // Three equal tabs across the padded width. For example, w=1080 and s=2 give (1080 - 56 - 24)
    // / 3 ≈ 333 px.
    float tabW = (w - 2f * pad - 2f * tabGap) / 3f;
    String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
    String[] labels = {"TODAY", "MONTH", "YEAR"};
    for (int i = 0; i < 3; i++) {
        float tx = pad + i * (tabW + tabGap);
        rLbTabs[i].set(tx, ty, tx + tabW, ty + tabH);
        // Comparing from the literal handles a null lbPeriod. An unrecognised period leaves no tab
        // highlighted.
        boolean active = periods[i].equals(lbPeriod);
        if (active) {
            gradP.setShader(new LinearGradient(tx, ty, tx, ty + tabH, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
            c.drawRoundRect(rLbTabs[i], 10f * s, 10f * s, gradP);
            gradP.setShader(null);
        } else {
            drawStyledCard(c, rLbTabs[i], Color.rgb(71, 85, 105), s);
        }
        drawOutlinedText(c, labels[i], rLbTabs[i].centerX(), rLbTabs[i].centerY() + 4f * s * layoutScale, 11.5f * s * layoutScale, active ? Color.WHITE : Color.rgb(186, 200, 224));
    }

    // Champion spotlight card
    float cy = ty + tabH + 8f * s * layoutScale;
    RectF champ = new RectF(pad, cy, w - pad, cy + 84f * s * layoutScale);
    drawStyledCard(c, champ, Color.rgb(250, 204, 21), s);
    drawKingCrown(c, champ.left + 28f * s, champ.top + 30f * s * layoutScale, 15f * s * layoutScale);

    // Any period other than DAILY or MONTHLY, including null, falls back to the yearly label.
    String champLabel = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY"
            : "MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR";
    drawOutlinedTextAlign(c, champLabel, champ.left + 54f * s, champ.top + 22f * s * layoutScale, 10.5f * s * layoutScale, Color.rgb(253, 224, 71), Paint.Align.LEFT);
    String champTitle = truncate(lbChampName, 14) + "  ·  " + lbChampScore + " pts";
    drawOutlinedTextAlign(c, champTitle, champ.left + 54f * s, champ.top + 42f * s * layoutScale, pad * layoutScale, Color.WHITE, Paint.Align.LEFT);

    // Champion title line + EDIT button (online champion only)
    final boolean canEditTitle = api.isOnlineSession() && lbChampCanEdit;
    // Leaves room to the right of the message box: 72*s for EDIT, 38*s for the report flag, and
    // only a 10*s margin for a bot champion, which gets no button.
    float msgRight = canEditTitle ? 72f * s : (lbChampIsBot ? 10f * s : 38f * s);
    RectF msgBox = new RectF(champ.left + 10f * s, champ.bottom - 30f * s * layoutScale,
            champ.right - msgRight, champ.bottom - 8f * s * layoutScale);
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.rgb(26, 36, 68));
    c.drawRoundRect(msgBox, 8f * s, 8f * s, p);
    strokeP.setStyle(Paint.Style.STROKE);
    strokeP.setStrokeWidth(1.2f * s);
    strokeP.setColor(Color.argb(95, 250, 204, 21));
    c.drawRoundRect(msgBox, 8f * s, 8f * s, strokeP);
    p.setTextAlign(Paint.Align.LEFT);
    p.setTypeface(Typeface.DEFAULT);
    p.setColor(Color.rgb(254, 249, 195));
    p.setTextSize(10f * s * layoutScale);
    String shown = "\"" + truncate(lbChampMsg, 38) + "\"";
    c.drawText(shown, msgBox.left + 8f * s, msgBox.centerY() + 3.5f * s * layoutScale, p);
    if (canEditTitle) {
        rLbEditMsg.set(msgBox.right + 6f * s, msgBox.top, champ.right - 8f * s, msgBox.bottom);
        gradP.setShader(new LinearGradient(rLbEditMsg.left, rLbEditMsg.top, rLbEditMsg.left, rLbEditMsg.bottom,
                Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), Shader.TileMode.CLAMP));
        c.drawRoundRect(rLbEditMsg, 7f * s, 7f * s, gradP);
        gradP.setShader(null);
        drawOutlinedText(c, "✎ EDIT", rLbEditMsg.centerX(), rLbEditMsg.centerY() + 3.5f * s * layoutScale, 9.8f * s * layoutScale, Color.WHITE);
        // Emptied rects contain no point, so a tap test against them cannot match a button that
        // was not drawn this frame.
        rLbReportMsg.setEmpty();
    } else if (!lbChampIsBot) {
        // Report button for non-bot champions
        rLbEditMsg.setEmpty();
        rLbReportMsg.set(msgBox.right + 5f * s, msgBox.top, champ.right - 8f * s, msgBox.bottom);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(56, 24, 34));
        c.drawRoundRect(rLbReportMsg, 7f * s, 7f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(1.2f * s);
        strokeP.setColor(Color.rgb(244, 63, 94));
        c.drawRoundRect(rLbReportMsg, 7f * s, 7f * s, strokeP);
        drawOutlinedText(c, "⚑", rLbReportMsg.centerX(), rLbReportMsg.centerY() + 4f * s * layoutScale, 10.5f * s * layoutScale, Color.rgb(253, 164, 175));
    } else {
        // A bot champion gets neither an edit nor a report button, so both hit areas are cleared.
        rLbEditMsg.setEmpty();
        rLbReportMsg.setEmpty();
    }

    // Your rank card (shows sign-in row instead when guest)
    float ry = champ.bottom + 8f * s * layoutScale;
    RectF rank = new RectF(pad, ry, w - pad, ry + 52f * s * layoutScale);
    if (api.isOnlineSession()) {
        rLbSignIn.setEmpty();
        drawStyledCard(c, rank, lbMyInTop10 ? Color.rgb(52, 211, 153) : Color.rgb(250, 204, 21), s);
        // A rank below 1 is shown as #1.
        String myTitle = "YOUR RANK:  #" + Math.max(1, lbMyRank) + "  ·  " + truncate(api.getUsername(), 12);
        drawOutlinedTextAlign(c, myTitle, rank.left + 12f * s, rank.top + 22f * s * layoutScale, 12.2f * s * layoutScale,
                lbMyInTop10 ? Color.rgb(110, 231, 183) : Color.rgb(253, 224, 71), Paint.Align.LEFT);
        String myStatus = lbMyInTop10
                ? "You are in the Top 10 out of " + lbTotalPlayers + " racers!"
                : "Need +" + Math.max(1, lbPointsToTop10) + " pts to break into the Top 10!";
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(9.8f * s * layoutScale);
        c.drawText(myStatus, rank.left + 12f * s, rank.bottom - 10f * s * layoutScale, p);
        drawOutlinedTextAlign(c, lbMyScore + " pts", rank.right - 12f * s, rank.centerY() + 4.5f * s * layoutScale,
                13.5f * s * layoutScale, Color.WHITE, Paint.Align.RIGHT);
    } else {
        // Guest: sign-in card
        rLbSignIn.set(rank);
        drawStyledCard(c, rank, Color.rgb(56, 189, 248), s);
        drawOutlinedTextAlign(c, "SIGN IN TO SEE YOUR POSITION", rank.left + 12f * s, rank.top + 22f * s * layoutScale,
                11.4f * s * layoutScale, Color.rgb(125, 211, 252), Paint.Align.LEFT);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.rgb(203, 213, 225));
        p.setTextSize(9.2f * s * layoutScale);
        c.drawText("Connect Google or Email to join rankings & claim #1", rank.left + 12f * s,
                rank.bottom - 10f * s * layoutScale, p);
        RectF signBtn = new RectF(rank.right - 80f * s, rank.centerY() - 14f * s * layoutScale,
                rank.right - 8f * s, rank.centerY() + 14f * s * layoutScale);
        gradP.setShader(new LinearGradient(signBtn.left, signBtn.top, signBtn.left, signBtn.bottom,
                Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), Shader.TileMode.CLAMP));
        c.drawRoundRect(signBtn, 8f * s, 8f * s, gradP);
        gradP.setShader(null);
        drawOutlinedText(c, "SIGN IN ▸", signBtn.centerX(), signBtn.centerY() + 4f * s * layoutScale, 10.5f * s * layoutScale, Color.WHITE);
    }

    // Top 10 list — reserve room at bottom for sub-screen mini banner
    float footerGap = 18f * s * layoutScale;
    float ly = rank.bottom + 8f * s * layoutScale;
    float listBottom = h - reservedBottom - footerGap - 4f * s * layoutScale;
    // The list is at least 180*s tall, so on short screens it can extend below listBottom into the
    // reserved ad area.
    float listH = Math.max(180f * s, listBottom - ly);
    RectF list = new RectF(pad, ly, w - pad, ly + listH);
    drawStyledCard(c, list, Color.rgb(56, 189, 248), s);

    // Draws at most ten entries. An empty list still draws the empty card.
    int rows = Math.min(10, lbTop10.size());
    float listStart = list.top + 7f * s * layoutScale;
    // Always divides into ten slots, even when fewer rows exist, so each rank keeps the same
    // position and a short list leaves the lower slots empty. The 160*s floor keeps rows from
    // collapsing on small screens.
    float rowH = Math.max(160f * s, list.height() - 14f * s * layoutScale) / 10f;
    // Leaves a 3.5*s*layoutScale gap between rows, with a floor of 15*s*layoutScale per row.
    float drawRowH = Math.max(15f * s * layoutScale, rowH - 3.5f * s * layoutScale);
    for (int i = 0; i < rows; i++) {
        RankRow row = lbTop10.get(i);
        float rowY = listStart + i * rowH;
        RectF rr = new RectF(list.left + 8f * s, rowY, list.right - 8f * s, rowY + drawRowH);
        // Highlighting "mine" requires an online session, so a guest never sees a row marked as
        // theirs.
        boolean mine = api.isOnlineSession() && row.isCurrentUser;
        // Dynamic Top‑10 states: #1 champion, podium, me, normal rank.
        int accent = i == 0 ? Color.rgb(250, 204, 21)
                : i == 1 ? Color.rgb(203, 213, 225)
                : i == 2 ? Color.rgb(251, 146, 60)
                : Color.rgb(56, 189, 248);
        int rowFill = mine ? Color.rgb(16, 66, 56) : Color.rgb(19, 29, 58);
        // Rows that are not the user's are outlined in their accent colour at reduced alpha.
        int rowStroke = mine ? Color.rgb(52, 211, 153) : Color.argb(95, Color.red(accent), Color.green(accent), Color.blue(accent));
        p.setStyle(Paint.Style.FILL);
        p.setColor(rowFill);
        c.drawRoundRect(rr, 8f * s, 8f * s, p);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth((mine ? 1.8f : 1.0f) * s);
        strokeP.setColor(rowStroke);
        c.drawRoundRect(rr, 8f * s, 8f * s, strokeP);
        // Text is capped at half the drawn row height so it fits rows shrunk by layoutScale.
        float fs = Math.min(12.2f * s, drawRowH * 0.50f);
        float textY = rr.centerY() + fs * 0.35f;

        if (i == 0) {
            drawKingCrown(c, rr.left + 15f * s * layoutScale, rr.centerY() + 0.5f * s, Math.min(7.2f * s, drawRowH * 0.28f));
            // The first row always shows the literal "#1", not row.rank. The label is shifted
            // right to make room for the crown.
            drawOutlinedTextAlign(c, "#1", rr.left + 29f * s, textY, fs, accent, Paint.Align.LEFT);
        } else {
            drawOutlinedTextAlign(c, "#" + row.rank, rr.left + 12f * s, textY, fs, accent, Paint.Align.LEFT);
        }
        String nm = mine ? truncate(row.username, 13) + " (YOU)" : truncate(row.username, 16);
        drawOutlinedTextAlign(c, nm, rr.left + 58f * s, textY, fs, mine ? Color.rgb(110, 231, 183) : Color.WHITE, Paint.Align.LEFT);
        drawOutlinedTextAlign(c, row.score + " pts", rr.right - 10f * s, textY, fs,
                i < 3 ? accent : Color.rgb(253, 224, 71), Paint.Align.RIGHT);
    }

    // Footer: last sync time
    long lastSyncMs = api.getSpotlightLastUpdatedMs(lbPeriod);
    String syncLine;
    // The sync age is shown only for data that came from the server and has a positive timestamp.
    if (lbFromServer && lastSyncMs > 0) {
        // Clamped at zero so a sync timestamp ahead of the device clock does not show a negative
        // age. For example, 150000 ms ago shows "2m ago".
        long minsAgo = Math.max(0L, (System.currentTimeMillis() - lastSyncMs) / 60000L);
        syncLine = "Synced " + (minsAgo == 0 ? "just now" : minsAgo + "m ago") + " · Auto-syncs 4×/day · Tap ↻ SYNC";
    } else {
        syncLine = "Auto-syncs 4×/day · Tap ↻ SYNC to refresh live rankings";
    }
    p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(Typeface.DEFAULT);
    p.setColor(Color.rgb(148, 163, 184));
    p.setTextSize(9.2f * s * layoutScale);
    c.drawText(syncLine, w * 0.5f, list.bottom + 13f * s * layoutScale, p);

    // Drawn last so the banner sits above the modal contents.
    drawSubScreenAdBanner(c, w, h, pad, s);
}

}
