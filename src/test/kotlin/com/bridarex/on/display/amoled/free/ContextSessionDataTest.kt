/*
 * Checks how ContextSessionData reads settings back from preferences, and that the timeout tables
 * agree. Writes go through the shared instance and every check reads a new instance, so it sees
 * only what reached the preferences.
 */
package com.bridarex.on.display.amoled.free

import com.bridarex.on.display.amoled.free.ContextSessionData.ANIMATION_TYPE
import com.bridarex.on.display.amoled.free.ContextSessionData.CLOCK_FORMAT
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextSessionDataTest : HostTest() {

    @Test
    fun storedIdsReadBackAndUnknownOrMissingOnesFallBack() {
        val fresh = ContextSessionData(app)
        assertEquals(listOf(CLOCK_FORMAT.TYPE_24H, ANIMATION_TYPE.TYPE_FADE_OUT, 6), listOf(fresh.clockFormat, fresh.animationType, fresh.timeOutIndex))
        session.clockFormat = CLOCK_FORMAT.TYPE_AM_PM
        session.animationType = ANIMATION_TYPE.TYPE_NO_ANIMATION
        session.overwritePrefData()
        // AM_PM and NO_ANIMATION are both stored as 1; the -1 default makes a missing key fail the
        // check.
        assertEquals(listOf(1, 1), listOf(session.preference.getInt("clockFormat", -1), session.preference.getInt("animationType", -1)))
        val stored = ContextSessionData(app)
        assertEquals(listOf(CLOCK_FORMAT.TYPE_AM_PM, ANIMATION_TYPE.TYPE_NO_ANIMATION), listOf(stored.clockFormat, stored.animationType))
        session.preference.edit().putInt("clockFormat", 7).putInt("animationType", 7).commit()
        val unknown = ContextSessionData(app)
        // An unknown id 7 falls back differently for each setting: the clock to 24H, and the
        // animation to NO_ANIMATION rather than its fresh default FADE_OUT.
        assertEquals(listOf(CLOCK_FORMAT.TYPE_24H, ANIMATION_TYPE.TYPE_NO_ANIMATION), listOf(unknown.clockFormat, unknown.animationType))
    }

    @Test
    fun eachTimeoutIndexHasTheSecondsItsLabelSays() {
        assertEquals(ContextSessionData.TIMEOUT_SECS_ARR.size, ContextSessionData.TIMEOUT_SECS_ARR_TEXT.size)
        val unit = mapOf("Minute" to 60, "Minutes" to 60, "Hour" to 3600, "Hours" to 3600)
        // A label is either Never or a count and a unit, so 5 Minutes becomes 5 * 60 = 300
        // seconds.
        ContextSessionData.TIMEOUT_SECS_ARR_TEXT.forEachIndexed { index, label ->
            val seconds = if (label == "Never") 0 else label.split(" ").let { it[0].toInt() * unit.getValue(it[1]) }
            assertEquals(label, seconds, ContextSessionData.TIMEOUT_SECS_ARR[index])
        }
        // The fresh default index 6 must be labelled 30 Minutes, that is 1800 seconds.
        assertEquals("30 Minutes", ContextSessionData.TIMEOUT_SECS_ARR_TEXT[ContextSessionData(app).timeOutIndex])
    }
}
