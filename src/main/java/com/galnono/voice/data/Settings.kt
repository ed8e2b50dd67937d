package com.galnono.voice.data

import android.content.Context
import android.content.SharedPreferences

/** Persists the gateway endpoint, API key, model choices and voice preferences. */
class Settings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("larz_voice", Context.MODE_PRIVATE)

    var gatewayUrl: String
        get() = prefs.getString(KEY_URL, DEFAULT_URL).orEmpty().ifBlank { DEFAULT_URL }
        set(value) { prefs.edit().putString(KEY_URL, value.trim().trimEnd('/')).apply() }

    var apiKey: String
        get() = prefs.getString(KEY_KEY, "").orEmpty()
        set(value) { prefs.edit().putString(KEY_KEY, value.trim()).apply() }

    /** Model id; blank falls back to DEFAULT_MODEL. */
    var model: String
        get() = prefs.getString(KEY_MODEL, DEFAULT_MODEL).orEmpty().ifBlank { DEFAULT_MODEL }
        set(value) { prefs.edit().putString(KEY_MODEL, value.trim()).apply() }

    /** Vision-capable model id; blank falls back to DEFAULT_VISION_MODEL. */
    var visionModel: String
        get() = prefs.getString(KEY_VMODEL, DEFAULT_VISION_MODEL).orEmpty().ifBlank { DEFAULT_VISION_MODEL }
        set(value) { prefs.edit().putString(KEY_VMODEL, value.trim()).apply() }

    /** Active-hours window (24h); defaults run all day (0 → 24). */
    var activeStartHour: Int
        get() = prefs.getInt(KEY_START, 0)
        set(value) { prefs.edit().putInt(KEY_START, value.coerceIn(0, 23)).apply() }

    var activeEndHour: Int
        get() = prefs.getInt(KEY_END, 24)
        set(value) { prefs.edit().putInt(KEY_END, value.coerceIn(0, 24)).apply() }

    /** Developer secret, stored locally. */
    var devSecret: String
        get() = prefs.getString(KEY_DEVSECRET, "").orEmpty()
        set(value) { prefs.edit().putString(KEY_DEVSECRET, value.trim()).apply() }

    /** Remote app log endpoint; defaults to DEFAULT_LOG_URL. */
    var logUrl: String
        get() = prefs.getString(KEY_LOGURL, DEFAULT_LOG_URL).orEmpty()
        set(value) { prefs.edit().putString(KEY_LOGURL, value.trim()).apply() }

    /** Spoken-voice speed (0.5–2.0, 1.0 = normal). */
    var speechRate: Float
        get() = prefs.getFloat(KEY_SPEECH_RATE, 1.0f)
        set(value) { prefs.edit().putFloat(KEY_SPEECH_RATE, value.coerceIn(0.5f, 2.0f)).apply() }

    /** Whether hands-free mode should persist. */
    var handsFreePersist: Boolean
        get() = prefs.getBoolean(KEY_HF_PERSIST, false)
        set(value) { prefs.edit().putBoolean(KEY_HF_PERSIST, value).apply() }

    /** Selected TTS voice name; empty when none is chosen. */
    var voiceName: String
        get() = prefs.getString(KEY_VOICE, "").orEmpty()
        set(value) { prefs.edit().putString(KEY_VOICE, value.trim()).apply() }

    /** True once the user has explicitly picked a voice. */
    var voiceUserSet: Boolean
        get() = prefs.getBoolean(KEY_VOICE_SET, false)
        set(value) { prefs.edit().putBoolean(KEY_VOICE_SET, value).apply() }

    /** When true, wake listening uses the offline recognizer. */
    var useOfflineWake: Boolean
        get() = prefs.getBoolean(KEY_OFFLINE_WAKE, false)
        set(value) { prefs.edit().putBoolean(KEY_OFFLINE_WAKE, value).apply() }

    companion object {
        const val DEFAULT_URL: String = "https://api.service.example"
        const val DEFAULT_MODEL: String = ""
        const val DEFAULT_VISION_MODEL: String = ""
        const val DEFAULT_LOG_URL: String = "http://127.0.0.1:8099/applog.php"
        private const val KEY_URL = "gateway_url"
        private const val KEY_KEY = "api_key"
        private const val KEY_MODEL = "model"
        private const val KEY_VMODEL = "vision_model"
        private const val KEY_START = "active_start"
        private const val KEY_END = "active_end"
        private const val KEY_DEVSECRET = "dev_secret"
        private const val KEY_LOGURL = "log_url"
        private const val KEY_SPEECH_RATE = "speech_rate"
        private const val KEY_HF_PERSIST = "hf_persist"
        private const val KEY_VOICE = "tts_voice"
        private const val KEY_VOICE_SET = "tts_voice_user_set"
        private const val KEY_OFFLINE_WAKE = "offline_wake"
    }
}
