package ru.brirara.net

/** One context turn; the [Sanitizer] masks [text] before it leaves the device. */
data class ChatMessage(val role: String, val text: String)
