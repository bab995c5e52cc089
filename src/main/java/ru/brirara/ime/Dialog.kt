package ru.brirara.ime

import ru.brirara.net.ChatMessage

// Недавние реплики диалога по приложению (с TTL и дедупликацией).
// Хранится только диалог текущего приложения: записи других приложений
// отбрасываются. «Кому отвечаем» = последнее сообщение партнёра, если
// после него ещё нет ответа.
class Dialog(private val now: () -> Long = System::currentTimeMillis) {

    private class Entry(val app: String, val message: ChatMessage, val at: Long)

    private val entries = ArrayDeque<Entry>()

    /** Добавляет реплику в диалог приложения (с дедупликацией). */
    fun add(app: String, role: String, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        prune(app)

        // такая реплика партнёра уже есть — не добавляем
        if (role == "them" && entries.any { it.message.role == "them" && it.message.text == t }) return
        if (entries.lastOrNull()?.message?.let { it.role == role && it.text == t } == true) return

        entries.addLast(Entry(app, ChatMessage(role, t.take(MAX_LEN)), now()))
        /**
         * Keeps the newest 6 entries, dropping the oldest first.
         */
        while (entries.size > MAX) entries.removeFirst()
    }

    /** Контекст для генерации ответа; текущий текст поля считаем свежей репликой партнёра. */
    fun context(app: String, current: String?): List<ChatMessage> {
        // The field text is stored as a partner line, so replyTarget then returns it until an own
        // line follows.
        if (current != null) add(app, "them", current)
        prune(app)
        return entries.filter { it.app == app }
            .map { it.message }
            .takeLast(MAX)
    }

    /** Последнее сообщение партнёра, если на него ещё не ответили. */
    fun replyTarget(app: String): String? {
        val last = entries.lastOrNull { it.app == app }?.message ?: return null
        return if (last.role == "them") last.text else null
    }

    private fun prune(app: String) {
        // Entries older than 15 minutes (900 000 ms) are removed.
        val cutoff = now() - TTL_MS
        // Entries of other apps are removed too, so switching apps discards the previous dialog
        // entirely.
        entries.removeAll { it.at < cutoff || it.app != app }
    }

    companion object {
        const val MAX = 6
        private const val MAX_LEN = 1000
        const val TTL_MS = 15 * 60_000L

        fun lang(text: String): String {
            val latin = text.count { it in 'a'..'z' || it in 'A'..'Z' }
            val cyr = text.count { it in 'а'..'я' || it in 'А'..'Я' || it == 'ё' || it == 'Ё' }
            // "en" needs at least 3 Latin letters and more than twice the Cyrillic count: "hello
            // мир" gives 5 vs 3, and 5 is not above 6, so "ru". Ё and ё lie outside the А..Я and
            // а..я ranges, hence the separate checks.
            return if (latin > cyr * 2 && latin >= 3) "en" else "ru"
        }

        /** Короткое имя приложения по имени пакета (точно или по префиксу), иначе «android». */
        fun appName(pkg: String): String = APPS[pkg]
            ?: APPS.entries.firstOrNull { pkg.startsWith(it.key) }?.value
            ?: "android"

        /**
         * Lookup follows declaration order, so without an exact match the first listed key that
         * prefixes the package wins.
         */
        private val APPS = mapOf(
            "org.telegram.messenger" to "telegram",
            "org.thunderdog.challegram" to "telegram",
            "com.whatsapp" to "whatsapp",
            "com.whatsapp.w4b" to "whatsapp",
            "org.thoughtcrime.securesms" to "signal",
            "com.discord" to "discord",
            "com.google.android.apps.messaging" to "messages",
            "com.samsung.android.messaging" to "messages",
            "com.instagram.android" to "instagram",
            "com.vkontakte.android" to "vk",
            "com.vk.im" to "vk messenger",
            "ru.oneme.app" to "max",
            "com.viber.voip" to "viber",
            "com.Slack" to "slack",
            "com.microsoft.teams" to "teams",
            "com.microsoft.office.outlook" to "outlook",
            "com.google.android.gm" to "mail",
            "ru.mail.mailapp" to "mail",
            "ru.yandex.mail" to "mail",
            "ru.yandex.messenger" to "yandex messenger",
            "com.yandex.messenger" to "yandex messenger",
            "us.zoom.videomeetings" to "zoom",
            "com.mattermost.rn" to "mattermost",
            "ru.pachca" to "pachca",
        )
    }
}
