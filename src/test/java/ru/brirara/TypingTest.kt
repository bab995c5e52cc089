/*
 * Drives a keyboard test helper under Robolectric with taps, holds and pauses, then checks the
 * text or editor action left in its field. SwitchRecorder shadows InputMethodService so that a
 * request to switch input method is counted instead of reaching the system.
 */
package ru.brirara

import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TypingTest.SwitchRecorder::class])
class TypingTest {

    /** Records what the input method asks of the system, which Robolectric does not host. */
    @Implements(InputMethodService::class)
    class SwitchRecorder {
        @Implementation
        fun switchToNextInputMethod(onlyCurrentIme: Boolean): Boolean {
            switches++
            return true
        }

        companion object {
            /**
             * Static and never reset between tests, so checks only require it to be above zero.
             */
            @JvmField var switches = 0
        }
    }

    @Test
    fun typesIntoTheField() {
        val ime = Ime(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        // The expected result shows the double space becoming ". ", with the held е then
        // capitalised as Ё at the sentence start.
        ime.type("привет  ")
        ime.tap("е", holdMs = 1000)
        ime.tap("ь", holdMs = 1000)
        ime.tap("⌫")
        ime.tap("⏎")
        assertEquals("Привет. Ё\n", ime.text)
    }

    @Test
    fun shiftCapsLockAndLayers() {
        val ime = Ime(InputType.TYPE_CLASS_TEXT)
        ime.tap("⇧"); ime.type("да")
        // Expected "ДаДАда": one shift tap capitalises a single letter, a double tap locks caps,
        // and the next tap releases it.
        ime.pause(400)
        ime.tap("⇧"); ime.tap("⇧"); ime.type("да")
        ime.pause(400)
        ime.tap("⇧"); ime.type("да")
        ime.tap("?123"); ime.type("1-")
        // Holding "-" produces "—".
        ime.tap("-", holdMs = 1000)
        ime.tap("АБВ"); ime.tap("🌐"); ime.type("hi")
        ime.tap("🌐"); ime.type("я")
        assertEquals("ДаДАда1-—hiя", ime.text)
    }

    @Test
    fun enterBackspaceAndSwitch() {
        val ime = Ime(InputType.TYPE_CLASS_TEXT)
        var action = -1
        ime.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        ime.type("ок")
        ime.tap("⏎")
        assertEquals(EditorInfo.IME_ACTION_DONE, action)
        ime.field.selectAll()
        ime.tap("⌫")
        assertEquals("", ime.text)
        // The hold adds no text and must register an input method switch.
        ime.tap("я", holdMs = 1000)
        assertEquals("", ime.text)
        assertTrue(SwitchRecorder.switches > 0)
    }
}
