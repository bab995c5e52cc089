package ru.brirara.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/** Сетка клавиш: раскладывает и рисует данные ей ряды, сообщает о нажатиях. */
class KeysView(context: Context, private val colors: Colors, private val listener: Listener) : View(context) {

    /** Фон клавиши, фон служебной клавиши, нажатая клавиша, подпись, облачко над нажатой. */
    class Colors(val key: Int, val special: Int, val pressed: Int, val label: Int, val bubble: Int)

    interface Listener {
        /** Символ с учётом Shift. */
        fun onChar(text: String)
        /** Служебные клавиши, кроме ⌫. */
        fun onKey(key: Key)
        fun onBackspace()
        /** Долгий тап по клавише без alt; true — поглощён, отпускание ничего не шлёт. */
        fun onLongPress(key: Key): Boolean
    }

    enum class Kind { CHAR, SHIFT, BACKSPACE, LAYER, LANG, SPACE, ENTER }

    class Key(val label: String, val kind: Kind, val weight: Float = 1f, val alt: String? = null)

    class Row(val keys: List<Key>, val bottom: Boolean = false)

    private var rows: List<Row> = emptyList()
    private var shift = false
    private var capsLock = false
    private val rects = mutableListOf<Pair<Key, RectF>>()
    private var pressed: Key? = null
    private var consumed = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val longPress = Runnable {
        val key = pressed ?: return@Runnable
        val alt = key.alt
        consumed = if (alt != null) true.also { listener.onChar(cased(alt)) } else listener.onLongPress(key)
        invalidate()
    }

    fun setRows(rows: List<Row>) {
        this.rows = rows
        pressed = null
        layoutKeys()
        requestLayout()
        invalidate()
    }

    fun setShift(shift: Boolean, capsLock: Boolean) {
        this.shift = shift
        this.capsLock = capsLock
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows.size * dp(ROW_DP))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layoutKeys()

    private fun layoutKeys() {
        rects.clear()
        if (width == 0 || rows.isEmpty()) return
        // One unit per letter key, set by the widest letter row; shorter rows are centred.
        val units = rows.filterNot { it.bottom }.maxOfOrNull { weight(it) } ?: 1f
        val rowHeight = height.toFloat() / rows.size
        rows.forEachIndexed { i, row ->
            // The bottom row spans the width.
            val unit = width / if (row.bottom) weight(row) else units
            var x = (width - unit * weight(row)) / 2
            for (key in row.keys) {
                rects += key to RectF(x, i * rowHeight, x + unit * key.weight, (i + 1) * rowHeight)
                x += unit * key.weight
            }
        }
    }

    private fun weight(row: Row) = row.keys.sumOf { it.weight.toDouble() }.toFloat()

    override fun onDraw(canvas: Canvas) {
        val gap = dp(3).toFloat()
        val radius = dp(6).toFloat()
        for ((key, r) in rects) {
            val locked = key.kind == Kind.SHIFT && capsLock
            paint.color = when {
                key === pressed -> colors.pressed
                locked -> colors.label
                key.kind == Kind.CHAR || key.kind == Kind.SPACE || (key.kind == Kind.SHIFT && shift) -> colors.key
                else -> colors.special
            }
            canvas.drawRoundRect(r.left + gap, r.top + gap, r.right - gap, r.bottom - gap, radius, radius, paint)
            paint.color = if (locked) colors.key else colors.label
            paint.textSize = sp(if (key.kind == Kind.CHAR) 22f else if (key.kind == Kind.SPACE) 13f else 17f)
            drawLabel(canvas, label(key), r)
        }
        // Облачко над нажатой буквой.
        val key = pressed?.takeIf { it.kind == Kind.CHAR } ?: return
        val r = rects.firstOrNull { it.first === key }?.second ?: return
        val bubble = RectF(r.left, r.top - r.height(), r.right, r.top + gap)
        paint.color = colors.bubble
        canvas.drawRoundRect(bubble, radius, radius, paint)
        paint.color = colors.label
        paint.textSize = sp(28f)
        drawLabel(canvas, label(key), bubble)
    }

    private fun drawLabel(canvas: Canvas, text: String, r: RectF) {
        canvas.drawText(text, r.centerX(), r.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    private fun label(key: Key) = when (key.kind) {
        Kind.CHAR -> cased(key.label)
        Kind.SHIFT -> if (capsLock) "⇪" else key.label
        else -> key.label
    }

    private fun cased(text: String) = if (shift) text.uppercase() else text

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = rects.firstOrNull { it.second.contains(event.x, event.y) }?.first
                consumed = false
                if (pressed != null) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                val key = pressed
                pressed = null
                if (key != null && !consumed) send(key)
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPress)
                pressed = null
            }
        }
        invalidate()
        return true
    }

    private fun send(key: Key) = when (key.kind) {
        Kind.CHAR -> listener.onChar(cased(key.label))
        Kind.BACKSPACE -> listener.onBackspace()
        else -> listener.onKey(key)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    companion object {
        private const val ROW_DP = 54
    }
}
