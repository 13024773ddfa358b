/*
 * Fetches a JSON list of app entries and their thumbnails over plain URL streams, and adds context
 * checks for connectivity and installed packages. Both loaders go through background, which runs
 * the work on a new thread, turns any exception into null and posts the outcome to the main looper
 * so callbacks may update views. Each array element becomes a Model through toModel, so one bad
 * entry makes the whole list null.
 */
package com.dordemex.base

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

fun JSONObject.toModel(): UIViewController.Model {
    return UIViewController.Model(
        getString("title"),
        getString("pack"),
        getString("thumb"),
        getInt("dl_count"),
        getLong("time")
    )
}

fun Context.isNetworkConnected(): Boolean =
    try {
        // A null service or missing network info throws inside the try, which then reports false.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        connectivityManager!!.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected
    } catch (e: Exception) {
        false
    }

fun Context.isApplicationPackageInstalled(appPackageName: String): Boolean =
    try {
        // An absent package makes getPackageInfo throw, which reaches the false branch.
        packageManager.getPackageInfo(appPackageName, PackageManager.GET_META_DATA)
        true
    } catch (e: Exception) {
        false
    }

/**
 * Reads the app list and its pictures off the main thread and hands each result back on the main
 * thread, or null when the load fails.
 */
class UIViewController {

    data class Model(val title: String, val pack: String, val thumb: String, val dl_count: Int, val time: Long)

    private val main = Handler(Looper.getMainLooper())

    fun loadModels(done: (List<Model>?) -> Unit) = background(done) {
        val array = JSONArray(URL(BuildConfig.LIST_URL).readText())
        List(array.length()) { array.getJSONObject(it).toModel() }
    }

    fun loadImage(url: String, done: (Bitmap?) -> Unit) = background(done) {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    }

    private fun <T> background(done: (T?) -> Unit, work: () -> T) {
        Thread {
            val result = try {
                work()
            } catch (e: Exception) {
                null
            }
            main.post { done(result) }
        }.start()
    }
}
