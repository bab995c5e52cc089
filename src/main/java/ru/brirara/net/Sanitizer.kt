package ru.brirara.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Mask obvious secrets before any text or profile field leaves the device.
 *
 * Context/draft text additionally gets cards, phone numbers and codes masked.
 * Profile fields only get secret-shaped fragments masked, including ones
 * inside longer strings — a key in a URL, `password=...`.
 */
object Sanitizer {
    /**
     * Matches 13 to 19 digits with an optional single space or hyphen between digits, e.g. "4111
     * 1111 1111 1111".
     */
    private val card = Regex("\\b\\d(?:[ -]?\\d){12,18}\\b")
    private val phone = Regex("(?:\\+7|\\b8)[\\s(-]*\\d{3}[\\s)-]*\\d{3}[\\s-]*\\d{2}[\\s-]*\\d{2}\\b")
    /**
     * Any standalone 4–6 digit number, so years and similar short numbers are masked too.
     */
    private val code = Regex("\\b\\d{4,6}\\b")
    private val bearer = Regex("\\b(Bearer\\s+)[A-Za-z0-9._~+/-]{12,}=*", RegexOption.IGNORE_CASE)
    /**
     * The lazy middle keeps two keys in one text from merging into one match that also swallows
     * the text between them.
     */
    private val privateKey = Regex("-----BEGIN (?:RSA |EC |OPENSSH )?PRIVATE KEY-----[\\s\\S]*?-----END (?:RSA |EC |OPENSSH )?PRIVATE KEY-----")
    private val assignedSecret = Regex(
        "(api[_ -]?key|access[_ -]?token|secret|password|пароль|токен)(\\s*[:=]\\s*)\\S+",
        RegexOption.IGNORE_CASE
    )
    private val urlSecret = Regex(
        "([?&](?:access_)?(?:token|key|secret|signature)=)[^&\\s]+",
        RegexOption.IGNORE_CASE
    )
    private val apiKey = Regex("\\bsk-[A-Za-z0-9_-]{16,}|\\bgh[pousr]_[A-Za-z0-9]{20,}|\\bgithub_pat_[A-Za-z0-9_]{20,}")

    /** Secret-shaped fragments, also inside longer strings (profile path). */
    private fun maskSecrets(text: String): String = text
        .replace(privateKey, "[скрыто]")
        .replace(bearer) { "${it.groupValues[1]}[скрыто]" }
        .replace(assignedSecret) { "${it.groupValues[1]}${it.groupValues[2]}[скрыто]" }
        .replace(urlSecret) { "${it.groupValues[1]}[скрыто]" }
        .replace(apiKey, "[скрыто]")

    /**
     * Secrets go first, then cards and phones before codes, so a card written in groups of four
     * becomes one [карта] rather than four [код].
     */
    fun mask(text: String): String = maskSecrets(text)
        .replace(card, "[карта]")
        .replace(phone, "[телефон]")
        .replace(code, "[код]")

    /** Recursively masks secrets in a profile object's string values. */
    fun maskProfile(profile: JSONObject): JSONObject {
        // Builds new objects and arrays and masks string values only; keys, numbers, booleans and
        // nulls pass through unchanged.
        fun clean(value: Any): Any = when (value) {
            is String -> maskSecrets(value)
            is JSONObject -> JSONObject().also { output ->
                value.keys().forEach { key -> output.put(key, clean(value.get(key))) }
            }
            is JSONArray -> JSONArray().also { output ->
                for (index in 0 until value.length()) output.put(clean(value.get(index)))
            }
            else -> value
        }
        // clean returns a JSONObject for a JSONObject input, so the cast holds.
        return clean(profile) as JSONObject
    }
}
