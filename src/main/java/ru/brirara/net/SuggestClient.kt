/*
 * Streams reply suggestions from the backend over server-sent events, and fetches a device token
 * first when none is stored and again after a 401. suggest builds a masked JSON body, wraps it in
 * a Pending record that becomes current, then goes to authorize or request; a successful authorize
 * feeds back into request. Every network callback runs through post and first checks that its
 * Pending is still current and that its call or source is the latest one, so stale work is
 * dropped. finish and cancel clear current, so each request reports at most one terminal callback
 * through finish.
 */
package ru.brirara.net

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject
import ru.brirara.BuildConfig
import ru.brirara.Prefs

/**
 * SSE client for POST /v1/suggest with transparent token refresh on 401.
 * Callbacks are funneled through [post] and guarded by the pending-request
 * identity, so callbacks of a cancelled or replaced request are ignored.
 */
class SuggestClient(
    private val settings: Settings,
    private val http: OkHttpClient,
    private val post: (() -> Unit) -> Unit,
    private val apiBase: String
) {
    /**
     * Read per request, so tone, language and device hash reflect the latest stored values; token
     * is both read and replaced here.
     */
    interface Settings {
        val tone: String
        val lang: String
        fun deviceIdHash(): String
        var token: String?
    }

    /**
     * The body is kept so it can be resent after re-authorization; auth and source hold the
     * in-flight call for cancellation and for identity checks in callbacks.
     */
    private class Pending(val body: JSONObject, val listener: SuggestListener) {
        var auth: Call? = null
        var source: EventSource? = null
        /**
         * Set by the first variant.done; a done event arriving without it is reported as SERVER.
         */
        var hasVariant = false
    }

    /**
     * The only live request; null when idle or after a terminal callback.
     */
    private var current: Pending? = null
    private val json = "application/json".toMediaType()

    /**
     * Wires preferences-backed settings, a client with a 3 s connect and 15 s read timeout, and a
     * post that runs blocks on the main looper.
     */
    constructor(prefs: Prefs) : this(
        object : Settings {
            override val tone get() = prefs.tone
            override val lang get() = prefs.lang
            override fun deviceIdHash() = prefs.deviceIdHash()
            override var token: String?
                get() = prefs.token
                set(value) { prefs.token = value }
        },
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
        Handler(Looper.getMainLooper()).let<Handler, (() -> Unit) -> Unit> { handler ->
            { block -> handler.post { block() } }
        },
        BuildConfig.API_BASE
    )

    /**
     * current is cleared before cancelling, so callbacks caused by the cancellation fail their
     * identity check and are ignored.
     */
    fun cancel() {
        val pending = current
        current = null
        pending?.source?.cancel()
        pending?.auth?.cancel()
    }

    fun suggest(
        context: List<ChatMessage>,
        draft: String,
        profile: JSONObject?,
        listener: SuggestListener,
        extras: SuggestExtras = SuggestExtras()
    ) {
        // Drops any earlier request so only the newest one delivers callbacks.
        cancel()
        val body = JSONObject()
            .put("context", JSONArray(context.map {
                // Context texts, the draft and reply_to go through full masking, which also hides
                // cards, phones and codes, unlike the profile path.
                JSONObject().put("role", it.role).put("text", Sanitizer.mask(it.text))
            }))
            .put("draft", Sanitizer.mask(draft))
            .put("tone", settings.tone)
            .put("lang", extras.lang ?: settings.lang)
            .put("n", 3)
            .put("target_app", extras.app)
        // A null or blank reply_to is left out of the body.
        extras.replyTo?.takeIf { it.isNotBlank() }?.let {
            body.put("reply_to", Sanitizer.mask(it))
        }
        if (profile != null) {
            // The profile may contain a pasted credential; keep it off the wire.
            body.put("profile", Sanitizer.maskProfile(profile))
        }
        val pending = Pending(body, listener)
        current = pending
        // retried=false here still allows one re-authorization if the freshly fetched token is
        // rejected with 401.
        if (settings.token == null) authorize(pending, retried = false) else request(pending, false)
    }

    /**
     * Stale requests are ignored; otherwise the transport is cancelled and exactly one of
     * onFinished or onError is delivered.
     */
    private fun finish(pending: Pending, error: SuggestError? = null) {
        if (current !== pending) return
        cancel()
        if (error == null) pending.listener.onFinished() else pending.listener.onError(error)
    }

    private fun request(pending: Pending, retried: Boolean) {
        if (current !== pending) return
        val request = Request.Builder()
            .url("$apiBase/v1/suggest")
            .header("Authorization", "Bearer ${settings.token}")
            .header("X-Request-Id", UUID.randomUUID().toString())
            .header("Accept", "text/event-stream")
            .post(pending.body.toString().toRequestBody(json))
            .build()
        // The returned source is stored so each listener callback can confirm it belongs to this
        // attempt and not a replaced one.
        pending.source = EventSources.createFactory(http).newEventSource(
            request,
            object : EventSourceListener() {
                override fun onEvent(
                    eventSource: EventSource, id: String?, type: String?, data: String
                ) = post {
                    if (current !== pending || eventSource !== pending.source) return@post
                    try {
                        val event = JSONObject(data)
                        when (type) {
                            "variant.delta" -> {
                                val i = event.getInt("index")
                                // An out-of-range index throws, and the catch below turns that
                                // into SERVER.
                                require(i in 0..2)
                                pending.listener.onDelta(i, event.getString("delta"))
                            }
                            "variant.done" -> {
                                val i = event.getInt("index")
                                val text = event.getString("text")
                                require(i in 0..2 && text.isNotBlank())
                                pending.hasVariant = true
                                pending.listener.onVariant(i, text)
                            }
                            "done" ->
                                finish(pending, if (pending.hasVariant) null else SuggestError.SERVER)
                            "error" -> finish(pending, SuggestError.SERVER)
                        }
                    } catch (_: Exception) {
                        // Malformed JSON, missing fields or a failed require all end the request
                        // as SERVER.
                        finish(pending, SuggestError.SERVER)
                    }
                }

                override fun onFailure(
                    eventSource: EventSource, t: Throwable?, response: Response?
                ) = post {
                    if (current !== pending || eventSource !== pending.source) return@post
                    val status = response?.code
                    // Example: an expired token gives 401 with retried=false, so the token is
                    // cleared, a new one fetched and the body resent with retried=true; a second
                    // 401 then maps to SERVER.
                    if (status == 401 && !retried) {
                        settings.token = null  // drop the expired token
                        pending.source = null
                        authorize(pending, retried = true)
                    } else {
                        finish(
                            pending,
                            when (status) {
                                // No HTTP response means the transport failed, reported as
                                // OFFLINE.
                                null -> SuggestError.OFFLINE
                                422 -> SuggestError.EMPTY_CONTEXT
                                else -> SuggestError.SERVER
                            }
                        )
                    }
                }

                // Connection closed without a terminal event.
                override fun onClosed(eventSource: EventSource) = post {
                    // After a done or error event finish has already cleared current, so this
                    // check drops the close that follows.
                    if (current !== pending || eventSource !== pending.source) return@post
                    finish(pending, SuggestError.OFFLINE)
                }
            }
        )
    }

    private fun authorize(pending: Pending, retried: Boolean) {
        val body = JSONObject()
            .put("device_id_hash", settings.deviceIdHash())
            .put("app_version", BuildConfig.VERSION_NAME)
        val call = http.newCall(
            Request.Builder()
                .url("$apiBase/v1/auth/device")
                .post(body.toString().toRequestBody(json))
                .build()
        )
        // Stored before enqueue so cancel can abort it and the callbacks can match it.
        pending.auth = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = post {
                if (current === pending && call === pending.auth) {
                    finish(pending, SuggestError.OFFLINE)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread before posting; a non-2xx status,
                // a parse failure or a missing or blank access_token all yield null, and use
                // closes the response.
                val token = response.use {
                    try {
                        if (it.isSuccessful) JSONObject(it.body!!.string())
                            .getString("access_token").takeIf(String::isNotBlank)
                        else null
                    } catch (_: Exception) {
                        null
                    }
                }
                post {
                    if (current !== pending || call !== pending.auth) return@post
                    // Cleared so a later cancel does not target a completed call.
                    pending.auth = null
                    if (token == null) finish(pending, SuggestError.SERVER)
                    else {
                        settings.token = token
                        request(pending, retried)
                    }
                }
            }
        })
    }
}
