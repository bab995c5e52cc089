/*
 * Wraps a private SharedPreferences file holding the keyboard's tone, language, auth token and
 * stop list, each read with a default and written asynchronously with apply. It also provides
 * one-shot flags and a hashed device identifier used for device authentication.
 */
package ru.brirara

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

class Prefs(private val context: Context) {
    private val sp = context.getSharedPreferences("ai_keyboard", Context.MODE_PRIVATE)

    var tone: String
        get() = sp.getString("tone", "confident")!!
        set(v) { sp.edit().putString("tone", v).apply() }

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var lang: String
        get() = sp.getString("lang", "ru")!!
        set(v) { sp.edit().putString("lang", v).apply() }

    var stopList: Set<String>
        get() = sp.getStringSet("stop_list", emptySet())!!
        set(v) { sp.edit().putStringSet("stop_list", v).apply() }

    /**
     * Returns the stored value and then sets it to true, so the first call for a key returns false
     * and every later call returns true.
     */
    fun flag(key: String): Boolean {
        val was = sp.getBoolean(key, false)
        if (!was) sp.edit().putBoolean(key, true).apply()
        return was
    }

    fun deviceIdHash(): String {
        // Result is the lowercase hex SHA-256 of "aikb:" plus ANDROID_ID, always 64 characters; a
        // null ID is hashed as "unknown".
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("aikb:$androidId".toByteArray())
        return hash.joinToString("") { "%02x".format(it) }
    }

    companion object {
        val TONES = linkedMapOf(
            "confident" to "Уверенно",
            "calm" to "Спокойно",
            "short" to "Коротко",
            "humor" to "С юмором",
            "flirt" to "Флирт",
            "work" to "Рабочий",
        )
    }
}
