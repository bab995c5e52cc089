package ru.brirara

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.brirara.net.ChatMessage
import ru.brirara.net.SuggestClient
import ru.brirara.net.SuggestError
import ru.brirara.net.SuggestExtras
import ru.brirara.net.SuggestListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SuggestClientTest {

    private val server = MockWebServer()
    private val heard = LinkedBlockingQueue<String>()
    private val settings = object : SuggestClient.Settings {
        override val tone = "calm"
        override val lang = "ru"
        override fun deviceIdHash() = "device"
        override var token: String? = "old"
    }
    // Callbacks reach the main thread, as in the app, after the call that started the request.
    private val main = Handler(Looper.getMainLooper())
    private val client = SuggestClient(settings, OkHttpClient(), { block -> main.post(block) }, server.url("/").toString().trimEnd('/'))
    private val listener = object : SuggestListener {
        override fun onDelta(index: Int, delta: String) { heard += "delta $index $delta" }
        override fun onVariant(index: Int, text: String) { heard += "variant $index $text" }
        override fun onFinished() { heard += "finished" }
        override fun onError(error: SuggestError) { heard += "error $error" }
    }

    @After
    fun stop() = server.shutdown()

    private fun stream(vararg events: String) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(events.joinToString("") { "event: ${it.substringBefore(' ')}\ndata: ${it.substringAfter(' ')}\n\n" })

    private fun auth() = MockResponse().setBody("""{"access_token":"new"}""")

    private fun suggest(text: String = "Сможешь?") =
        client.suggest(listOf(ChatMessage("them", text)), "", null, listener, SuggestExtras(replyTo = text))

    private fun next(): String {
        await { heard.isNotEmpty() }
        return heard.poll()!!
    }

    @Test
    fun masksTheRequestAndRefreshesAnExpiredTokenOnce() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(auth())
        server.enqueue(stream("""variant.delta {"index":0,"delta":"Да"}""", """variant.done {"index":0,"text":"Да, смогу"}""", "done {}"))
        client.suggest(
            listOf(ChatMessage("them", "Карта 4111 1111 1111 1111, звони +7 912 345-67-89")), "код 1234",
            JSONObject().put("samples", JSONArray(listOf("мой password: hunter2"))), listener
        )
        assertEquals(listOf("delta 0 Да", "variant 0 Да, смогу", "finished"), List(3) { next() })
        val first = server.takeRequest()
        assertEquals("Bearer old", first.getHeader("Authorization"))
        val body = JSONObject(first.body.readUtf8())
        assertEquals("Карта [карта], звони [телефон]", body.getJSONArray("context").getJSONObject(0).getString("text"))
        assertEquals("код [код]", body.getString("draft"))
        assertEquals("мой password: [скрыто]", body.getJSONObject("profile").getJSONArray("samples").getString(0))
        assertEquals("/v1/auth/device", server.takeRequest().path)
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("new", settings.token)
    }

    @Test
    fun failuresEndWithTheirErrors() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(auth())
        server.enqueue(MockResponse().setResponseCode(401))
        suggest()
        assertEquals("error SERVER", next())
        server.enqueue(MockResponse().setResponseCode(422))
        suggest()
        assertEquals("error EMPTY_CONTEXT", next())
        server.enqueue(stream("""variant.delta {"index":3,"delta":"x"}"""))
        suggest()
        assertEquals("error SERVER", next())
        server.enqueue(stream("done {}"))
        suggest()
        assertEquals("error SERVER", next())
        server.enqueue(stream("""variant.done {"index":0,"text":"Да"}"""))
        suggest()
        assertEquals(listOf("variant 0 Да", "error OFFLINE"), List(2) { next() })
    }

    @Test
    fun cancelledRequestStaysSilent() {
        server.enqueue(stream("""variant.done {"index":0,"text":"Да"}""", "done {}").setBodyDelay(300, TimeUnit.MILLISECONDS))
        suggest()
        client.cancel()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(heard.isEmpty())
    }
}
