package com.zentavel.nanorider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import agsserver.AgsServerStandIn;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 to 21 against the game server's stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private AgsServerStandIn server;

    @Before
    public void startServer() {
        server = Harness.startServer();
    }

    @After
    public void stopServer() { server.stop(); }

    /**
     * Text of the newest toast, or null if none has been shown.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static AgsApiClient api(Harness h) { return Harness.field(h.activity, "api"); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The text field of the latest slogan or invite dialog. */
    private static EditText dialogInput() { return (EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1); }

    /**
     * Idling the main looper after the click runs the work the button's handler posted, so its
     * toast is there to read.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theServerUrlDialogRefusesABadAddressAndKeepsAGoodOneForEveryClient() throws Exception {
        Harness h = Harness.launchToMenu();
        h.actions().onOpenServerUrlDialog();
        AlertDialog d = dialog();
        EditText field = (EditText) shadowOf(d).getView();
        // The dialog opens filled with the current address. An ftp address is refused and the
        // stored address is kept.
        assertEquals(server.url(), field.getText().toString());
        field.setText("ftp://127.0.0.1:1");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a valid http(s) server URL.", toast());
        assertEquals(server.url(), api(h).getServerUrl());

        AgsServerStandIn other = new AgsServerStandIn();
        try {
            h.actions().onOpenServerUrlDialog();
            ((EditText) shadowOf(dialog()).getView()).setText(other.url() + "/");
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(other.url(), api(h).getServerUrl());
            Harness again = h.relaunch();
            assertEquals(other.url(), api(again).getServerUrl());
            assertEquals(other.url(), new AgsApiClient(Harness.savedPrefs()).getServerUrl());
            api(again).requestLoginOtp("rider@example.com", null);
            again.await(() -> other.otpFor("rider@example.com") != null);
            assertNull(server.otpFor("rider@example.com"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void emailSignInThroughTheAuthDialogShowsTheAccountInSettingsAndSignsOut() {
        Harness h = Harness.launchToMenu();
        h.tap("rSettings");
        h.tap("rSetAuth");
        // The auth form's children used here are: 2 the email field, 3 the code field, 4 the
        // button that sends the code and 5 the button that verifies it.
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        EditText email = (EditText) form.getChildAt(2);
        EditText code = (EditText) form.getChildAt(3);
        form.getChildAt(4).performClick();
        // Sending with an empty email is expected to do nothing: after one idle pass there is
        // still no toast.
        h.await(() -> true);
        assertNull(toast());

        email.setText("rider@example.com");
        form.getChildAt(4).performClick();
        h.await(() -> "OTP sent!".equals(toast()));
        assertNotNull(server.otpFor("rider@example.com"));
        // Picks a code that cannot equal the one sent: 111111 if the server chose 000000, and
        // 000000 otherwise.
        code.setText("000000".equals(server.otpFor("rider@example.com")) ? "111111" : "000000");
        form.getChildAt(5).performClick();
        h.await(() -> "Invalid or expired code".equals(toast()));
        assertFalse(api(h).isLoggedIn());

        code.setText(server.otpFor("rider@example.com"));
        form.getChildAt(5).performClick();
        h.await(() -> "Connected to AGS Cloud!".equals(toast()));
        assertTrue(api(h).isOnlineSession());
        // Settings then draws the account as @username (email).
        assertTrue(h.drawnText().contains("@rider (rider@example.com)"));

        h.tap("rSetSignOut");
        assertEquals("Signed out.", toast());
        assertFalse(api(h).isLoggedIn());
        // After sign-out the auth button is drawn again, so its rectangle is non-empty.
        assertFalse(h.rect("rSetAuth").isEmpty());
    }

    @Test
    public void googleSignInOpensTheBrowserAndChecksTheRedirect() {
        Harness h = Harness.launchToMenu();
        h.actions().onOpenCloudAuth();
        ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri auth = browser.getData();
        assertEquals("accounts.google.com", auth.getHost());
        String state = auth.getQueryParameter("state");
        assertEquals(h.prefs.getString("ags_google_oauth_state", ""), state);

        String redirect = GoogleOAuthHelper.REDIRECT_URI;
        // Redirects come back as new intents to the running activity. An error parameter yields
        // the cancel toast.
        h.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + "?error=access_denied")));
        h.idle();
        assertEquals("Google sign-in cancelled (access_denied)", toast());

        // A new sign-in stores a state again, so the forged value is compared with a stored one.
        // The mismatch is refused, the saved state is cleared and no one is signed in.
        GoogleOAuthHelper.startSignIn(h.activity, h.prefs);
        h.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + "?code=abc&state=forged")));
        h.idle();
        assertEquals("Invalid OAuth response state", toast());
        assertEquals("", h.prefs.getString("ags_google_oauth_state", ""));
        assertFalse(api(h).isLoggedIn());
    }

    @Test
    public void cloudSaveSyncsOnSyncOnLaunchAndOnPauseKeepingTheHigherOfEachValue() throws Exception {
        Harness h = Harness.launchToMenu();
        h.signIn(server, "rider@example.com");
        AgsServerStandIn.Account account = server.account("rider@example.com");
        synchronized (server) {
            account.saveData = new JSONObject().put("carLevel", 6).put("localCoins", 20).put("gemsBank", 2)
                    .put("unlockedStage", 4).put("stageStars", new JSONObject().put("2", 3));
            account.saveVersion++;
        }
        h.tap("rSettings");
        h.tap("rSetSync");
        h.await(() -> toast() != null && toast().startsWith("Cloud synced"));
        // Each value takes the higher side. Car level 6 and unlocked stage 4 come from the cloud,
        // while the local 150 coins and 5 gems beat the cloud's 20 and 2. The merged 150 coins are
        // written back to the server.
        assertEquals(6, h.engine.carLevel);
        assertEquals(150, h.engine.coinsBank);
        assertEquals(5, h.engine.gemsBank);
        assertEquals(4, h.prefs.getInt("tr_max_level", 1));
        assertEquals(3, h.prefs.getInt("tr_stars_2", 0));
        assertEquals(150, account.saveData.getInt("localCoins"));

        h.activity.onBackPressed();
        // Buying the sling card spends 40 coins, e.g. 150 → 110. The expired tokens must be
        // refreshed silently: the sync still succeeds and the server version rises by exactly one.
        h.tap("rCardSling");
        server.expireAccessTokens();
        int versionBeforeRefresh = account.saveVersion;
        ShadowToast.reset();
        h.tap("rSettings");
        h.tap("rSetSync");
        h.await(() -> toast() != null && toast().startsWith("Cloud synced"));
        assertEquals(versionBeforeRefresh + 1, account.saveVersion);
        assertEquals(150 - 40, h.engine.coinsBank);

        // Raising the cloud gems to 40 and zeroing the last-sync time makes the next launch sync
        // on its own.
        synchronized (server) { account.saveData.put("gemsBank", 40); account.saveVersion++; }
        h.prefs.edit().putLong("ags_last_sync_ms", 0L).commit();
        Harness again = h.relaunch();
        again.await(() -> again.engine.gemsBank == 40);

        again.controller.pause().stop().destroy();
        // The last sync is set seven minutes back before this launch. The chest tap then dirties
        // the save, and pausing must upload it, raising the version and clearing the dirty flag.
        Harness.savedPrefs().edit().putLong("ags_last_sync_ms", System.currentTimeMillis() - 7 * 60_000L).commit();
        Harness third = Harness.launchToMenu();
        third.tap("rChest");
        int versionAtPause = account.saveVersion;
        third.controller.pause();
        third.await(() -> !third.prefs.getBoolean("ags_cloud_dirty", true));
        assertTrue(account.saveVersion > versionAtPause);
        assertEquals(third.engine.coinsBank, account.saveData.getInt("localCoins"));
    }

    @Test
    public void aFinishedRaceIsSubmittedAndTheBoardShowsItWhileOfflineBoardsAreSimulated() {
        Harness h = Harness.launchToMenu();
        // Signed out, the board shows ten simulated rows led by a bot. The list object is kept,
        // and after the monthly tab refills it in place, its top score reads 6800.
        h.tap("rRankBtn");
        List<NanoHudView.RankRow> rows = Harness.field(h.hud, "lbTop10");
        assertEquals(10, rows.size());
        assertTrue(rows.get(0).isBot);
        assertFalse((boolean) Harness.field(h.hud, "lbFromServer"));
        h.tap("rLbTabs", 1);
        assertEquals("MONTHLY", h.hud.getLbPeriod());
        assertEquals(6800, rows.get(0).score);
        // A manual refresh while not signed in keeps the bot rows. A second refresh right after it
        // is throttled.
        h.tap("rLbRefresh");
        h.await(() -> "Rankings refreshed!".equals(toast()));
        assertTrue(rows.get(0).isBot);
        h.tap("rLbRefresh");
        assertEquals("Already up to date — try again in a few seconds", toast());
        h.activity.onBackPressed();

        // Once signed in, a won race is submitted. The daily board then holds only the rider,
        // marked as the current user, with the saved best score.
        h.signIn(server, "rider@example.com");
        ResultTest.win(h);
        h.await(() -> server.account("rider@example.com") != null && spotlightRows(h) > 0);
        h.tap("rRankBtn");
        h.tap("rLbTabs", 0);
        h.actions().onLoadSpotlight("DAILY", true, false);
        h.await(() -> (boolean) Harness.field(h.hud, "lbFromServer"));
        rows = Harness.field(h.hud, "lbTop10");
        assertEquals(1, rows.size());
        assertEquals("rider", rows.get(0).username);
        assertTrue(rows.get(0).isCurrentUser);
        assertEquals(h.prefs.getInt("tr_best_score", 0), rows.get(0).score);

        server.stop();
        // Clearing the last manual refresh time skips the throttle, so with the server stopped the
        // refresh falls back to the offline preview.
        Harness.setField(h.hud, "lastManualLbRefreshMs", 0L);
        h.tap("rLbRefresh");
        h.await(() -> "Offline preview shown (server unreachable)".equals(toast()));
    }

    /**
     * Each call starts a fetch and reads the cache at once, so the count reflects an earlier
     * fetch; await calls it repeatedly until rows appear. It returns 0 when there is no cache or
     * no top10 array.
     */
    private int spotlightRows(Harness h) {
        api(h).fetchChampionSpotlight("DAILY", 0, true, null);
        JSONObject cached = api(h).getCachedSpotlight("DAILY");
        return cached == null || cached.optJSONArray("top10") == null ? 0 : cached.optJSONArray("top10").length();
    }

    @Test
    public void theChampionSloganIsCheckedKeptLocallyAndPublishedByTheNumberOneAndCanBeReported() throws Exception {
        Harness h = Harness.launchToMenu();
        // The refused slogans are an empty one, one of 61 characters (one over the limit of 60)
        // and one containing a link. None of them is saved.
        String[][] refused = {{"", "Enter 1 to 60 characters."}, {"x".repeat(61), "Enter 1 to 60 characters."},
                {"see www.toys.example", "Links/URLs are not allowed in Champion slogans."}};
        for (String[] c : refused) {
            h.actions().onEditChampionMessage("DAILY");
            dialogInput().setText(c[0]);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[1], toast());
        }
        assertEquals("", h.prefs.getString("local_champ_msg_DAILY", ""));
        h.actions().onEditChampionMessage("DAILY");
        dialogInput().setText("Fastest toy on the grid");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Signed out, a valid slogan is kept locally and the toast asks the player to sign in.
        assertEquals("Sign in online to broadcast your Champion slogan.", toast());
        assertEquals("Fastest toy on the grid", h.prefs.getString("local_champ_msg_DAILY", ""));

        h.signIn(server, "rider@example.com");
        // Winning puts the rider at number one on the daily board. The slogan is then published
        // and shows up in the cached champion entry.
        ResultTest.win(h);
        h.await(() -> spotlightRows(h) > 0);
        h.actions().onEditChampionMessage("DAILY");
        dialogInput().setText("Catch me if you can");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        h.await(() -> "Champion message published live!".equals(toast()));
        h.await(() -> "Catch me if you can".equals(api(h).getCachedSpotlight("DAILY").optJSONObject("champion").optString("message")));

        // The report's toast appears at once, and the report reaches the server afterwards with
        // reason player_report.
        h.actions().onReportChampionMessage("DAILY");
        assertEquals("Champion message reported for review. Thank you!", toast());
        h.await(() -> server.reports.size() == 1);
        assertEquals("player_report", server.reports.get(0).getString("reason"));
    }

    @Test
    public void inviteCodesAreCheckedAndAFriendsCodeCreditsCoinsOnceAndShareAndProfileOpen() {
        Harness h = Harness.launchToMenu();
        h.signIn(server, "friend@example.com");
        h.tap("rSettings");
        // The friend's invite code is read from the text the settings screen draws.
        Matcher shown = Pattern.compile("INVITE: (\\w+)").matcher(h.drawnText());
        assertTrue(shown.find());
        String friendCode = shown.group(1);
        h.tap("rSetSignOut");
        // The rider plays on another device, where nothing of the friend's is cached.
        h.prefs.edit().remove("ags_referral_code").commit();
        h.signIn(server, "rider@example.com");

        // Opening the dialog fetches the rider's own code into preferences.
        h.actions().onOpenInviteAndWeb();
        h.await(() -> h.prefs.getString("ags_referral_code", "").equals(server.account("rider@example.com").referralCode));
        // The refused codes are a malformed one, the rider's own code and one the server doesn't
        // know.
        String[][] refused = {{"ab", "Enter a valid invite code"}, {h.prefs.getString("ags_referral_code", ""), "You cannot invite yourself!"},
                {"ZZZZ9999", "Invite code not found"}};
        for (String[] c : refused) {
            h.actions().onOpenInviteAndWeb();
            dialogInput().setText(c[0]);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            h.await(() -> c[1].equals(toast()));
        }
        int bank = h.engine.coinsBank;
        h.actions().onOpenInviteAndWeb();
        // Entered in lower case, the friend's code is still accepted. It credits 50 coins once,
        // and the friend's referral count becomes 1.
        dialogInput().setText(friendCode.toLowerCase());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        h.await(() -> "+50 AGS claimed from @friend".equals(toast()));
        assertEquals(bank + 50, h.engine.coinsBank);
        assertEquals(1, server.account("friend@example.com").referralsCount);

        h.actions().onOpenInviteAndWeb();
        EditText input = dialogInput();
        // After a claim the input is disabled, and submitting the code again adds nothing.
        assertFalse(input.isEnabled());
        input.setText(friendCode);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        h.idle();
        assertEquals(bank + 50, h.engine.coinsBank);

        h.actions().onOpenInviteAndWeb();
        // The neutral button opens a share chooser whose inner intent's text carries the rider's
        // code. The negative button opens the web dashboard.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(h.prefs.getString("ags_referral_code", "")));
        h.actions().onOpenInviteAndWeb();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://northwind.example/dashboard",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
    }
}
