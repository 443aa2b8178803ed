/*
 * Runs MainService under Robolectric and checks its always-on overlay from the outside. Tests feed
 * it screen, battery and boot broadcasts, call states through the TelephonyManager shadow, touch
 * events, proximity readings and notification listener contents, then read views out of rootView.
 * Most tests write session settings before calling start(). The overlay counts as shown while
 * rootView has a parent, and wakeScreenUpView with a parent marks a wake-up in progress. idle with
 * a duration is what lets timed steps such as removal, wake-up and timeouts take place.
 */
package com.bridarex.on.display.amoled.free.service

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bridarex.on.display.amoled.free.ContextSessionData.ANIMATION_TYPE
import com.bridarex.on.display.amoled.free.ContextSessionData.CLOCK_FORMAT
import com.bridarex.on.display.amoled.free.HostTest
import com.bridarex.on.display.amoled.free.R
import com.bridarex.on.display.amoled.free.activity.NotificationPermissionActivity
import com.bridarex.on.display.amoled.free.utils.Ultility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.util.SimpleTimeZone
import java.util.TimeZone

class MainServiceTest : HostTest() {
    /**
     * Caught when the test instance is made, so restoreTimeZone can put back the zone that
     * clockFormatMapsTheHour replaces. TimeZone.setDefault is JVM-wide and would otherwise carry
     * into later tests.
     */
    private val defaultTimeZone = TimeZone.getDefault()

    @Before
    fun setUp() = grantPrimaryPermissions()

    @After
    fun restoreTimeZone() = TimeZone.setDefault(defaultTimeZone)

    /**
     * Asks for a start the way the app does, through Ultility.startService, and returns the
     * instance that startedService yields for MainService. Tests that must destroy the service or
     * send it more start commands build it with Robolectric.buildService instead.
     */
    private fun start(): MainService {
        Ultility.startService(app)
        return startedService(MainService::class.java)
    }

    private fun MainService.text(id: Int) = rootView.findViewById<TextView>(id).text.toString()

    /**
     * createdFromResId is the resource id Robolectric records for a drawable loaded from
     * resources, so icon checks compare against R.drawable ids.
     */
    private fun MainService.image(id: Int) = shadowOf(rootView.findViewById<ImageView>(id).drawable).createdFromResId

    private fun MainService.visible(id: Int) = rootView.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A null parent means rootView is not attached anywhere, which these tests read as the overlay
     * being down.
     */
    private fun MainService.overlayShown() = rootView.parent != null

    /**
     * Each state change is followed by idle() so the call-state listener runs before the next one.
     * Tests use it after an unlock to check that the end of a call does not bring the overlay
     * back.
     */
    private fun callRingsAndEnds() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        idle()
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle()
    }

    @Test
    fun screenOffShowsTheOverlayAndScreenOffAgainTakesItAwayAndWakesTheScreen() {
        // The colours are ARGB values; toInt() is needed because 0xffff0000 does not fit an Int
        // and so is a Long literal in Kotlin.
        session.clockColorCode = 0xffff0000.toInt()
        session.dateColorCode = 0xff00ff00.toInt()
        session.brightnessPercent = 40f
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertTrue(service.overlayShown())
        assertEquals(0xffff0000.toInt(), service.rootView.findViewById<TextView>(R.id.tv_hours).currentTextColor)
        assertEquals(0xff00ff00.toInt(), service.rootView.findViewById<TextView>(R.id.tv_date).currentTextColor)
        // The date must be a three-letter day, a comma, an upper-case month and a two-digit day,
        // for example MON, JANUARY 05.
        assertTrue(service.text(R.id.tv_date).matches(Regex("[A-Z]{3}, [A-Z]+ \\d\\d")))
        assertTrue(service.text(R.id.tv_minutes).matches(Regex("\\d\\d")))
        // The session keeps brightness in percent and the window takes a fraction, so 40 becomes
        // 0.4.
        assertEquals(0.4f, service.rootViewParams.screenBrightness)
        assertEquals("Double Tap To Unlock", service.text(R.id.tv_unlock))

        // A second screen-off while the overlay is up takes it down within 500 ms and attaches
        // wakeScreenUpView, which is gone again 5000 ms later.
        broadcast(Intent.ACTION_SCREEN_OFF)
        idle(500)
        assertFalse(service.overlayShown())
        assertNotNull(service.wakeScreenUpView.parent)
        idle(5000)
        assertNull(service.wakeScreenUpView.parent)
        callRingsAndEnds()
        assertFalse("no overlay over the unlocked phone", service.overlayShown())
    }

    @Test
    fun clockFormatMapsTheHour() {
        val service = start()
        // Minutes since midnight UTC, taken from the epoch milliseconds: at 10:15 UTC this is 615.
        val minuteOfDay = System.currentTimeMillis() / 60000 % 1440
        // In AM/PM format midnight and noon both show 12 and single-digit hours get a leading
        // zero; 24-hour format shows 00 at midnight.
        val shown = mapOf(CLOCK_FORMAT.TYPE_AM_PM to listOf(0 to "12", 12 to "12", 13 to "01", 9 to "09"),
                CLOCK_FORMAT.TYPE_24H to listOf(0 to "00", 13 to "13"))
        shown.forEach { (format, hours) ->
            session.clockFormat = format
            hours.forEach { (hour, text) ->
                // Half past the hour in a zone made for it, so the minute can't roll the hour over.
                TimeZone.setDefault(SimpleTimeZone(((hour * 60 + 30 - minuteOfDay) * 60000).toInt(), "test"))
                // Called directly, since changing the default zone sends no broadcast.
                service.updateDateTime()
                assertEquals("$format at $hour", text, service.text(R.id.tv_hours))
                assertEquals("30", service.text(R.id.tv_minutes))
            }
        }
    }

    @Test
    fun batteryLevelAndChargingPickTheIcon() {
        val service = start()
        // Sends a battery broadcast and returns the icon shown. With EXTRA_SCALE 50 a level counts
        // out of 50, and a null level leaves both level and scale out.
        fun battery(level: Int?, plugged: Int = 0): Int {
            val intent = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            if (level != null) intent.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 50)
            broadcast(Intent.ACTION_BATTERY_CHANGED, intent)
            return service.image(R.id.imv_battery)
        }
        // Charging wins even at 5 of 50, which is 10 percent. Unplugged, 10, 13, 20, 30, 40 and 45
        // of 50 are 20, 26, 40, 60, 80 and 90 percent, each expected to give the icon listed.
        assertEquals(R.drawable.ic_battery_charging, battery(5, BatteryManager.BATTERY_PLUGGED_USB))
        assertEquals(R.drawable.ic_battery_alert, battery(10))
        assertEquals(R.drawable.ic_battery_20, battery(13))
        assertEquals(R.drawable.ic_battery_30, battery(20))
        assertEquals(R.drawable.ic_battery_60, battery(30))
        assertEquals(R.drawable.ic_battery_90, battery(40))
        assertEquals(R.drawable.ic_battery_full, battery(45))
        assertEquals(R.drawable.ic_battery_unknown, battery(null))
    }

    @Test
    fun doubleTapRemovesTheOverlay() {
        session.animationType = ANIMATION_TYPE.TYPE_NO_ANIMATION
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        // MotionEvent times are in the uptimeMillis timebase, so the taps start from the current
        // uptime. Each tap is 50 ms long, they are 150 ms apart, and all fall at (100, 100).
        val t = SystemClock.uptimeMillis()
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP).forEach { (at, action) ->
            service.rootView.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, action, 100f, 100f, 0))
        }
        // With animation off, the overlay is gone right after the taps, with no idle.
        assertFalse(service.overlayShown())
        callRingsAndEnds()
        assertFalse("no overlay over the unlocked phone", service.overlayShown())
    }

    @Test
    fun timeoutLocksTheScreenAndTheOverlayReturnsOnTheNextScreenOn() {
        // With timeOutIndex 1 the lock comes between 59 and 61 seconds after screen-off.
        session.timeOutIndex = 1
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        idle(59_000)
        assertFalse(screenLocked())
        idle(2_000)
        assertTrue(screenLocked())
        // The screen-off that follows this lock takes the overlay down without the wake-up that a
        // screen-off over the shown overlay gives, and the next screen-on brings it back.
        broadcast(Intent.ACTION_SCREEN_OFF)
        idle(500)
        assertFalse(service.overlayShown())
        assertNull("no wake-up after a timeout", service.wakeScreenUpView.parent)
        broadcast(Intent.ACTION_SCREEN_ON)
        assertTrue(service.overlayShown())
    }

    @Test
    fun timeoutNeverLeavesTheOverlayOn() {
        // With index 0 there is no timeout: three hours on, the screen is still unlocked and the
        // overlay still up.
        session.timeOutIndex = 0
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        idle(3 * 3600_000L)
        assertFalse(screenLocked())
        assertTrue(service.overlayShown())
    }

    @Test
    fun pocketRemovesTheOverlayAndLocksAndLeavingItWakesTheScreen() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // A proximity sensor with maximum range 5 is added to the SensorManager shadow before
        // start, so it exists when the service starts.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(proximity).setMaximumRange(5f)
        shadowOf(sensorManager).addSensor(proximity)
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        fun distance(cm: Float) = shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(cm)).build())
        // A reading of 0 is near: after 500 ms the overlay is gone and the screen is locked.
        distance(0f)
        idle(500)
        assertFalse(service.overlayShown())
        assertTrue(screenLocked())
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertFalse("the lock's own screen-off is skipped", service.overlayShown())
        // A reading equal to the maximum range counts as far and attaches the wake-up view at
        // once.
        distance(5f)
        assertNotNull(service.wakeScreenUpView.parent)
        broadcast(Intent.ACTION_SCREEN_ON)
        assertTrue(service.overlayShown())
        // A later screen-off over the shown overlay removes it, and after that
        // pocketSensorDetector is no longer registered with the manager.
        broadcast(Intent.ACTION_SCREEN_OFF)
        idle(500)
        assertFalse("the sensor rests while the overlay is away", shadowOf(sensorManager).hasListener(service.pocketSensorDetector))
    }

    @Test
    fun ringingCallHidesTheOverlayAndIdleShowsItAgain() {
        session.animationType = ANIMATION_TYPE.TYPE_NO_ANIMATION
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        idle()
        assertFalse(service.overlayShown())
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle()
        assertTrue(service.overlayShown())
    }

    @Test
    fun stoppedServiceNoLongerListensForCalls() {
        session.animationType = ANIMATION_TYPE.TYPE_NO_ANIMATION
        Ultility.startService(app)
        // The controller is built here rather than through start() so the test can destroy it;
        // startCommand(0, 1) passes no flags and start id 1.
        val controller = Robolectric.buildService(MainService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        broadcast(Intent.ACTION_SCREEN_OFF)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // destroy() comes between ringing and idle, so the idle state reaches only a destroyed
        // service, which must not re-add its overlay.
        controller.destroy()
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle()
        assertFalse(controller.get().overlayShown())
    }

    private fun notification(title: String, text: String) = Notification.Builder(app).setSmallIcon(R.drawable.ic_battery_full)
            .setContentTitle(title).setContentText(text).build()

    @Test
    fun notificationsFillTheOverlayAndMediaButtonsSendMediaKeys() {
        // The listener's active notifications are set through its Robolectric shadow: one from
        // another package, then one from this app.
        val listener = track(Robolectric.buildService(NotificationService::class.java).create())
        shadowOf(listener).addActiveNotification("com.spotify.music", 1, notification("Song", "Artist"))
        shadowOf(listener).addActiveNotification(app.packageName, 2, notification("Hello", "How are you?"))
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        // Two notifications fill the first two icon slots and leave the other two hidden.
        assertEquals(listOf(true, true, false, false), listOf(R.id.imv_notification1, R.id.imv_notification2, R.id.imv_notification3, R.id.imv_notification4).map { service.visible(it) })
        assertTrue(service.visible(R.id.ll_notification))
        // The detail panel shows the later notification, the one from this app, under the app's
        // label.
        assertEquals("Always on Display", service.text(R.id.tv_noti_app_name))
        assertEquals("Hello", service.text(R.id.tv_noti_title))
        assertEquals("How are you?", service.text(R.id.tv_noti_content))
        assertFalse(service.visible(R.id.tv_enable_notification))
        assertTrue(service.visible(R.id.ll_media))

        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Once music counts as active, the play/pause button shows the pause icon after 1500 ms.
        audio.setIsMusicActive(true)
        idle(1500)
        assertEquals(android.R.drawable.ic_media_pause, service.image(R.id.media_play_pause))
        listOf(R.id.media_play_pause, R.id.media_next, R.id.media_previous).forEach { service.rootView.findViewById<View>(it).performClick() }
        // Each click is expected to give two media key events with that button's key code, in
        // click order.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
                audio.dispatchedMediaKeyEvents.map { it.keyCode })
    }

    @Test
    fun enableNotificationPromptOpensTheAccessScreenAndTheOverlayRefreshesWhenItCloses() {
        val service = start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertTrue(service.visible(R.id.tv_enable_notification))
        service.rootView.findViewById<View>(R.id.tv_enable_notification).performClick()
        idle(500)
        assertFalse(service.overlayShown())
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(NotificationPermissionActivity::class.java.name, permission.component?.className)
        // setup() brings the activity to resumed, and by then it has asked the notification
        // listener settings screen for a result.
        val activity = Robolectric.buildActivity(NotificationPermissionActivity::class.java, permission).setup().get()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.action)

        // A listener service is created before the result comes back, so when the activity
        // finishes, the overlay finds it and hides the prompt.
        track(Robolectric.buildService(NotificationService::class.java).create())
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
        assertFalse(service.visible(R.id.tv_enable_notification))
    }

    @Test
    fun startingTwiceLeavesOneServiceStarted() {
        // After the first start, the ActivityManager shadow lists the started component as
        // running. The second Ultility.startService call then starts nothing, so exactly one start
        // is recorded.
        Ultility.startService(app)
        val started = shadowOf(app).peekNextStartedService()
        val running = android.app.ActivityManager.RunningServiceInfo()
        running.service = started.component
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setServices(listOf(running))
        Ultility.startService(app)
        assertEquals(started, shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedService)
        // Two start commands reach the same instance, with start ids 1 and 2, and the overlay
        // still comes up on screen-off.
        val service = track(Robolectric.buildService(MainService::class.java, started).create().startCommand(0, 1).startCommand(0, 2))
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertTrue("a second start command changes nothing", service.overlayShown())
    }

    @Test
    fun bootRestartsTheServiceOnlyWhenTheFeatureIsOn() {
        // With the default session the feature is on, so boot starts MainService; once isEnable is
        // false, boot starts nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        session.isEnable = false
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowOf(app).nextStartedService)
    }
}
