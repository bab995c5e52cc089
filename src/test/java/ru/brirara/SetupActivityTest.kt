package ru.brirara

import android.content.ClipboardManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brirara.setup.SetupActivity
import ru.brirara.style.Style

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun SetupActivity.view(label: String) = labelled(window.decorView, label)

    private fun SetupActivity.shows(label: String) = shows(window.decorView, label)

    private fun SetupActivity.samples() = all(window.decorView).filterIsInstance<EditText>().single { it.hint == "буду минут через 10, пробки(" }

    @Test
    fun guideTriesConnectsAndPractises() {
        var guide = launch()
        assertEquals("Троеточие", guide.supportActionBar!!.title)
        assertTrue(guide.shows("1 / 3   ·   Попробовать"))
        guide.view("Спокойно").performClick()
        assertTrue(guide.shows("В эту субботу не получится, извини. Надеюсь, найдёшь помощников!"))
        assertEquals("calm", Prefs(app).tone)
        guide.view("Хочу попробовать в чате").performClick()

        guide.view("1. Включить Троеточие").performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).nextStartedActivity.action)
        assertFalse(guide.view("Проверить в деле").isEnabled)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo("ru.brirara", "ru.brirara.ime.BriraRaService", "Троеточие", null))
        )
        guide.onWindowFocusChanged(true)
        assertFalse(guide.view("✓ Клавиатура включена").isEnabled)
        assertTrue(guide.shows("Осталось выбрать Троеточие в списке клавиатур."))
        guide.view("2. Выбрать клавиатуру").performClick()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "ru.brirara/.ime.BriraRaService")
        guide.onWindowFocusChanged(true)
        assertTrue(guide.shows("✓ Троеточие выбрано"))
        guide.view("Проверить в деле").performClick()

        guide.view("Скопировать пример").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Сможешь помочь с переездом в субботу?", clip.getItemAt(0).text)
        assertTrue(guide.shows("Пример скопирован. Нажмите на поле ниже."))
        guide = launch()
        assertTrue(guide.shows("3 / 3   ·   Начать"))
    }

    @Test
    fun stylePageReachesTheProfile() {
        val page = launch()
        page.view("Настройки стиля").performClick()
        page.view("Рабочий").performClick()
        page.view("через десять минут").performClick()
        page.view("Привет! Давай в 15:00").performClick()
        page.view("На вы").performClick()
        val samples = page.samples()
        samples.requestFocus()
        samples.setText("  раз  \n\nдва\n3\n4\n5\n6")
        samples.clearFocus()

        val style = Style(app)
        assertEquals("work", Prefs(app).tone)
        val traits = style.merged()
        assertEquals(true, traits.get("lowercase"))
        assertEquals(false, traits.get("end_period"))
        assertEquals("vy", traits.get("address"))
        assertEquals(listOf("раз", "два", "3", "4", "5"), style.samples)
        page.view("Вернуться к знакомству").performClick()
        assertTrue(page.shows("1 / 3   ·   Попробовать"))

        page.view("Настройки стиля").performClick()
        page.samples().requestFocus()
        page.samples().setText("опоздаю")
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("опоздаю"), style.samples)
    }
}
