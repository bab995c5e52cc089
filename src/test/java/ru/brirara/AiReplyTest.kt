package ru.brirara

import android.content.ClipData
import android.content.ClipboardManager
import android.text.InputType
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.brirara.style.Style

@RunWith(RobolectricTestRunner::class)
class AiReplyTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun backend() = Backend.start()

    /** Android stamps a clip in wall-clock time; Robolectric's clipboard in uptime, so the stamp is set here. */
    private fun copy(text: String) = app.getSystemService(ClipboardManager::class.java)!!.run {
        setPrimaryClip(ClipData.newPlainText("", text))
        primaryClip!!.description.timestamp = System.currentTimeMillis()
    }

    private fun reply(ime: Ime): List<String> {
        ime.click("✨ AI ответ")
        await { ime.variants().size == 3 }
        return ime.variants().map { it.text.toString() }
    }

    @Test
    fun answersACopiedMessage() {
        val ime = Ime()
        copy("Сможешь помочь с переездом в субботу?")
        val variants = reply(ime)
        assertTrue(variants[1], variants[1].contains("с переездом в субботу"))
        ime.variants()[1].performClick()
        assertEquals(variants[1], ime.text)
        assertFalse(ime.view.panelShown)
    }

    @Test
    fun pickedVariantReplacesTheDraft() {
        val ime = Ime()
        ime.type("буду позже")
        val variants = reply(ime)
        ime.variants()[2].performClick()
        assertEquals(variants[2], ime.text)
    }

    @Test
    fun emptyContextAndOfflineShowTheirMessages() {
        val ime = Ime()
        ime.click("✨ AI ответ")
        assertTrue(ime.shown("Скопируйте сообщение собеседника долгим тапом или начните писать черновик, потом нажмите AI"))
        Backend.stop()
        copy("Ты где?")
        ime.click("✨ AI ответ")
        await { ime.shown("Нет сети. Подсказки вернутся, когда появится интернет") }
    }

    @Test
    fun toneChipRegeneratesAndCloseCancels() {
        val ime = Ime()
        ime.click("Спокойно")
        assertEquals("calm", Prefs(app).tone)
        assertFalse(ime.view.panelShown)
        copy("Сможешь помочь с переездом в субботу?")
        assertTrue(reply(ime)[0].startsWith("Хорошо, без спешки"))
        ime.click("Коротко")
        await { ime.variants().size == 3 && ime.variants()[0].text.toString() == "Ок" }
        assertEquals("short", Prefs(app).tone)
        ime.click("✨ AI ответ")
        ime.click("✕")
        Thread.sleep(500)
        ime.idle()
        assertFalse(ime.view.panelShown)
        assertTrue(ime.variants().isEmpty())
    }

    @Test
    fun aiIsOffInSensitiveFieldsAndStopListedApps() {
        assertTrue(Ime().shown("✨ AI ответ"))
        assertFalse(Ime(InputType.TYPE_CLASS_NUMBER).shown("✨ AI ответ"))
        assertFalse(Ime(InputType.TYPE_CLASS_PHONE).shown("✨ AI ответ"))
        assertFalse(Ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).shown("✨ AI ответ"))
        Prefs(app).stopList = setOf("com.bank")
        assertFalse(Ime(pkg = "com.bank").shown("✨ AI ответ"))
    }

    @Test
    fun learnsFromSentMessagesAndReportsEdits() {
        val ime = Ime(InputType.TYPE_CLASS_TEXT)
        repeat(8) {
            ime.type("ок, давай")
            ime.send()
        }
        val traits = Style(app).merged()
        assertEquals("short", traits.get("length"))
        assertEquals(true, traits.get("lowercase"))
        assertEquals("ty", traits.get("address"))
        copy("Сможешь помочь с переездом в субботу?")
        val variants = reply(ime)
        // The stand-in follows the profile it is sent: short and lower case.
        assertEquals("да", variants[0].lowercase().take(2))
        assertTrue(variants.all { it[0].isLowerCase() && !it.contains(",") })
        ime.variants()[0].performClick()
        ime.type("а")
        ime.send()
        val queue = JSONArray(app.getSharedPreferences("ai_keyboard_events", 0).getString("queue", "[]"))
        val sent = (0 until queue.length()).map { queue.getJSONObject(it) }.single { it.getString("name") == "variant_sent" }
        assertEquals(true, sent.getJSONObject("props").get("edited"))
        assertTrue(sent.getJSONObject("props").getDouble("edit_ratio") > 0.0)
    }
}
