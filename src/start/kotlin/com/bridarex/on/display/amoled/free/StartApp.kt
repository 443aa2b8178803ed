/*
 * Follows the app's chain of opening screens and saves a picture of the last one. Each activity is
 * built all the way to resumed; the activity it asked to start is built next if it belongs to this
 * package. The chain ends at the first screen that starts nothing or hands over to another
 * package.
 */
package com.bridarex.on.display.amoled.free

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command. Robolectric, the app's host here, creates the Application from the manifest and
 * starts the activity that the manifest's MAIN/LAUNCHER intent names, then each screen of this app that
 * it goes on to, with the stubs/ cross-apps server running, and saves a PNG of the screen it reaches.
 * -Dgrant=true first grants the three primary permissions, as the system does once a user grants them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : HostTest() {

    @Test
    fun start() {
        startCrossAppsServer()
        // A missing property reads as false, so grants happen only when asked for.
        if (System.getProperty("grant").toBoolean()) grantPrimaryPermissions()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent?.component?.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent!!.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        // The sleep gives other threads, such as replies from the cross-apps server, time to
        // arrive before idle runs what they posted to the main thread.
        Thread.sleep(1000)
        idle()
        // The launch intent must name an activity of this package, or activity is still null here.
        val view = activity!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/" + activity.javaClass.simpleName + ".png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of " + activity.javaClass.simpleName + ": " + file.absolutePath)
    }
}
