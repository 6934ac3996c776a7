package com.alnenix.authenticator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Asks once, and never again, to exempt the app from battery optimisation so the watch keeps
 * polling; a phone that already exempts it is not asked.
 */
object BatteryHints {
    private const val KEY_ASKED = "battery_asked"

    fun askOnce(activity: Activity) {
        val prefs = activity.getSharedPreferences("hk_hints", Context.MODE_PRIVATE)
        val power = activity.getSystemService(PowerManager::class.java)
        if (prefs.getBoolean(KEY_ASKED, false) ||
            power?.isIgnoringBatteryOptimizations(activity.packageName) != false) return
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
        )
    }
}
