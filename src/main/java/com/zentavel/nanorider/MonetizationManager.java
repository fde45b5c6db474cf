/*
 * Tracks the ad-free purchase, paces interstitial ads by completed runs and caps rewarded videos
 * per day, and holds a static catalog of coin packs. State is loaded from SharedPreferences in the
 * constructor and written back by saveState after each change. The actual ad display goes through
 * AgsAdMobHelper, whose disabled flag follows adsRemoved.
 */
package com.zentavel.nanorider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class MonetizationManager {
    public static final String SKU_NO_ADS = "com.zentavel.nanorider.no_ads_forever";

    /**
     * An immutable catalog entry. priceLabel is display text kept in step with priceCents by hand,
     * for example "$4.99" and 499.
     */
    public static class CoinPack {
        public final String sku;
        public final String title;
        public final String subtitle;
        public final int agsAmount;
        public final String priceLabel;
        public final String badge;
        public final int priceCents;

        public CoinPack(String sku, String title, String subtitle, int agsAmount, String priceLabel, String badge, int priceCents) {
            this.sku = sku;
            this.title = title;
            this.subtitle = subtitle;
            this.agsAmount = agsAmount;
            this.priceLabel = priceLabel;
            this.badge = badge;
            this.priceCents = priceCents;
        }
    }

    public static final CoinPack STARTER_BUNDLE = new CoinPack(
            "com.zentavel.nanorider.starter_199",
            "TINY GARAGE BUNDLE",
            "450 AGS + Instant Slingshot Boost (75% OFF)",
            450,
            "$1.99",
            "LIMITED 75% OFF",
            199
    );

    /**
     * Fixed, in ascending price order; the first pack has an empty badge.
     */
    public static final CoinPack[] COIN_PACKS = new CoinPack[] {
            new CoinPack("com.zentavel.nanorider.coins_120", "MATCHBOX POUCH", "120 AGS · Fast Upgrades", 120, "$0.99", "", 99),
            new CoinPack("com.zentavel.nanorider.coins_600", "TURBO TOOLBOX", "600 AGS (+20% Bonus)", 600, "$4.99", "POPULAR", 499),
            new CoinPack("com.zentavel.nanorider.coins_1400", "GRAND PRIX VAULT", "1,400 AGS (+35% Bonus)", 1400, "$9.99", "BEST VALUE", 999),
            new CoinPack("com.zentavel.nanorider.coins_3200", "TOY KING PASS", "3,200 AGS (+50% Bonus)", 3200, "$19.99", "PRO PASS", 1999)
    };

    private final SharedPreferences prefs;
    private final GameConfig config;
    /**
     * These four fields are mirrored in SharedPreferences under the keys written by saveState.
     */
    private boolean adsRemoved;
    private int runsSinceAd;
    private int rewardedToday;
    private String lastRewardDay;

    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        // A null config falls back to default GameConfig values.
        this.config = config == null ? new GameConfig() : config;
        this.adsRemoved = prefs.getBoolean("iap_ads_removed", false);
        // Pushes the stored purchase flag to the ad helper at startup, so a past purchase
        // suppresses ads before any ad call.
        AgsAdMobHelper.setAdsDisabled(adsRemoved);
        this.runsSinceAd = prefs.getInt("ads_runs_counter", 0);
        String today = dayKey();
        // With no stored day, today is assumed, and the stored daily count is used.
        this.lastRewardDay = prefs.getString("ads_reward_day", today);
        // A day change resets the count in memory only; it is persisted on the next saveState.
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        } else {
            rewardedToday = prefs.getInt("ads_rewarded_today", 0);
        }
    }

    private String dayKey() {
        // Whole days since the epoch in UTC. For example 172,800,000 ms gives "2", so the day
        // changes at UTC midnight.
        return String.valueOf(System.currentTimeMillis() / (24 * 60 * 60 * 1000L));
    }

    private void saveState() {
        prefs.edit()
                .putBoolean("iap_ads_removed", adsRemoved)
                .putInt("ads_runs_counter", runsSinceAd)
                .putInt("ads_rewarded_today", rewardedToday)
                .putString("ads_reward_day", lastRewardDay)
                .apply();
    }

    public boolean areAdsRemoved() {
        return adsRemoved;
    }

    public int getRewardedAdCoins() {
        return config.rewardedAdCoins;
    }

    /**
     * Re-checks the day first, so the count resets even if the app stays open past midnight.
     */
    public int getRemainingRewardedToday() {
        String today = dayKey();
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        }
        // The result never goes below zero. For example cap 5 with 7 recorded gives 0.
        return Math.max(0, config.rewardedAdDailyCap - rewardedToday);
    }

    public boolean onRunCompletedShouldShowInterstitial() {
        if (adsRemoved) {
            return false;
        }
        runsSinceAd++;
        // For example, with interstitialEveryRuns of 3, runs one and two return false; run three
        // returns true and resets the counter.
        boolean shouldShow = runsSinceAd >= config.interstitialEveryRuns;
        if (shouldShow) {
            runsSinceAd = 0;
        }
        saveState();
        return shouldShow;
    }

    public void showInterstitialAd(Context context, final Runnable onDismiss) {
        if (adsRemoved) {
            if (onDismiss != null) {
                onDismiss.run();
            }
            return;
        }
        // A non-Activity context is passed on as null.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        AgsAdMobHelper.showInterstitial(activity, onDismiss);
    }

    public interface RewardCallback {
        void onRewardGranted(int coins);
    }

    public void showRewardedAd(Context context, String sku, int overrideAmount, final RewardCallback cb) {
        // The limit is checked before showing, but the count rises only when a reward is granted.
        if (getRemainingRewardedToday() <= 0) {
            Toast.makeText(
                    context,
                    "Daily rewarded video limit reached (" + config.rewardedAdDailyCap + "/day).",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        // Zero means the configured default payout; negative means no payout
        final int payout = overrideAmount > 0 ? overrideAmount : (overrideAmount == 0 ? config.rewardedAdCoins : 0);
        Activity activity = context instanceof Activity ? (Activity) context : null;
        // This Runnable runs only when the helper reports a reward; it increments and persists the
        // count before paying out.
        AgsAdMobHelper.showRewarded(activity, new Runnable() {
            @Override
            public void run() {
                rewardedToday++;
                saveState();
                if (cb != null) {
                    cb.onRewardGranted(payout);
                }
            }
        }, null);
    }

    /**
     * Persists the flag and tells the ad helper immediately. From then on, interstitials are
     * skipped and onDismiss runs right away.
     */
    public void unlockNoAds() {
        adsRemoved = true;
        AgsAdMobHelper.setAdsDisabled(true);
        saveState();
    }
}
