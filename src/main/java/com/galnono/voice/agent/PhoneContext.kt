/*
 * Gathers live device facts and a note file kept in app-private storage, and formats them into one
 * text block for a model's system context. The facts are time, weekday, battery, network type and
 * launchable apps. appendMemory reads the file through readMemory, skips duplicates and rewrites
 * the file through writeMemory. systemContext rereads the file on every call, so a note appended
 * earlier shows up in the next block. Every reader catches exceptions and falls back to an empty
 * or default value.
 */
package com.galnono.voice.agent

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Context so the model treats Larz as its OWN phone, not a sandbox:
 * real device state (time, battery, network, installed apps) plus persistent NOTES the app
 * writes itself as it learns. Notes are injected into the system context.
 */
object PhoneContext {

    /**
     * Lists launcher activities as label-to-package pairs, one per package, sorted
     * case-insensitively by label; a missing label falls back to the package name, and any
     * exception yields an empty list.
     */
    fun installedApps(ctx: Context): List<Pair<String, String>> = try {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        pm.queryIntentActivities(intent, 0)
            .map { (it.loadLabel(pm)?.toString() ?: it.activityInfo.packageName) to it.activityInfo.packageName }
            .distinctBy { it.second }
            .sortedBy { it.first.lowercase() }
    } catch (e: Exception) { emptyList() }

    private fun memoryFile(ctx: Context) = File(ctx.filesDir, "phone_memory.txt")

    fun readMemory(ctx: Context): String = try {
        memoryFile(ctx).let { if (it.exists()) it.readText() else "" }
    } catch (e: Exception) { "" }

    fun writeMemory(ctx: Context, text: String) {
        try { memoryFile(ctx).writeText(text) } catch (e: Exception) { }
    }

    /** Append a single note line (deduped). */
    fun appendMemory(ctx: Context, note: String) {
        val clean = note.trim().removePrefix("- ").trim()
        if (clean.isBlank()) return
        val cur = readMemory(ctx)
        // The duplicate check is a case-insensitive substring match, so a note contained in a
        // longer one is skipped; "likes jazz" is dropped if "- user likes jazz music" exists.
        if (cur.contains(clean, ignoreCase = true)) return
        // Example: existing "- a\n\n" plus note "b" becomes "- a\n- b".
        val updated = (if (cur.isBlank()) "" else cur.trimEnd() + "\n") + "- " + clean
        writeMemory(ctx, updated)
    }

    /** Everything the model should know about YOUR phone right now. */
    fun systemContext(ctx: Context): String {
        val cal = Calendar.getInstance()
        val time = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        val day = SimpleDateFormat("EEEE", Locale.US).format(cal.time)
        // -1 marks an unknown level; the percentage is appended only when the read gave 0 or more.
        var battery = -1
        try {
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) { }
        var net = "unknown"
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.getNetworkCapabilities(cm.activeNetwork)
            // Wi-Fi is tested before cellular, so a network reporting both transports is labelled
            // WiFi.
            net = when {
                active == null -> "offline"
                active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
                else -> "connected"
            }
        } catch (e: Exception) { }

        return buildString {
            append("PHONE STATE: $day $time")
            if (battery >= 0) append(", battery $battery%")
            append(", $net\n")

            val memory = readMemory(ctx)
            if (memory.isNotBlank()) {
                append("\n\nNOTES ABOUT THIS PHONE AND USER (trust these first):\n")
                append(memory.trim())
            }

            val apps = installedApps(ctx)
            if (apps.isNotEmpty()) {
                append("\n\nINSTALLED APPS. To open any of these, IMMEDIATELY use ")
                append("{\"action\":\"open_app\",\"app\":\"<package>\"} with its package name — ")
                append("do NOT hunt through the launcher or app drawer:\n")
                apps.forEach { (label, pkg) -> append("- $label = $pkg\n") }
            }
        }
    }
}
