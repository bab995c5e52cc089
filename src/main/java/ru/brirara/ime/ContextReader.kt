/*
 * Builds a context snapshot from the focused field's text around the cursor plus, if copied
 * recently, the clipboard's first item. read() takes the draft first, then keeps the clip as a
 * single "them" message only if it differs from that draft.
 */
package ru.brirara.ime

import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.InputConnection
import ru.brirara.net.ChatMessage

// Собирает контекст диалога.
//
// Источники:
// 1) Черновик в поле ввода: текст до и после курсора, целиком.
// 2) Буфер обмена — только если скопировано свежо (TTL).
//
// Буфер дополняет, а не заменяет: если он дублирует черновик — не берём.
class ContextReader(private val context: Context) {

    data class Snapshot(val messages: List<ChatMessage>, val draft: String) {
        val isEmpty get() = messages.isEmpty() && draft.isBlank()
    }

    fun read(ic: InputConnection?): Snapshot {
        val draft = readDraft(ic)
        // Both strings are trimmed before this exact comparison, so a clip that differs in any
        // character still counts as a separate message.
        val clip = readFreshClip()?.takeUnless { it == draft }

        val messages = listOfNotNull(clip?.let { ChatMessage("them", it) })

        return Snapshot(messages, draft)
    }

    private fun readDraft(ic: InputConnection?): String {
        ic ?: return ""
        val before = ic.getTextBeforeCursor(MAX_LEN, 0)?.toString().orEmpty()
        val after = ic.getTextAfterCursor(MAX_LEN, 0)?.toString().orEmpty()
        // Each side is capped at MAX_LEN, so the draft can reach 2,000 characters.
        return (before + after).trim()
    }

    private fun readFreshClip(): String? {
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        val age = System.currentTimeMillis() - clip.description.timestamp
        // For example, a copy made 11 minutes ago is 660,000 ms old, above the 600,000 ms TTL, so
        // it is skipped.
        if (age > CLIP_TTL_MS) return null
        val text = clip.getItemAt(0).coerceToText(context)?.toString()?.trim()
        return text?.take(MAX_LEN)?.takeIf { it.isNotBlank() }
    }

    companion object {
        private const val CLIP_TTL_MS = 10 * 60_000L
        private const val MAX_LEN = 1_000
    }
}
