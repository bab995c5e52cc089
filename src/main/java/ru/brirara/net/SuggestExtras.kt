package ru.brirara.net

/** Extras for one suggest request. */
data class SuggestExtras(
    val replyTo: String? = null,
    val app: String = "android",
    val lang: String? = null
)
