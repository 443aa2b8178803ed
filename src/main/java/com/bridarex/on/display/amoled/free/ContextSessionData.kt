/*
 * Keeps the user's display settings in memory. They are loaded from one private SharedPreferences
 * file when the object is built, and written back in one batch by overwritePrefData. Callers
 * change the fields and then call overwritePrefData to keep the changes across restarts. One
 * shared copy lives in the companion, set by init, and the timeout tables turn timeOutIndex into
 * seconds and a label.
 */
package com.bridarex.on.display.amoled.free

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

class ContextSessionData(context: Context) {

    /**
     * The id is what is stored in preferences; getTypeFromId turns any unknown id back into
     * TYPE_24H. For example, a stored 5 gives TYPE_24H.
     */
    enum class CLOCK_FORMAT(val id: Int, val text: String) {
        TYPE_24H(0, "24h"),
        TYPE_AM_PM(1, "Am/Pm");

        companion object {
            fun getTypeFromId(id: Int): CLOCK_FORMAT {
                return CLOCK_FORMAT.values().firstOrNull { it.id == id } ?: TYPE_24H
            }
        }
    }

    enum class ANIMATION_TYPE(val id: Int) {
        TYPE_FADE_OUT(0),
        TYPE_NO_ANIMATION(1);

        companion object {
            /**
             * An unknown id gives TYPE_NO_ANIMATION, but the stored default 0 gives TYPE_FADE_OUT.
             */
            fun getTypeFromId(id: Int): ANIMATION_TYPE {
                return ANIMATION_TYPE.values().firstOrNull { it.id == id } ?: TYPE_NO_ANIMATION
            }
        }
    }

    /**
     * First touched by the init block, so the file is opened while the object is being built.
     */
    val preference: SharedPreferences by lazy {
        context.getSharedPreferences("huhustudio.always.on.display", Context.MODE_PRIVATE)
    }

    var isEnable: Boolean = true
    /**
     * Index into TIMEOUT_SECS_ARR and TIMEOUT_SECS_ARR_TEXT; 6 gives 1800 seconds, "30 Minutes".
     */
    var timeOutIndex: Int = 6
    var clockFormat: CLOCK_FORMAT = CLOCK_FORMAT.TYPE_24H
    var animationType: ANIMATION_TYPE = ANIMATION_TYPE.TYPE_FADE_OUT
    var proximityEnable: Boolean = true
    var notificationEnable: Boolean = true
    var showAdsSorryPopup: Boolean = true
    var showRatePopup: Boolean = true
    /**
     * Neither read from nor written to preferences, so it is always true.
     */
    val shouldShowAds: Boolean = true
    var showNotificationContent: Boolean = true

    /**
     * ARGB colour ints; init replaces each 0 with the stored value, or opaque white if none is
     * stored.
     */
    var clockColorCode: Int = 0
    var dividerColorCode: Int = 0
    var dateColorCode: Int = 0
    var textColorCode: Int = 0
    var brightnessPercent: Float = 0f

    init {
        isEnable = preference.getBoolean("isEnable", true)
        timeOutIndex = preference.getInt("timeOutIndex", 6)
        clockFormat = CLOCK_FORMAT.getTypeFromId(preference.getInt("clockFormat", 0))
        clockColorCode = preference.getInt("clockColorCode", Color.parseColor("#ffffff"))
        animationType = ANIMATION_TYPE.getTypeFromId(preference.getInt("animationType", 0))
        proximityEnable = preference.getBoolean("proximityEnable", true)
        notificationEnable = preference.getBoolean("notificationEnable", true)
        dividerColorCode = preference.getInt("dividerColorCode", Color.parseColor("#ffffff"))
        dateColorCode = preference.getInt("dateColorCode", Color.parseColor("#ffffff"))
        textColorCode = preference.getInt("textColorCode", Color.parseColor("#ffffff"))
        brightnessPercent = preference.getFloat("brightnessPercent", 0f)
        showAdsSorryPopup = preference.getBoolean("showAdsSorryPopup", true)
        showRatePopup = preference.getBoolean("showRatePopup", true)
        showNotificationContent = preference.getBoolean("showNotificationContent", true)
    }

    /**
     * Writes every loaded field under the same key init reads. apply() saves in the background and
     * does not report failure.
     */
    fun overwritePrefData() {
        preference.edit().apply {
            putBoolean("isEnable", isEnable)
            putInt("timeOutIndex", timeOutIndex)
            putInt("clockFormat", clockFormat.id)
            putInt("clockColorCode", clockColorCode)
            putInt("animationType", animationType.id)
            putBoolean("proximityEnable", proximityEnable)
            putBoolean("notificationEnable", notificationEnable)
            putInt("dividerColorCode", dividerColorCode)
            putInt("dateColorCode", dateColorCode)
            putInt("textColorCode", textColorCode)
            putFloat("brightnessPercent", brightnessPercent)
            putBoolean("showAdsSorryPopup", showAdsSorryPopup)
            putBoolean("showRatePopup", showRatePopup)
            putBoolean("showNotificationContent", showNotificationContent)
            apply()
        }
    }

    companion object {

        /**
         * Reading this before init runs throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ContextSessionData

        /**
         * Parallel to TIMEOUT_SECS_ARR_TEXT, with 9 entries each; the same index gives the seconds
         * and their label, and 0 pairs with "Never".
         */
        val TIMEOUT_SECS_ARR: Array<Int> = arrayOf(0, 60, 120, 300, 600, 900, 1800, 3600, 7200)
        val TIMEOUT_SECS_ARR_TEXT: Array<String> = arrayOf("Never", "1 Minute", "2 Minutes", "5 Minutes", "10 Minutes", "15 Minutes", "30 Minutes", "1 Hour", "2 Hours")

        fun init(context: Context) {
            instance = ContextSessionData(context)
        }
    }
}
