/*
 * Exposes stateless functions that each carry out one phone action through a system service,
 * content provider or intent, then turn the outcome into a short sentence to be spoken. Every
 * public function wraps its work in try/catch, so callers always get a reply string instead of an
 * exception. sendSms, makeCall and getSchedule catch SecurityException separately and answer with
 * a permission prompt. sendSms and makeCall share resolveNumber to turn a spoken name into a phone
 * number. scheduleReminder hands the later work to ReminderReceiver through AlarmManager.
 */
package com.galnono.voice.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.KeyEvent
import com.galnono.voice.receiver.ReminderReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** System actions Larz performs headlessly (no UI). Each returns a spoken reply, also on failure. */
object HeadlessActions {

    /** Flashlight via the camera torch. Needs no permission. */
    fun flashlight(ctx: Context, on: Boolean): String = try {
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Picks the first camera whose characteristics report a flash unit; the elvis return
        // leaves the whole function with the no-flashlight reply, so setTorchMode is never
        // reached.
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return "This phone doesn't have a flashlight."
        // Any failure here, such as the camera being busy, lands in the catch below.
        cm.setTorchMode(id, on)
        if (on) "Flashlight on." else "Flashlight off."
    } catch (_: Exception) {
        "I couldn't control the flashlight."
    }

    /** Stream volume: up, down, mute, or max. Uses AudioManager; no permission. */
    fun volume(ctx: Context, cmd: String): String = try {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // cmd may be "up", "down", "mute", or "alarm down" — first word picks the stream, last word is the direction
        val parts = cmd.lowercase().trim().split("\\s+".toRegex())
        // Only the first word picks the stream; anything unrecognised, including a bare "up" or
        // "mute", falls back to STREAM_MUSIC.
        val stream = when (parts.firstOrNull()) {
            "alarm"                  -> AudioManager.STREAM_ALARM
            "ring", "ringer",
            "ringtone"               -> AudioManager.STREAM_RING
            "notif", "notification"  -> AudioManager.STREAM_NOTIFICATION
            else                     -> AudioManager.STREAM_MUSIC
        }
        // For a one-word command the first and last word are the same. "alarm down" gives
        // STREAM_ALARM and direction "down", while a bare "alarm" has direction "alarm", hits the
        // else branch and raises alarm volume.
        val dir = parts.lastOrNull() ?: parts.firstOrNull() ?: "up"
        when (dir) {
            "up", "louder", "raise" -> {
                // Flags 0 means no volume panel and no feedback sound, which suits headless use.
                am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0)
                "Volume up."
            }
            "down", "quieter", "lower" -> {
                am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, 0)
                "Volume down."
            }
            "mute", "off", "silent" -> {
                am.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0)
                "Muted."
            }
            "max", "full", "loud" -> {
                // Sets the stream's own maximum index; that range differs per stream and device.
                val max = am.getStreamMaxVolume(stream)
                am.setStreamVolume(stream, max, 0)
                "Volume maxed."
            }
            else -> {
                // fallback: treat as "up"
                am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0)
                "Volume up."
            }
        }
    } catch (_: Exception) {
        "I couldn't change the volume."
    }

    /** Media transport: play/pause, next, or previous. dispatchMediaKeyEvent needs no extra permission. */
    fun media(ctx: Context, cmd: String): String = try {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Unrecognised commands return "Okay." immediately, so no key event is sent.
        val code = when (cmd.lowercase()) {
            "next"           -> KeyEvent.KEYCODE_MEDIA_NEXT
            "previous", "back", "prev" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            "toggle", "pause", "play"  -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            else             -> return "Okay."
        }
        // A down event followed by an up event forms one full key press; the system routes it to
        // the active media session.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   code))
        // "toggle", "pause" and "play" fall into else, because a play/pause toggle cannot tell
        // which state resulted.
        when (cmd.lowercase()) {
            "next"               -> "Skipping ahead."
            "previous", "back", "prev" -> "Going back a track."
            else                 -> "Okay."
        }
    } catch (_: Exception) {
        "I couldn't control playback."
    }

    /** Set an alarm via the system clock app — no exact alarm permission needed. */
    fun setAlarm(ctx: Context, hour: Int, minute: Int, label: String): String = try {
        // EXTRA_SKIP_UI asks the clock app to save the alarm without showing its screen. NEW_TASK
        // is needed because ctx may not be an Activity.
        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, hour)
            putExtra(AlarmClock.EXTRA_MINUTES, minute)
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            // A blank label is left out so the clock app applies its own default.
            if (label.isNotBlank()) putExtra(AlarmClock.EXTRA_MESSAGE, label)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no app handles the action, startActivity throws ActivityNotFoundException, which the
        // catch turns into the failure reply. The reply pads both fields, so hour 7 and minute 5
        // read "07:05".
        ctx.startActivity(intent)
        "Alarm set for %02d:%02d.".format(hour, minute)
    } catch (_: Exception) {
        "I couldn't set the alarm."
    }

    /** Set a countdown timer via the system clock app. */
    fun setTimer(ctx: Context, seconds: Int, label: String): String = try {
        val intent = Intent(AlarmClock.ACTION_SET_TIMER).apply {
            putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            if (label.isNotBlank()) putExtra(AlarmClock.EXTRA_MESSAGE, label)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
        // Integer division drops the remainder. 90 s gives 1 and "1 minute", 150 s gives "2
        // minutes", and 59 s gives 0 and "59 seconds".
        val mins = seconds / 60
        if (mins >= 1) "Timer set for $mins minute${if (mins == 1) "" else "s"}." else "Timer set for $seconds seconds."
    } catch (_: Exception) {
        "I couldn't set the timer."
    }

    /** Send an SMS. Requires SEND_SMS (must be granted via UI first). Resolves a contact name if needed. */
    fun sendSms(ctx: Context, to: String, text: String): String = try {
        // Digits plus fewer than three letters counts as a number. "+1 555 0100" is used as is,
        // while "Mom" and "Room 12" (four letters) go to contact lookup.
        val number = if (to.any { it.isDigit() } && to.count { it.isLetter() } < 3) to
                     else resolveNumber(ctx, to) ?: return "I couldn't find $to in your contacts."
        // From Android S the SmsManager comes from the context's system service; earlier versions
        // use the static default.
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(SmsManager::class.java) else SmsManager.getDefault()
        // divideMessage splits long text into parts sent as one multipart message. The null sent
        // and delivery intents mean the reply only confirms the hand-off to the system.
        sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null)
        "Text sent to $to."
    } catch (_: SecurityException) {
        "I need SMS permission first — open the app and grant it."
    } catch (_: Exception) {
        "I couldn't send that text."
    }

    /**
     * Matches names by substring through LIKE '%name%' and returns the first row's number. There
     * is no sort order, so "Ann" matching both "Anna" and "Joanne" uses whichever row the provider
     * returns first. Returns null when there is no match, no cursor or an exception.
     */
    private fun resolveNumber(ctx: Context, name: String): String? = try {
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val proj = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val sel = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?"
        ctx.contentResolver.query(uri, proj, sel, arrayOf("%$name%"), null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    } catch (_: Exception) { null }

    /** Place a call. Requires CALL_PHONE (must be granted via UI first). Resolves a contact name if needed. */
    fun makeCall(ctx: Context, nameOrNumber: String): String = try {
        // If it looks like a phone number (digits), call directly. Otherwise try contact lookup.
        val number = if (nameOrNumber.any { it.isDigit() } &&
                          nameOrNumber.count { it.isLetter() } < 3)
                        nameOrNumber
                     else
                        resolveNumber(ctx, nameOrNumber) ?: return "I couldn't find $nameOrNumber in your contacts."

        // ACTION_CALL dials at once, unlike ACTION_DIAL, which is why CALL_PHONE is required.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
        "Calling $nameOrNumber now."
    } catch (_: SecurityException) {
        "I need call permission first -- open the app and grant it."
    } catch (_: Exception) {
        "I couldn't make the call."
    }

    /** Read current clipboard text; returns "Clipboard is empty." when there is no text. */
    fun readClipboard(ctx: Context): String = try {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // primaryClip is null when there is no clip available to this app.
        val clip = cm.primaryClip
        if (clip != null) {
            // Only the first item is read; coerceToText converts URI or intent items into text
            // where it can.
            val text = clip.getItemAt(0)?.coerceToText(ctx)?.toString()?.trim()
            if (!text.isNullOrBlank()) text else "Clipboard is empty."
        } else "Clipboard is empty."
    } catch (_: Exception) {
        "I couldn't read the clipboard."
    }

    /** Write text to the clipboard. */
    fun writeClipboard(ctx: Context, text: String): String = try {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "larz" is the clip's label, not its content.
        cm.setPrimaryClip(ClipData.newPlainText("larz", text))
        "Copied to clipboard."
    } catch (_: Exception) {
        "I couldn't write to the clipboard."
    }

    /**
     * Read upcoming calendar events for today (days=1) or several days (days > 1).
     * Requires READ_CALENDAR — must be granted via UI first.
     * Returns one line per event, e.g. "2:00 PM: Standup", or "No events found today."
     */
    fun getSchedule(ctx: Context, days: Int = 1): String = try {
        val now    = System.currentTimeMillis()
        // The window is rolling, not calendar-based. days=1 covers the next 24 hours from now, and
        // days=3 adds 259,200,000 ms. The Int is widened to Long before overflow could occur.
        val end    = now + days * 86_400_000L
        // The Instances URI needs begin and end path segments, and the provider expands events
        // into occurrences within that range.
        val uri    = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .appendPath(now.toString()).appendPath(end.toString()).build()
        val proj   = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
        )
        // Instances are expanded per occurrence, so each meeting of a recurring series is matched.
        val sel    = "${CalendarContract.Instances.BEGIN} >= ? AND " +
                     "${CalendarContract.Instances.BEGIN} <= ? AND " +
                     "${CalendarContract.Events.DELETED} = 0"
        val events = mutableListOf<String>()
        val cursor = ctx.contentResolver.query(
            uri, proj, sel, arrayOf(now.toString(), end.toString()),
            "${CalendarContract.Instances.BEGIN} ASC"
        )
        // Locale.US fixes English day names, month names and AM/PM; times use the device's default
        // time zone.
        val fmtTime = SimpleDateFormat("h:mm a", Locale.US)
        val fmtDate = SimpleDateFormat("EEE MMM d", Locale.US)
        cursor?.use { c ->
            while (c.moveToNext()) {
                // Rows without a title are skipped.
                val title  = c.getString(0) ?: continue
                val start  = c.getLong(1)
                // All-day events show "all day" instead of a time, because their start is not a
                // meaningful local time.
                val allDay = c.getInt(3) == 1
                val time   = if (allDay) "all day" else fmtTime.format(Date(start))
                // The weekday-month-day prefix appears only for multi-day queries, so lines from
                // different days can be told apart.
                val date   = if (days > 1) "${fmtDate.format(Date(start))} " else ""
                events.add("$date$time: $title")
            }
        }
        // Any days above 1 says "this week", including days=3.
        if (events.isEmpty()) "No events found${if (days > 1) " this week" else " today"}."
        else events.joinToString("\n")
    } catch (_: SecurityException) {
        "I need calendar permission -- open the app and grant it."
    } catch (_: Exception) {
        "I couldn't read the calendar."
    }

    /** Schedule a local reminder. Uses ReminderReceiver + AlarmManager. */
    fun scheduleReminder(ctx: Context, text: String, delayMinutes: Int): String = try {
        // A delay of 10 minutes adds 600,000 ms, computed as Long.
        val triggerAt = System.currentTimeMillis() + delayMinutes * 60_000L
        val intent    = Intent(ctx, ReminderReceiver::class.java).apply {
            putExtra("text", "Reminder: $text")
        }
        // The request code comes from the text, so with FLAG_UPDATE_CURRENT a second reminder with
        // the same text reuses this PendingIntent and replaces the earlier alarm instead of adding
        // one. Texts with equal hash codes collide the same way.
        val pi = PendingIntent.getBroadcast(
            ctx, text.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From Android S, without exact-alarm permission, set() schedules an inexact alarm the
        // system may delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            // With permission, or before S, the alarm fires at the exact time and also during
            // Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
        "I'll remind you in $delayMinutes minute${if (delayMinutes == 1) "" else "s"}."
    } catch (_: Exception) {
        "I couldn't set the reminder."
    }
}
