/*
 * Holds the tunable settings for ads, the in-game economy and gameplay, starting from hard-coded
 * defaults. load optionally overrides these from the bundled asset game-config.json. Values are
 * read from the "ads", "economy" and "gameplay" objects, and most numeric fields are raised to a
 * minimum.
 */
package com.zentavel.nanorider;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GameConfig {
    public int interstitialEveryRuns = 2;
    public boolean bannerEnabled = true;
    public int rewardedAdCoins = 25;
    public int rewardedAdDailyCap = 8;
    public float interstitialDurationSeconds = 3.5f;
    public String removeAdsPriceLabel = "$8.99";
    public int removeAdsCoinsCost = 1200;
    public int removeAdsBonusCoins = 200;
    public int baseCoinsPerRun = 10;
    public int diamondBonusCoins = 6;
    public int chestRewardCoins = 25;
    public int chestCooldownMinutes = 15;
    public int slingshotBaseCost = 40;
    public int carBaseCost = 45;
    public int incomeBaseCost = 45;
    public int dailyLoginCoins = 15;
    public int signatureLevels = 30;
    public int maxCarTier = 5;
    public int slingshotMaxLevel = 15;
    public int incomeMaxLevel = 15;

    /**
     * If the asset is missing or the text is not valid JSON, the exception is swallowed and a
     * config with all defaults is returned. A missing section or key keeps that field's default,
     * because each opt call falls back to the current value.
     */
    public static GameConfig load(Context context) {
        GameConfig config = new GameConfig();
        try {
            InputStream in = context.getAssets().open("game-config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. This still parses for JSON, since line
                // breaks only appear between tokens.
                builder.append(line);
            }
            reader.close();
            JSONObject root = new JSONObject(builder.toString());
            JSONObject ads = root.optJSONObject("ads");
            if (ads != null) {
                // The floors only raise values, with no upper cap. For example,
                // interstitialEveryRuns = 0 becomes 1, and removeAdsCoinsCost = 30 becomes 50. A
                // non-numeric value falls back to the default, and a fractional number is
                // truncated by optInt.
                config.interstitialEveryRuns = Math.max(1, ads.optInt("interstitialEveryRuns", config.interstitialEveryRuns));
                config.bannerEnabled = ads.optBoolean("bannerEnabled", config.bannerEnabled);
                config.rewardedAdCoins = Math.max(1, ads.optInt("rewardedAdCoins", config.rewardedAdCoins));
                config.rewardedAdDailyCap = Math.max(1, ads.optInt("rewardedAdDailyCap", config.rewardedAdDailyCap));
                config.interstitialDurationSeconds = Math.max(1f, (float) ads.optDouble("interstitialDurationSeconds", config.interstitialDurationSeconds));
                // The price label is the only ads value with no lower bound, and it is used as
                // given.
                config.removeAdsPriceLabel = ads.optString("removeAdsPriceLabel", config.removeAdsPriceLabel);
                config.removeAdsCoinsCost = Math.max(50, ads.optInt("removeAdsCoinsCost", config.removeAdsCoinsCost));
                config.removeAdsBonusCoins = Math.max(0, ads.optInt("removeAdsBonusCoins", config.removeAdsBonusCoins));
            }
            JSONObject economy = root.optJSONObject("economy");
            if (economy != null) {
                config.baseCoinsPerRun = Math.max(5, economy.optInt("baseCoinsPerRun", config.baseCoinsPerRun));
                config.diamondBonusCoins = Math.max(5, economy.optInt("diamondBonusCoins", config.diamondBonusCoins));
                config.chestRewardCoins = Math.max(10, economy.optInt("chestRewardCoins", config.chestRewardCoins));
                config.chestCooldownMinutes = Math.max(1, economy.optInt("chestCooldownMinutes", config.chestCooldownMinutes));
                config.slingshotBaseCost = Math.max(25, economy.optInt("slingshotBaseCost", config.slingshotBaseCost));
                config.carBaseCost = Math.max(25, economy.optInt("carBaseCost", config.carBaseCost));
                config.incomeBaseCost = Math.max(25, economy.optInt("incomeBaseCost", config.incomeBaseCost));
                config.dailyLoginCoins = Math.max(5, economy.optInt("dailyLoginCoins", config.dailyLoginCoins));
            }
            JSONObject gameplay = root.optJSONObject("gameplay");
            if (gameplay != null) {
                // Floors for the level and tier limits: signatureLevels is at least 10, maxCarTier
                // at least 3, and both max levels at least 5.
                config.signatureLevels = Math.max(10, gameplay.optInt("signatureLevels", config.signatureLevels));
                config.maxCarTier = Math.max(3, gameplay.optInt("maxCarTier", config.maxCarTier));
                config.slingshotMaxLevel = Math.max(5, gameplay.optInt("slingshotMaxLevel", config.slingshotMaxLevel));
                config.incomeMaxLevel = Math.max(5, gameplay.optInt("incomeMaxLevel", config.incomeMaxLevel));
            }
        } catch (Exception ignored) {
        }
        return config;
    }
}
