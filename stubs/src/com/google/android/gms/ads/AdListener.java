// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: told of a banner's
// load.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad has failed to load. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad has loaded. */
    public void onAdLoaded() {
    }
}
