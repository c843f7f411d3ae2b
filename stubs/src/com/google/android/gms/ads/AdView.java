// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: a banner that
// shows a plain "Ad" placeholder once loaded; no ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once here; the real banner fetches, then reports later.
        setText("Ad");
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
