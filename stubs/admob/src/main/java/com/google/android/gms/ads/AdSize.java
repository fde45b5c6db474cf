// Stand-in for the Google Mobile Ads SDK (not served by the registries here): only what
// AgsAdMobHelper calls. No network and no real ads; loads and shows complete at once.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
