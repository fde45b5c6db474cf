// Stand-in for the Google Mobile Ads SDK (not served by the registries here): only what
// AgsAdMobHelper calls. No network and no real ads; loads and shows complete at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** A load hands a new ad to onAdLoaded; a shown ad is dismissed at once. */
public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        loadCallback.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
