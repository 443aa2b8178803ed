/*
 * A plain mutable holder with no logic: every field starts as null, zero or false until the reader
 * fills it in, so code that shows a notification must cope with unset fields.
 */
package com.bridarex.on.display.amoled.free.entity

import android.app.PendingIntent
import android.graphics.drawable.Drawable

/**
 * One status bar notification as NotificationService reads it. idNoty (before API 21) or keyNoty
 * tells duplicates apart.
 */
class LockNotifyModel {
    var pendingIntent: PendingIntent? = null
    var time: Long = 0
    var tagNoty: String? = null
    var pkg: String? = null
    var idNoty: Int = 0
    var keyNoty: String? = null
    var isClearable: Boolean = false
    var title: String? = null
    var message: String? = null
    var appName: String? = null
    var iconDrawable: Drawable? = null
}
