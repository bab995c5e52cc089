/*
 * Turns the keyboard into a text input with AI reply suggestions: it types keys, watches the field
 * to tell when a message was sent, and streams reply variants from SuggestClient into
 * KeyboardView. onStartInputView and onFinishInputView reset the per-field state. onAi reads the
 * context, opens a Shown session and fills the panel as variants arrive. onVariantPicked inserts a
 * variant and leaves a Pending record, which onSent later compares with the text actually sent.
 * The fields shown, pending, lastField and replaceDraft are shared across these callbacks, and
 * analytics events mark each step.
 */
package ru.brirara.ime

import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import org.json.JSONArray
import org.json.JSONObject
import ru.brirara.BuildConfig
import ru.brirara.Prefs
import ru.brirara.analytics.Analytics
import ru.brirara.net.SuggestClient
import ru.brirara.net.SuggestError
import ru.brirara.net.SuggestExtras
import ru.brirara.net.SuggestListener
import ru.brirara.style.Style
import ru.brirara.style.StyleFeatures

/**
 * Ядро клавиатуры: ввод, чтение контекста, стриминг подсказок,
 * сбор обучающих сигналов. Вставка варианта поверх черновика:
 * выделяем всё (selectAll) и пишем commitText.
 */
class BriraRaService : InputMethodService(), KeyboardView.Listener {

    /**
     * These lateinit fields are assigned only in onCreate, so no callback may touch them before it
     * runs.
     */
    private lateinit var prefs: Prefs
    private lateinit var client: SuggestClient
    private lateinit var reader: ContextReader
    private lateinit var style: Style
    internal lateinit var analytics: Analytics
    private var view: KeyboardView? = null

    /**
     * Recomputed for each field in onStartInputView and cleared on hide; onUpdateSelection, onAi
     * and onTonePicked (through onAi) do nothing while it is false.
     */
    private var aiAvailable = false
    /**
     * The latest suggestion session; its open flag makes sure a dismissal or pick is tracked at
     * most once.
     */
    private var shown: Shown? = null
    /**
     * The variant last inserted, waiting for the message to be sent; onSent consumes it once.
     */
    private var pending: Pending? = null
    /**
     * Trimmed field text from the previous selection update, used to detect the field being
     * cleared.
     */
    private var lastField = ""
    /**
     * Decided per request in onAi: true when a non-blank draft exists, so a picked variant
     * overwrites it.
     */
    private var replaceDraft = false
    private val dialog = Dialog()

    /**
     * Falls back to an empty string when there is no editor info or package name.
     */
    private fun app(): String = currentInputEditorInfo?.packageName ?: ""

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        client = SuggestClient(prefs)
        reader = ContextReader(this)
        style = Style(this)
        analytics = Analytics(this)
        analytics.track("session_start", "platform" to "android", "app_version" to BuildConfig.VERSION_NAME)
    }

    override fun onCreateInputView(): View {
        val v = KeyboardView(this, this)
        view = v
        return v
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Stops the request from the previous field before the state is reset.
        client.cancel()
        dismiss("field_changed")
        view?.hidePanel()
        pending = null
        lastField = ""
        view?.setTones(Prefs.TONES, prefs.tone)
        // Sensitive fields and stop-listed packages get typing only, with no AI.
        aiAvailable = !isSensitive(info) && info.packageName !in prefs.stopList
        view?.setAiAvailable(aiAvailable)
        updateCaps()
    }

    private fun updateCaps() {
        val ic = currentInputConnection ?: return
        val info = currentInputEditorInfo ?: return
        val mode = info.inputType
        // TYPE_NULL fields never get auto-caps; otherwise any nonzero caps mode at the cursor
        // turns it on.
        view?.setAutoCaps(mode != InputType.TYPE_NULL && ic.getCursorCapsMode(mode) != 0)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        client.cancel()
        aiAvailable = false
        pending = null
        lastField = ""
        dismiss("keyboard_hidden")
        // Flushes queued events each time the keyboard hides.
        analytics.flush()
        view?.hidePanel()
        super.onFinishInputView(finishingInput)
    }

    // Чувствительные поля: числа, телефоны, пароли.
    private fun isSensitive(info: EditorInfo): Boolean {
        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD gives a password variation, so
        // the result is true; any number or phone class is sensitive whatever its variation.
        val klass = info.inputType and InputType.TYPE_MASK_CLASS
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        return klass == InputType.TYPE_CLASS_NUMBER ||
                klass == InputType.TYPE_CLASS_PHONE ||
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int
    ) {
        super.onUpdateSelection(
            oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd
        )
        // Caps are refreshed on every cursor move, even when AI is off.
        updateCaps()
        if (!aiAvailable) return
        val ic = currentInputConnection ?: return
        // Joins up to FIELD_MAX characters on each side of the cursor into one String and trims
        // it. Example: before "Hi", after "" gives "Hi"; once the app clears the field, field is
        // "" while lastField is "Hi", so onSent("Hi") runs.
        val field = ("" + (ic.getTextBeforeCursor(FIELD_MAX, 0) ?: "") +
                (ic.getTextAfterCursor(FIELD_MAX, 0) ?: "")).trim()
        // Поле сбросилось отправкой: текст ушёл на экран и исчез из поля.
        if (field.isEmpty() && lastField.isNotEmpty()) onSent(lastField)
        // Any change from non-empty to empty counts, including the user erasing everything by
        // hand.
        lastField = field
    }

    // Пользователь отправил сообщение: ответ ⇒ облачко «я» (с оценкой правки),
    // а сообщение само уже видно на экране.
    private fun onSent(text: String) {
        val p = pending
        pending = null
        if (p != null) {
            // A ratio above zero marks the sent text as edited. It is rounded to two places: 0.456
            // gives round(45.6) = 46, reported as 0.46.
            val ratio = StyleFeatures.editRatio(p.text, text)
            analytics.track(
                "variant_sent",
                "tone" to p.tone,
                "index" to p.index,
                "edited" to (ratio > 0.0),
                "edit_ratio" to (Math.round(ratio * 100) / 100.0)
            )
        }
        style.learnFrom(text) // обучение на настоящих отправках, не на подсказках
        dialog.add(app(), "me", text)
    }

    private fun dismiss(reason: String) {
        // Only the first dismissal of a still-open session is tracked.
        val s = shown ?: return
        if (!s.open) return
        s.open = false
        analytics.track(
            "suggest_dismissed", "tone" to s.tone, "reason" to reason,
            "ms_open" to System.currentTimeMillis() - s.at
        )
    }

    // --- профиль пользователя ---
    private fun profileJson(): JSONObject {
        // The style profile sent with every request: merged traits plus stored sample texts.
        return JSONObject()
            .put("traits", style.merged())
            .put("samples", JSONArray(style.samples))
    }

    // --- KeyboardView.Listener ---

    override fun onText(text: String) {
        val ic = currentInputConnection ?: return
        // Стандартное «пробел дважды ⇒ точка + пробел» после слова.
        if (text == " ") {
            // Example: with "Hi" typed and one space already entered, before is "i ", so the space
            // is replaced and the field reads "Hi. ".
            val before = ic.getTextBeforeCursor(2, 0)?.toString() ?: ""
            if (before.length == 2 && before[1] == ' ' && before[0].isLetterOrDigit()) {
                // The batch makes the editor see the delete and the commit as one change.
                ic.beginBatchEdit()
                ic.deleteSurroundingText(1, 0)
                ic.commitText(". ", 1)
                ic.endBatchEdit()
                updateCaps()
                return
            }
        }
        ic.commitText(text, 1)
    }

    override fun onBackspace() {
        val ic = currentInputConnection ?: return
        val selected = ic.getSelectedText(0)
        // With a selection, committing empty text deletes the selection; otherwise one character
        // before the cursor is removed.
        if (selected.isNullOrEmpty()) ic.deleteSurroundingText(1, 0) else ic.commitText("", 1)
    }

    override fun onEnter() {
        val ic = currentInputConnection ?: return
        val info = currentInputEditorInfo
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // Infix `and` binds tighter than `!=`, so this tests the masked flag bit.
        val noEnterAction = info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
        // Without a usable editor action, a raw Enter down/up pair is sent; otherwise the field's
        // action (for example send or search) is performed.
        if (noEnterAction || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        } else {
            ic.performEditorAction(action)
        }
    }

    override fun onSwitchIme() {
        switchToNextInputMethod(false)
    }

    override fun onAi() {
        if (!aiAvailable) return
        val v = view ?: return
        val ctx = reader.read(currentInputConnection)
        if (ctx.isEmpty) {
            v.showMessage("Скопируйте сообщение собеседника долгим тапом или начните писать черновик, потом нажмите AI")
            return
        }
        // Must be set before any variant is picked, because onVariantPicked reads it.
        replaceDraft = ctx.draft.isNotBlank()
        // Closes the previous session before shown is replaced, so its dismissal is still
        // recorded.
        dismiss("new_request")
        val tone = prefs.tone
        val state = Shown(tone, System.currentTimeMillis())
        shown = state
        val profile = profileJson()
        analytics.track(
            "suggest_requested",
            "tone" to tone,
            "source" to if (ctx.messages.isNotEmpty()) "clipboard" else "draft",
            "has_profile" to true,
            "has_traits" to (profile.getJSONObject("traits").length() > 0),
            "has_samples" to style.samples.isNotEmpty(),
            "app" to "android"
        )
        v.showLoading()
        val pkg = app()
        // The first message from the context is the one passed to dialog as the last incoming
        // message.
        val lastIncoming = ctx.messages.firstOrNull()?.text
        val dialogContext = dialog.context(pkg, lastIncoming)
        val replyTo = dialog.replyTarget(pkg)
        // The language comes from the reply target when there is one, otherwise from the draft.
        val extras = SuggestExtras(
            replyTo,
            Dialog.appName(pkg),
            Dialog.lang(replyTo ?: ctx.draft)
        )
        client.suggest(dialogContext, ctx.draft, profile, object : SuggestListener {
            override fun onDelta(index: Int, delta: String) = v.appendVariant(index, delta)
            override fun onVariant(index: Int, text: String) {
                // Records when the first complete variant arrived. Example: at = 1000 and the
                // first variant at 1450 give ttfv_ms 450.
                if (state.firstAt == 0L) state.firstAt = System.currentTimeMillis()
                // Indices outside the three stored slots are still displayed but are not recorded
                // or counted.
                if (index in state.variants.indices) state.variants[index] = text
                v.setVariant(index, text)
            }
            override fun onFinished() {
                val now = System.currentTimeMillis()
                analytics.track(
                    "suggest_shown", "tone" to tone,
                    "n" to state.variants.count { it != null },
                    "ttfv_ms" to (state.firstAt - state.at),
                    "total_ms" to (now - state.at)
                )
                v.finishVariants()
            }
            override fun onError(error: SuggestError) {
                // Closing the session here keeps a later panel close or new request from tracking
                // a dismissal.
                state.open = false
                analytics.track("suggest_failed", "tone" to tone, "code" to error.name.lowercase())
                showError(v, error)
            }
        }, extras)
    }

    private fun showError(v: KeyboardView, error: SuggestError) {
        v.showMessage(
            when (error) {
                SuggestError.OFFLINE -> "Нет сети. Подсказки вернутся, когда появится интернет"
                SuggestError.EMPTY_CONTEXT -> "Нечего предложить: скопируйте сообщение собеседника"
                SuggestError.SERVER -> "Не получилось подобрать ответ. Нажмите тон или «AI ответ» ещё раз"
            }
        )
    }

    override fun onTonePicked(tone: String) {
        // Tapping the current tone regenerates, but only while the panel is visible.
        if (tone == prefs.tone) {
            if (view?.panelShown == true) onAi() // повторный тап = «сгенерировать заново»
            return
        }
        val from = prefs.tone
        prefs.tone = tone
        analytics.track("tone_changed", "from_tone" to from, "to_tone" to tone)
        view?.setTones(Prefs.TONES, tone)
        // Если подсказки на экране — перезапросить их в новом тоне.
        if (shown?.open == true || view?.panelShown == true) {
            dismiss("tone_changed")
            onAi()
        }
    }

    override fun onVariantPicked(text: String) {
        val ic = currentInputConnection ?: return
        val s = shown
        if (s != null) {
            // The index is -1 when the picked text is not one of the recorded variants.
            val idx = s.variants.indexOf(text)
            if (s.open) {
                analytics.track(
                    "variant_picked", "tone" to s.tone, "index" to idx,
                    "len" to text.length, "ms_to_pick" to System.currentTimeMillis() - s.at
                )
            }
            s.open = false // выбор закрывает сессию показа
            pending = Pending(s.tone, idx, text)
        }
        ic.beginBatchEdit()
        // Selecting everything first makes the commit replace the whole draft.
        if (replaceDraft) ic.performContextMenuAction(android.R.id.selectAll)
        ic.commitText(text, 1)
        ic.endBatchEdit()
        view?.hidePanel()
    }

    override fun onPanelClosed() {
        // A stream still running when the panel closes is cancelled before the dismissal is
        // recorded.
        client.cancel()
        dismiss("closed")
    }

    /**
     * Tone, variant index and text of the inserted suggestion, kept for the comparison in onSent.
     */
    private class Pending(val tone: String, val index: Int, val text: String)

    /**
     * One suggestion session: `at` is the request time, `firstAt` stays 0 until a variant arrives,
     * and `open` is cleared by a pick, dismissal or error.
     */
    private class Shown(val tone: String, val at: Long) {
        val variants = arrayOfNulls<String>(3)
        var firstAt = 0L
        var open = true
    }

    companion object {
        /**
         * Limit on characters read on each side of the cursor, so the whole field may be up to
         * 2000 characters.
         */
        private const val FIELD_MAX = 1000
    }
}
