package com.dordemex.base

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import org.json.JSONObject

/**
 * Throws JSONException when any of the five keys is missing or has the wrong type.
 */
fun JSONObject.toModel(): UIViewController.Model {
    return UIViewController.Model(
        getString("title"),
        getString("pack"),
        getString("thumb"),
        getInt("dl_count"),
        getLong("time")
    )
}

fun Context.isNetworkSettingsON(): Boolean =
    try {
        // Any failure, including a null manager, is caught and reported as no connection.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        connectivityManager!!.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected
    } catch (e: Exception) {
        false
    }

fun Context.isApplicationPackageInstalled(appPackageName: String): Boolean =
    try {
        // A missing package throws, so reaching the next line means the package is installed.
        packageManager.getPackageInfo(appPackageName, PackageManager.GET_META_DATA)
        true
    } catch (e: Exception) {
        false
    }
