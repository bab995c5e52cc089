package ru.brirara

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.brirara.style.Style
import ru.brirara.style.StyleFeatures

@RunWith(RobolectricTestRunner::class)
class StyleTest {

    private val style = Style(RuntimeEnvironment.getApplication())

    @Test
    fun featuresMatchTheQuizAnswers() {
        val short = StyleFeatures.of("Ок, смогу")
        assertTrue(short.short && !short.long && !short.lower)
        assertTrue(StyleFeatures.of("Да, смогу, только скинь вечером повестку и кто там будет — подготовлюсь").long)
        val lower = StyleFeatures.of("через десять минут")
        assertTrue(lower.lower && !lower.period)
        assertTrue(StyleFeatures.of("Через десять минут.").period)
        assertFalse(StyleFeatures.of("Ну что ж...").period)
        assertTrue(StyleFeatures.of("да не за что)))").brackets)
        assertFalse(StyleFeatures.of("Встреча (если что) в 15").brackets)
        assertTrue(StyleFeatures.of("Ура, круто! 🔥🎉").emoji)
        assertFalse(StyleFeatures.of("Ура, круто!").emoji)
        val ty = StyleFeatures.of("Привет! Давай в 15:00")
        val vy = StyleFeatures.of("Добрый день! Давайте в 15:00")
        assertTrue(ty.ty && !ty.vy && vy.vy && !vy.ty)
    }

    @Test
    fun editRatioCountsTheChangedShare() {
        assertEquals(0.0, StyleFeatures.editRatio("Да, смогу", "Да, смогу "), 0.0)
        assertEquals(0.1, StyleFeatures.editRatio("Да, смогу", "Да, смогу!"), 1e-9)
        assertEquals(1.0, StyleFeatures.editRatio("Да", "Нет"), 0.0)
    }

    @Test
    fun learnsFromEightMessagesAndManualBeatsQuiz() {
        repeat(4) { style.learnFrom("ты где") }
        repeat(3) { style.learnFrom("вы где") }
        assertEquals(0, style.learned().length())
        style.learnFrom("вы где")
        val learned = style.learned()
        assertEquals("short", learned.get("length"))
        assertEquals(true, learned.get("lowercase"))
        assertEquals("none", learned.get("emoji"))
        assertFalse(learned.has("address"))
        style.answerQuiz(Style.QUIZ[0], 1)
        assertEquals("long", style.merged().get("length"))
        style.setManual("length", "medium")
        assertEquals("medium", style.merged().get("length"))
        style.setManual("length", null)
        assertEquals("long", style.merged().get("length"))
    }

    @Test
    fun samplesKeepWholeEmoji() {
        style.samples = listOf("а" + "🙂".repeat(300))
        assertEquals("а" + "🙂".repeat(299), style.samples.single())
    }
}
