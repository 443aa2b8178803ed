// Plain stand-in for the ads SDK, an ad service that is not rebuilt here.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Sole callback here, while the SDK's AdListener also has onAdFailedToLoad, onAdOpened and
     * onAdClosed.
     */
    public void onAdLoaded() {
    }
}
