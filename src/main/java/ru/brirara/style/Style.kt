/*
 * Keeps a user's writing-style profile in private shared preferences, drawn from three sources:
 * quiz answers, manual choices, and traits inferred from counters that learnFrom raises. Quiz and
 * manual choices are each stored as one JSON object under their own key, while each learned
 * feature has its own integer counter. learned() turns the counters into traits and merged() lays
 * quiz and then manual values over them. Every change is reported to analytics, and sample texts
 * are trimmed and capped both when written and when read.
 */
package ru.brirara.style

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.brirara.analytics.Analytics

class Style(context: Context) {
    private val sp = context.getSharedPreferences("ai_keyboard_style", Context.MODE_PRIVATE)
    private val analytics = Analytics(context)

    /**
     * A missing key parses as an empty object, so callers never see a null profile.
     */
    private fun obj(key: String) = JSONObject(sp.getString(key, "{}")!!)

    // ── Опросник ───────────────────────────────────────────────────────────
    data class Option(val text: String, val traits: Map<String, Any>)
    data class Question(val id: String, val message: String, val options: List<Option>)

    /**
     * Later answers overwrite earlier values for the same trait. The choice must be a valid index
     * into q.options; otherwise the lookup throws before anything is saved. For example, choosing
     * index 1 of "case" stores lowercase true and end_period false.
     */
    fun answerQuiz(q: Question, choice: Int) {
        val cur = obj("quiz")
        q.options[choice].traits.forEach { (k, v) -> cur.put(k, v) }
        sp.edit().putString("quiz", cur.toString()).apply()
        analytics.track("quiz_answered", "question" to q.id, "choice" to choice)
    }

    // ── Ручной выбор ───────────────────────────────────────────────────────
    fun manual(key: String): Any? = obj("manual").opt(key)

    /**
     * Null removes the key, so merged() falls back to the quiz or learned value, and analytics
     * records it as "auto".
     */
    fun setManual(key: String, value: Any?) {
        val cur = obj("manual")
        if (value == null) cur.remove(key) else cur.put(key, value)
        sp.edit().putString("manual", cur.toString()).apply()
        analytics.track("style_changed", "trait" to key,
            "value" to (value?.toString() ?: "auto"), "source" to "manual")
    }

    var samples: List<String>
        get() {
            // The getter applies the same bounds as the setter, so stored entries over the limits
            // still come back capped.
            val a = JSONArray(sp.getString("samples", "[]")!!)
            return boundedSamples((0 until a.length()).map { a.getString(it) })
        }
        // Обрезаем пробелы, ≤ MAX_SAMPLE_LENGTH кодовых точек, без пустых, ≤ MAX_SAMPLES.
        set(v) {
            sp.edit().putString("samples", JSONArray(boundedSamples(v)).toString()).apply()
        }

    // ── Авто-изучение: копит статистику фраз и сообщает,
    // какие черты профиля изменились.
    fun learnFrom(text: String) {
        // Blank text changes no counter and sends no event.
        if (text.isBlank()) return
        // The snapshot taken before the counters change is what the loop below compares against.
        val snapBefore = learned()
        val f = StyleFeatures.of(text)

        // все счётчики пишем одним commit()
        val e = sp.edit()
        // "n" is always a hit, so c_n counts every non-blank text learned. Each other counter
        // rises only when StyleFeatures reports that feature.
        for ((k, hit) in mapOf(
            "n" to true, "short" to f.short, "long" to f.long, "emoji" to f.emoji,
            "lower" to f.lower, "period" to f.period, "brackets" to f.brackets,
            "vy" to f.vy, "ty" to f.ty)) {
            if (hit) e.putInt("c_$k", sp.getInt("c_$k", 0) + 1)
        }
        e.commit()

        // изменившиеся черты — в аналитику
        val snapAfter = learned()
        // Only keys present afterwards are checked, so a trait that drops out of the profile is
        // not reported.
        for (k in snapAfter.keys()) {
            if (snapAfter.opt(k) != snapBefore.opt(k))
                analytics.track("style_learned", "trait" to k, "value" to snapAfter[k].toString())
        }
    }

    private val counters = listOf("n", "short", "long", "emoji", "lower", "period", "brackets", "vy", "ty")

    // Черты профиля, вычисленные только из накопленных счётчиков.
    fun learned(): JSONObject {
        // A counter that was never written reads as 0.
        val c = counters.associateWith { sp.getInt("c_$it", 0) }
        val n = c.getValue("n")
        val t = JSONObject()
        // Below 8 learned texts the result is empty, so merged() reflects only quiz and manual
        // choices.
        if (n < MIN_SAMPLES) return t // недостаточно данных — лучше не учить ничему

        // Here n is at least MIN_SAMPLES, so the division is never by zero.
        fun share(k: String) = c.getValue(k).toDouble() / n
        when {
            // The short rule is checked first and wins when both thresholds hold. With n=10,
            // short=7 and long=5, length is "short".
            share("short") > 0.6 -> t.put("length", "short")
            share("long") > 0.4  -> t.put("length", "long")
        }
        when {
            // Shares between 0.1 and 0.5 leave emoji unset, so "some" is never learned.
            share("emoji") > 0.5  -> t.put("emoji", "many")
            share("emoji") < 0.1  -> t.put("emoji", "none")
        }
        when {
            share("lower") > 0.7  -> t.put("lowercase", true)
            share("lower") < 0.2  -> t.put("lowercase", false)
        }
        when {
            share("period") > 0.6  -> t.put("end_period", true)
            share("period") < 0.15 -> t.put("end_period", false)
        }
        // Brackets are only ever learned as true; a low share leaves the key absent.
        if (share("brackets") > 0.3) t.put("brackets", true)

        val vy = c.getValue("vy"); val ty = c.getValue("ty")
        // With vy=2 and ty=5 the total is 7 and 5 > 4, so address is "ty". With vy=3 and ty=4 it
        // is mixed: putting null removes the key, so no address is learned.
        if (vy + ty >= 5) when {            // иначе данных об обращении мало — не решаем
            ty > vy * 2 -> t.put("address", "ty")
            vy > ty * 2 -> t.put("address", "vy")
            else        -> t.put("address", null as Any?)  // смешанный — не навязываем
        }
        return t
    }

    // ── Итоговый стиль ─────────────────────────────────────────────────────
    // приоритет: обучение < анкета < ручной
    fun merged(): JSONObject {
        val out = learned()
        // Keys are copied in order, so a manual value replaces a quiz value, which replaces a
        // learned one.
        for (src in listOf(obj("quiz"), obj("manual"))) {
            for (k in src.keys()) out.put(k, src.get(k))
        }
        return out
    }

    companion object {
        const val MAX_SAMPLES = 5
        const val MAX_SAMPLE_LENGTH = 300
        private const val MIN_SAMPLES = 8

        /**
         * Each option's map uses trait keys from TRAITS. The question id goes only to analytics,
         * and "case" sets two traits at once.
         */
        val QUIZ = listOf(
            Question("length",
                "Слушай, сможешь завтра подменить меня на встрече?",
                listOf(
                    Option("Ок, смогу", mapOf("length" to "short")),
                    Option("Да, смогу, только скинь вечером повестку и кто там будет — подготовлюсь", mapOf("length" to "long")),
                )),
            Question("address",
                "Добрый день! Удобно созвониться сегодня?",
                listOf(
                    Option("Привет! Давай в 15:00", mapOf("address" to "ty")),
                    Option("Добрый день! Давайте в 15:00", mapOf("address" to "vy")),
                )),
            Question("emoji",
                "Мы всё-таки взяли билеты на концерт!",
                listOf(
                    Option("Ура, круто!", mapOf("emoji" to "none")),
                    Option("Ура, круто! 🔥🎉", mapOf("emoji" to "many")),
                )),
            Question("case",
                "Во сколько выходишь?",
                listOf(
                    Option("Через десять минут.", mapOf("lowercase" to false, "end_period" to true)),
                    Option("через десять минут", mapOf("lowercase" to true, "end_period" to false)),
                )),
            Question("brackets",
                "Спасибо, что помог вчера",
                listOf(
                    Option("да не за что)))", mapOf("brackets" to true)),
                    Option("Да не за что 🙂", mapOf("brackets" to false)),
                )),
            Question("humor",
                "Я опять опоздал, прости",
                listOf(
                    Option("Ничего, бывает", mapOf("humor" to "low")),
                    Option("Записываю в твою коллекцию, это уже экспонат №12", mapOf("humor" to "high")),
                )),
        )

        // черта → подпись → варианты значений с подписями
        val TRAITS: List<Triple<String, String, List<Pair<Any, String>>>> = listOf(
            Triple("length", "Длина",
                listOf("short" to "Коротко", "medium" to "Средне", "long" to "Развёрнуто")),
            Triple("address", "Обращение",
                listOf("ty" to "На ты", "vy" to "На вы")),
            Triple("emoji", "Эмодзи",
                listOf("none" to "Без", "some" to "Иногда", "many" to "Часто")),
            Triple("lowercase", "Начало",
                listOf(true to "с маленькой", false to "С заглавной")),
            Triple("end_period", "Точка в конце",
                listOf(true to "Ставлю", false to "Не ставлю")),
            Triple("brackets", "Скобочки",
                listOf(true to "Да )))", false to "Нет")),
            Triple("humor", "Юмор",
                listOf("low" to "Редко", "high" to "Люблю")),
        )

        /**
         * Trimming and cutting happen before empties are dropped, so blank entries never take one
         * of the MAX_SAMPLES slots. For example, ["  ", " hi "] gives ["hi"].
         */
        internal fun boundedSamples(samples: List<String>): List<String> =
            samples
                .map { it.trim().takeCodePoints(MAX_SAMPLE_LENGTH) }
                .filter(String::isNotEmpty)
                .take(MAX_SAMPLES)

        private fun String.takeCodePoints(maxCodePoints: Int): String {
            // Counting and cutting by code points keeps surrogate pairs such as emoji whole, which
            // a cut by char length could split.
            if (codePointCount(0, length) <= maxCodePoints) return this
            return substring(0, offsetByCodePoints(0, maxCodePoints))
        }
    }
}
