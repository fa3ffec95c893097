// Stand-in for AdMob, which no registry here serves: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain view where the banner would be; it shows nothing and loads no ad.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
