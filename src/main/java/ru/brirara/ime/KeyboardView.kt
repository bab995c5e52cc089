/*
 * Builds a vertical input-method view: a toolbar with an AI button and a scrollable row of tone
 * chips, then a key area where a variant panel lies over the keys. KeysView reports key presses
 * back through the KeysView.Listener methods here. This view keeps the layer and shift state,
 * rebuilds the key rows when the layer changes, and passes text, actions and picks on to the host
 * Listener. The host drives the panel: showLoading, then appendVariant or setVariant for each
 * slot, then finishVariants, or showMessage for a status line. Each variant's tag records whether
 * it has received text and what a tap inserts.
 */
package ru.brirara.ime

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** AI-клавиатура: QWERTY RU/EN/цифры/символы, + AI Bar
 *  (тональности) + сверху три варианта ответа, которые тап вставляет в поле.
 *  Сама не отправляет — только показывает/вставляет. */
class KeyboardView(context: Context, private val listener: Listener) : LinearLayout(context), KeysView.Listener {

    /**
     * All typed text and actions leave the view through this interface.
     */
    interface Listener {
        /** Вставить введённый текст в поле. */
        fun onText(text: String)
        fun onBackspace()
        fun onEnter()
        fun onAi()
        /** Выбрана тональность. */
        fun onTonePicked(tone: String)
        /** Тапнут вариант ответа — вставить. */
        fun onVariantPicked(text: String)
        /** Закрыта панель вариантов. */
        fun onPanelClosed()
        /** Долгий тап по клавише — переключить клавиатуру. */
        fun onSwitchIme()
    }

    /**
     * The LAYER key toggles SYM and RU, so leaving SYM always lands on RU, even if EN was active
     * before it.
     */
    private enum class Layer { RU, EN, SYM }

    private var layer = Layer.RU
    /**
     * This is a one-shot manual Shift; onChar clears it after the next character unless caps lock
     * is on.
     */
    private var shift = false
    private var capsLock = false
    /**
     * This holds the uptime in ms of the previous Shift tap, used to detect a double tap.
     */
    private var lastShift = 0L
    /**
     * The host sets this through setAutoCaps, and the first typed character clears it.
     */
    private var autoCaps = false
    /**
     * The night mode is read once at construction, so every color below stays fixed for the life
     * of this view.
     */
    private val night = (context.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
        android.content.res.Configuration.UI_MODE_NIGHT_YES

    private val bg = if (night) 0xFF1E1F22.toInt() else 0xFFE8EAED.toInt()
    private val keyBg = if (night) 0xFF3C3D41.toInt() else 0xFFFFFFFF.toInt()
    private val specialBg = if (night) 0xFF2B2C30.toInt() else 0xFFCDD0D6.toInt()
    private val fg = if (night) 0xFFFFFFFF.toInt() else 0xFF1F1F1F.toInt()
    private val accent = 0xFF4262FF.toInt()

    private val toneRow = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val toneScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false; addView(toneRow)
    }

    /**
     * This view is passed as the KeysView listener, so key events come back into onChar, onKey,
     * onBackspace and onLongPress.
     */
    private val keysView = KeysView(
        context, KeysView.Colors(
            keyBg, specialBg, if (night) 0xFF5A5C62.toInt() else 0xFFB4B9C2.toInt(),
            fg, if (night) 0xFF4A4C52.toInt() else 0xFFFFFFFF.toInt()
        ), this
    )

    // Панель вариантов + статус поверх клавиатуры.
    private val panel: LinearLayout
    /**
     * There are three slots, indexed 0 to 2. They are created here, after the color fields that
     * variantView reads.
     */
    private val variantViews = List(3) { variantView() }
    private val panelStatus: TextView
    private val aiButton: TextView

    /**
     * The toolbar is added before the key area, so it sits above the keys in this vertical layout.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(bg)

        // AI Bar над QWERTY: кнопка «✨ AI ответ» фиксирована, ряд тональностей прокручивается.
        val toolbar = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6), dp(4), dp(6), 0)
        }
        aiButton = pill("✨ AI ответ", accent, Color.WHITE).apply { setOnClickListener { tap(it); listener.onAi() } }
        toolbar.addView(aiButton, LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)))
        toolbar.addView(View(context), LayoutParams(dp(8), 1))   // отступ до прокручиваемого ряда
        toolbar.addView(toneScroll, LayoutParams(0, dp(40), 1f))
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Панель вариантов на всю высоту области клавиш.
        panel = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(bg)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            visibility = View.GONE
            isClickable = true   // съедаем тапы, чтобы не уходили под панель
        }
        val panelHeader = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        panelHeader.addView(TextView(context).apply {
            text = "Тап вставляет вариант в поле. Отправляете вы."
            setTextColor(fg); alpha = 0.6f; textSize = 12f
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        panelHeader.addView(TextView(context).apply {
            text = "✕"; setTextColor(fg); textSize = 18f; gravity = Gravity.CENTER
            // Closing hides the panel first and then tells the host.
            setOnClickListener { hidePanel(); listener.onPanelClosed() }
        }, LayoutParams(dp(48), dp(36)))
        panel.addView(panelHeader)
        variantViews.forEach { v ->
            panel.addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
        panelStatus = TextView(context).apply {
            setTextColor(fg); textSize = 14f; gravity = Gravity.CENTER
            setPadding(dp(8), dp(12), dp(8), dp(12)); visibility = View.GONE
        }
        panel.addView(panelStatus, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // This lets children draw beyond their own bounds, and it is set on the key container too.
        clipChildren = false

        // Клавиши — в контейнере, панель поверх них.
        val keysArea = FrameLayout(context).apply {
            clipChildren = false
            addView(keysView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            // The panel is added after keysView, so the FrameLayout draws it on top. MATCH_PARENT
            // makes it cover exactly the height that keysView wraps to.
            addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        addView(keysArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Отступ под нижнюю панель навигации (Android 15+).
        setPadding(0, 0, 0, navBarHeight())

        // Rows are built last, so keysView gets its rows and the current shift state.
        buildKeys()
    }

    /** Высота нижней полосы навигации (Android 15+), иначе 0. */
    private fun navBarHeight(): Int {
        // Below API 35 this returns 0, so no bottom padding is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return 0
        val wm = context.getSystemService(WindowManager::class.java) ?: return 0
        return wm.currentWindowMetrics.windowInsets
            .getInsets(WindowInsets.Type.navigationBars()).bottom
    }

    /**
     * This hides or shows the AI button and the tone row together; the variant panel is not
     * touched.
     */
    fun setAiAvailable(available: Boolean) {
        aiButton.visibility = if (available) View.VISIBLE else View.GONE
        toneScroll.visibility = if (available) View.VISIBLE else View.GONE
    }

    val panelShown: Boolean get() = panel.visibility == View.VISIBLE

    // ---- Тональности ----
    fun setTones(tones: Map<String, String>, selected: String) {
        // Every call rebuilds all chips. The selected chip swaps colors, using fg as its
        // background and bg as its text.
        toneRow.removeAllViews()
        for ((key, label) in tones) {
            val on = key == selected
            val chip = pill(label, if (on) fg else specialBg, if (on) bg else fg)
            chip.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            chip.setOnClickListener { tap(it); listener.onTonePicked(key) }
            toneRow.addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)).apply { marginEnd = dp(6) })
            // This is posted so it runs after layout, when chip.left is known. It scrolls the
            // selected chip to 24dp from the left edge, clamped at 0; for example, chip.left 300
            // at density 2 scrolls to 252.
            if (on) toneScroll.post { toneScroll.smoothScrollTo((chip.left - dp(24)).coerceAtLeast(0), 0) }
        }
    }

    // ---- Варианты ответа ----
    fun showLoading() {
        panel.visibility = View.VISIBLE
        panelStatus.visibility = View.GONE
        // A null tag marks a slot as a dim "…" placeholder, which the first delta in appendVariant
        // replaces.
        variantViews.forEach { it.text = "…"; it.visibility = View.VISIBLE; it.alpha = 0.4f; it.tag = null }
    }

    /** Дописать очередной фрагмент к варианту index. */
    fun appendVariant(index: Int, delta: String) {
        // An index outside 0..2 is ignored.
        val v = variantViews.getOrNull(index) ?: return
        // The first delta clears the placeholder and sets the tag to "". An empty tag means
        // streaming has started but the slot cannot be tapped yet. For example, deltas "При" then
        // "вет" give "Привет" that stays untappable until setVariant runs.
        if (v.tag == null) { v.text = ""; v.alpha = 1f; v.tag = "" }
        v.append(delta)
    }

    /** Финальный/полный текст варианта. */
    fun setVariant(index: Int, text: String) {
        val v = variantViews.getOrNull(index) ?: return
        // A non-empty tag is the only state in which the click handler inserts text.
        v.text = text; v.alpha = 1f; v.tag = text   // tag = тапабельный вариант
    }

    /**
     * Slots still tagged null are hidden. Slots tagged "" (streamed but never set) stay visible
     * and cannot be tapped.
     */
    fun finishVariants() {
        // Скрыть пустые слоты.
        variantViews.forEach { if (it.tag == null) it.visibility = View.GONE }
    }

    fun showMessage(message: String) {
        panel.visibility = View.VISIBLE
        // A later showLoading makes the slots visible again and hides this status.
        variantViews.forEach { it.visibility = View.GONE }
        panelStatus.text = message; panelStatus.visibility = View.VISIBLE
    }

    /**
     * Variant texts and tags are left as they are.
     */
    fun hidePanel() { panel.visibility = View.GONE }

    /** Авто-капитализация первой буквы. */
    fun setAutoCaps(on: Boolean) {
        autoCaps = on
        updateShift()
    }

    // ---- QWERTY ----

    /** Shift-состояние для отрисовки: Caps Lock, ручной Shift или авто-заглавная.
     *  На символах авто-заглавная игнорируется. */
    private fun updateShift() {
        // The second argument passes caps lock separately from the effective shift state.
        val effective = capsLock || shift || (autoCaps && layer != Layer.SYM)
        keysView.setShift(effective, capsLock)
    }

    /**
     * Each character becomes a CHAR key, with its ALT entry or null.
     */
    private fun charKeys(row: String): List<KeysView.Key> =
        row.map { KeysView.Key(it.toString(), KeysView.Kind.CHAR, alt = ALT[it]) }

    /** (Пере)строим строки текущего слоя. */
    private fun buildKeys() {
        fun shiftK(w: Float) = KeysView.Key("⇧", KeysView.Kind.SHIFT, w)
        fun bksp(w: Float) = KeysView.Key("⌫", KeysView.Kind.BACKSPACE, w)

        val rows = when (layer) {
            Layer.RU -> listOf(
                charKeys("йцукенгшщзх"), charKeys("фывапролджэ"),
                listOf(shiftK(1f)) + charKeys("ячсмитьбю") + bksp(1f)
            )
            Layer.EN -> listOf(
                charKeys("qwertyuiop"), charKeys("asdfghjkl"),
                listOf(shiftK(1.5f)) + charKeys("zxcvbnm") + bksp(1.5f)
            )
            Layer.SYM -> listOf(
                charKeys("1234567890"), charKeys("@#₽_&-+()/"),
                charKeys("=*\"':;!?") + bksp(1.5f)
            )
        }.map { KeysView.Row(it) }
        // The layer key's label names where it leads, "АБВ" from SYM and "?123" otherwise. The
        // space key's label names the letter language, and it shows Русский on SYM.
        val allRows = rows + KeysView.Row(
            listOf(
                KeysView.Key(if (layer == Layer.SYM) "АБВ" else "?123", KeysView.Kind.LAYER, 1.5f),
                KeysView.Key("🌐", KeysView.Kind.LANG),
                KeysView.Key(",", KeysView.Kind.CHAR),
                KeysView.Key(if (layer == Layer.EN) "English" else "Русский", KeysView.Kind.SPACE, 4f),
                KeysView.Key(".", KeysView.Kind.CHAR, alt = ALT['.']),
                KeysView.Key("⏎", KeysView.Kind.ENTER, 1.5f)
            ), bottom = true
        )
        keysView.setRows(allRows)
        // New rows are given the current shift state again.
        updateShift()
    }

    // ---- KeysView.Listener ----
    override fun onChar(text: String) {
        listener.onText(text)
        // Caps lock keeps shift on; otherwise shift lasts for one character.
        if (shift && !capsLock) shift = false
        autoCaps = false                 // первая буква пошла — авто кончился
        updateShift()
    }

    override fun onKey(key: KeysView.Key) {
        when (key.kind) {
            KeysView.Kind.SHIFT -> {
                // A double tap is judged from the previous Shift tap. For example, three taps
                // within 350ms each turn on shift, then caps lock, then all off, because the
                // capsLock branch is checked first.
                val now = SystemClock.uptimeMillis()
                when {
                    capsLock -> { capsLock = false; shift = false }          // выкл capslock
                    now - lastShift < DOUBLE_TAP_MS -> { capsLock = true; shift = true } // capslock
                    else -> shift = !(shift || autoCaps)
                }
                if (!shift && !capsLock) autoCaps = false         // выключили — снимаем авто
                lastShift = now
                updateShift()
            }
            KeysView.Kind.LAYER -> { layer = if (layer == Layer.SYM) Layer.RU else Layer.SYM; buildKeys() }
            KeysView.Kind.LANG -> { layer = if (layer == Layer.RU) Layer.EN else Layer.RU; buildKeys() }
            KeysView.Kind.SPACE -> listener.onText(" ")
            KeysView.Kind.ENTER -> listener.onEnter()
            // These kinds are ignored in this method.
            KeysView.Kind.CHAR, KeysView.Kind.BACKSPACE -> Unit
        }
    }

    override fun onBackspace() = listener.onBackspace()

    /**
     * A long press on any key asks the host to switch keyboards and returns true to KeysView.
     */
    override fun onLongPress(key: KeysView.Key) = true.also { listener.onSwitchIme() }

    // ---- вью-хелперы ----
    private fun variantView() = TextView(context).apply {
        setTextColor(fg); textSize = 16f
        minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
        maxLines = 3; ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = rounded(keyBg, 12)
        // A pick fires only when the tag is a non-empty String, meaning the slot was finalized by
        // setVariant.
        setOnClickListener { v -> (v.tag as? String)?.takeIf { it.isNotEmpty() }?.let { tap(v); listener.onVariantPicked(it) } }
    }

    private fun pill(label: String, bgColor: Int, fgColor: Int) = TextView(context).apply {
        text = label; setTextColor(fgColor); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; setPadding(dp(14), 0, dp(14), 0)
        background = rounded(bgColor, 20)
    }

    private fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * Haptic feedback is given on toolbar, chip and variant taps.
     */
    private fun tap(v: View) = v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    /**
     * This truncates toward zero; at density 2.75, dp(6) gives 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // This is the maximum gap in ms between two Shift taps that turns on caps lock.
        private const val DOUBLE_TAP_MS = 350L
        // Альтернативные символы для клавиш.
        private val ALT: Map<Char, String> = mapOf(
            'е' to "ё", 'ь' to "ъ", '.' to "…", '-' to "—", '?' to "¿", '!' to "¡"
        )
    }
}
