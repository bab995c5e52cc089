/*
 * Queues analytics events as a JSON array in SharedPreferences and uploads them in batches from a
 * runnable posted to the main looper. track stamps each event with an id and a session, appends it
 * and schedules flush. flush first obtains a token if none is stored, then posts up to 100 events
 * from one session and removes exactly those ids on success. inFlight and lock live in the
 * companion, so every instance in the process shares a single upload at a time.
 */
package ru.brirara.analytics

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import ru.brirara.BuildConfig
import ru.brirara.Prefs
import java.io.IOException
import java.util.UUID

/** Очередь аналитики на SharedPreferences+JSON с пакетной отправкой на сервер. */
class Analytics(context: Context) {
    private val sp = context.getSharedPreferences("ai_keyboard_events", Context.MODE_PRIVATE)
    private val prefs = Prefs(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single runnable instance lets removeCallbacks in track cancel a pending flush before
     * rescheduling it.
     */
    private val sendLater = Runnable { flush() }

    fun track(name: String, vararg props: Pair<String, Any>) {
        val event = JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("ts", System.currentTimeMillis()).put("props", JSONObject().apply { props.forEach { put(it.first, it.second) } })
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // A session continues while events arrive less than 30 minutes (1,800,000 ms) apart;
            // last defaults to 0, so the very first event starts a new session.
            val session = if (now - sp.getLong("last", 0) > 30 * 60 * 1000L) UUID.randomUUID().toString() else sp.getString("session", null) ?: UUID.randomUUID().toString()
            sp.edit().putString("session", session).putLong("last", now).apply()
            event.put("session", session)
            // put appends at the end, so trimming keeps the newest: with 501 events, indices
            // 1..500 stay and the oldest is dropped.
            val q = queue(); q.put(event)
            // Храним не больше MAX_QUEUE последних событий.
            val kept = if (q.length() > MAX_QUEUE) JSONArray((q.length() - MAX_QUEUE until q.length()).map { q.get(it) }) else q
            sp.edit().putString(KEY, kept.toString()).apply()
            // Отправка сразу при накоплении пакета, иначе через 3 секунды.
            handler.removeCallbacks(sendLater)
            handler.postDelayed(sendLater, if (kept.length() >= FLUSH_AT) 0L else 3000L)
        }
    }

    fun flush() {
        val q = synchronized(lock) {
            // A flush that starts while a request is pending returns at once; the callbacks clear
            // inFlight before rescheduling.
            if (inFlight) return
            val q = queue()
            if (q.length() == 0) return
            inFlight = true
            // Событие без id нельзя безопасно удалить из локальной очереди, поэтому выдаём id.
            for (i in 0 until q.length()) { val e = q.getJSONObject(i); if (!e.has("id")) e.put("id", UUID.randomUUID().toString()) }
            sp.edit().putString(KEY, q.toString()).apply()
            q
        }
        val token = prefs.token
        if (token == null) {
            val req = Request.Builder().url("${BuildConfig.API_BASE}/v1/auth/device")
                .post(JSONObject().put("device_id_hash", prefs.deviceIdHash()).put("app_version", BuildConfig.VERSION_NAME)
                    .toString().toRequestBody(JSON)).build()
            http.newCall(req).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) = retry()
                override fun onResponse(call: Call, response: Response) {
                    response.use { r -> try { if (r.isSuccessful) prefs.token = JSONObject(r.body!!.string()).getString("access_token") } catch (_: Exception) {} }
                    // The queue is untouched on this path; with a token the flush reruns
                    // immediately, otherwise after 30 seconds, and a failed parse is swallowed as
                    // no token.
                    inFlight = false; handler.postDelayed(sendLater, if (prefs.token != null) 0L else 30000L)
                }})
            return
        }
        // The queue is non-empty here, so the batch follows the oldest event's session: [A(s1),
        // B(s2), C(s1)] sends A and C, and B waits for a later flush.
        val chosenSession = q.getJSONObject(0).optString("session", "")
        val sessionRows = (0 until q.length()).map { q.getJSONObject(it) }.filter { it.optString("session", "") == chosenSession }
        val batch = sessionRows.take(100)
        val ids = batch.map { it.getString("id") }.toSet()
        val events = JSONArray(batch)
        val req = Request.Builder().url("${BuildConfig.API_BASE}/v1/events")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("session", chosenSession).put("events", events).toString().toRequestBody(JSON)).build()
        http.newCall(req).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) = retry()
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    // Токен недействителен: при следующей попытке устройство авторизуется заново.
                    if (r.code == 401) prefs.token = null
                    // Удаляем из очереди только отправленные события; при ошибке они остаются для повтора.
                    if (r.isSuccessful) synchronized(lock) {
                        // The queue is reread because track may have appended or trimmed events
                        // while the request was out, and only the sent ids are filtered out.
                        val newer = queue(); val e = sp.edit()
                        val kept = (0 until newer.length()).map { newer.getJSONObject(it) }.filterNot { ids.contains(it.optString("id")) }
                        e.putString(KEY, JSONArray(kept).toString()).apply()
                    }
                }
                // Runs after every response, success or not, so the next flush comes 30 seconds
                // later.
                retry()
            }})
    }

    private fun retry() { inFlight = false; handler.postDelayed(sendLater, 30000L) }
    private fun queue() = JSONArray(sp.getString(KEY, "[]")!!)
    companion object {
        private const val KEY = "queue"
        private const val MAX_QUEUE = 500
        private const val FLUSH_AT = 20
        // Volatile because callbacks on OkHttp threads clear it while flush reads it under lock.
        @Volatile private var inFlight = false
        private val lock = Any()
        private val JSON = "application/json".toMediaType()
        private val http = OkHttpClient()
    }
}
