/*
 * Sets up app-wide services once the process starts: the ads SDK, the shared settings singleton
 * read by the rest of the app, and the default font.
 */
package com.bridarex.on.display.amoled.free

import android.app.Application
import com.google.android.gms.ads.MobileAds
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class AlwaysOnDisplayApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.ads_app_id))
        // Must run before any code reads ContextSessionData.instance, which is lateinit and throws
        // until this assigns it.
        ContextSessionData.init(this)
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/SF-Pro-Text-Regular.otf")
            .setFontAttrId(R.attr.fontPath)
            .build())
    }
}
