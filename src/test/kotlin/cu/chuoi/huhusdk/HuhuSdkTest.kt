/*
 * Covers three parts of HuhuSDK: the cross-promotion dialog, the rate dialog and the device id.
 * The dialog's list comes from a SharedPreferences cache, or from CrossAppsServer once the cache
 * is over an hour old. The rate dialog follows an every-third-call rule. watchCrossLists puts a
 * list into each new CrossDialogFragment that notes changes made off the main looper.
 * crossDialogApps opens a dialog, reads its grid, checks that note and dismisses it, and cache
 * writes a one-entry cache of a chosen age.
 */
package cu.chuoi.huhusdk

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.widget.GridView
import com.bridarex.on.display.amoled.free.HostTest
import crossapps.CrossAppsServer
import cu.chuoi.huhusdk.ultils.DeviceUltils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

class HuhuSdkTest : HostTest() {
    /**
     * Built lazily, so only tests that touch it make an activity.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val pref by lazy { app.getSharedPreferences("huhusdk.pref.private", Context.MODE_PRIVATE) }

    /**
     * Once set, it stays set for the rest of the test.
     */
    private var changedOffTheMainThread = false

    /** Puts a list that notes changes made on other threads behind each new cross dialog's grid. */
    private fun watchCrossLists() = activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
        // Fires after the fragment's onCreate and before its view is created. The false passed
        // below leaves fragments of child managers unwatched.
        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
            fun note() { changedOffTheMainThread = changedOffTheMainThread || Looper.myLooper() != Looper.getMainLooper() }
            // The field is swapped by reflection. Only add and addAll are overridden, so other
            // ways of changing the list go unnoted.
            if (f is CrossDialogFragment) ReflectionHelpers.setField(f, "appEntities", object : ArrayList<AppEntity>() {
                override fun add(element: AppEntity) = super.add(element).also { note() }
                override fun addAll(elements: Collection<AppEntity>) = super.addAll(elements).also { note() }
            })
        }
    }, false)

    /** The names that a new cross dialog lists at once, or once it has loaded from the network. */
    private fun crossDialogApps(waitForNetwork: Boolean): List<String> {
        HuhuSDK.showCrossDialog(activity)
        idle()
        // last() takes the newest cross dialog fragment in the manager.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<CrossDialogFragment>().last()
        val grid = fragment.view!!.findViewById<GridView>(R.id.grid_view)
        // For a network load, awaitNetwork waits until the adapter holds entries.
        if (waitForNetwork) awaitNetwork { grid.adapter.count > 0 }
        assertFalse("the list changes on the main thread alone", changedOffTheMainThread)
        fragment.dismiss()
        // The names are read after dismiss, from the grid's adapter, which still holds them.
        return (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppEntity).appName }
    }

    private fun cache(title: String, age: Long) {
        // Writes one entry under indexed keys (title0, pkgName0, icon_url0) with cross_size 1,
        // stamped age milliseconds in the past. commit() writes at once, so the dialog opened next
        // reads it.
        pref.edit().putInt("cross_size", 1).putString("title0", title).putString("pkgName0", "com.example.cached")
                .putString("icon_url0", "").putLong("last_time_get_cross_data", System.currentTimeMillis() - age).commit()
    }

    @Test
    fun crossListComesFromTheServerAndIsCachedForAnHour() {
        watchCrossLists()
        startCrossAppsServer()
        // At 59 minutes, which is 3,540,000 ms, the cache is fresh and shown without waiting. At
        // 61 minutes it is stale, and the three apps from the server replace it.
        cache("Cached", 59 * 60_000L)
        assertEquals(listOf("Cached"), crossDialogApps(false))
        cache("Cached", 61 * 60_000L)
        val served = listOf("Night Clock", "Battery Saver", "Flashlight")
        assertEquals(served, crossDialogApps(true))
        assertEquals(3, pref.getInt("cross_size", 0))
        // The server's list has been written back to the cache, so the next dialog shows it
        // without waiting.
        assertEquals("the fresh list is cached", served, crossDialogApps(false))
    }

    @Test
    fun cacheIsShownWhenTheServerFails() {
        watchCrossLists()
        // With the server stopped, the load fails and the two-hour-old cache stays on screen.
        // After that, an HTML error page is served as the answer, with the same result.
        CrossAppsServer.stop()
        cache("Cached", 2 * 3600_000L)
        assertEquals(listOf("Cached"), crossDialogApps(true))
        val errorPage = File.createTempFile("error", ".html").apply { writeText("<html>502 Bad Gateway</html>") }
        CrossAppsServer.start(errorPage.toPath())
        try {
            assertEquals("an answer that is no list", listOf("Cached"), crossDialogApps(true))
        } finally {
            // Stopped in finally so the server does not outlive this test.
            CrossAppsServer.stop()
        }
    }

    @Test
    fun rateDialogShowsEveryThirdCallUntilRated() {
        val rate = RateDialog.build(activity)
        // Of six calls, only the third and the sixth show the dialog.
        assertEquals(listOf(false, false, true, false, false, true), List(6) { rate.showRate() })
        // The positive button opens the app's Play Store page, and after that six more calls never
        // show the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=" + app.packageName, store.dataString)
        assertEquals("com.android.vending", store.`package`)
        assertFalse(List(6) { rate.showRate() }.contains(true))
    }

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        HuhuSDK.init(app)
        val id = DeviceUltils.getUniqueID(app)
        // 36 characters of lower-case hex digits and dashes, the length of a UUID in text form.
        assertTrue(id.matches(Regex("[0-9a-f-]{36}")))
        // Asked again through the activity's context, it returns the same id.
        assertEquals(id, DeviceUltils.getUniqueID(activity))
    }
}
