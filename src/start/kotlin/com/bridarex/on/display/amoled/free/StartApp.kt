package com.bridarex.on.display.amoled.free

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.bridarex.on.display.amoled.free.service.receiver.MyDeviceAdminReceiver
import crossapps.CrossAppsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.nio.file.Paths

/**
 * The start command. Robolectric, the app's host here, creates the Application from the manifest and
 * starts the activity that the manifest's MAIN/LAUNCHER intent names, then each screen of this app that
 * it goes on to, with the stubs/ cross-apps server running, and saves a PNG of the screen it reaches.
 * -Dgrant=true first grants the three primary permissions, as the system does once a user grants them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        CrossAppsServer.start(Paths.get("stubs/server/cross_apps.json"))
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("grant").toBoolean()) {
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, MyDeviceAdminReceiver::class.java))
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        }
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent?.component?.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent!!.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/" + activity.javaClass.simpleName + ".png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of " + activity.javaClass.simpleName + ": " + file.absolutePath)
    }
}
