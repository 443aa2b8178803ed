/*
 * Base activity that gives subclasses ad helpers, built on one shared interstitial whose unit id
 * comes from resources. Subclasses must call super.onCreate before any loader, because the
 * interstitial field is lateinit.
 */
package com.bridarex.on.display.amoled.free.activity

import android.os.Bundle
import android.view.View
import com.bridarex.on.display.amoled.free.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.NativeExpressAdView

open class BaseActivity : TransitionAnimationActivity() {
    lateinit var mInterstitialAds : InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInterstitialAds = InterstitialAd(this)
        mInterstitialAds.adUnitId = resources.getString(R.string.interstitial_ad_unit_id)
    }

    /**
     * When showAfterLoad is true, the ad is shown once loaded and a new load starts with false, so
     * a spare ad is ready without showing again. Each call replaces the previous listener.
     */
    fun loadInterstitialAds(showAfterLoad: Boolean) {
        val adRequest = AdRequest.Builder().addTestDevice("C23A1014F6848D38F9292299DA9453AC").build()
        mInterstitialAds.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                if (showAfterLoad) {
                    showInterstitialAds()
                    loadInterstitialAds(false)
                }
            }
        }
        mInterstitialAds.loadAd(adRequest)
    }


    /**
     * Does nothing until an ad has loaded, so callers may invoke it at any time.
     */
    fun showInterstitialAds() {
        if(mInterstitialAds.isLoaded){
            mInterstitialAds.show()
        }
    }

    /**
     * A view becomes visible only when its own ad loads, and a failed load leaves it as it was.
     */
    fun loadAndShowNativeAds(vararg nativeAds: NativeExpressAdView) {
        nativeAds.forEach {
            val adRequest = AdRequest.Builder().addTestDevice("C23A1014F6848D38F9292299DA9453AC").build()
            it.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    it.visibility= View.VISIBLE
                }
            }
            it.loadAd(adRequest)
        }

    }

}
