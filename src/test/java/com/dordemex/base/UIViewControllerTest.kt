/*
 * Checks three helpers: JSON-to-Model conversion, the network check and the installed-package
 * lookup, each on both its passing and failing side.
 */
package com.dordemex.base

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class UIViewControllerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun toModelReadsTheFiveValuesAndRefusesAMissingKey() {
        val entry = JSONObject("""{"title": "T", "pack": "p", "thumb": "http://localhost/t.png", "dl_count": 7, "time": 1754006400000}""")
        // The five values reach the Model in this order: title, pack, thumb, dl_count, time.
        assertEquals(UIViewController.Model("T", "p", "http://localhost/t.png", 7, 1754006400000), entry.toModel())
        entry.remove("time")
        // A missing key throws instead of falling back to a default.
        assertThrows(JSONException::class.java) { entry.toModel() }
    }

    @Test
    fun isNetworkConnectedNeedsAConnectedActiveNetwork() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Robolectric's default active network counts as connected.
        assertTrue(app.isNetworkConnected())
        // A network that is present but DISCONNECTED still fails the check.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED
            )
        )
        assertFalse(app.isNetworkConnected())
        connectivity.setActiveNetworkInfo(null)
        assertFalse(app.isNetworkConnected())
    }

    @Test
    fun isApplicationPackageInstalledAsksThePackageManager() {
        // Registering a PackageInfo alone, with no activities, is enough for the lookup to find
        // it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })
        assertTrue(app.isApplicationPackageInstalled("com.example.installed"))
        assertFalse(app.isApplicationPackageInstalled("com.example.missing"))
    }
}
