package ru.brirara

import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypingTest {

    @Test
    fun typesIntoTheField() {
        val ime = Ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        ime.type("привет")
        ime.tap("Русский"); ime.tap("Русский")
        ime.tap("е", holdMs = 1000)
        ime.tap("ь", holdMs = 1000)
        ime.tap("⌫")
        ime.tap("⏎")
        assertEquals("Привет. Ё\n", ime.text)
    }
}
