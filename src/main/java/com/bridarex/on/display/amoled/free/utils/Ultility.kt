/*
 * Static helpers marked @JvmStatic so that Java code calls them as plain static methods: starting
 * MainService only when no instance is running, logging under one tag, and turning HTML into
 * styled text on every API level.
 */
package com.bridarex.on.display.amoled.free.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import com.bridarex.on.display.amoled.free.service.MainService

object Ultility {
    private const val TAG = "AlwaysOnDisplay"

    /**
     * Starts MainService unless it is already running.
     */
    @JvmStatic
    fun startService(context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service, and orEmpty treats a null list as none
        // running.
        val running = activityManager.getRunningServices(Int.MAX_VALUE).orEmpty().any {
            it.service.className == MainService::class.java.name
        }
        if (!running) {
            context.startService(Intent(context, MainService::class.java))
        }
    }

    @JvmStatic
    fun log(text: String) {
        Log.d(TAG, text)
    }

    @JvmStatic
    fun fromHtml(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY keeps the older overload's layout, so both branches give the
            // same text.
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }
}
