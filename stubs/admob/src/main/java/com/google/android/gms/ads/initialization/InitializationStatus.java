// Stand-in for the Google Mobile Ads SDK (not served by the registries here): only what
// AgsAdMobHelper calls. No network and no real ads; loads and shows complete at once.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
