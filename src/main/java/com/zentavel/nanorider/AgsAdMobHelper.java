/*
 * Manages AdMob banner, interstitial and rewarded ads for one host activity through static state.
 * init starts the SDK once and, in its completion listener, preloads one interstitial and one
 * rewarded ad; wrapWithBanner puts the game view and an optional bottom banner into one
 * FrameLayout. Each show method takes the cached ad and clears its slot, then on dismissal or show
 * failure preloads the next ad and runs the caller's callback. SDK loads, shows and fallback
 * callbacks are posted to a main-thread handler. The activity must forward onResume, onPause and
 * onDestroy so the banner follows its lifecycle.
 */
package com.zentavel.nanorider;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AgsAdMobHelper —— AdMob 广告层辅助（Banner / 插页 / 激励）。
 */
public final class AgsAdMobHelper {

    private static final String TAG = "AgsAdMob";

    // —— 广告位 ID ——
    public static final String APP_ID               = "ca-app-pub-0000000000000000~0000000000";
    public static final String BANNER_UNIT_ID       = "ca-app-pub-0000000000000000/1111111111";
    public static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/2222222222";
    public static final String REWARDED_UNIT_ID     = "ca-app-pub-0000000000000000/3333333333";

    /**
     * Bound to the main looper, so loads, shows and fallback callbacks run on the UI thread
     * whatever thread the public methods are called from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 防止 init() 被多次调用导致 SDK 初始化重复。
     * true 表示 MobileAds 已初始化，不再重复 init。
     */
    private static volatile boolean initialized    = false;
    /** 最近一次 wrapWithBanner() 创建的 Banner。 */
    private static volatile AdView          bannerView = null;
    /**
     * Holds at most one ready interstitial; null means none is cached, and it is set back to null
     * when the ad is handed to a show call.
     */
    private static volatile InterstitialAd  interstitialAd;
    private static volatile RewardedAd      rewardedAd;
    /**
     * Set by init, wrapWithBanner and setAdsDisabled. It hides and pauses the banner and blocks
     * interstitial preloads and shows; the rewarded path does not read it.
     */
    private static volatile boolean         adsDisabled = false;
    /**
     * Fallback used by the show methods when they are given a null activity; onDestroy clears it.
     */
    private static volatile Activity        hostActivity;

    private AgsAdMobHelper() {}

    // ════════════════════════════════════════════════════════════════
    // 生命周期
    // ════════════════════════════════════════════════════════════════
    public static void init(Activity activity, boolean adsRemoved) {
        hostActivity = activity;
        adsDisabled  = adsRemoved;
        // 已初始化过：不重复 MobileAds.initialize，只重新预加载广告。
        if (initialized) {
            if (!adsDisabled) {
                preloadInterstitial(activity);
                preloadRewarded(activity);
            }
            return;
        }
        // Set before initialize runs, so an exception from it is logged once and the SDK is not
        // tried again.
        initialized = true;
        try {
            MobileAds.initialize(activity, status -> {
                Log.i(TAG, "AdMob SDK initialized for Nano Rider");
                // The flag is read again when the posted task runs, so ads removed between init
                // and SDK completion cause no preload.
                mainHandler.post(() -> {
                    if (!adsDisabled) {
                        preloadInterstitial(activity);
                        preloadRewarded(activity);
                    }
                });
            });
        } catch (Throwable t) {
            Log.w(TAG, "AdMob init error: " + t.getMessage());
        }
    }

    /**
     * 在主 contentView 之外再包一层 FrameLayout，把 gameView 与 Banner 并存。
     * adsRemoved=true 时返回只包含 content 的 FrameLayout。
     */
    public static FrameLayout wrapWithBanner(Activity activity, View content, boolean adsRemoved) {
        hostActivity = activity;
        adsDisabled  = adsRemoved;
        FrameLayout container = new FrameLayout(activity);
        // The content is added first, so the banner added later is drawn above it at the bottom
        // centre.
        container.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (!adsRemoved) {
            try {
                AdView banner = new AdView(activity);
                banner.setAdSize(AdSize.BANNER);
                banner.setAdUnitId(BANNER_UNIT_ID);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
                container.addView(banner, lp);
                banner.loadAd(new AdRequest.Builder().build());
                // The reference is stored only after loadAd returns without throwing; a later call
                // replaces it, and only the newest banner follows the lifecycle methods.
                bannerView = banner;
            } catch (Throwable t) {
                Log.w(TAG, "Banner load error: " + t.getMessage());
            }
        }
        return container;
    }

    /** 切换去广告状态：隐藏并暂停 Banner，或重新显示并恢复。 */
    public static void setAdsDisabled(boolean adsRemoved) {
        adsDisabled = adsRemoved;
        // The flag changes at once so the next show call sees it, while the view changes are
        // posted to the main thread.
        mainHandler.post(() -> {
            if (bannerView != null) {
                bannerView.setVisibility(adsRemoved ? View.GONE : View.VISIBLE);
                try {
                    if (adsRemoved) bannerView.pause();
                    else            bannerView.resume();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * The resume is skipped while ads are disabled, so a hidden banner stays paused.
     */
    public static void onResume() { if (bannerView != null && !adsDisabled) try { bannerView.resume(); } catch (Throwable ignored) {} }
    public static void onPause()  { if (bannerView != null) try { bannerView.pause();  } catch (Throwable ignored) {} }
    public static void onDestroy() {
        if (bannerView != null) {
            try { bannerView.destroy(); } catch (Throwable ignored) {}
            bannerView = null; // 销毁后释放 Banner 引用。
        }
        hostActivity = null;
    }

    // ════════════════════════════════════════════════════════════════
    // 插页广告
    // ════════════════════════════════════════════════════════════════
    public static void preloadInterstitial(Context ctx) {
        // No load starts when ads are disabled, an ad is already cached or there is no context.
        // The application context is passed so the loaded ad does not hold the activity.
        if (adsDisabled || interstitialAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                InterstitialAd.load(ctx.getApplicationContext(), INTERSTITIAL_UNIT_ID,
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override public void onAdLoaded(InterstitialAd ad) {
                                interstitialAd = ad;
                                Log.i(TAG, "Interstitial ready");
                            }
                            @Override public void onAdFailedToLoad(LoadAdError err) {
                                interstitialAd = null;
                                Log.w(TAG, "Interstitial failed: " + err.getMessage());
                            }
                        });
            } catch (Throwable t) {
                Log.w(TAG, "Interstitial preload err: " + t.getMessage());
            }
        });
    }

    /**
     * 播放插页广告。
     * 播放结束（被关闭或展示失败）都会调用 onClosed —— 调用方在那里恢复游戏/主循环。
     * @return true 如果广告被放出；false 时 onClosed 已直接投递到主线程。
     */
    public static boolean showInterstitial(Activity activity, Runnable onClosed) {
        if (activity == null) activity = hostActivity;
        if (adsDisabled || activity == null) {
            // onClosed is posted, not run inline, so the caller gets false first and its resume
            // code runs on the main thread, the same as on the show path.
            if (onClosed != null) mainHandler.post(onClosed);
            return false;
        }
        final InterstitialAd ad = interstitialAd;
        if (ad == null) {
            // With nothing cached, this call starts a load for the next request and closes at
            // once.
            preloadInterstitial(activity);
            if (onClosed != null) mainHandler.post(onClosed);
            return false;
        }
        // The slot is cleared before showing so one ad is never shown twice; the dismiss and
        // failure callbacks preload its replacement.
        interstitialAd = null;
        final Activity target = activity;
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    preloadInterstitial(target);  // 看完即预装下一个
                    if (onClosed != null) onClosed.run();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) {
                    preloadInterstitial(target);
                    if (onClosed != null) onClosed.run();
                }
            });
            ad.show(target);
        });
        // true only means the show was posted. A show failure still ends in onClosed.
        return true;
    }

    // ════════════════════════════════════════════════════════════════
    // 激励广告
    // ════════════════════════════════════════════════════════════════
    public static void preloadRewarded(Context ctx) {
        // Only an already cached ad or a null context stops this load.
        if (rewardedAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                RewardedAd.load(ctx.getApplicationContext(), REWARDED_UNIT_ID,
                        new AdRequest.Builder().build(),
                        new RewardedAdLoadCallback() {
                            @Override public void onAdLoaded(RewardedAd ad) {
                                rewardedAd = ad;
                                Log.i(TAG, "Rewarded ad ready");
                            }
                            @Override public void onAdFailedToLoad(LoadAdError err) {
                                rewardedAd = null;
                                Log.w(TAG, "Rewarded failed: " + err.getMessage());
                            }
                        });
            } catch (Throwable t) {
                Log.w(TAG, "Rewarded preload err: " + t.getMessage());
            }
        });
    }

    /**
     * 播放激励广告，获得奖励 (earned=true) 时回调 onEarned；
     * 未就绪、展示失败或未获得奖励就关闭时回调 onNotReady。
     */
    public static boolean showRewarded(Activity activity, Runnable onEarned, Runnable onNotReady) {
        if (activity == null) activity = hostActivity;
        if (activity == null) {
            if (onNotReady != null) mainHandler.post(onNotReady);
            return false;
        }
        final RewardedAd ad = rewardedAd;
        if (ad == null) {
            preloadRewarded(activity);
            final Activity target = activity;
            mainHandler.post(() -> {
                // The toast and onNotReady run together on the main thread after false has been
                // returned.
                Toast.makeText(target, "Loading video ad, please try again in a moment...", Toast.LENGTH_SHORT).show();
                if (onNotReady != null) onNotReady.run();
            });
            return false;
        }
        rewardedAd = null;
        final Activity target = activity;
        // A one-element array lets the reward listener set a flag that the dismiss callback reads,
        // because captured locals must be effectively final.
        final boolean[] earned = { false };
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    preloadRewarded(target);
                    // If the reward arrived before dismissal, only onEarned runs. Closing early
                    // without a reward runs onNotReady.
                    if (!earned[0] && onNotReady != null) onNotReady.run();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) {
                    preloadRewarded(target);
                    if (onNotReady != null) onNotReady.run();
                }
            });
            ad.show(target, item -> {
                earned[0] = true;
                if (onEarned != null) onEarned.run();
            });
        });
        return true;
    }
}
