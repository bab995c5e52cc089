package ru.brirara

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.brirara.ime.Dialog
import ru.brirara.net.ChatMessage

class DialogTest {

    @Test
    fun keepsOneAppsRecentDialog() {
        var now = 0L
        val dialog = Dialog { now }
        assertEquals(listOf(ChatMessage("them", "Ты где?")), dialog.context("tg", " Ты где? "))
        dialog.context("tg", "Ты где?")
        assertEquals("Ты где?", dialog.replyTarget("tg"))
        dialog.add("tg", "me", "Еду")
        assertNull(dialog.replyTarget("tg"))
        assertEquals(2, dialog.context("tg", null).size)
        assertEquals(1, dialog.context("wa", "Привет").size)
        now += Dialog.TTL_MS + 1
        assertEquals(listOf(ChatMessage("them", "Ещё тут?")), dialog.context("wa", "Ещё тут?"))
    }

    @Test
    fun namesTheLanguageAndTheApp() {
        assertEquals("ru", Dialog.lang("hello мир"))
        assertEquals("en", Dialog.lang("see you, ок"))
        assertEquals("whatsapp", Dialog.appName("com.whatsapp.w4b"))
        assertEquals("telegram", Dialog.appName("org.telegram.messenger.web"))
        assertEquals("android", Dialog.appName("com.bank"))
    }
}
