/*
 * Base for the tests and the start command: gives subclasses the Robolectric application, the
 * shared settings instance, and helpers that play the system's part. These helpers grant the
 * primary permissions, run the main looper, send broadcasts, build the services the app started
 * and search view trees. Only services built through startedService or track are destroyed after
 * the test.
 */
package com.bridarex.on.display.amoled.free

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bridarex.on.display.amoled.free.service.receiver.MyDeviceAdminReceiver
import crossapps.CrossAppsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.nio.file.Paths
import java.time.Duration

/**
 * Robolectric is the app's host: the Application comes from the manifest, and a service that the app
 * starts is created and started the way Android does it. Services still running are destroyed after
 * each test, so that none stays on the shared EventBus.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private val services = mutableListOf<ServiceController<*>>()

    val app: Application get() = RuntimeEnvironment.getApplication()
    val session: ContextSessionData get() = ContextSessionData.instance

    @After
    fun destroyServices() {
        services.forEach { it.destroy() }
    }

    fun grantPrimaryPermissions() {
        // The three primary permissions are overlay drawing, the app's receiver as active device
        // admin, and phone state; notification access is not among them.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, MyDeviceAdminReceiver::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * Advances the main looper's clock by millis and runs each task due by then; with 0, only what
     * is already due runs.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun screenLocked() = app.getSystemService(KeyguardManager::class.java).isKeyguardLocked

    fun broadcast(action: String, intent: Intent = Intent(action)) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so idling lets the broadcast take effect before the
        // caller checks anything.
        idle()
    }

    /** Creates and starts the service that the app last asked Android to start. */
    fun <T : Service> startedService(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedService
        assertEquals(type.name, intent?.component?.className)
        return track(Robolectric.buildService(type, intent).create().startCommand(0, 1))
    }

    fun <T : Service> track(controller: ServiceController<T>): T {
        services.add(controller)
        return controller.get()
    }

    /** Waits up to five seconds for work on other threads (the network), running the main looper meanwhile. */
    fun awaitNetwork(done: () -> Boolean) {
        // 100 rounds of 50 ms bound the wait near five seconds, and rounds after done turns true
        // return at once. It never fails by itself, so the caller's next assertion is what reports
        // a timeout.
        repeat(100) {
            if (!done()) {
                Thread.sleep(50)
                idle()
            }
        }
    }

    /**
     * The server's data path is relative to the working directory.
     */
    fun startCrossAppsServer() = CrossAppsServer.start(Paths.get("stubs/server/cross_apps.json"))

    /** This view and those under it, of a type, in layout order. */
    fun <T : View> View.find(type: Class<T>): List<T> = listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).find(type) } }.orEmpty()
}
