/*
 * Drives MainActivity through Robolectric against the local list server, which is started before
 * each test and stopped after it. The tests check the first screen, the rows and pictures from the
 * server, the offline and bad-data dialogs, taps on rows, the View all overlay with back and
 * recreation, and both Apply paths. Because the lists fill asynchronously, the tests wait with
 * settle until a condition holds. The shadow package manager and connectivity manager choose which
 * branch the screen takes.
 */
package com.dordemex.base

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dordemex.football.player.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.startListServer
import java.io.File

/** Runs the main looper until [done] holds, giving the app's background loads time to arrive. */
fun settle(done: () -> Boolean) {
    // Gives up after 1000 rounds of 10 ms sleeps (at least 10 s) without throwing, so the
    // assertions that follow report the failure.
    repeat(1000) {
        // Runs the tasks queued on the main looper, which delivers results posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/**
 * Snapshot of the group's children in their display order.
 */
fun ViewGroup.items() = List(childCount) { getChildAt(it) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = startListServer()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.list(id: Int) = requireViewById<ViewGroup>(id)

    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /** Installs a package with a launcher activity, as a phone would have it. */
    private fun install(pack: String): ComponentName {
        // For example, com.example.stadium.wallpapers gives the activity
        // com.example.stadium.wallpapers.Main.
        val component = ComponentName(pack, "$pack.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            // A MAIN and LAUNCHER filter is what lets getLaunchIntentForPackage find this
            // activity.
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return component
    }

    @Test
    fun startsOnTheMainScreen() {
        val activity = start().get()
        assertEquals("Apply", activity.requireViewById<TextView>(R.id.applyButton).text.toString())
        // Checked without settle, so the carousel picture must be there before any load finishes.
        assertNotNull(activity.requireViewById<View>(R.id.carouselView).requireViewById<ImageView>(R.id.imageview).drawable)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.allView).visibility)
    }

    @Test
    fun showsTheListFromTheServer() {
        val more = start().get().list(R.id.moreRecyclerView)
        val pictures = { more.items().map { it.requireViewById<ImageView>(R.id.imageview).drawable } }
        // Waits for all three rows and their thumbnails; the expected titles and their order come
        // from the server's apps.json.
        settle { more.childCount == 3 && null !in pictures() }
        assertEquals(
            listOf("Stadium Wallpapers", "Goal Keyboard", "Pitch Icon Pack"),
            more.items().map { it.requireViewById<TextView>(R.id.texview).text.toString() }
        )
        assertFalse(null in pictures())
    }

    @Test
    fun retryShowsTheListOnceTheConnectionIsUp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Kept so that the real network can be put back before the retry.
        val network = connectivity.activeNetworkInfo
        // No active network makes the first load fail at its network check, before it reaches the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = start().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.message_label_error1), dialog.text(R.id.dialog_content))
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Retry runs load again, and this time it is online.
        dialog.requireViewById<View>(R.id.positiveButton).performClick()
        settle { activity.list(R.id.moreRecyclerView).childCount == 3 }
        assertEquals(3, activity.list(R.id.moreRecyclerView).childCount)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anEntryMissingAKeyShowsTheLoadErrorUntilDestroyed() {
        // Stopped first because the replacement binds the same port, the one taken from LIST_URL.
        server.stop(0)
        val folder = File("target/bad-list").apply { mkdirs() }
        // The entry has no time key, which toModel refuses, so the load must end in the error2
        // dialog with no rows added.
        folder.resolve("apps.json").writeText("""[{"title": "T", "pack": "p", "thumb": "t", "dl_count": 1}]""")
        server = startListServer(folder)
        val controller = start()
        settle { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.message_label_error2), dialog.text(R.id.dialog_content))
        assertEquals(0, controller.get().list(R.id.moreRecyclerView).childCount)
        // Destroying the activity must also close the error dialog.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aTapOpensAnInstalledAppOrElseItsStorePage() {
        val installed = install("com.example.stadium.wallpapers")
        val activity = start().get()
        val more = activity.list(R.id.moreRecyclerView)
        settle { more.childCount == 3 }
        // The first row's package is installed, so its launch activity starts; the second is not
        // installed, so its store page opens.
        more.getChildAt(0).performClick()
        assertEquals(installed, shadowOf(activity).nextStartedActivity.component)
        more.getChildAt(1).performClick()
        assertEquals(Uri.parse("market://details?id=com.example.goal.keyboard"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun viewAllThenBackThenBackLeaves() {
        val activity = start().get()
        val allView = activity.requireViewById<View>(R.id.allView)
        // Waits before opening so the overlay list is already filled.
        settle { activity.list(R.id.allRecyclerView).childCount == 3 }
        activity.requireViewById<View>(R.id.viewAllButton).performClick()
        assertEquals(View.VISIBLE, allView.visibility)
        assertEquals(3, activity.list(R.id.allRecyclerView).childCount)
        // The first back only closes the overlay; the second back reaches the activity and
        // finishes it.
        activity.onBackPressed()
        assertEquals(View.GONE, allView.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun viewAllSurvivesRecreation() {
        val controller = start()
        controller.get().requireViewById<View>(R.id.viewAllButton).performClick()
        // Recreation goes through the saved state, where allShown is kept under KEY_ALL_SHOWN.
        controller.recreate()
        assertEquals(View.VISIBLE, controller.get().requireViewById<View>(R.id.allView).visibility)
    }

    @Test
    fun applyOffersTheMissingLauncherNowOrLater() {
        // No launcher is installed here, so Apply shows the install dialog.
        val activity = start().get()
        activity.requireViewById<View>(R.id.applyButton).performClick()
        val later = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.head_label_launcher), later.text(R.id.dialog_title))
        later.requireViewById<View>(R.id.cancelButton).performClick()
        assertFalse(later.isShowing)
        // Closing the dialog with the later button starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.requireViewById<View>(R.id.applyButton).performClick()
        val now = ShadowDialog.getLatestDialog()
        now.requireViewById<View>(R.id.positiveButton).performClick()
        assertFalse(now.isShowing)
        assertEquals(
            Uri.parse("market://details?id=" + BuildConfig.LAUNCHER_PACKAGE),
            shadowOf(activity).nextStartedActivity.data
        )
    }

    @Test
    fun applyHandsTheThemeToAnInstalledLauncher() {
        // With the launcher installed, Apply skips the dialog and starts the launcher with this
        // app's id as the extra.
        val launcher = install(BuildConfig.LAUNCHER_PACKAGE)
        val activity = start().get()
        activity.requireViewById<View>(R.id.applyButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, intent.component)
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra(UIView.EXTRA_THEME_PACKAGE))
    }
}
