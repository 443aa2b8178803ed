/*
 * Gives every activity built on this class a cross-fade when it opens another screen and when it
 * closes, by hooking the two calls that all such navigation passes through.
 */
package com.bridarex.on.display.amoled.free.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * The base of the app's screens: they fade when one starts another screen or finishes.
 */
open class TransitionAnimationActivity : AppCompatActivity() {

    // startActivity and startActivityForResult both end here.
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        // Called after super because the platform applies it to the transition that was just
        // requested.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
