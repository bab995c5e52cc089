package ru.brirara

import android.app.Activity
import android.graphics.RectF
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.brirara.ime.BriraRaService
import ru.brirara.ime.KeyboardView
import ru.brirara.ime.KeysView
import java.time.Duration

/**
 * Hosts BriraRaService as Android does: an editor in an app, its input connection handed to the
 * service, the keyboard view on screen, and the selection reported after every edit.
 */
class Ime(
    inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
    pkg: String = "org.telegram.messenger",
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    val field = EditText(activity).apply { this.inputType = inputType }
    val service: BriraRaService = Robolectric.setupService(BriraRaService::class.java)
    val view = service.onCreateInputView() as KeyboardView
    private val keys = all(view).filterIsInstance<KeysView>().single()

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; addView(field); addView(view)
        })
        field.requestFocus()
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)
        info.packageName = pkg
        ReflectionHelpers.setField(InputMethodService::class.java, service, "mStartedInputConnection", ic)
        ReflectionHelpers.setField(InputMethodService::class.java, service, "mInputEditorInfo", info)
        service.onStartInputView(info, false)
        pause(1000)
    }

    val text get() = field.text.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun pause(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps the key with this label, holding it for holdMs. */
    fun tap(label: String, holdMs: Long = 50) {
        val rect = ReflectionHelpers.getField<List<Pair<KeysView.Key, RectF>>>(keys, "rects")
            .first { it.first.label == label }.second
        edit {
            val down = SystemClock.uptimeMillis()
            keys.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0))
            pause(holdMs)
            keys.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0))
        }
    }

    fun type(text: String) = text.forEach { tap(if (it == ' ') "Русский" else it.toString()) }

    /** The app empties its field, as a messenger does on send. */
    fun send() = edit { field.setText("") }

    fun click(label: String) = labelled(view, label).performClick()

    /** Variants that a tap would insert. */
    fun variants() = all(view).filterIsInstance<TextView>().filter { (it.tag as? String).orEmpty().isNotEmpty() }

    fun shown(text: String) = shows(view, text)

    private fun edit(action: () -> Unit) {
        val start = field.selectionStart
        val end = field.selectionEnd
        action()
        idle()
        if (start != field.selectionStart || end != field.selectionEnd) {
            service.onUpdateSelection(start, end, field.selectionStart, field.selectionEnd, -1, -1)
        }
    }
}

/** The view and all below it. */
fun all(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

/** The shown text below v that reads label. */
fun labelled(v: View, label: String) = all(v).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == label }

fun shows(v: View, label: String) = all(v).any { it is TextView && it.isShown && it.text.toString() == label }

/** Idles the main looper until the condition holds, while OkHttp works on its threads. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
