// Plain stand-in for the ads SDK, an ad service that is not rebuilt here: no network, no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty body, where the SDK sets itself up for the given app.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
