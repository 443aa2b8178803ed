/*
 * Checks the notification list that NotificationService keeps and posts over EventBus. The test
 * registers itself as a subscriber and records the titles of each NotificationFetchMessageEvent,
 * in order. Tests add notifications to the service's Robolectric shadow and then call the listener
 * callbacks by hand. The expected lists run newest first.
 */
package com.bridarex.on.display.amoled.free.service

import android.app.Notification
import android.os.Build
import com.bridarex.on.display.amoled.free.HostTest
import com.bridarex.on.display.amoled.free.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class NotificationServiceTest : HostTest() {
    /**
     * One entry per event received; last() is the most recent list.
     */
    private val posted = mutableListOf<List<String?>>()

    @Subscribe
    fun onMessageEvent(event: NotificationService.NotificationFetchMessageEvent) {
        posted.add(event.notifyModels.map { it.title })
    }

    /**
     * EventBus.getDefault() is process-wide, so each test instance registers before the test and
     * unregisters after it; otherwise old instances would keep collecting events.
     */
    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    private fun notification(title: String) = Notification.Builder(app).setSmallIcon(R.drawable.ic_battery_full).setContentTitle(title).build()

    @Test
    fun keepsTheListOnConnectPostRemoveAndRequestAndPostsIt() {
        val controller = Robolectric.buildService(NotificationService::class.java).create()
        val service = track(controller)
        assertTrue(NotificationService.isNotificationServiceRunning)
        val shadow = shadowOf(service)
        shadow.addActiveNotification("com.example.a", 1, notification("A"))
        shadow.addActiveNotification("com.example.b", 2, notification("B"))
        service.onListenerConnected()
        // Adding A then B gives B, A on connect.
        assertEquals(listOf("B", "A"), posted.last())

        shadow.addActiveNotification("com.example.c", 3, notification("C"))
        service.onNotificationPosted(service.activeNotifications.first { it.packageName == "com.example.c" })
        assertEquals(listOf("C", "B", "A"), posted.last())

        // A fetch request makes the service post its current list again, unchanged.
        EventBus.getDefault().post(MainService.RequestFetchNotificationMessageEvent())
        assertEquals(listOf("C", "B", "A"), posted.last())
        controller.destroy()
        // create sets the running flag and destroy clears it.
        assertFalse(NotificationService.isNotificationServiceRunning)
    }

    @Test
    fun aRepostOverwritesItsEntryInPlaceAndARemovalDropsIt() {
        val service = track(Robolectric.buildService(NotificationService::class.java).create())
        val shadow = shadowOf(service)
        shadow.addActiveNotification("com.example.a", 1, notification("A"))
        shadow.addActiveNotification("com.example.b", 2, notification("B"))
        service.onListenerConnected()
        // Re-adding package a with id 1 returns its key, and last picks the newest entry with that
        // key.
        val key = shadow.addActiveNotification("com.example.a", 1, notification("A2"))
        service.onNotificationPosted(service.activeNotifications.last { it.key == key })
        // A2 takes A's place after B rather than moving to the front.
        assertEquals(listOf("B", "A2"), posted.last())

        val count = posted.size
        service.onNotificationRemoved(service.activeNotifications.first { it.packageName == "com.example.b" })
        assertEquals(listOf("A2"), posted.last())
        // The list no longer holds b, so this second removal must post nothing, and the count
        // rises only by the first removal's event.
        service.onNotificationRemoved(service.activeNotifications.first { it.packageName == "com.example.b" })
        assertEquals("an unknown removal posts nothing", count + 1, posted.size)
    }

    @Test
    fun beforeApi21TwoAppsMayPostTheSameId() {
        val service = track(Robolectric.buildService(NotificationService::class.java).create())
        val shadow = shadowOf(service)
        shadow.addActiveNotification("com.example.a", 1, notification("A"))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 19 through reflection and put back in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        try {
            service.onListenerConnected()
            shadow.addActiveNotification("com.example.b", 1, notification("B"))
            service.onNotificationPosted(service.activeNotifications.first { it.packageName == "com.example.b" })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // b's notification shares id 1 with a's yet is kept as its own entry, ahead of A.
        assertEquals(listOf("B", "A"), posted.last())
    }
}
