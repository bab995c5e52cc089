/*
 * Builds a four-page first-run guide inside one activity by rebuilding the whole view tree for the
 * current page index on every render. The page comes from the saved instance state, or else from
 * the "step" value in the onboarding preferences. go() stores only pages 0–2, so the style page
 * (3) is never resumed on a cold start. Button and status fields point into whichever page is
 * shown. refreshSteps updates them when the window regains focus, for example after the user
 * returns from Android's keyboard settings. Tone, quiz, sample and trait choices are written
 * straight to Prefs and Style as the user taps or types.
 */
package ru.brirara.setup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import ru.brirara.Prefs
import ru.brirara.analytics.Analytics
import ru.brirara.style.Style

/**
 * Гайд первого запуска: пример ответа в разных тонах, подключение клавиатуры,
 * пробный ответ и необязательные настройки стиля.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Holds only "step", the last numbered page (0–2) the user reached; page 3 is never written
     * here.
     */
    private val setupPrefs by lazy { getSharedPreferences("onboarding", MODE_PRIVATE) }
    private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var prefs: Prefs
    private lateinit var style: Style
    private lateinit var analytics: Analytics
    /**
     * 0–2 are the numbered steps (demo, connection, practice); 3 is the optional style page shown
     * outside the "n / 3" counter.
     */
    private var page = 0
    /**
     * These four refer to views of the current page only and stay null on pages that do not create
     * them, so the safe calls in refreshSteps skip them. status is reused by both the connection
     * and practice pages.
     */
    private var step1: Button? = null
    private var step2: Button? = null
    private var continueButton: Button? = null
    private var status: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        style = Style(this)
        analytics = Analytics(this)
        // Saved instance state wins over the stored step, so a recreated activity stays on its
        // page. coerceIn clamps a bad stored value, e.g. 7 becomes 3 and -1 becomes 0.
        val restored = savedInstanceState?.getInt("page") ?: setupPrefs.getInt("step", 0)
        page = restored.coerceIn(0, 3)
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("page", page)
        super.onSaveInstanceState(outState)
    }

    /**
     * Page 3 is deliberately not stored, so "Вернуться к знакомству" later reads the last numbered
     * step. For example, stored 2 leads back to practice.
     */
    private fun go(next: Int) { page = next; if (next < 3) setupPrefs.edit().putInt("step", next).apply(); render() }

    private fun render() {
        // Cleared before the rebuild so refreshSteps never updates buttons or status text left
        // over from the previous page.
        step1 = null; step2 = null; continueButton = null; status = null
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(28), dp(24), dp(32)); setBackgroundColor(paper) }
        scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        // Replacing the content view drops every view of the previous page, so anything typed
        // there survives only through what was already written to Prefs or Style.
        setContentView(scroll)
        if (page < 3) {
            // The counter and step analytics appear only on numbered pages. For page 1 this shows
            // "2 / 3 · Подключить" and tracks "connect". The event fires on every render,
            // including after recreation.
            root.addView(text("${page + 1} / 3   ·   ${listOf("Попробовать", "Подключить", "Начать")[page]}", 12f, 0.7f))
            analytics.track("onboarding_step", "step" to listOf("try", "connect", "practice")[page])
        }
        // The else branch covers page 3, the only value left after the clamp and the values passed
        // to go().
        when (page) { 0 -> showDemo(); 1 -> showConnection(); 2 -> showPractice(); else -> showPreferences() }
    }

    private fun heading(title: String, detail: String) {
        root.addView(text(title, 30f).apply { setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0, dp(22), 0, dp(12)) })
        root.addView(text(detail, 16f, 0.8f).apply { setPadding(0, 0, 0, dp(22)) })
    }

    /**
     * Adds a full-width button with a 12dp top margin to root and returns it, so callers can keep
     * a reference. Clearing backgroundTintList keeps the theme tint from recoloring the rounded
     * drawable; primary buttons get the accent fill with white text.
     */
    private fun action(title: String, primary: Boolean = false, click: () -> Unit): Button {
        val button = Button(this).apply {
            text = title; isAllCaps = false; textSize = 15f
            minHeight = dp(50); setPadding(dp(16), dp(10), dp(16), dp(10))
            setTextColor(if (primary) Color.WHITE else ink)
            backgroundTintList = null
            background = GradientDrawable().apply { setColor(if (primary) accent else card); cornerRadius = dp(14).toFloat() }
            setOnClickListener { click() }
        }
        root.addView(button, full().apply { topMargin = dp(12) })
        return button
    }

    private fun showDemo() {
        heading("«И что на это ответить?»", "Выберите тон и посмотрите, как меняется ответ.")
        root.addView(text("ВАМ ПИШУТ", 11f, 0.65f))
        root.addView(text(sample, 20f).apply { setPadding(0, dp(10), 0, dp(18)) })
        val answerView = text("", 19f).apply {
            setPadding(dp(18), dp(20), dp(18), dp(20))
            background = GradientDrawable().apply { setColor(card); cornerRadius = dp(18).toFloat() }
        }
        val defaultTone = "confident"
        val examples = linkedMapOf(
            "confident" to "В субботу не смогу. Если нужна помощь в другой день, напиши.",
            "calm" to "В эту субботу не получится, извини. Надеюсь, найдёшь помощников!",
            "short" to "В субботу не смогу, извини."
        )
        root.addView(text("Вы хотите вежливо отказаться.", 14f, 0.7f))
        root.addView(text("КАК ОТВЕТИТЬ", 11f, 0.65f).apply { setPadding(0, dp(12), 0, 0) })
        val group = RadioGroup(this)
        // Starts from the stored tone only if it is one of the three demo tones; otherwise
        // "confident" is preselected. The linkedMapOf insertion order fixes the radio order.
        var selectedTone = prefs.tone.takeIf { it in examples } ?: defaultTone
        examples.forEach { (tone, example) ->
            group.addView(RadioButton(this).apply {
                id = View.generateViewId(); text = Prefs.TONES[tone]; setTextColor(ink); isChecked = selectedTone == tone
                // A tap writes the tone immediately and swaps the canned answer; no request is
                // made.
                setOnClickListener {
                    selectedTone = tone
                    prefs.tone = tone
                    answerView.text = example
                }
            })
        }
        root.addView(group)
        // Shows the answer for the preselected tone before the user taps anything.
        answerView.text = examples[selectedTone]
        root.addView(answerView, full().apply { topMargin = dp(12) })
        root.addView(text("Это пример, без обращения к серверу. Выбранный тон будет использоваться в клавиатуре; его можно менять перед ответом.", 13f, 0.7f)
            .apply { setPadding(0, dp(12), 0, dp(12)) })
        // Saving here also stores the default tone when the user never tapped a radio button; a
        // stored tone outside the demo, chosen on the style page, is kept.
        action("Хочу попробовать в чате", true) { if (prefs.tone in examples) prefs.tone = selectedTone; go(1) }
        // Opens the style page without touching the tone, and without saving the step, so
        // returning from it goes to the stored step.
        action("Настройки стиля") { go(3) }
    }

    private fun showConnection() {
        heading("Добавим клавиатуру", "Два действия в настройках Android. Вернувшись сюда, вы увидите, что уже готово.")
        root.addView(text("Для подготовки ответа на сервер отправляются скопированное сообщение, черновик и настройки стиля. Отправляете ответ в чат только вы.", 15f, 0.8f))
        root.addView(text("Android предупредит, что клавиатура может получать вводимый текст. Это системное предупреждение при её включении.", 13f, 0.7f).apply { setPadding(0, dp(12), 0, dp(8)) })
        // Step 1 opens the system input-method settings, and step 2 opens the system keyboard
        // picker. Their labels and enabled state are set by refreshSteps.
        step1 = action("1. Включить Троеточие", true) { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        step2 = action("2. Выбрать клавиатуру") { getSystemService(InputMethodManager::class.java).showInputMethodPicker() }
        status = text("", 14f, 0.8f).also { root.addView(it, full().apply { topMargin = dp(20) }) }
        // Stays disabled until this keyboard is the default input method.
        continueButton = action("Проверить в деле", true) { go(2) }
        action("Назад к примеру") { go(0) }
        // Run once after building so the buttons reflect the current state. Later refreshes come
        // from onWindowFocusChanged when the user returns from settings or the picker closes.
        refreshSteps()
    }

    private fun showPractice() {
        heading("Первый ответ своими руками", "Скопируйте пример, откройте поле ниже и нажмите «✨ AI ответ» на клавиатуре.")
        root.addView(text(sample, 20f))
        // The listener reads status only when clicked, and by then status points to the practice
        // hint created below, so copying replaces that hint.
        action("Скопировать пример") {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Пример сообщения", sample))
            status?.text = "Пример скопирован. Нажмите на поле ниже."
        }.contentDescription = "Скопировать сообщение про переезд для пробы клавиатуры"
        status = text("Выбранный вариант появится в поле. Отсюда он никуда не отправится.", 13f, 0.7f).also {
            root.addView(it, full().apply { topMargin = dp(16) })
        }
        val field = EditText(this).apply {
            // A fixed id lets Android save and restore the field's text when the activity is
            // recreated; views without an id are not saved.
            id = 974849; hint = "Нажмите, чтобы открыть клавиатуру"
            minLines = 3; setTextColor(ink); setHintTextColor(ink)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        root.addView(field, full().apply { topMargin = dp(12) })
        // Checked once per render: the shortcut back to the connection page appears only if this
        // keyboard is not the default at that moment.
        if (!isSelected()) action("Выбрать Троеточие", true) { go(1) }
        action("Готово, к своим чатам", true) { finish() }
        action("Настройки стиля") { go(3) }
        action("Назад") { go(1) }
        // The handle is the last path segment of SUPPORT_URL, and the underline spans from '@' to
        // the end of the text.
        val support = "Если что-то не работает, напишите нам: @${SUPPORT_URL.substringAfterLast('/')}"
        root.addView(
            text(support, 13f, 0.7f).apply {
                val spannable = SpannableString(support)
                spannable.setSpan(UnderlineSpan(), support.indexOf('@'), support.length, 0)
                text = spannable; minHeight = dp(48); gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setOnClickListener {
                    // runCatching swallows a failed launch, such as no app able to open the link,
                    // so the tap does nothing instead of crashing.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL))) }
                }
            },
            full().apply { topMargin = dp(12) }
        )
    }

    private fun showPreferences() {
        heading("Ваш стиль", "Всё по желанию. Эти настройки используются при подготовке ответов.")
        // Returns to the stored numbered step; with nothing stored, that is the demo page.
        action("Вернуться к знакомству") { go(setupPrefs.getInt("step", 0)) }
        root.addView(text("Тон по умолчанию", 18f).apply { setPadding(0, dp(24), 0, dp(4)) })
        val tg = RadioGroup(this)
        // Lists every entry of Prefs.TONES, not just the three demo tones. The button matching the
        // stored tone starts checked, and each tap saves at once.
        Prefs.TONES.forEach { (k, label) ->
            tg.addView(RadioButton(this).apply {
                id = View.generateViewId(); text = label; setTextColor(ink); isChecked = prefs.tone == k
                setOnClickListener { prefs.tone = k }
            })
        }
        root.addView(tg)

        addStyleSection(root)
    }

    /**
     * Quiz answers start unchecked. Each tap passes the question and the option's index to
     * style.answerQuiz, so the option order in Style.QUIZ matters.
     */
    private fun addStyleSection(root: LinearLayout) {
        root.addView(text("Как бы вы ответили?", 18f).apply { setPadding(0, dp(24), 0, dp(4)) })
        root.addView(text("Выберите ответ, который ближе к вам. Так клавиатура поймёт ваш стиль.", 14f, 0.7f))
        for (q in Style.QUIZ) {
            root.addView(text("«${q.message}»", 15f).apply { setPadding(0, dp(12), 0, dp(4)) })
            val g = RadioGroup(this)
            q.options.forEachIndexed { i, opt ->
                g.addView(RadioButton(this).apply {
                    text = opt.text
                    setOnClickListener { style.answerQuiz(q, i) }
                })
            }
            root.addView(g)
        }

        root.addView(text("Пара ваших сообщений", 18f).apply { setPadding(0, dp(24), 0, dp(4)) })
        root.addView(text("Как вы обычно пишете: что опаздываете, что отказываетесь. Каждое с новой строки, до 5 фраз по 300 символов.", 14f, 0.7f))
        val samples = EditText(this).apply {
            hint = "буду минут через 10, пробки("
            // The text is filled before the watcher is attached, so loading the saved samples does
            // not write them back.
            setText(style.samples.joinToString("\n"))
            minLines = 2
            // Samples are written on every edit, so leaving the page with the field focused keeps
            // them; losing focus reports the saved profile. Each line becomes one sample.
            setOnFocusChangeListener { _, focused ->
                if (!focused) analytics.track("profile_saved", "has_samples" to style.samples.isNotEmpty())
            }
            addTextChangedListener(object : TextWatcher {
                // Every edit replaces the whole sample list with one entry per line of the field.
                override fun afterTextChanged(s: Editable) { style.samples = s.toString().lines() }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
        root.addView(samples, full())

        root.addView(text("Тонкая настройка", 18f).apply { setPadding(0, dp(24), 0, dp(4)) })
        root.addView(text("«Авто» - из ответов выше и из того, как вы пишете дальше.", 14f, 0.7f))
        // Each trait row offers "Авто" followed by its options. The row whose value equals
        // style.manual(key) starts checked, so a null manual value checks "Авто".
        for ((key, label, opts) in Style.TRAITS) {
            root.addView(text(label, 15f).apply { setPadding(0, dp(8), 0, 0) })
            val g = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
            val current = style.manual(key)
            // первый вариант «Авто» (null) снимает ручную настройку
            (listOf(null to "Авто") + opts).forEach { (value, title) ->
                g.addView(RadioButton(this).apply {
                    text = title
                    isChecked = current == value
                    setOnClickListener { style.setManual(key, value) }
                })
            }
            // The horizontal scroll lets a row with many options extend past the screen width.
            root.addView(HorizontalScrollView(this).apply { addView(g) })
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The isInitialized check keeps refreshSteps from using prefs before onCreate has assigned
        // it.
        super.onWindowFocusChanged(hasFocus); if (hasFocus && this::prefs.isInitialized) refreshSteps()
    }

    private fun refreshSteps() {
        val enabled = isEnabled(); val selected = isSelected()
        // Each event is sent only while prefs.flag returns false for its key.
        if (enabled) { if (!prefs.flag("ev_enabled")) analytics.track("keyboard_enabled") }
        if (selected) { if (!prefs.flag("ev_selected")) analytics.track("keyboard_selected") }
        step1?.apply { text = if (enabled) "✓ Клавиатура включена" else "1. Включить Троеточие"; isEnabled = !enabled; alpha = if (enabled) 0.65f else 1f }
        // Step 2 is clickable only once the keyboard is enabled but not yet selected. Its alpha
        // follows the resulting isEnabled, so step 2 is dimmed both before enabling and after
        // selection.
        step2?.apply { text = if (selected) "✓ Троеточие выбрано" else "2. Выбрать клавиатуру"; isEnabled = enabled && !selected; alpha = if (isEnabled) 1f else 0.65f }
        continueButton?.isEnabled = selected; continueButton?.alpha = if (selected) 1f else 0.5f
        // Limited to page 1 because on page 2 status is the practice hint and must keep its own
        // text.
        if (page == 1) status?.text = when {
            selected -> "Всё подключено. Теперь попробуем настоящий ответ."
            enabled -> "Осталось выбрать Троеточие в списке клавиатур."
            else -> "Включите Троеточие в списке доступных клавиатур."
        }
    }

    /**
     * Enabled means any enabled input method belongs to this app's package.
     */
    private fun isEnabled() = getSystemService(InputMethodManager::class.java).enabledInputMethodList.any { it.packageName == packageName }
    /**
     * The default input method is stored as "package/class". Matching the package plus '/' keeps
     * another package whose name merely begins with this one from counting.
     */
    private fun isSelected() = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.startsWith("$packageName/") == true

    private fun text(value: String, size: Float, alpha: Float = 1f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(ink); setLineSpacing(dp(3).toFloat(), 1f); this.alpha = alpha
        gravity = Gravity.START
    }
    private fun full() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Read on every access, so colors follow the night-mode setting each time a page is rebuilt.
     */
    private val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val ink get() = Color.parseColor(if (dark) "#EEF4F0" else "#17271E")
    private val paper get() = Color.parseColor(if (dark) "#141C17" else "#F7F9F8")
    private val card get() = Color.parseColor(if (dark) "#25312A" else "#E8F1EA")

    companion object {
        private const val SUPPORT_URL = "https://chat.example/app_helpdesk"
    }
    /**
     * The accent color is the same in light and dark mode.
     */
    private val accent = Color.parseColor("#107F2C")
    private val sample = "Сможешь помочь с переездом в субботу?"
}
