// Stand-in for the Google Mobile Ads SDK (not served by the registries here): only what
// AgsAdMobHelper calls. No network and no real ads; loads and shows complete at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/** A plain banner: a dark strip of the ad size once a load is requested, drawn only while not paused. */
public class AdView extends View {
    private AdSize adSize;
    private boolean loaded;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; requestLayout(); }
    public void setAdUnitId(String id) {}

    public void loadAd(AdRequest request) {
        if (destroyed) return;
        loaded = true;
        invalidate();
    }

    public void pause() { paused = true; }
    public void resume() { paused = false; invalidate(); }
    public void destroy() { destroyed = true; loaded = false; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        if (adSize == null) { setMeasuredDimension(0, 0); return; }
        setMeasuredDimension((int) (adSize.width * d), (int) (adSize.height * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded && !paused) canvas.drawColor(Color.rgb(30, 41, 59));
    }
}
