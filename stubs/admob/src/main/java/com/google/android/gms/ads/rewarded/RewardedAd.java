// Stand-in for the Google Mobile Ads SDK (not served by the registries here): only what
// AgsAdMobHelper calls. No network and no real ads; loads and shows complete at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** A load hands a new ad to onAdLoaded; a shown ad earns its reward, then is dismissed. */
public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        loadCallback.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (listener != null) listener.onUserEarnedReward(new RewardItem());
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
